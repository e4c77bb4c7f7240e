/*
 * Collects a single-line folder name and hands it, trimmed, to the hosting activity, which must
 * implement OnNewDirNameInputListener.
 */
package com.lanvilor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.widget.EditText;

import com.lanvilor.app.R;

/**
 * Asks for the name of a new local folder; the activity (an OnNewDirNameInputListener) makes it.
 * An empty name is not passed on.
 */
public class DownloadDestinationNewDirDialogFragment extends DialogFragment {

    public interface OnNewDirNameInputListener {
        void onNewDirNameInputed(String inputText);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        editText.setSingleLine();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_new_dir_title)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimming first means a name of only spaces counts as empty; "  Music "
                        // is passed on as "Music".
                        String name = editText.getText().toString().trim();
                        // The cast assumes the host activity implements the listener; any other
                        // host throws ClassCastException on OK.
                        if (!TextUtils.isEmpty(name)) {
                            ((OnNewDirNameInputListener) getActivity()).onNewDirNameInputed(name);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
