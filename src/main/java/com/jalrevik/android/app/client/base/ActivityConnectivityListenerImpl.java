/*
 * Turns connectivity events into UI for a JalrevikAppFragmentActivity, with each callback running
 * its work through runOnUiThread so that dialogs and toasts are handled on the main thread. Events
 * that leave a usable connection dismiss the pending connectivity dialogs, show a toast with the
 * connection id and send the activity home. Loss of the connection, a roaming change that is not
 * permitted or an available mobile network instead open the dialogs that ask the user to act.
 */
package com.jalrevik.android.app.client.base;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.ui.DialogUtils;
import com.jalrevik.android.app.common.conn.AndroidConnectivityMonitor;
import com.jalrevik.android.app.common.conn.JalrevikConnectivityListener;
import com.jalrevik.android.app.common.util.ToastUtils;

public final class ActivityConnectivityListenerImpl implements JalrevikConnectivityListener {
	
	private JalrevikAppFragmentActivity activity;
	
	public ActivityConnectivityListenerImpl(final JalrevikAppFragmentActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void onConnectionEstablished(final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// All four dialogs are closed because any of them may still be open from an
				// earlier loss, mobile or roaming event.
				DialogUtils.dismissEnableWiFiDialog(activity);
				DialogUtils.dismissPermitUsingMobileNetworkDialog(activity);
				DialogUtils.dismissPermitNetworkRoamingDialog(activity);
				DialogUtils.dismissWaitingForConnectionDialog(activity);
				
				// The connection id is appended directly after the localized message.
				ToastUtils.showToastShort(2, activity, activity.getString(R.string.connectivity_connection_established_text) + currentConnID);
				
				// true is passed here, while the logo click in ActionBarHelper passes false.
				activity.handleHome(true);
			}
		});
	}
	
	@Override
	public void onConnectionReestablished(final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.dismissEnableWiFiDialog(activity);
				DialogUtils.dismissPermitUsingMobileNetworkDialog(activity);
				DialogUtils.dismissPermitNetworkRoamingDialog(activity);
				DialogUtils.dismissWaitingForConnectionDialog(activity);
				
				ToastUtils.showToastShort(2, activity, activity.getString(R.string.connectivity_connection_reestablished_text) + currentConnID);
				
				activity.handleHome(true);
			}
		});
	}
	
	@Override
	public void onDifferentConnectionEstablishedPermitted(final String lastConnID, final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				DialogUtils.dismissEnableWiFiDialog(activity);
				DialogUtils.dismissPermitUsingMobileNetworkDialog(activity);
				DialogUtils.dismissPermitNetworkRoamingDialog(activity);
				DialogUtils.dismissWaitingForConnectionDialog(activity);
				
				ToastUtils.showToastShort(2, activity, activity.getString(R.string.connectivity_different_connection_established_permitted_text) + currentConnID);
				
				activity.handleHome(true);
			}
		});
	}
	
	@Override
	public void onDifferentConnectionEstablishedNotPermitted(final String lastConnID, final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType, final boolean isConnectionMobile) {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The roaming dialog is not dismissed here because it is shown next with the new
				// connection id.
				DialogUtils.dismissEnableWiFiDialog(activity);
				DialogUtils.dismissPermitUsingMobileNetworkDialog(activity);
				DialogUtils.dismissWaitingForConnectionDialog(activity);
				
				DialogUtils.showPermitNetworkRoamingDialog(activity, currentConnID);
			}
		});
	}
	
	@Override
	public void onConnectionLost(final String lastConnID, final boolean isWiFiEnabled, final boolean hasAvailableMobileConnection) {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A pending roaming question no longer applies once the connection is gone, so
				// that dialog gives way to the waiting dialog.
				DialogUtils.dismissPermitNetworkRoamingDialog(activity);
				DialogUtils.showWaitingForConnectionDialog(activity);
				
				// Both offers can open along with the waiting dialog; for example, WiFi disabled
				// with a mobile network available shows all three.
				if (hasAvailableMobileConnection) {
					DialogUtils.showPermitUsingMobileNetworkDialog(activity);
				}
				
				if (!isWiFiEnabled) {
					DialogUtils.showEnableWiFiDialog(activity);
				}
			}
		});
	}
	
	@Override
	public void onMobileConnectionAvailable(final String currentConnID, final AndroidConnectivityMonitor.CONNECTION_TYPE connectionType) {
		
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Offers the mobile network without dismissing the waiting dialog that
				// onConnectionLost may have shown.
				DialogUtils.showPermitUsingMobileNetworkDialog(activity);
			}
		});
	}
}
