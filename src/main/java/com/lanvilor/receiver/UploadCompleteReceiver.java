/*
 * Handles broadcasts from the upload provider. A notification click opens FileListActivity on the
 * upload's directory when the intent names one. A completed upload is stored as a File row under
 * its parent Directory in the local ORMLite database, and the parent's size count goes up by one.
 * The parent listing is then fetched again from the server if the server renamed the file;
 * otherwise a local progress broadcast is sent. In both cases UploadService is started afterwards
 * so that queued uploads continue.
 */
package com.lanvilor.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvilor.FileListActivity;
import com.lanvilor.core.Controller;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Directory;
import com.lanvilor.data.File;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.pribetro.RemoteFile;
import com.pribetro.provider.Uploads;
import com.pribetro.providers.uploads.UploadService;

public class UploadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals("com.pribetro.intent.action.UPLOAD_NOTIFICATION_CLICKED")) {
            Uri uri = intent.getData();
            // -1 marks a missing directory extra; without a directory the click is ignored and no
            // activity opens.
            long dirId = intent.getLongExtra("com.lanvilor.intent.extra.UPLOAD_DIR", -1);
            if (dirId != -1) {
                context.startActivity(new Intent(context, FileListActivity.class)
                        .setAction("com.lanvilor.FileListActivity.ACTION_VIEW_UPLOAD")
                        .setData(uri)
                        .putExtra("com.lanvilor.intent.extra.UPLOAD_DIR", dirId)
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else if (action.equals("com.pribetro.intent.action.UPLOAD_COMPLETE")) {
            String mediaProviderUri = intent.getStringExtra("extra_mediaprovider_uri");
            RemoteFile uploadedFile = (RemoteFile) intent.getSerializableExtra("extra_upload_file");
            // Null when the extra is absent; the database is then left untouched, but
            // UploadService is still started below.
            if (uploadedFile != null) {
                DatabaseHelper databaseHelper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
                RuntimeExceptionDao<Directory, Long> dirDao = databaseHelper.getDirectoryDaoRE();
                RuntimeExceptionDao<File, Long> fileDao = databaseHelper.getFileDaoRE();
                // The parent is looked up by the parentId the server reported; if that directory
                // is not in the local database, nothing is recorded or broadcast.
                Directory parentDir = dirDao.queryForId(uploadedFile.getInfo().parentId);
                if (parentDir != null) {
                    // The insert and the size update run under the shared DatabaseHelper lock, so
                    // they don't interleave with other code holding that lock, such as the camera
                    // upload queries.
                    synchronized (DatabaseHelper.lock) {
                        File dbFile = new File(uploadedFile, parentDir);
                        dbFile.thumbnailUrl = uploadedFile.previewUrl;
                        dbFile.mediaProviderUri = mediaProviderUri;
                        // createIfNotExists leaves an existing row with the same id in place; the
                        // size increment below runs either way.
                        fileDao.createIfNotExists(dbFile);
                        parentDir.size += 1;
                        dirDao.update(parentDir);
                    }

                    boolean renamedByServer = intent.getBooleanExtra("extra_renamed_by_upload", false);
                    boolean refreshed = false;

                    // When the server renamed the file, Controller.listItems fetches the parent
                    // listing again and the progress broadcast below is skipped.
                    if(renamedByServer) {
                        /** Refresh the parent directory listing **/
                        Controller controller = Controller.getInstance(context);
                        controller.listItems(parentDir.id);
                        refreshed = true;
                    }

                    if (!refreshed) {
                        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(context);
                        // Sent only within this process through LocalBroadcastManager; the intent
                        // carries no extras.
                        broadcaster.sendBroadcast(new Intent("com.pribetro.SyncDownloadService.BROADCAST_PROGRESS"));    
                    }

                }
                // Balances the getHelper call above; the helper is acquired and released only on
                // the path where a file extra was present.
                OpenHelperManager.releaseHelper();
            }
            // Runs for every completion broadcast, including those without a file extra.
            context.startService(new Intent(context, UploadService.class));
        } else
        if (action.equals("com.pribetro.intent.action.UPLOAD_FAILED")) {
        }
    }

    /**
     * Marks one upload row as deleted by setting its deleted column to 1; the row is addressed by
     * appending uploadId to this package's uploads content URI.
     */
    private void deleteUpload(Context context, long uploadId) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        String pkg = context.getPackageName();
        context.getContentResolver().update(ContentUris.withAppendedId(Uploads.Impl.getContentUri(pkg), uploadId), values, null, null);
    }

}
