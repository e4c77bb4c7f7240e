/*
 * Lets the user confirm or change the folder a public file is saved to, then hands the download to
 * the Controller. mPath starts as the Controller's downloads folder and is replaced when
 * DownloadDestinationDirActivity returns a folder. It survives recreation through the saved state,
 * and the path label mirrors it. On OK the folder is optionally stored as the default, and the
 * download is started with the URL, title and direct link from the arguments. The listener is told
 * only if starting did not throw.
 */
package com.lanvilor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvilor.DownloadDestinationDirActivity;
import com.lanvilor.app.R;
import com.lanvilor.core.Controller;

/**
 * Asks where a public file is downloaded to: the downloads folder, or one picked in
 * DownloadDestinationDirActivity, optionally kept for the next downloads. OK starts the download.
 */
public class DownloadDestinationDialogFragment extends DialogFragment {

    /**
     * Argument keys; the caller must put all three in the arguments, since the OK handler reads
     * them without checks.
     */
    public static final String ARG_FILE_URL = "file_url";
    public static final String ARG_FILE_TITLE = "file_title";
    public static final String ARG_FILE_DIRECT_LINK = "file_direct_link";

    private static final String STATE_PATH = "path";
    /**
     * Request code for the folder picker; onActivityResult ignores any other code.
     */
    private static final int REQUEST_CODE_DIR = 0;

    public interface Listener {
        void onDownloadDestinationDialogResultOk();
    }

    /**
     * Told only after a download started without throwing; it may stay null, in which case nobody
     * is told.
     */
    private Listener mListener;
    private String mPath;
    private TextView mPathView;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Controller controller = Controller.getInstance(getActivity());
        // Saved state wins over the default folder, so a folder picked before a rotation is kept.
        mPath = savedInstanceState != null ? savedInstanceState.getString(STATE_PATH)
                : controller.getDownloadsDir();

        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_download_destination, null);
        mPathView = (TextView) view.findViewById(R.id.dialogDownloadDestinationPath);
        mPathView.setText(mPath);
        view.findViewById(R.id.dialogDownloadDestinationChange).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(getActivity(), DownloadDestinationDirActivity.class),
                        REQUEST_CODE_DIR);
            }
        });
        final CheckBox checkBoxRemember = (CheckBox) view.findViewById(R.id.dialogDownloadDestinationRemember);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_download_destination_title)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The folder becomes the default before the download starts, so it stays
                        // the default even if starting then fails.
                        if (checkBoxRemember.isChecked()) {
                            controller.setDownloadsDir(mPath);
                            controller.rememberDownloadsDir();
                        }
                        Bundle args = getArguments();
                        // Any Throwable from downloadFile, not only a storage error, shows the
                        // memory-card dialog and skips the listener.
                        try {
                            controller.downloadFile(args.getString(ARG_FILE_URL), args.getString(ARG_FILE_TITLE),
                                    args.getString(ARG_FILE_DIRECT_LINK), mPath, true);
                        } catch (Throwable t) {
                            new SDCardProblemDialogFragment().show(getFragmentManager(), "sdcard_problem_dialog");
                            return;
                        }
                        if (mListener != null) {
                            mListener.onDownloadDestinationDialogResultOk();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or one returning no data, leaves mPath and the label unchanged.
        if (requestCode == REQUEST_CODE_DIR && resultCode == Activity.RESULT_OK && data != null) {
            mPath = data.getStringExtra(DownloadDestinationDirActivity.RESULT_EXTRA_PATH);
            mPathView.setText(mPath);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored so that onCreateDialog can restore the chosen folder instead of the default.
        outState.putString(STATE_PATH, mPath);
    }
}
