package com.jalrevik.android.app.client.ui.dialog.unreg;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.jalrevik.android.app.R;
import com.jalrevik.android.app.client.app.callback.HandleUnregisteredJalrevikMasterCallback;
import com.jalrevik.android.app.client.ui.DialogUtils;
import com.jalrevik.android.app.client.ui.dialog.helper.CustomDialogListener;
import com.jalrevik.android.app.client.ui.dialog.helper.DialogBuilderUtils;
import com.jalrevik.android.app.common.util.PreferencesUtils;
import com.jalrevik.control.api.common.type.Device;

/**
 * This class represents a custom dialog which is shown when a Jalrevik master
 * which is not registered yet is discovered. The user can choose to register it
 * by tapping the OK button.
 */
public final class ClaimUnregisteredJalrevikMasterDialogFragment extends DialogFragment {

    /**
     * Creates a new instance of
     * {@link ClaimUnregisteredJalrevikMasterDialogFragment}.
     *
     * @param unregisteredJalrevikMasterDevice
     *            The discovered unregistered jalrevik master device.
     * @return The new instance of
     *         {@link ClaimUnregisteredJalrevikMasterDialogFragment}
     */
    public static ClaimUnregisteredJalrevikMasterDialogFragment newInstance(
            Device unregisteredJalrevikMasterDevice) {
        ClaimUnregisteredJalrevikMasterDialogFragment f = new ClaimUnregisteredJalrevikMasterDialogFragment();

        Bundle args = new Bundle();
        // Device is stored as Serializable, so it is a copy when the fragment is restored.
        args.putSerializable("jalrevikDevice", unregisteredJalrevikMasterDevice);
        f.setArguments(args);

        f.setCancelable(true);

        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        Device unregisteredJalrevikMasterDevice = null;
        if (args != null) {
            unregisteredJalrevikMasterDevice = (Device) args.getSerializable("jalrevikDevice");
        }

        final FragmentActivity activity = this.getActivity();
        // The host activity must implement HandleUnregisteredJalrevikMasterCallback, or this cast
        // throws ClassCastException.
        final HandleUnregisteredJalrevikMasterCallback callback = (HandleUnregisteredJalrevikMasterCallback) activity;
        // A final copy lets the anonymous listener capture the device.
        final Device _unregisteredJalrevikMasterDevice = unregisteredJalrevikMasterDevice;
        // Missing arguments or a missing "jalrevikDevice" entry throw NullPointerException here.
        final String uuid = unregisteredJalrevikMasterDevice.getUUID();

        // Custom dialog listener.
        CustomDialogListener customDialogListener = new CustomDialogListener() {

            @Override
            public void onOkButtonClick() {
                // This dialog closes before the follow-up login or registration dialog is shown.
                dismiss();

                // Check if we have valid credentials or not.
                if (PreferencesUtils.isCredentialsValidated(getActivity())) {

                    // We have valid credentials, no need to log in.
                    DialogUtils.showRegisterUnregisteredJalrevikMasterDialog(activity,
                            _unregisteredJalrevikMasterDevice);
                } else {

                    // Require the user to log in.
                    DialogUtils.showEnterCredentialsDialog(activity,
                            _unregisteredJalrevikMasterDevice);
                }
            }

            // Declining and cancelling both abort registration for the UUID read when the dialog
            // was created.
            @Override
            public void onCancelButtonClick() {
                dismiss();
                callback.handleAbortJalrevikMasterRegistration(uuid);
            }

            @Override
            public void onCancel() {
                dismiss();
                callback.handleAbortJalrevikMasterRegistration(uuid);
            }
        };

        // Replace {1} with jalrevik master name and {2} with the jalrevik master
        // UUID.
        String text = getString(R.string.claim_unregistered_jalrevik_master_text)
                .replace("${1}", unregisteredJalrevikMasterDevice.getFriendlyName()).replace("${2}",
                        uuid);

        // Create the dialog.
        Dialog dialog = DialogBuilderUtils.generateCustomMessageDialog(activity,
                2, customDialogListener,
                getString(R.string.claim_unregistered_jalrevik_master_title), text,
                getString(R.string.button_yes_label), getString(R.string.button_no_label), true);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        Device device = (Device) getArguments().getSerializable("jalrevikDevice");
        ((HandleUnregisteredJalrevikMasterCallback) getActivity())
                .handleAbortJalrevikMasterRegistration(device.getUUID());
    }

}
