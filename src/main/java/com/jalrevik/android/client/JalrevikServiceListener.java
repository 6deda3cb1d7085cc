package com.jalrevik.android.client;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface for the Jalrevik service's life cycle events. The call is one-way, so the
 * service never waits for the listener.
 */
public interface JalrevikServiceListener extends IInterface {

	public void serviceEventOccurred(JalrevikServiceEvent evt) throws RemoteException;

	public static abstract class Stub extends Binder implements JalrevikServiceListener {

		private static final String DESCRIPTOR = "com.jalrevik.android.client.JalrevikServiceListener";

		static final int TRANSACTION_serviceEventOccurred = (IBinder.FIRST_CALL_TRANSACTION);

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * A binder of this process gives the local Stub itself; any other is wrapped in a Proxy.
		 * Null in gives null out.
		 */
		public static JalrevikServiceListener asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin != null && iin instanceof JalrevikServiceListener) {
				return (JalrevikServiceListener) iin;
			}
			return new JalrevikServiceListener.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
				case INTERFACE_TRANSACTION:
					reply.writeString(DESCRIPTOR);
					return true;
				case TRANSACTION_serviceEventOccurred: {
					data.enforceInterface(DESCRIPTOR);
					JalrevikServiceEvent evt;
					if (0 != data.readInt()) {
						evt = JalrevikServiceEvent.CREATOR.createFromParcel(data);
					} else {
						evt = null;
					}
					this.serviceEventOccurred(evt);
					return true;
				}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements JalrevikServiceListener {

			private IBinder mRemote;

			Proxy(IBinder remote) {
				this.mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void serviceEventOccurred(JalrevikServiceEvent evt) throws RemoteException {
				Parcel data = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					if (evt != null) {
						data.writeInt(1);
						evt.writeToParcel(data, 0);
					} else {
						data.writeInt(0);
					}
					this.mRemote.transact(TRANSACTION_serviceEventOccurred, data, null, IBinder.FLAG_ONEWAY);
				}
				finally {
					data.recycle();
				}
			}
		}
	}
}
