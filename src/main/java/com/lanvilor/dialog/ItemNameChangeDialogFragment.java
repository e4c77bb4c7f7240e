/*
 * Shows a single-line editor prefilled with the current name of a folder or file. On OK it asks
 * the Controller to rename the item given by the isDir flag and id. All three values travel in the
 * arguments, so the dialog can be recreated without the caller.
 */
package com.lanvilor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.EditText;

import com.lanvilor.app.R;
import com.lanvilor.core.Controller;

/**
 * Asks for a new name of a folder or a file; the Controller renames it.
 * An empty or unchanged name is not sent.
 */
public class ItemNameChangeDialogFragment extends DialogFragment {

    private static final String ARG_IS_DIR = "isDir";
    private static final String ARG_ID = "id";
    private static final String ARG_NAME = "name";

    /**
     * Entry point; the arguments it sets are what onCreateDialog and the OK handler read.
     */
    public static void show(FragmentManager fm, boolean isDir, long id, String name) {
        ItemNameChangeDialogFragment dialog = new ItemNameChangeDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_IS_DIR, isDir);
        args.putLong(ARG_ID, id);
        args.putString(ARG_NAME, name);
        dialog.setArguments(args);
        dialog.show(fm, "item_name_change_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final EditText editText = new EditText(getActivity());
        editText.setSingleLine();
        editText.setText(args.getString(ARG_NAME));

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_item_rename_title)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String newName = editText.getText().toString().trim();
                        // The new name is trimmed but compared with the stored name as given. So
                        // "Notes" typed over "Notes" is skipped, while an untouched "Notes " would
                        // be sent as "Notes".
                        if (!TextUtils.isEmpty(newName) && !newName.equals(args.getString(ARG_NAME))) {
                            Controller.getInstance(getActivity()).renameItem(
                                    args.getBoolean(ARG_IS_DIR), args.getLong(ARG_ID), newName);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
