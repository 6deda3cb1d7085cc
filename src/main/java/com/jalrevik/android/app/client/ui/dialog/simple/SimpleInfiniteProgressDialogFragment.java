package com.jalrevik.android.app.client.ui.dialog.simple;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.client.ui.dialog.helper.DialogBuilderUtils;

/**
 * A class which represents a custom progress dialog which has indeterminate progress.
 */
public final class SimpleInfiniteProgressDialogFragment extends DialogFragment {

    /**
     * Creates a new instance of {@link SimpleInfiniteProgressDialogFragment}.
     *
     * @param title The dialog title text.
     * @param message The dialog message/description.
     * @return The new instance of {@link SimpleInfiniteProgressDialogFragment}.
     */
    public static SimpleInfiniteProgressDialogFragment newInstance(String title, String message) {
        SimpleInfiniteProgressDialogFragment f = new SimpleInfiniteProgressDialogFragment();

        // Arguments go in a Bundle so the framework can restore them when it recreates the
        // fragment, for example after a rotation.
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        f.setArguments(args);

        // The user cannot dismiss this dialog with back or an outside tap, so whoever shows it
        // must dismiss it.
        f.setCancelable(false);

        return f;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = null;
        String message = null;
        // With no arguments, null title and message are passed to the builder.
        if (args != null) {
            title = args.getString("title");
            message = args.getString("message");
        }

        FragmentActivity activity = this.getActivity();

        return DialogBuilderUtils.generateInfiniteProgressDialog(activity, title, message);
    }
    
}
