package com.jalrevik.android.client;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A change in the Jalrevik service's life cycle, sent to each JalrevikServiceListener. The state
 * codes are 1 starting, 2 started, 3 stopping, 4 stopped, 5 progress update (with the progress in
 * percent) and 6 start failed.
 */
public class JalrevikServiceEvent implements Parcelable {

	int state;
	int progress;

	public JalrevikServiceEvent(int state) {
		this.state = state;
	}

	/**
	 * The order here must match that of writeToParcel().
	 */
	private JalrevikServiceEvent(Parcel dataIn) {
		state = dataIn.readInt();
		progress = dataIn.readInt();
	}

	public int getState() {
		return state;
	}

	public int getProgress() {
		return progress;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(state);
		dest.writeInt(progress);
	}

	public static final Parcelable.Creator<JalrevikServiceEvent> CREATOR = new Parcelable.Creator<JalrevikServiceEvent>() {

		@Override
		public JalrevikServiceEvent createFromParcel(Parcel source) {
			return new JalrevikServiceEvent(source);
		}

		@Override
		public JalrevikServiceEvent[] newArray(int size) {
			return new JalrevikServiceEvent[size];
		}
	};

	@Override
	public String toString() {
		return "[state=" + state + ",progress=" + progress + "]";
	}
}
