/*
 * Builds a plain message dialog about a memory-card problem with a single OK button that only
 * closes it; it holds no state and needs no arguments.
 */
package com.lanvilor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.lanvilor.app.R;

/**
 * Tells that the memory card is missing or not mounted (Controller.checkSDCard failed).
 */
public class SDCardProblemDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_sdcard_problem_title)
                .setMessage(R.string.dialog_sdcard_problem_message)
                .setPositiveButton(R.string.ok, null)
                .create();
    }
}
