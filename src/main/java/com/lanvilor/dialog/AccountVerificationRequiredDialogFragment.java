/*
 * Dialog whose message comes from a string resource argument; its positive button asks Controller
 * to send the verification e-mail again, and its negative button only closes it.
 */
package com.lanvilor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanvilor.app.R;
import com.lanvilor.core.Controller;

/**
 * Tells that the account's e-mail address must be verified first, and offers to send the
 * verification e-mail again.
 */
public class AccountVerificationRequiredDialogFragment extends DialogFragment {

    /**
     * Argument key of the message's string resource id; it is kept in the arguments so it survives
     * recreation.
     */
    private static final String ARG_MESSAGE = "message";

    public static AccountVerificationRequiredDialogFragment newInstance(int messageRes) {
        AccountVerificationRequiredDialogFragment dialog = new AccountVerificationRequiredDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageRes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // setMessage takes the resource id directly. Both buttons dismiss the dialog after their
        // listener runs.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_account_verification_title)
                .setMessage(getArguments().getInt(ARG_MESSAGE))
                .setPositiveButton(R.string.dialog_account_verification_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only asks Controller; the dialog does not wait for the answer.
                        Controller.getInstance(getActivity()).verifyEmail();
                    }
                })
                .setNegativeButton(R.string.ok, null)
                .create();
    }
}
