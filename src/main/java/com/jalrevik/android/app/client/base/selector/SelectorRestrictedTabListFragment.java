/*
 * Gates a selector tab list behind a login. While the stored credentials are not validated, initUI
 * inserts login and register panels into the ViewFlipper beside the main list and wires their
 * buttons to processLogin and processRegister. Those methods validate the input, save it to
 * preferences and start a CredentialsSendTask, which reports back through the
 * CredentialsSendCallback methods. On success the panels are removed, the options menu is rebuilt
 * and handleRefresh starts the content fetch; on error a dialog is shown. Subclasses supply the
 * fetch and two info URLs, one for each login state.
 */
package com.jalrevik.android.app.client.base.selector;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.task.impl.CredentialsSendTask;
import com.jalrevik.android.app.client.task.impl.callback.CredentialsSendCallback;
import com.jalrevik.android.app.client.ui.DialogUtils;
import com.jalrevik.android.app.common.util.AndroidUtils;
import com.jalrevik.android.app.common.util.I18NUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.android.app.common.util.ToastUtils;
import com.jalrevik.android.app.common.util.ValidationUtils;
import com.jalrevik.android.app.common.util.log.Log;
import com.jalrevik.control.api.common.type.UserResponse;

public abstract class SelectorRestrictedTabListFragment extends SelectorTabListFragment 
    implements CredentialsSendCallback {

  /**
   * Flipper child that holds the tab list; it must already sit at index 0 before initUI inserts
   * the credential panels after it.
   */
  private static final int MAIN_VIEW_INDEX = 0;

  /**
   * The login panel is inserted here and the register panel right after it, so these indices hold
   * only while both panels are present.
   */
  private static final int LOGIN_VIEW_INDEX = 1;

  private static final int REGISTER_VIEW_INDEX = 2;

  /**
   * Only one login or registration request is tracked; a new one starts only when this is null or
   * finished.
   */
  private CredentialsSendTask credentialsSendTask;

  private ViewFlipper viewFlipper;

  

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // need to set this here so that the options menu callbacks are called
    setHasOptionsMenu(true);
  }

  @Override
  public void onStart() {
    super.onStart();

    // if we are shutting down, just log it
    if (PreferencesUtils.isAppShutdown(getActivity())) {
      Log.w(
          "Jalrevik-Client", 
          "SelectorRestrictedTabListFragment.onStart [" + simpleClassName + "] - app is shutdown, exit..."
      );
    }
    else {
      // Before login nothing is fetched here; the first fetch then comes from
      // handleLoginSuccessful or handleRegistrationSuccessful.
      if (PreferencesUtils.isCredentialsValidated(getActivity())) {
        // if we are not pre-login, then refresh now
        handleRefresh();
        // Marks that the first refresh has been issued.
        isFirstStart = false;
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // cancel any outstanding tasks
    if (
        (credentialsSendTask != null) && 
        !credentialsSendTask.isFinished()
    ) {
      // cancel(true) allows the running request to be interrupted; a task that has already
      // finished is left alone.
      credentialsSendTask.cancel(true);
    }
  }


  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // always call the super
    super.onPrepareOptionsMenu(menu);

    // Evaluated on every menu preparation, so once removeCredentialsViews invalidates the menu the
    // refresh item is shown again. Before login only the refresh item is hidden; the connections
    // item keeps whatever state the menu gives it.
    if (!PreferencesUtils.isCredentialsValidated(getActivity())) {
      // remove some menu items if we are pre-login
      menu.findItem(R.id.menu_refresh).setVisible(false);
    }
    else {
      // otherwise make sure our menu items are visible
      menu.findItem(R.id.menu_refresh).setVisible(true);
      menu.findItem(R.id.menu_connections).setVisible(true);
    }
  }
  

  // ################ Implement CredentialsSendCallback ################
  @Override
  public void handleLoginSuccessful(UserResponse userResponse) {
    // The toast comes first, then the panels are removed, so the main list is showing when the
    // fetch starts.
    FragmentActivity activity = getActivity();

    // show that the operation has completed
    ToastUtils.showToastLong(
        2,
        activity, 
        activity.getString(R.string.cred_success_login_text)
    );

    // remove the login/register views
    removeCredentialsViews();

    // if successful login, refresh
    handleRefresh();
    isFirstStart = false;
  }

  @Override
  public void handleRegistrationSuccessful(UserResponse userResponse) {
    // Same sequence as a successful login, only with the registration text.
    FragmentActivity activity = getActivity();

    // show that the operation has completed
    ToastUtils.showToastLong(
        2,
        activity, 
        activity.getString(R.string.cred_success_register_text)
    );

    // remove the login/register views
    removeCredentialsViews();

    // if successful registration, refresh
    handleRefresh();
    isFirstStart = false;
  }

  @Override
  public void handleError(int errorCode, String msg) {
    // show a message dialog about the error
    String errorMessage = 
        AndroidUtils.getResourceStringFromErrorCode(
            getActivity(), "cred_rest_error", errorCode
        );

    // The error code is looked up as a string resource under the "cred_rest_error" prefix; if that
    // lookup gives null, the generic error text is shown instead.
    if (errorMessage == null)
      errorMessage = this.getString(R.string.default_error_text);

    DialogUtils.showErrorMessageDialog(
        getActivity(),
        errorMessage
    );
  }

  // ################ Implement HandleButtonPressCallback ################
  @Override
  public boolean handleBackButtonPress() {
    // Returns true only when the register panel is showing, after flipping back to login. From the
    // login panel or the list it returns false.
    boolean rc = false;

    // if going back from registration form, go to login form
    if (viewFlipper.getDisplayedChild() == REGISTER_VIEW_INDEX) {
      handleFlipRegisterToLogin();
      rc = true;
    }

    return rc;
  }

  /**
   * The task is kept in currentTask so the base class's onDestroy can cancel it while it is still
   * running.
   */
  @Override
  public void handleRefresh() {
    // start the list content retrieval
    currentTask = fetchContent();
  }


// ################ Overridden Methods/Implementations ################

  @Override
  protected String getInfoURL() {
    // if we are authenticated, then show post-login's info, otherwise show pre-login's info
    return 
        PreferencesUtils.isCredentialsValidated(getActivity()) ?
            this.getPostLoginInfoURL() : this.getPreLoginInfoURL()
    ;
  }

  @Override
  protected void initUI() {
    // Base setup runs first so the header and empty view are set. The flipper is then looked up
    // through the activity, so the fragment's layout must already be attached.
    super.initUI();
    FragmentActivity activity = getActivity();
    viewFlipper = (ViewFlipper) activity.findViewById(R.id.selector_flipper);

    // if we are not logged in, show a login form with a register button
    boolean isAuthenticated = PreferencesUtils.isCredentialsValidated(activity);
    // Once credentials are validated, no panels are added and the flipper keeps only its main
    // view.
    if (!isAuthenticated) {
      // load the login and register panels and add them to the flipper
      LayoutInflater inflater = activity.getLayoutInflater();
      // Inflated with no parent, so the flipper supplies the layout params when addView is called.
      View view = inflater.inflate(R.layout.login_panel, null);
      // Inserting at index 1 needs the main view to be in the flipper already, because ViewGroup
      // throws when the index is greater than the child count.
      viewFlipper.addView(view, LOGIN_VIEW_INDEX);
      // show the login view first
      viewFlipper.setDisplayedChild(LOGIN_VIEW_INDEX);

      view = inflater.inflate(R.layout.register_panel, null);
      viewFlipper.addView(view, REGISTER_VIEW_INDEX);

      // set some setup on the views - first, the register text
      String jalrevikURLHtml =
          "<a href=\"" + this.getString(R.string.web_jalrevik_url) + "\">" + this.getString(R.string.web_jalrevik_url_desc) + "</a>"
      ;
      String jalrevikPrivacyURLHtml =
          "<a href=\"" + I18NUtils.getInstance(activity).getAssetUrl(I18NUtils.I18N_ASSET.privacy_policy_url) + "\">" + this.getString(R.string.web_jalrevik_privacy_url_desc) + "</a>"
      ;
      // The template's "${1}" and "${2}" placeholders get the site link and the localized
      // privacy-policy link. For example, "See ${1} and ${2}" becomes text with two anchors.
      String text = this.getString(R.string.cred_register_text2).
          replace("${1}", jalrevikURLHtml).
          replace("${2}", jalrevikPrivacyURLHtml)
      ;
      TextView registerTextView = (TextView) activity.findViewById(R.id.register_boiler_text1);
      registerTextView.setText(Html.fromHtml(text));
      // Html.fromHtml turns the anchors into link spans, and LinkMovementMethod makes them react
      // to taps; without it the links would show but not open.
      registerTextView.setMovementMethod(LinkMovementMethod.getInstance());

      // username
      String username = PreferencesUtils.getUserName(activity);
      // Fields are prefilled from preferences, which processLogin and processRegister write on
      // each submit that passes validation, so those values reappear here. A null value leaves the
      // field empty.
      if (username != null) {
        // login panel
        EditText editText = (EditText) activity.findViewById(R.id.login_username);
        editText.setText(username);
        // register panel
        editText = (EditText) activity.findViewById(R.id.register_username);
        editText.setText(username);
      }

      // password
      String password = PreferencesUtils.getPassword(activity);
      if (password != null) {
        // login panel
        EditText editText = (EditText) activity.findViewById(R.id.login_password);
        // The stored password fills the login field and both register password fields, so the
        // repeat check passes as given.
        editText.setText(password);
        // register panel
        editText = (EditText) activity.findViewById(R.id.register_password);
        editText.setText(password);
        editText = (EditText) activity.findViewById(R.id.register_password_repeat);
        editText.setText(password);
      }

      // place name
      String placeName = PreferencesUtils.getPlaceName(activity);
      if (placeName != null) {
        // login panel
        EditText editText = (EditText) activity.findViewById(R.id.login_place_name);
        editText.setText(placeName);
        // register panel
        editText = (EditText) activity.findViewById(R.id.register_place_name);
        editText.setText(placeName);
      }

      // email address
      String emailAddress = PreferencesUtils.getEmailAddress(activity);
      // Only the register panel has an email field.
      if (emailAddress != null) {
        // register panel
        EditText editText = (EditText) activity.findViewById(R.id.register_email_address);
        editText.setText(emailAddress);
      }

      // now, set the panel buttons
      Button button = (Button) activity.findViewById(R.id.login_register_button);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          handleFlipLoginToRegister();
        }
      });
      button = (Button) activity.findViewById(R.id.login_login_button);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          processLogin();
        }
      });
      button = (Button) activity.findViewById(R.id.register_register_button);
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          processRegister();
        }
      });
    }
  }

// ################ Infrastructure Methods ################

  private void handleFlipLoginToRegister() {
    // Called from the login panel's register button.
    viewFlipper.setDisplayedChild(REGISTER_VIEW_INDEX);
  }

  private void handleFlipRegisterToLogin() {
    // Called from handleBackButtonPress when the register panel is showing.
    viewFlipper.setDisplayedChild(LOGIN_VIEW_INDEX);
  }

  @SuppressLint("NewApi")
  private void removeCredentialsViews() {
    // Runs only while a credential panel is showing, so a second success callback finds the main
    // view displayed and removes nothing.
    if (
        (viewFlipper.getDisplayedChild() == LOGIN_VIEW_INDEX) || 
        (viewFlipper.getDisplayedChild() == REGISTER_VIEW_INDEX)
    ) {
      // Switch to the main view first, so the flipper is not showing a child that is about to be
      // removed.
      viewFlipper.setDisplayedChild(MAIN_VIEW_INDEX);
      viewFlipper.removeViewAt(LOGIN_VIEW_INDEX);
      // Index 1 is removed twice. The first call drops the login panel, which shifts the register
      // panel from 2 to 1, and the second call drops that.
      viewFlipper.removeViewAt(LOGIN_VIEW_INDEX);
    }

    // this will force android to re-render/recreate the options menu
    if (AndroidUtils.isAtLeastHoneycomb()) {
      // Makes onPrepareOptionsMenu run again, so the menu reflects the current credential state.
      getActivity().invalidateOptionsMenu();
    }
  }

  @SuppressLint("NewApi")
  private void processLogin() {
    FragmentActivity activity = getActivity();

    // get the entered data
    EditText editText = (EditText) activity.findViewById(R.id.login_username);
    // Each field is trimmed, the password included, so leading and trailing spaces are dropped
    // before validation and storage.
    String username = editText.getText().toString().trim();

    editText = (EditText) activity.findViewById(R.id.login_password);
    String password = editText.getText().toString().trim();

    editText = (EditText) activity.findViewById(R.id.login_place_name);
    String placeName = editText.getText().toString().trim();

    // validate the data
    String validationError = null;
    // Checks run in the order username, password, place name. Only the first failure is shown, and
    // then nothing is saved or sent.
    if ((validationError = ValidationUtils.validateUsername(activity, username)) != null) {
      DialogUtils.showErrorMessageDialog(activity, validationError);
    }
    else if ((validationError = ValidationUtils.validatePassword(activity, username, password)) != null) {
      DialogUtils.showErrorMessageDialog(activity, validationError);
    }
    else if ((validationError = ValidationUtils.validatePlaceName(activity, placeName)) != null) {
      DialogUtils.showErrorMessageDialog(activity, validationError);
    }
    else { 
      // store for later use
      PreferencesUtils.setUserName(activity, username);
      PreferencesUtils.setPassword(activity, password);
      PreferencesUtils.setPlaceName(activity, placeName);

      // login with the defined credentials
      if (
          (credentialsSendTask == null) ||
          (
              (credentialsSendTask != null) && 
              credentialsSendTask.isFinished()
          )
      ) {
        // A press while a request is still running does nothing; the condition reduces to "null or
        // finished".
        credentialsSendTask = new CredentialsSendTask(
            this,
            username,
            password,
            placeName
        );

        // From Honeycomb on, plain execute() runs tasks one at a time on a shared serial executor;
        // the thread pool lets this request run alongside other tasks such as a list fetch.
        if (AndroidUtils.isAtLeastHoneycomb()) {
          credentialsSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
          credentialsSendTask.execute();
        }
      }
    }
  }

  @SuppressLint("NewApi")
  private void processRegister() {
    FragmentActivity activity = getActivity();

    // get the entered data
    EditText editText = (EditText) activity.findViewById(R.id.register_email_address);
    String emailAddress = editText.getText().toString().trim();

    editText = (EditText) activity.findViewById(R.id.register_username);
    String username = editText.getText().toString().trim();

    editText = (EditText) activity.findViewById(R.id.register_password);
    String password = editText.getText().toString().trim();

    editText = (EditText) activity.findViewById(R.id.register_password_repeat);
    String passwordRepeat = editText.getText().toString().trim();

    editText = (EditText) activity.findViewById(R.id.register_place_name);
    String placeName = editText.getText().toString().trim();

    CheckBox checkBox = (CheckBox) activity.findViewById(R.id.register_marketing_opt_in);
    // The opt-in flag is sent with the request but is not stored in preferences.
    boolean marketingOptIn = checkBox.isChecked();

    // validate the data
    String validationError = null;
    // Checks run in the order email, username, password with its repeat, place name; the first
    // failure stops the submit.
    if ((validationError = ValidationUtils.validateEmailAddress(activity, emailAddress)) != null) {
      DialogUtils.showErrorMessageDialog(activity, validationError);
    }
    else if ((validationError = ValidationUtils.validateUsername(activity, username)) != null) {
      DialogUtils.showErrorMessageDialog(activity, validationError);
    }
    else if ((validationError = ValidationUtils.validatePassword(activity, username, password, passwordRepeat)) != null) {
      DialogUtils.showErrorMessageDialog(activity, validationError);
    }
    else if ((validationError = ValidationUtils.validatePlaceName(activity, placeName)) != null) {
      DialogUtils.showErrorMessageDialog(activity, validationError);
    }
    else { 
      // store for later use
      PreferencesUtils.setUserName(activity, username);
      PreferencesUtils.setPassword(activity, password);
      // The email is stored too, and it later prefills the register panel's email field.
      PreferencesUtils.setEmailAddress(activity, emailAddress);
      PreferencesUtils.setPlaceName(activity, placeName);

      // register with the defined credentials
      if (
          (credentialsSendTask == null) ||
          (
              (credentialsSendTask != null) && 
              credentialsSendTask.isFinished()
          )
      ) {
        // Unlike the login request, this one also carries the email address and the opt-in flag.
        credentialsSendTask = new CredentialsSendTask(
            this,
            username,
            password,
            placeName,
            emailAddress,
            marketingOptIn
        );

        if (AndroidUtils.isAtLeastHoneycomb()) {
          credentialsSendTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        else {
          credentialsSendTask.execute();
        }
      }
    }
  }

  /**
   * Info page that getInfoURL returns while credentials are not validated.
   */
  protected abstract String getPreLoginInfoURL();

  /**
   * Info page that getInfoURL returns once credentials are validated.
   */
  protected abstract String getPostLoginInfoURL();
}
