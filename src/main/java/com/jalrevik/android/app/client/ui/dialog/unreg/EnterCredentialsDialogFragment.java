package com.jalrevik.android.app.client.ui.dialog.unreg;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.HandleUnregisteredJalrevikMasterCallback;
import com.jalrevik.android.app.client.task.impl.CredentialsSendTask;
import com.jalrevik.android.app.client.task.impl.callback.CredentialsSendCallback;
import com.jalrevik.android.app.client.ui.DialogUtils;
import com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogBuilderUtils;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.I18NUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.ValidationUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.Device;
import com.jalrevik.control.api.common.type.UserResponse;

/**
 * Provides a dialog fragment allowing customer credentials to be entered into the system.
 */
public final class EnterCredentialsDialogFragment extends DialogFragment implements CredentialsSendCallback {
	
	private Device unregisteredJalrevikMasterDevice;
	
	private final static int LOGIN_VIEW_INDEX = 0;
	private final static int REGISTER_VIEW_INDEX = 1;
	
	private View view;
	private ViewFlipper viewFlipper;
	
	private CredentialsSendTask credentialsSendTask;
	
	/**
	 * Get an instance of the dialog fragment to display.
	 * 
	 * @param unregisteredJalrevikMasterDevice the unregistered Jalrevik Master device to register after login or registration
	 * 
	 * @return the dialog fragment
	 */
	public static EnterCredentialsDialogFragment newInstance(Device unregisteredJalrevikMasterDevice) {
		
		EnterCredentialsDialogFragment dialogFragment = new EnterCredentialsDialogFragment();
		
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
		
		Bundle args = this.getArguments();
		
		this.unregisteredJalrevikMasterDevice = null;

		if (args != null)
			this.unregisteredJalrevikMasterDevice = (Device) args.getSerializable("jalrevikDevice");
		
		// create the result callback that listens for the result of the OK and cancel buttons
		final FragmentActivity activity = this.getActivity();
		final HandleUnregisteredJalrevikMasterCallback callback = (HandleUnregisteredJalrevikMasterCallback)activity;
		
		final String uuid = unregisteredJalrevikMasterDevice.getUUID();
		
		CustomDialogListener listener = new CustomDialogListener() {
			
			@Override
			public void onOkButtonClick() {
				
				if (credentialsSendTask != null && !credentialsSendTask.isFinished()) {
					
					Log.d("Jalrevik-Client", "EnterCredentialsDialogFragment.onCreateDialog.onOkButtonClick - credentials send task already running, return");
					return;
				}
				
				// based on which view is in the front, either process login, or process the register request
				if (viewFlipper.getDisplayedChild() == LOGIN_VIEW_INDEX)
					EnterCredentialsDialogFragment.this.processLogin();
				else
					EnterCredentialsDialogFragment.this.processRegister();
			}
			
			@Override
			public void onCancelButtonClick() {
				EnterCredentialsDialogFragment.this.dismiss();
				
				callback.handleAbortJalrevikMasterRegistration(uuid);
			}
			
			@Override
			public void onCancel() {
				EnterCredentialsDialogFragment.this.dismiss();
				
				callback.handleAbortJalrevikMasterRegistration(uuid);
			}
		};
		
		if (this.view == null)
			this.view = this.createCustomView();
		
		return DialogBuilderUtils.generateCustomViewDialog(this.getActivity(), 0, listener, this.getString(R.string.enter_credentials_login_title), this.view, this.getString(R.string.button_ok_label), this.getString(R.string.button_cancel_label), true);
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		((HandleUnregisteredJalrevikMasterCallback)this.getActivity()).handleAbortJalrevikMasterRegistration(this.unregisteredJalrevikMasterDevice.getUUID());
	}
	
	/**
	 * Overridden to cancel the credential send task (if running).
	 */
	@Override
	public void onDestroy() {
		
	    super.onDestroy();
	    
	    if (this.credentialsSendTask != null && !this.credentialsSendTask.isFinished())
	    	this.credentialsSendTask.cancel(true);
	}
	
	/**
	 * Handles a login successful callback.
	 */
	@Override
	public void handleLoginSuccessful(UserResponse userResponse) {
		
		final FragmentActivity activity = this.getActivity();
		
		// show a toast message
		ToastUtils.showToastLong(2, activity, activity.getString(R.string.cred_success_login_text));
		
		// dismiss this dialog
		this.dismiss();
		
		// show registered Alert dialog
		DialogUtils.showRegisterUnregisteredJalrevikMasterDialog(activity, this.unregisteredJalrevikMasterDevice);
	}
	
	/**
	 * Handles a registration successful callback.
	 */
	@Override
	public void handleRegistrationSuccessful(UserResponse userResponse) {

		final FragmentActivity activity = this.getActivity();
		
		// show a toast message
		ToastUtils.showToastLong(2, activity, activity.getString(R.string.cred_success_register_text));
		
		// dismiss this dialog
		this.dismiss();
		
		// show registered Alert dialog
		DialogUtils.showRegisterUnregisteredJalrevikMasterDialog(activity, this.unregisteredJalrevikMasterDevice);
	}
	
	/**
	 * Handles an error during credential send.
	 */
	@Override
	public void handleError(int errorCode, String msg) {
		
		// show an alert dialog
		String errorMessage = AndroidUtils.getResourceStringFromErrorCode(this.getActivity(), "cred_rest_error", errorCode);
		
		if (errorMessage == null)
			errorMessage = this.getString(R.string.default_error_text);
		
		DialogUtils.showErrorMessageDialog(this.getActivity(), errorMessage);
	}

	/**
	 * Create the custom view to display in the dialog.
	 * 
	 * @return the layout view
	 */
	private View createCustomView() {

		final FragmentActivity activity = this.getActivity();
		
		// construct the layout of the view
		this.view = activity.getLayoutInflater().inflate(R.layout.fragment_dialog_enter_credentials, null);
		
		// set up the view flipping for login and register
		this.viewFlipper = (ViewFlipper)this.view.findViewById(R.id.selector_flipper);
		
		LayoutInflater inflater = activity.getLayoutInflater();
		
		// add the login panel view
		View loginView = inflater.inflate(R.layout.dialog_login_panel, null);
		this.viewFlipper.addView(loginView, LOGIN_VIEW_INDEX);
		this.viewFlipper.setDisplayedChild(LOGIN_VIEW_INDEX);
		
		// add the register panel view
		View registerView = inflater.inflate(R.layout.dialog_register_panel, null);
		this.viewFlipper.addView(registerView, REGISTER_VIEW_INDEX);
		
		// format the url in the registration text
		String jalrevikURL = "<a href=\"" + this.getString(R.string.web_jalrevik_url) + "\">" + this.getString(R.string.web_jalrevik_url_desc) + "</a>";
		String jalrevikPrivacyURL = "<a href=\"" + I18NUtils.getInstance(activity).getAssetUrl(I18NUtils.I18N_ASSET.privacy_policy_url) + "\">" + this.getString(R.string.web_jalrevik_privacy_url_desc) + "</a>";
			
		String formattedRegisterBoilerText2 = this.getString(R.string.cred_register_text2).replace("${1}", jalrevikURL).replace("${2}", jalrevikPrivacyURL);
		
		TextView registerBoilerText2 = (TextView)this.view.findViewById(R.id.register_boiler_text2);
		
		// use html markup to perform the html format of the <a> element
		registerBoilerText2.setText(Html.fromHtml(formattedRegisterBoilerText2));
		
		// set up for the links to be clickable
		registerBoilerText2.setMovementMethod(LinkMovementMethod.getInstance());

		String username = PreferencesUtils.getUserName(activity);
		
		// set username is saved in preferences
		if (username != null) {
			
			EditText loginUsername = (EditText)this.view.findViewById(R.id.login_username);
			loginUsername.setText(username);
			
			EditText registerUsername = (EditText)this.view.findViewById(R.id.register_username);
			registerUsername.setText(username);
		}
		
		String password = PreferencesUtils.getPassword(activity);
		
		// set password is saved in preferences
		if (password != null) {
			
			EditText loginPassword = (EditText)this.view.findViewById(R.id.login_password);
			loginPassword.setText(password);
			
			EditText registerPassword = (EditText)this.view.findViewById(R.id.register_password);
			registerPassword.setText(password);
			
			EditText registerPasswordRepeat = (EditText)this.view.findViewById(R.id.register_password_repeat);
			registerPasswordRepeat.setText(password);
		}
		
		// set place name if saved in preferences
		String placeName = PreferencesUtils.getPlaceName(activity);
		
		if (placeName != null) {
			
			EditText loginPlaceName = (EditText)this.view.findViewById(R.id.login_place_name);
			loginPlaceName.setText(placeName);
			
			EditText registerPlaceName = (EditText)this.view.findViewById(R.id.register_place_name);
			registerPlaceName.setText(placeName);
		}
		
		// set email address is saved in preferences
		String emailAddress = PreferencesUtils.getEmailAddress(activity);
		
		if (emailAddress != null) {
			
			EditText registerEmailAddress = (EditText)this.view.findViewById(R.id.register_email_address);
			registerEmailAddress.setText(emailAddress);
		}
		
		// set up the login to register change
		Button loginRegisterButton = (Button)this.view.findViewById(R.id.login_register_button);
		
		loginRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// handle the flip
				EnterCredentialsDialogFragment.this.handleFlipLoginToRegister();
			}
		});
		
		// set up the register to login change
		Button registerLoginButton = (Button)this.view.findViewById(R.id.register_login_button);
		
		registerLoginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// handle the flip
				EnterCredentialsDialogFragment.this.handleFlipRegisterToLogin();
			}
		});
		
		return this.view;
	}
	
	/**
	 * View handler to process a login to register request.
	 */
	private void handleFlipLoginToRegister() {
		
		this.viewFlipper.setDisplayedChild(REGISTER_VIEW_INDEX);
		
		this.getDialog().setTitle(this.getString(R.string.enter_credentials_register_title));
	}
	
	/**
	 * View handler to process a register to login request.
	 */
	private void handleFlipRegisterToLogin() {
		
		this.viewFlipper.setDisplayedChild(LOGIN_VIEW_INDEX);
		
		this.getDialog().setTitle(this.getString(R.string.enter_credentials_login_title));
	}
	
	/**
	 * View handler to process a login request by starting an async task to send the credentials.
	 */
	@SuppressLint("NewApi")
	private void processLogin() {
		
		final FragmentActivity activity = this.getActivity();
		
		// get username and password fields
		EditText loginUsername = (EditText)this.view.findViewById(R.id.login_username);
		String username = loginUsername.getText().toString().trim();
		
		EditText loginPassword = (EditText)this.view.findViewById(R.id.login_password);
		String password = loginPassword.getText().toString().trim();
		
		EditText loginPlaceName = (EditText)this.view.findViewById(R.id.login_place_name);
		String placeName = loginPlaceName.getText().toString().trim();
		
		// validate the fields
		String errorMessage = ValidationUtils.validateUsername(this.getActivity(), username);
		
		if (errorMessage != null) {
			
			// show an alert dialog if invalid
			DialogUtils.showErrorMessageDialog(activity, errorMessage);
			
			return;
		}
		
		errorMessage = ValidationUtils.validatePassword(this.getActivity(), username, password);
		
		if (errorMessage != null) {
			
			// show an alert dialog if invalid
			DialogUtils.showErrorMessageDialog(activity, errorMessage);
			
			return;
		}
		
		errorMessage = ValidationUtils.validatePlaceName(this.getActivity(), placeName);
		
		if (errorMessage != null) {
			
			// show an alert dialog if invalid
			DialogUtils.showErrorMessageDialog(activity, errorMessage);
			
			return;
		}
		
		PreferencesUtils.setUserName(activity, username);
		PreferencesUtils.setPassword(activity, password);
		PreferencesUtils.setPlaceName(activity, placeName);
		
		// if not already sending, perform an asynchronous credentials send task
		if (this.credentialsSendTask == null || (this.credentialsSendTask != null && this.credentialsSendTask.isFinished())) {
			
			this.credentialsSendTask = new CredentialsSendTask(this, username, password, placeName);
			
			// NOTE on honeycomb or later, run in parallel with other tasks
			if (AndroidUtils.isAtLeastHoneycomb())
				this.credentialsSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			else 
				this.credentialsSendTask.execute(new Void[0]);
		}
		
		// notify the user that the action is being performed
		ToastUtils.showToastShort(2, activity, activity.getString(R.string.cred_start_login_text));
	}

	/**
	 * View handler to process a register request by starting an async task to send the credentials.
	 */
	@SuppressLint("NewApi")
	private void processRegister() {
		
		final FragmentActivity activity = this.getActivity();
		
		// get username and password fields
		EditText registerEmailAddress = (EditText)this.view.findViewById(R.id.register_email_address);
		String emailAddress = registerEmailAddress.getText().toString().trim();
		
		EditText registerUsername = (EditText)this.view.findViewById(R.id.register_username);
		String username = registerUsername.getText().toString().trim();
		
		EditText registerPassword = (EditText)this.view.findViewById(R.id.register_password);
		String password = registerPassword.getText().toString().trim();
		
		EditText registerPasswordRepeat = (EditText)this.view.findViewById(R.id.register_password_repeat);
		String passwordRepeat = registerPasswordRepeat.getText().toString().trim();
		
		EditText registerPlaceName = (EditText)this.view.findViewById(R.id.register_place_name);
		String placeName = registerPlaceName.getText().toString().trim();
		
		CheckBox registerMarketingOptIn = (CheckBox)this.view.findViewById(R.id.register_marketing_opt_in);
		boolean marketingOptIn = registerMarketingOptIn.isChecked();
		
		// validate the fields
		String errorMessage = ValidationUtils.validateEmailAddress(this.getActivity(), emailAddress);
		
		if (errorMessage != null) {
			
			// show an alert dialog if invalid
			DialogUtils.showErrorMessageDialog(activity, errorMessage);
			
			return;
		}
		
		errorMessage = ValidationUtils.validateUsername(this.getActivity(), username);
		
		if (errorMessage != null) {
			
			// show an alert dialog if invalid
			DialogUtils.showErrorMessageDialog(activity, errorMessage);
			
			return;
		}
		
		errorMessage = ValidationUtils.validatePassword(this.getActivity(), username, password, passwordRepeat);
		
		if (errorMessage != null) {
			
			// show an alert dialog if invalid
			DialogUtils.showErrorMessageDialog(activity, errorMessage);
			
			return;
		}
		
		errorMessage = ValidationUtils.validatePlaceName(this.getActivity(), placeName);
		
		if (errorMessage != null) {
			
			// show an alert dialog if invalid
			DialogUtils.showErrorMessageDialog(activity, errorMessage);
			
			return;
		}
		
		PreferencesUtils.setUserName(activity, username);
		PreferencesUtils.setPassword(activity, password);
		PreferencesUtils.setEmailAddress(activity, emailAddress);
		PreferencesUtils.setPlaceName(activity, placeName);
		
		// if not already sending, perform an asynchronous credentials send task
		if (this.credentialsSendTask == null || (this.credentialsSendTask != null && this.credentialsSendTask.isFinished())) {
			
			this.credentialsSendTask = new CredentialsSendTask(this, username, password, placeName, emailAddress, marketingOptIn);
			
			// NOTE on honeycomb or later, run in parallel with other tasks
			if (AndroidUtils.isAtLeastHoneycomb()) 
				this.credentialsSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			else 
				this.credentialsSendTask.execute(new Void[0]);
		}
		
		// notify the user that the action is being performed
		ToastUtils.showToastShort(2, activity, activity.getString(R.string.cred_start_register_text));
	}
}
