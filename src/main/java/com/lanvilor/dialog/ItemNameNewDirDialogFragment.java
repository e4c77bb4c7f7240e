/*
 * Asks for a new folder name under a given parent folder and passes it to the first
 * FileListFragment in the same fragment manager. The parent id and a suggested name come in
 * through the arguments that show builds. The suggestion is prefilled and selected.
 */
package com.lanvilor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.EditText;

import com.lanvilor.app.R;
import com.lanvilor.fragment.FileListFragment;

/**
 * Asks for the name of a new folder; the file list (FileListFragment.onNewDirNameInputed)
 * refuses a name that is there already and has the Controller create it. An empty name is not sent.
 */
public class ItemNameNewDirDialogFragment extends DialogFragment {

    private static final String ARG_PARENT_DIR = "parentDir";
    private static final String ARG_NAME = "name";

    public static void show(FragmentManager fm, long parentDir, String name) {
        ItemNameNewDirDialogFragment dialog = new ItemNameNewDirDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PARENT_DIR, parentDir);
        args.putString(ARG_NAME, name);
        dialog.setArguments(args);
        dialog.show(fm, "item_name_new_dir_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getArguments();
        final EditText editText = new EditText(getActivity());
        editText.setSingleLine();
        editText.setText(args.getString(ARG_NAME));
        // Selecting all lets the first keystroke replace the suggested name.
        editText.selectAll();

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_new_dir_title)
                .setView(editText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String name = editText.getText().toString().trim();
                        // A blank or all-space name closes the dialog without creating anything.
                        if (TextUtils.isEmpty(name)) {
                            return;
                        }
                        // Only the first FileListFragment found gets the name; if none is present,
                        // the input is dropped.
                        for (Fragment fragment : getFragmentManager().getFragments()) {
                            if (fragment instanceof FileListFragment) {
                                ((FileListFragment) fragment).onNewDirNameInputed(name,
                                        args.getLong(ARG_PARENT_DIR), null);
                                break;
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
