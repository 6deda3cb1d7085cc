package com.jalrevik.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.jalrevik.android.app.conf.I18N;
import com.jalrevik.android.app.ui.DialogUtils;

/**
 * This activity provides a simple technical information/about page for the application.
 * 
 */
public final class AboutActivity extends Activity {

    /**
     * The id of the Fatal Error Dialog to display.
     */
    private static final int FATAL_ERROR_DIALOG_ID = 1;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // This is called when the Activity is created
        Log.d("Jalrevik-App", "AboutActivity.onCreate");
        // super.onCreate must run before the content view is set.
        super.onCreate(savedInstanceState);

        // Set the Layout for the UI
        setContentView(R.layout.about);
        
        // If we have a saved instance, then try and restore the same state.
        boolean isStateInited = false;
        // Restoring is tried only when there is saved state. A failed restore is logged and falls
        // back to a fresh init below.
        if (savedInstanceState != null) {
           try {
           reInitState(savedInstanceState);
           isStateInited = true;
           } catch (Exception e) {
              Log.w("Jalrevik-App", "Unable to re-init state", e);
           }
        } 
        // Init internal state.
        if (!isStateInited) {
            try {
                initState();
            } catch (Exception e) {
                Log.e("Jalrevik-App", "An error occurred trying to init the activity state", e);
                // Returning here means the UI is never built on top of state that failed to
                // initialize.
                showDialog(FATAL_ERROR_DIALOG_ID);
                return;
            }
        }
        

        // Now init the UI
        initUI();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        Log.d("Jalrevik-App", "AboutActivity.onStart");
           super.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch(id) {
        // Only the fatal error id builds a dialog here. Any other id goes to the platform default.
        case FATAL_ERROR_DIALOG_ID:
            dialog = DialogUtils.generateAlertDialog(this,
                    getString(R.string.fatal_error_dialog_text),
                    getString(R.string.ok_button),
                    true);
            break;
        default:
            dialog = super.onCreateDialog(id);        
        }
        return dialog;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStop() {
        Log.d("Jalrevik-App", "AboutActivity.onStop");
        super.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Initialize the internal state of this activity.
     * Any exceptions raised in this method should be handled
     * by {@link #onCreate(Bundle)}.
     */
    private void initState() throws Exception {
      // TODO: Init this activity's state.
    }

    /**
     * Restore the state of this activity.
     * Any exceptions raised in this method should be handled by {@link #onCreate(Bundle)}.
     * 
     * @param savedInstanceState The previously saved instance state.
     */
    private void reInitState(final Bundle savedInstanceState)
        throws Exception {
        // TODO: re-init any previous state.
    }
    
    
    /**
     * Initialize the user interface.
     */
	private void initUI() {
    	// Setup Logo to navigate to home
		View view = findViewById(R.id.about_logo);
		view.setClickable(true);
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
                final Intent intent = new Intent(AboutActivity.this, HomeActivity.class);
                // SINGLE_TOP with CLEAR_TOP reuses an existing HomeActivity and closes every
                // activity above it, rather than stacking another home screen.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Reports a cancelled result to any caller before this activity closes.
                AboutActivity.this.setResult(Activity.RESULT_CANCELED);
                AboutActivity.this.finish();
			}
		});
		
		// Setup WebView
		WebView webView = (WebView) findViewById(R.id.about_webview);
		// ARGB 0xff000000 is fully opaque black behind the page content.
		webView.setBackgroundColor(0xff000000);
		// The page address is looked up through I18N by token rather than being fixed in code.
		webView.loadUrl(I18N.get(I18N.Tokens.about_page_url));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onResume() {
        // This is called just before displaying the Activity
        // and the user can interact with the activity.
        Log.d("Jalrevik-App", "AboutActivity.onResume");
        super.onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPause() {
        // This is called when the user accessed another screen
        // but the previous screen is visible. This implies that
        // this activity no longer has focus.
        Log.d("Jalrevik-App", "AboutActivity.onPause");
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestart() {
        // This is called when reaccessing this activity which is in the background
        Log.d("Jalrevik-App", "AboutActivity.onRestart");
        super.onRestart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // This is called when this activity is terminated
        Log.d("Jalrevik-App", "AboutActivity.onDestroy");
        super.onDestroy();
    }
}
