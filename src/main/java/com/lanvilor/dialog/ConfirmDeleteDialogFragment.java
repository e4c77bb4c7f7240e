/*
 * Dialog that keeps the title and the ids of the folders and files in its arguments, so they
 * survive recreation, and passes them to Controller.deleteFiles when the user answers Yes.
 */
package com.lanvilor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import com.lanvilor.app.R;
import com.lanvilor.core.Controller;

import java.util.ArrayList;

/**
 * Asks before deleting folders and files; on Yes the Controller deletes them.
 */
public class ConfirmDeleteDialogFragment extends DialogFragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_DIRS = "dirs";
    private static final String ARG_FILES = "files";

    /**
     * dirs and files are id lists, either of which may be empty. They are stored as Serializable
     * and read back with the same type in the click handler.
     */
    public static void showDialog(FragmentManager fm, String title,
            ArrayList<Long> dirs, ArrayList<Long> files) {
        ConfirmDeleteDialogFragment dialog = new ConfirmDeleteDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putSerializable(ARG_DIRS, dirs);
        args.putSerializable(ARG_FILES, files);
        dialog.setArguments(args);
        // Tag under which the fragment manager keeps the dialog.
        dialog.show(fm, "confirm_delete_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(R.string.dialog_confirm_delete_message)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    // getSerializable returns Serializable, so the casts back to the lists stored
                    // in showDialog are unchecked.
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on Yes only; No just closes the dialog.
                        Controller.getInstance(getActivity()).deleteFiles(
                                (ArrayList<Long>) args.getSerializable(ARG_DIRS),
                                (ArrayList<Long>) args.getSerializable(ARG_FILES));
                    }
                })
                .setNegativeButton(R.string.button_no, null)
                .create();
    }
}
