package com.jalrevik.android.app.client.ui.dialog.unreg;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.HandleUnregisteredJalrevikMasterCallback;
import com.jalrevik.android.app.client.task.impl.RegisterUnregisteredJalrevikMasterTask;
import com.jalrevik.android.app.client.task.impl.callback.RegisterUnregisteredJalrevikMasterCallback;
import com.jalrevik.android.app.client.ui.DialogUtils;
import com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogBuilderUtils;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.DebugUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.ValidationUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.UserResponse;

/**
 * Provides a dialog fragment allowing a Jalrevik Master device to be registered to the system.
 */
public final class RegisterUnregisteredJalrevikMasterDialogFragment extends DialogFragment implements RegisterUnregisteredJalrevikMasterCallback {
	
	private Device unregisteredJalrevikMasterDevice;
	
	private View view;
	private EditText placeName;
	
	private RegisterUnregisteredJalrevikMasterTask registerUnregisteredJalrevikMasterTask;
	
	private String placeNameVal;

	/**
	 * Get an instance of the dialog fragment to display.
	 * 
	 * @param unregisteredJalrevikMasterDevice the unregistered Jalrevik Master device to register
	 * 
	 * @return the dialog fragment
	 */
	public static RegisterUnregisteredJalrevikMasterDialogFragment newInstance(Device unregisteredJalrevikMasterDevice) {
		
		RegisterUnregisteredJalrevikMasterDialogFragment dialogFragment = new RegisterUnregisteredJalrevikMasterDialogFragment();
		
		// supply create data via arguments
		Bundle args = new Bundle();
		
		args.putSerializable("jalrevikDevice", unregisteredJalrevikMasterDevice);
		
		dialogFragment.setArguments(args);
		
		dialogFragment.setCancelable(true);
		
		return dialogFragment;
	}
	
	/**
	 * Overridden to create the dialog fragment.
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final Bundle args = this.getArguments();
		
		// get the unregistered Jalrevik Master to register
		this.unregisteredJalrevikMasterDevice = null;
		
		if (args != null)
			this.unregisteredJalrevikMasterDevice = (Device)args.getSerializable("jalrevikDevice");
		
		// create the result callback that listens for the result of the OK and cancel buttons
		final FragmentActivity activity = this.getActivity();
		final HandleUnregisteredJalrevikMasterCallback callback = (HandleUnregisteredJalrevikMasterCallback)activity;
		
		final String uuid = this.unregisteredJalrevikMasterDevice.getUUID();
		
		// create the custom dialog listener
		CustomDialogListener listener = new CustomDialogListener() {
			
			@SuppressLint("NewApi")
			@Override
			public void onOkButtonClick() {
				
				if (registerUnregisteredJalrevikMasterTask != null && !registerUnregisteredJalrevikMasterTask.isFinished()) {
					
					Log.d("Jalrevik-Client", "RegisterUnregisteredJalrevikMasterDialogFragment.onCreateDialog.onOkButtonClick - register unregistered jalrevik master task already running, return");
					return;
				}
				
				// validate the place name
				placeNameVal = placeName.getText().toString().trim();
					
				String errorMessage = ValidationUtils.validatePlaceName(activity, placeNameVal);
				
				if (errorMessage != null) {
						
					DialogUtils.showErrorMessageDialog(activity, errorMessage);
					
					return;
				}
				
				String username = PreferencesUtils.getUserName(activity);
				String password = PreferencesUtils.getPassword(activity);
				
				if (registerUnregisteredJalrevikMasterTask == null || (registerUnregisteredJalrevikMasterTask != null && registerUnregisteredJalrevikMasterTask.isFinished())) {
					
					Log.i("Jalrevik-Client", "RegisterUnregisteredJalrevikMasterDialogFragment.onCreateDialog.onOkButtonClick - register unregistered jalrevik master task, unregisteredJalrevikMasterDevice: " + DebugUtils.deviceAsString(unregisteredJalrevikMasterDevice) + ", username: " + username + ", placeNameVal: " + placeNameVal);
					
					// perform the registration
					registerUnregisteredJalrevikMasterTask = new RegisterUnregisteredJalrevikMasterTask(RegisterUnregisteredJalrevikMasterDialogFragment.this, unregisteredJalrevikMasterDevice, username, password, placeNameVal);
					
					// NOTE on honeycomb or later, run in parallel with other tasks
					if (AndroidUtils.isAtLeastHoneycomb())
						registerUnregisteredJalrevikMasterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					else
						registerUnregisteredJalrevikMasterTask.execute(new Void[0]);
				}
				
				// notify the user that the action is being performed
				ToastUtils.showToastShort(2, activity, activity.getString(R.string.register_jalrevik_master_start_text).replace("${1}", placeNameVal));
			}
			
			@Override
			public void onCancelButtonClick() {
				
				// dismiss the dialog
				RegisterUnregisteredJalrevikMasterDialogFragment.this.dismiss();
				
				callback.handleAbortJalrevikMasterRegistration(uuid);
			}
			
			@Override
			public void onCancel() {
				
				// dismiss the dialog
				RegisterUnregisteredJalrevikMasterDialogFragment.this.dismiss();
				
				callback.handleAbortJalrevikMasterRegistration(uuid);
			}
		};
		
		// construct the layout of the view
		if (this.view == null) {
			
			this.view = this.getActivity().getLayoutInflater().inflate(R.layout.fragment_dialog_register_master, null);
			
			// get the place name box
			this.placeName = (EditText)this.view.findViewById(R.id.register_jalrevik_master_place_name_val);
			
			// get the text view and update
			TextView registerJalrevikMasterPlaceName = (TextView)this.view.findViewById(R.id.register_jalrevik_master_place_name_text);
			registerJalrevikMasterPlaceName.setText(this.getString(R.string.register_jalrevik_master_place_name_text).replace("${1}", this.unregisteredJalrevikMasterDevice.getFriendlyName()).replace("${2}", uuid));
		}
		
		return DialogBuilderUtils.generateCustomViewDialog(this.getActivity(), 0, listener, this.getString(R.string.register_jalrevik_master_place_name_title), this.view, this.getString(R.string.button_ok_label), this.getString(R.string.button_cancel_label), true);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		((HandleUnregisteredJalrevikMasterCallback)this.getActivity()).handleAbortJalrevikMasterRegistration(this.unregisteredJalrevikMasterDevice.getUUID());
	}
	
	/**
	 * Overridden to cancel the register unregistered Jalrevik Master task.
	 */
	@Override
	public void onDestroy() {
		
	    super.onDestroy();
	    
	    if (this.registerUnregisteredJalrevikMasterTask != null && !this.registerUnregisteredJalrevikMasterTask.isFinished())
	    	this.registerUnregisteredJalrevikMasterTask.cancel(true);
	}
	
	/**
	 * Handles a registration successful callback.
	 */
	@Override
	public void handleRegistrationSuccessful(UserResponse userResponse) {
		
		final FragmentActivity activity = this.getActivity();
		
		// show a toast message
		ToastUtils.showToastLong(2, activity, activity.getString(R.string.register_jalrevik_master_success_login_text).replace("${1}", placeNameVal));
		
		// dismiss this dialog
		this.dismiss();
		
		// notify the parent activity that the registration is complete
		HandleUnregisteredJalrevikMasterCallback callback = (HandleUnregisteredJalrevikMasterCallback)this.getActivity();
			
		callback.handleCompleteJalrevikMasterRegistration(unregisteredJalrevikMasterDevice.getUUID());
	}
	
	/**
	 * Handles an error during the Jalrevik Master registration.
	 */
	@Override
	public void handleError(int errorCode, String msg) {
		
		// show an alert dialog
		String errorMessage = AndroidUtils.getResourceStringFromErrorCode(this.getActivity(), "cred_rest_error", errorCode);
		
		if (errorMessage == null)
			errorMessage = this.getString(R.string.default_error_text);
		
		DialogUtils.showErrorMessageDialog(this.getActivity(), errorMessage);
	}
}
