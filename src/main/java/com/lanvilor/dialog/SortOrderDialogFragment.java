/*
 * Shows the sort orders as a single-choice list with the stored choice checked. A new choice is
 * stored and passed to the first FileListFragment in the same fragment manager.
 */
package com.lanvilor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.lanvilor.app.R;
import com.lanvilor.fragment.FileListFragment;
import com.lanvilor.loader.DirectoryLoader;

/**
 * Lets the user pick the file list's sort order (an index of Utils.createSortOrder). The choice is
 * kept in the preference DirectoryLoader reads, and the file list reloads.
 */
public class SortOrderDialogFragment extends DialogFragment {

    public static void show(FragmentManager fm) {
        new SortOrderDialogFragment().show(fm, "sort_order_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default of 0 checks the first entry when nothing is stored yet.
        int checked = prefs.getInt(DirectoryLoader.ARG_SORT_ORDER, 0);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_sort_order_title)
                .setSingleChoiceItems(R.array.dialog_sort_orders, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so the new value is stored before the file
                        // list is notified.
                        prefs.edit().putInt(DirectoryLoader.ARG_SORT_ORDER, which).commit();
                        for (Fragment fragment : getFragmentManager().getFragments()) {
                            if (fragment instanceof FileListFragment) {
                                ((FileListFragment) fragment).onSortOrderChanged(which);
                                break;
                            }
                        }
                        // Clicking a single-choice item does not close an AlertDialog by itself,
                        // so the dialog is dismissed here; Cancel leaves the stored order alone.
                        dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
