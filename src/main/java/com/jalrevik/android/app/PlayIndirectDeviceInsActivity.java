/*
 * Shows a page of instructions in a WebView, with the URL looked up through I18N. onCreate first
 * tries to restore state from a saved bundle. If there is no bundle, or restoring fails, it runs a
 * fresh init. If that init throws, a fatal error dialog replaces the UI setup. The other lifecycle
 * overrides only log and call through to the base class.
 */
package com.jalrevik.android.app;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import com.jalrevik.android.app.conf.I18N;
import com.jalrevik.android.app.ui.DialogUtils;

public final class PlayIndirectDeviceInsActivity extends Activity {

    // Constants
    private static final int FATAL_ERROR_DIALOG_ID = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("Jalrevik-App", "PlayIndirectDeviceInsActivity.onCreate");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.play_indirect_device_ins);
        
        // Init State
        boolean isStateInited = false;
        // A non-null bundle means the activity is being recreated. A restore failure is only
        // logged as a warning and falls through to the fresh init below.
        if(savedInstanceState != null) {
            try {
                reInitState(savedInstanceState);
                isStateInited = true;
            } catch(Exception e) {
                Log.w("Jalrevik-App", "Unable to re-init state", e);
            }
        }
        
        // Reached on first creation or after a failed restore. A failure here shows the dialog and
        // returns, so initUI is skipped and the WebView never loads.
        if(!isStateInited) {
            try {
                initState();
            } catch (Exception e) {
                Log.e("Jalrevik-App", "An error occurred trying to init the activity state", e);
                showDialog(FATAL_ERROR_DIALOG_ID);
                return;
            }
        }
        
        // Init UI
        initUI();
    }

    @Override
    public void onStart() {
        Log.d("Jalrevik-App", "PlayIndirectDeviceInsActivity.onStart");
        super.onStart();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case FATAL_ERROR_DIALOG_ID:
                dialog = DialogUtils.generateAlertDialog(this, getString(R.string.fatal_error_dialog_text), getString(R.string.ok_button), true);
                break;
            default:
                // IDs other than FATAL_ERROR_DIALOG_ID go to the base Activity's handling.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onStop() {
        Log.d("Jalrevik-App", "PlayIndirectDeviceInsActivity.onStop");
        super.onStop();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void initState() throws Exception {
    }
    
    private void reInitState(Bundle savedInstanceState) throws Exception {
    }
    
    private void initUI() {
        WebView webView = (WebView) findViewById(R.id.play_indirect_device_ins_webview);
        // Fully opaque black: the alpha byte is 0xFF and the RGB bytes are zero.
        webView.setBackgroundColor(0xFF000000);
        // The page shown depends on what the I18N table returns for this token.
        webView.loadUrl(I18N.get(I18N.Tokens.play_indirect_device_ins_url));
    }

    @Override
    protected void onResume() {
        Log.d("Jalrevik-App", "PlayIndirectDeviceInsActivity.onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("Jalrevik-App", "PlayIndirectDeviceInsActivity.onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        Log.d("Jalrevik-App", "PlayIndirectDeviceInsActivity.onRestart");
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        Log.d("Jalrevik-App", "PlayIndirectDeviceInsActivity.onDestroy");
        super.onDestroy();
    }
}
