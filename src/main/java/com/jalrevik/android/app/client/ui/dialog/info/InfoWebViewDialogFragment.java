/*
 * Shows a cancelable dialog whose body is a WebView that loads a given URL under a given title.
 * newInstance stores both strings in the fragment arguments. onCreateDialog reads them back,
 * builds and configures the WebView, and hands it to DialogBuilderUtils with a listener that
 * dismisses on OK or cancel.
 */
package com.jalrevik.android.app.client.ui.dialog.info;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogBuilderUtils;
import com.jalrevik.android.app.common.util.AndroidUtils;

public final class InfoWebViewDialogFragment extends DialogFragment {

    /* *********************************
     * STATIC FACTORY METHODS
     ***********************************/
    public static InfoWebViewDialogFragment newInstance(
        String title, String url
    ) {
        InfoWebViewDialogFragment dialogFragment = new InfoWebViewDialogFragment();

        // setup arguments
        Bundle args = new Bundle();
        // Title and URL go in the arguments rather than in fields, so they survive when the system
        // recreates the fragment through its no-argument constructor.
        args.putString("title", title);
        args.putString("url", url);
        dialogFragment.setArguments(args);
        dialogFragment.setCancelable(true);

        return dialogFragment;
    }

    /* *********************************
     * DIALOG FRAGMENT LIFECYCLE METHODS
     ***********************************/

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = null;
        String url = null;
        Bundle args = getArguments();
        // Without arguments, both title and URL stay null and are passed on as null.
        if (args != null) {
            title = args.getString("title");
            url = args.getString("url");
        }

        /*
         * Dialog button callbacks; OK and cancel simply dismiss the dialog
         */
        CustomDialogListener customDialogListener = new CustomDialogListener() {
            @Override
            public void onOkButtonClick() {
                dismiss();
            }

            // A click reported through this method does nothing; only onOkButtonClick and onCancel
            // dismiss the dialog.
            @Override
            public void onCancelButtonClick() {
                // N/A
            }

            @Override
            public void onCancel() {
                dismiss();
            }
        };

        FragmentActivity activity = InfoWebViewDialogFragment.this.getActivity();

        WebView webView = new WebView(activity);
        // A fully transparent ARGB colour, so the dialog's own background shows behind the page.
        webView.setBackgroundColor(0x00000000);
        webView.setScrollbarFadingEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        // SCROLLBARS_INSIDE_INSET is applied only from Ice Cream Sandwich on; older versions keep
        // the WebView's default scrollbar style.
        if (AndroidUtils.isAtLeastIceCreamSandwich()) {
            webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);
        }
        webView.loadUrl(url);

        Dialog dialog = DialogBuilderUtils.generateCustomViewDialog(
            activity,
            2,
            customDialogListener,
            title,
            webView,
            getString(R.string.button_cancel_label),
            true
        );

        return dialog;
    }

}
