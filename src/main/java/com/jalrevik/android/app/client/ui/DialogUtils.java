/*
 * Static helpers that build the app's dialog fragments and show or dismiss them on a
 * FragmentActivity. Each public show method creates a fragment through that fragment's newInstance
 * factory and passes it to showDialog with a fixed tag. Each dismiss method looks the fragment up
 * by that same tag in dismissDialog. showDialog first removes any fragment already holding the
 * tag, so a new dialog under a tag replaces the old one instead of stacking on it. Both private
 * helpers are synchronized on the class and do nothing when the activity is null.
 */
package com.jalrevik.android.app.client.ui;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.ui.dialog.conn.ConnectivityDialogFragment;
import com.jalrevik.android.app.client.ui.dialog.connection.ConnectionsDialogFragment;
import com.jalrevik.android.app.client.ui.dialog.info.InfoWebViewDialogFragment;
import com.jalrevik.android.app.client.ui.dialog.share.ShareToDialogFragment;
import com.jalrevik.android.app.client.ui.dialog.simple.SimpleInfiniteProgressDialogFragment;
import com.jalrevik.android.app.client.ui.dialog.simple.SimpleMessageDialogFragment;
import com.jalrevik.android.app.client.ui.dialog.task.TaskProgressDialogFragment;
import com.jalrevik.android.app.client.ui.dialog.unreg.ClaimUnregisteredJalrevikMasterDialogFragment;
import com.jalrevik.android.app.client.ui.dialog.unreg.EnterCredentialsDialogFragment;
import com.jalrevik.android.app.client.ui.dialog.unreg.RegisterUnregisteredJalrevikMasterDialogFragment;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.Node;

public final class DialogUtils {
	
	/**
	 * The alert, info and infinite progress dialogs all share this tag, so showing any of them
	 * replaces another, and dismissInfiniteProgressDialog also closes an alert or info dialog
	 * still open under it.
	 */
	private static final String JALREVIK_MESSAGE_DIALOG_TAG = "JalrevikMessageDialog";
	/**
	 * Every other dialog has a tag of its own, so it can be open beside a message dialog and is
	 * dismissed without touching the shared message tag.
	 */
	private static final String TASK_PROGRESS_DIALOG_TAG = "JalrevikTaskProgressDialog";
	private static final String WAITING_FOR_CONNECTION_DIALOG_TAG = "JalrevikWaitingForConnectionDialog";
	private static final String PERMIT_USING_MOBILE_NETWORK_DIALOG_TAG = "JalrevikPermitUsingMobileNetworkDialog";
	private static final String PERMIT_NETWORK_ROAMING_DIALOG_TAG = "JalrevikPermitNetworkRoamingDialog";	
	private static final String ENABLE_WIFI_DIALOG_TAG = "JalrevikEnableWiFiDialog";	
	private static final String INFO_WEBVIEW_DIALOG_TAG = "JalrevikInfoWebviewDialogTag";
	private static final String SHARE_TO_DIALOG_TAG = "JalrevikShareToDialogTag";
	private static final String CONNECTIONS_DIALOG_TAG = "JalrevikConnectionsDialogTag";
	private static final String CLAIM_UNREGISTERED_MASTER_DEVICE_DIALOG_TAG = "JalrevikClaimUnregisteredMasterDeviceDialogTag";
	private static final String ENTER_CREDENTIALS_DIALOG_TAG = "JalrevikEnterCredentialsDialogTag";
	private static final String REGISTER_UNREGISTERED_MASTER_DEVICE_DIALOG_TAG = "JalrevikRegisterUnregisteredMasterDeviceDialogTag";
	
	/**
	 * The private constructor keeps this holder of static helpers from being instantiated.
	 */
	private DialogUtils() {

	}

	/**
	 * Uses the app's default error text. Both fatal variants pass true as the last boolean
	 * argument, while showErrorMessageDialog and showInfoMessageDialog pass false there.
	 */
	public static void showFatalErrorMessageDialog(FragmentActivity activity) {
		DialogFragment dialogFragment = SimpleMessageDialogFragment
				.newInstance(
						SimpleMessageDialogFragment.ALERT_DIALOG_ID,
						activity.getString(R.string.default_error_text),
						activity.getString(R.string.button_ok_label), true, true);
		showDialog(activity, dialogFragment, JALREVIK_MESSAGE_DIALOG_TAG);
	}

	/**
	 * Same as the default fatal variant, but the caller supplies the message text.
	 */
	public static void showFatalErrorMessageDialog(FragmentActivity activity,
			String errorMessage) {
		DialogFragment dialogFragment = SimpleMessageDialogFragment
				.newInstance(
						SimpleMessageDialogFragment.ALERT_DIALOG_ID,
						errorMessage,
						activity.getString(R.string.button_ok_label), true, true);
		showDialog(activity, dialogFragment, JALREVIK_MESSAGE_DIALOG_TAG);
	}

	public static void showErrorMessageDialog(FragmentActivity activity,
			String errorMessage) {
		DialogFragment dialogFragment = SimpleMessageDialogFragment
				.newInstance(
						SimpleMessageDialogFragment.ALERT_DIALOG_ID,
						errorMessage,
						activity.getString(R.string.button_ok_label), true, false);
		showDialog(activity, dialogFragment, JALREVIK_MESSAGE_DIALOG_TAG);
	}

	/**
	 * Differs from showErrorMessageDialog only in passing INFO_DIALOG_ID instead of
	 * ALERT_DIALOG_ID.
	 */
	public static void showInfoMessageDialog(FragmentActivity activity,
			String infoMessage) {
		DialogFragment dialogFragment = SimpleMessageDialogFragment
				.newInstance(
						SimpleMessageDialogFragment.INFO_DIALOG_ID,
						infoMessage,
						activity.getString(R.string.button_ok_label), true, false);
		showDialog(activity, dialogFragment, JALREVIK_MESSAGE_DIALOG_TAG);
	}

	/**
	 * The dialog goes under the shared message tag, so it replaces any open alert or info dialog
	 * and is itself replaced by the next one shown there.
	 */
	public static void showInfiniteProgressDialog(FragmentActivity activity, String title,
			String infoMessage) {
		DialogFragment dialogFragment = SimpleInfiniteProgressDialogFragment
				.newInstance(title, infoMessage);
		showDialog(activity, dialogFragment, JALREVIK_MESSAGE_DIALOG_TAG);
	}

	public static void dismissInfiniteProgressDialog(FragmentActivity activity) {
		dismissDialog(activity, JALREVIK_MESSAGE_DIALOG_TAG);
	}

	public static void showTaskProgressDialog(FragmentActivity activity, String message) {
		DialogFragment dialogFragment = TaskProgressDialogFragment.newInstance(message);
		showDialog(activity, dialogFragment, TASK_PROGRESS_DIALOG_TAG);
	}

	public static void dismissTaskProgressDialog(FragmentActivity activity) {
		dismissDialog(activity, TASK_PROGRESS_DIALOG_TAG);
	}

	/**
	 * The three connectivity prompts all use ConnectivityDialogFragment with a different dialog
	 * id. Each has a separate tag, so each can be shown and dismissed independently.
	 */
	public static void showWaitingForConnectionDialog(FragmentActivity activity) {
		DialogFragment dialogFragment = ConnectivityDialogFragment
				.newInstance(ConnectivityDialogFragment.WAITING_FOR_CONNECTION_DIALOG_ID);
		showDialog(activity, dialogFragment, WAITING_FOR_CONNECTION_DIALOG_TAG);
	}

	public static void dismissWaitingForConnectionDialog(FragmentActivity activity) {
		dismissDialog(activity, WAITING_FOR_CONNECTION_DIALOG_TAG);
	}

	public static void showPermitUsingMobileNetworkDialog(FragmentActivity activity) {
		DialogFragment dialogFragment = ConnectivityDialogFragment
				.newInstance(ConnectivityDialogFragment.PERMIT_USING_MOBILE_NETWORK_DIALOG_ID);
		showDialog(activity, dialogFragment, PERMIT_USING_MOBILE_NETWORK_DIALOG_TAG);
	}

	public static void dismissPermitUsingMobileNetworkDialog(FragmentActivity activity) {
		dismissDialog(activity, PERMIT_USING_MOBILE_NETWORK_DIALOG_TAG);
	}

	/**
	 * The current connection id is handed to the fragment together with the roaming dialog id.
	 */
	public static void showPermitNetworkRoamingDialog(FragmentActivity activity,
			String currentConnID) {
		DialogFragment dialogFragment = ConnectivityDialogFragment
				.newInstance(ConnectivityDialogFragment.PERMIT_NETWORK_ROAMING_DIALOG_ID,
						currentConnID);
		showDialog(activity, dialogFragment, PERMIT_NETWORK_ROAMING_DIALOG_TAG);
	}

	public static void dismissPermitNetworkRoamingDialog(FragmentActivity activity) {
		dismissDialog(activity, PERMIT_NETWORK_ROAMING_DIALOG_TAG);
	}

	public static void showEnableWiFiDialog(FragmentActivity activity) {
		DialogFragment dialogFragment = ConnectivityDialogFragment
				.newInstance(ConnectivityDialogFragment.ENABLE_WIFI_DIALOG_ID);
		showDialog(activity, dialogFragment, ENABLE_WIFI_DIALOG_TAG);
	}

	public static void dismissEnableWiFiDialog(FragmentActivity activity) {
		dismissDialog(activity, ENABLE_WIFI_DIALOG_TAG);
	}

	/**
	 * Title and page URL go straight into the fragment. There is no matching dismiss helper, so
	 * the dialog is closed from within the dialog or by back.
	 */
	public static void showInfoWebViewDialog(FragmentActivity activity, String title,
			String pageUrl) {
		DialogFragment dialogFragment = InfoWebViewDialogFragment
				.newInstance(title, pageUrl);
		showDialog(activity, dialogFragment, INFO_WEBVIEW_DIALOG_TAG);
	}

	public static void showShareToDialog(FragmentActivity activity, Node nodeToShare) {
		DialogFragment dialogFragment = ShareToDialogFragment.newInstance(nodeToShare);
		showDialog(activity, dialogFragment, SHARE_TO_DIALOG_TAG);
	}

	public static void showConnectionsDialog(FragmentActivity activity) {
		DialogFragment dialogFragment = ConnectionsDialogFragment.newInstance();
		showDialog(activity, dialogFragment, CONNECTIONS_DIALOG_TAG);
	}

	/**
	 * The claim, enter-credentials and register dialogs each receive the Device and use separate
	 * tags, so one does not replace another.
	 */
	public static void showClaimUnregisteredJalrevikMasterDialog(
			FragmentActivity activity, Device device) {
		DialogFragment dialogFragment = ClaimUnregisteredJalrevikMasterDialogFragment
				.newInstance(device);
		showDialog(activity, dialogFragment, CLAIM_UNREGISTERED_MASTER_DEVICE_DIALOG_TAG);
	}

	public static void showEnterCredentialsDialog(FragmentActivity activity, Device device) {
		DialogFragment dialogFragment = EnterCredentialsDialogFragment.newInstance(device);
		showDialog(activity, dialogFragment, ENTER_CREDENTIALS_DIALOG_TAG);
	}

	public static void showRegisterUnregisteredJalrevikMasterDialog(
			FragmentActivity activity, Device device) {
		DialogFragment dialogFragment = RegisterUnregisteredJalrevikMasterDialogFragment
				.newInstance(device);
		showDialog(activity, dialogFragment, REGISTER_UNREGISTERED_MASTER_DEVICE_DIALOG_TAG);
	}

	/**
	 * Shows dialogFragment under tag, first removing any earlier fragment with the same tag. The
	 * dialog is then committed on the back stack and the transaction is run at once.
	 */
	private static synchronized void showDialog(FragmentActivity activity,
			DialogFragment dialogFragment, String tag) {
		// A null activity turns the whole call into a silent no-op.
		if (activity != null) {
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			// This transaction is begun before the old dialog's removal, but show() commits it
			// only after that removal has been committed.
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			DialogFragment previousDialogFragment = (DialogFragment) fragmentManager
					.findFragmentByTag(tag);
			// The old dialog is removed by its own transaction, leaving other back stack entries in
			// place; a removal inside the new transaction would come back when that one is popped.
			if (previousDialogFragment != null) {
				fragmentManager.beginTransaction().remove(previousDialogFragment).commit();
			}

			// Putting the show transaction on the back stack lets the back button pop the dialog.
			fragmentTransaction.addToBackStack(null);

			dialogFragment.show(fragmentTransaction, tag);
			// Running pending transactions now makes the dialog findable by tag immediately. A
			// dismiss issued right after show therefore finds it rather than missing a fragment
			// still queued.
			fragmentManager.executePendingTransactions();
		}
	}

	/**
	 * Finds the dialog by tag and dismisses it. A null activity or an absent dialog leaves nothing
	 * to do.
	 */
	private static synchronized void dismissDialog(FragmentActivity activity,
			String tag) {
		if (activity != null) {
			FragmentManager fragmentManager = activity.getSupportFragmentManager();
			DialogFragment dialogFragment = (DialogFragment) fragmentManager
					.findFragmentByTag(tag);
			if (dialogFragment != null) {
				// showDialog placed the show transaction on the back stack, so dismiss() pops that
				// entry rather than only removing the fragment.
				dialogFragment.dismiss();
			}
		}
	}

}
