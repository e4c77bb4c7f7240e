/*
 * Displays a horizontal progress dialog for one download and keeps it in step with the download
 * table. The file travels as a Serializable argument that is either a File or a PublicRemoteFile.
 * Each step tells the two apart with instanceof and treats anything that is not a File as a
 * PublicRemoteFile. While the fragment is started, a local broadcast receiver calls
 * updateProgress. updateProgress reads the matching Download row and then shows a percentage,
 * closes the dialog on failure, or closes it and opens the local file on success.
 */
package com.lanvilor.dialog;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvilor.app.R;
import com.lanvilor.core.Controller;
import com.lanvilor.core.Utils;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Download;
import com.lanvilor.data.File;
import com.lanvilor.data.FileUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.pribetro.PublicRemoteFile;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * Shows how far the download of one file (of the account, or a public one) has come, from its
 * row in the download table; when it is done the file is opened. Cancel stops the download.
 */
public class DownloadProgressDialogFragment extends DialogFragment {

    private static final String ARG_FILE = "file";

    private DownloadProgressReceiver mReceiver;

    /**
     * Both public factories funnel into one private one, so only these two types can end up in the
     * arguments.
     */
    public static DownloadProgressDialogFragment newInstance(File file) {
        return newInstance((Serializable) file);
    }

    public static DownloadProgressDialogFragment newInstance(PublicRemoteFile file) {
        return newInstance((Serializable) file);
    }

    private static DownloadProgressDialogFragment newInstance(Serializable file) {
        DownloadProgressDialogFragment dialog = new DownloadProgressDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_FILE, file);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Final so that the Cancel listener can tell which key to cancel by.
        final Object file = getArguments().getSerializable(ARG_FILE);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setTitle(file instanceof File ? ((File) file).name : ((PublicRemoteFile) file).getName());
        dialog.setMessage(getString(R.string.dialog_download_progress_waiting));
        // Starts indeterminate with a waiting message; updateProgress switches to a 0 to 100
        // percent bar once the total size is known.
        dialog.setIndeterminate(true);
        dialog.setMax(100);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Controller controller = Controller.getInstance(getActivity());
                        // Account files are cancelled by id and public files by URL, the same keys
                        // updateProgress uses to look up the row.
                        if (file instanceof File) {
                            controller.cancelDownload(((File) file).id);
                        } else {
                            controller.cancelDownload(((PublicRemoteFile) file).getUrl());
                        }
                    }
                });
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        mReceiver = new DownloadProgressReceiver();
        // Registered only between onStart and onStop, so no updates reach a stopped dialog.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mReceiver,
                new IntentFilter("com.pribetro.SyncDownloadService.BROADCAST_PROGRESS"));
        // Reads the row once right away, so a download that has already progressed or finished
        // shows without waiting for the next broadcast.
        updateProgress();
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mReceiver);
        mReceiver = null;
        super.onStop();
    }

    private void updateProgress() {
        Context context = getActivity();
        Object file = getArguments().getSerializable(ARG_FILE);
        // This getHelper is paired with the releaseHelper in the finally block, which also runs
        // when the query throws.
        DatabaseHelper helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
        try {
            RuntimeExceptionDao<Download, Long> downloadDao = helper.getDownloadDaoRE();
            Download download;
            try {
                if (file instanceof File) {
                    download = downloadDao.queryBuilder().where()
                            .eq(Download.COLUMN_FILE_ID, ((File) file).id).queryForFirst();
                } else {
                    download = downloadDao.queryBuilder().where()
                            .eq(Download.COLUMN_DOWNLOAD_PAGE, ((PublicRemoteFile) file).getUrl()).queryForFirst();
                }
            } catch (SQLException e) {
                // The checked SQLException is rethrown unchecked.
                throw new RuntimeException(e);
            }
            // With no row yet, the dialog stays as it is until the next broadcast.
            if (download == null) {
                return;
            }

            // status: 1 pending, 2 running, 4 paused, 8 successful, 16 failed
            if (download.status == DownloadManager.STATUS_SUCCESSFUL) {
                String path;
                if (file instanceof File) {
                    path = FileUtils.getLocalPath(context, helper.getDirectoryDaoRE(),
                            ((File) file).parent, ((File) file).name);
                } else {
                    path = Controller.getInstance(context).getPathForDownloadedFile(download);
                }
                // Dismissed before the file is opened; allowing state loss avoids failing if the
                // activity's state was already saved.
                dismissAllowingStateLoss();
                Utils.showFile(context, new java.io.File(path));
            } else if (download.status == DownloadManager.STATUS_FAILED) {
                dismissAllowingStateLoss();
            } else if (download.totalBytes > 0) {
                ProgressDialog dialog = (ProgressDialog) getDialog();
                dialog.setIndeterminate(false);
                dialog.setMessage(null);
                // For example, 512 of 2048 bytes gives 512 * 100 / 2048 = 25 percent.
                dialog.setProgress((int) (download.currentBytes * 100 / download.totalBytes));
            }
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Skips updates when the fragment is no longer attached, since updateProgress needs
            // the activity and the dialog.
            if (isAdded()) {
                updateProgress();
            }
        }
    }
}
