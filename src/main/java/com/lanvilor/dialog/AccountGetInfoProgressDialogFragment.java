/*
 * Shows an indeterminate progress dialog while the account info request runs. The receiver lives
 * from onCreate to onDestroy, so it spans configuration changes. The request is sent only on first
 * creation, so a recreated fragment waits for the answer already asked for. On the matching result
 * the receiver closes the dialog and then hands the info on.
 */
package com.lanvilor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanvilor.core.Controller;
import com.pribetro.AccountInfo;

/**
 * Asks the server for the account info (Controller.getAccountInfo) and waits for the
 * GET_ACCOUNT_INFO result broadcast; the AccountInfo it carries (extra "accountInfo") goes to
 * the activity when that is an OnAccountInfoReceivedListener.
 */
public class AccountGetInfoProgressDialogFragment extends DialogFragment {

    public interface OnAccountInfoReceivedListener {
        void onAccountInfoReceived(AccountInfo accountInfo);
    }

    /**
     * Argument key of the string resource id shown as the message.
     */
    private static final String ARG_MESSAGE = "message";

    private ClientCallbackReceiver mReceiver;

    /**
     * messageRes must be a string resource id; onCreateDialog resolves it with getString.
     */
    public static AccountGetInfoProgressDialogFragment newInstance(int messageRes) {
        AccountGetInfoProgressDialogFragment dialog = new AccountGetInfoProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MESSAGE, messageRes);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mReceiver = new ClientCallbackReceiver();
        // Every client result arrives on this filter; the receiver picks out GET_ACCOUNT_INFO. It
        // must be unregistered from the same activity, which onDestroy does.
        getActivity().registerReceiver(mReceiver, new IntentFilter("com.pribetro.CLIENT_RESULT"));
        // A non-null state means this is a recreation and the request is already on its way.
        if (savedInstanceState == null) {
            Controller.getInstance(getActivity()).getAccountInfo();
        }
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(getArguments().getInt(ARG_MESSAGE)));
        // Touches outside the dialog don't close it while waiting.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    private class ClientCallbackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The operation name travels in the "action" extra; results of other operations are
            // ignored.
            if (!"com.pribetro.syncclientservice.GET_ACCOUNT_INFO".equals(intent.getStringExtra("action"))) {
                return;
            }
            // Taken before dismissing, so the listener is still reached once the dismissal
            // detaches the fragment.
            Activity activity = getActivity();
            // Allowing state loss lets the broadcast close the dialog even after the activity
            // saved its state.
            dismissAllowingStateLoss();

            AccountInfo accountInfo = (AccountInfo) intent.getSerializableExtra("accountInfo");
            // With no info the dialog still closes, but the listener is not called.
            if (accountInfo != null && activity instanceof OnAccountInfoReceivedListener) {
                ((OnAccountInfoReceivedListener) activity).onAccountInfoReceived(accountInfo);
            }
        }
    }
}
