package com.jalrevik.android.app.client.base;

import java.io.Serializable;

/**
 * Activity state kept across re-creation (saved in the instance state bundle by {@link JalrevikAppFragmentActivity}).
 */
public class ActivityStateStore implements Serializable
{
	private static final long serialVersionUID = 7526472295622776147L;

	/**
	 * True when the activity's state is to be reset (and its UI refreshed) on its next start.
	 */
	private boolean isResetStateOnStart;

	public boolean isResetStateOnStart()
	{
		return isResetStateOnStart;
	}

	public void setResetStateOnStart(boolean isResetStateOnStart)
	{
		this.isResetStateOnStart = isResetStateOnStart;
	}
}
