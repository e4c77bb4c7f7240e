/*
 * Receives system and notification broadcasts for the upload provider. Connectivity-gained,
 * boot-completed and UPLOAD_WAKEUP intents start UploadService. The notification actions posted by
 * UploadNotification go to handleNotificationBroadcast, which loads the upload's row from the
 * intent's data uri. Depending on the action, it then forwards a click broadcast, cancels the
 * notification and marks finished rows hidden and deleted, or starts the dir-failed activity. A
 * SystemFacade is created on the first onReceive and reused afterwards by the same receiver
 * instance.
 */
package com.pribetro.providers.uploads;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.pribetro.provider.Uploads;

import java.io.File;

public class UploadReceiver extends BroadcastReceiver {
    /**
     * Set in onReceive before any helper runs; every helper that sends, starts or cancels goes
     * through it.
     */
    SystemFacade mSystemFacade = null;

    /**
     * Starts the upload service on boot, reconnection or wakeup, and handles
     * upload notification actions.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (mSystemFacade == null) {
            mSystemFacade = new RealSystemFacade(context);
        }

        final String action = intent.getAction();

        // The service is started only when the extra reports a connected network; a disconnect
        // broadcast does nothing.
        if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            if (info != null && info.isConnected()) {
                startService(context);
                return;
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            startService(context);
            return;
        } else if (action.equals("android.intent.action.UPLOAD_WAKEUP")) {
            startService(context);
        } else if (action.equals("android.intent.action.UPLOAD_OPEN")
                || action.equals("android.intent.action.UPLOAD_LIST")
                || action.equals("android.intent.action.UPLOAD_OPEN_FAILED")
                || action.equals("android.intent.action.UPLOAD_DIR_FAILED")
                || action.equals("android.intent.action.UPLOAD_HIDE")) {
            // All of these actions carry a data uri that points at one upload row.
            handleNotificationBroadcast(context, intent);
        }
        
    }

    /**
     * Handles clicks on and dismissals of upload notifications.
     */
    private void handleNotificationBroadcast(Context context, Intent intent) {
        Uri uri = intent.getData();
        String action = intent.getAction();
        if (Constants.LOGVV) {
            if (action.equals("android.intent.action.UPLOAD_OPEN")) {
                Log.v("UploadManager", "Receiver open for " + uri);
            } else if (action.equals("android.intent.action.UPLOAD_LIST")) {
                Log.v("UploadManager", "Receiver list for " + uri);
            } else {
                Log.v("UploadManager", "Receiver hide for " + uri);
            }
        }

        // If the query returns null or an empty cursor, for example because the row is gone, the
        // action is ignored without cancelling anything.
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() ){
                    if (action.equals("android.intent.action.UPLOAD_OPEN")) {
                        // The camera flag comes from the notification's intent extra and defaults
                        // to false; the app uses it to choose which upload list to show.
                        goToUploadManager(intent.getBooleanExtra("extra_camera", false));
                        hideNotification(context, uri, cursor);
                    } else if (action.equals("android.intent.action.UPLOAD_LIST")) {
                        goToUploadManager(intent.getBooleanExtra("extra_camera", false));
                    } else if (action.equals("android.intent.action.UPLOAD_OPEN_FAILED")) {
                        goToUploadManager(intent.getBooleanExtra("extra_camera", false));
                        hideNotification(context, uri, cursor);
                    } else if (action.equals("android.intent.action.UPLOAD_DIR_FAILED")) {
                        sendNotifyDirFailed();
                    } else { // UPLOAD_HIDE
                        hideNotification(context, uri, cursor);
                    }
                }
            } finally {
                // Closed in finally, so the cursor is released even if a handler throws.
                cursor.close();
            }
        }
    }

    private void goToUploadManager(boolean camera) {
        // Sent as a broadcast through the facade, with the camera flag, for the app to react to
        // the click.
        Intent intent = new Intent("com.pribetro.intent.action.ACTION_REPORT_CLICK");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("extra_camera", camera);
        mSystemFacade.sendBroadcast(intent);
    }

    private void sendNotifyDirFailed() {
        Intent intent = new Intent("com.pribetro.intent.action.ACTION_DIR_FAILED");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a non-Activity
        // context.
        mSystemFacade.startActivity(intent);
    }

    /**
     * Removes the notification and, if the upload has finished or failed,
     * marks it hidden and deleted.
     */
    private void hideNotification(Context context, Uri uri, Cursor cursor) {
        // The notification id is the row id parsed from the uri's last segment, which is the id
        // completed notifications are posted under.
        mSystemFacade.cancelNotification(ContentUris.parseId(uri));
        int statusCol = cursor.getColumnIndexOrThrow("status");
        int status = cursor.getInt(statusCol);
        int visibilityCol = cursor.getColumnIndexOrThrow("visibility");
        cursor.getInt(visibilityCol);
        // Only completed or errored rows are rewritten; rows still in progress keep their values.
        if (Uploads.Impl.isStatusCompleted(status) || Uploads.Impl.isStatusError(status)){
            ContentValues values = new ContentValues();
            values.put("visibility", 0);
            values.put("deleted", 1);
            context.getContentResolver().update(uri, values, null, null);
        }
    }

    /**
     * Open the file owned by the given cursor with the appropriate application
     */
    private void openUpload(Context context, Cursor cursor) {
        String filename = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        String mimetype = cursor.getString(cursor.getColumnIndexOrThrow("mimetype"));
        // _data may hold a uri string or a plain path; a value with no scheme is turned into a
        // file uri.
        Uri path = Uri.parse(filename);

        if (path.getScheme() == null) {
            path = Uri.fromFile(new File(filename));
        }

        Intent activityIntent = new Intent(Intent.ACTION_VIEW);
        activityIntent.setDataAndType(path, mimetype);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(activityIntent);
        } catch (ActivityNotFoundException ex) {
            // A missing viewer for the mime type is logged, not rethrown.
            Log.d("UploadManager", "no activity for " + mimetype, ex);
        }
    }

    /**
     * Broadcasts that an upload notification was clicked, pointing either at
     * all uploads or at the single upload of the cursor.
     */
    private void sendNotificationClickedIntent(Context context, Intent intent, Cursor cursor) {
        String packageName;

        Intent appIntent = new Intent("com.pribetro.intent.action.UPLOAD_NOTIFICATION_CLICKED");
        
        packageName = context.getPackageName();
        
        // The "multiple" extra selects the whole uploads collection; otherwise the row's id and
        // its parent column are sent.
        if (intent.getBooleanExtra("multiple", false)) {
            appIntent.setData(Uploads.Impl.getContentUri(packageName));
        } else {
            long uploadId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            long uploadDirId = cursor.getLong(cursor.getColumnIndexOrThrow("parent"));
            appIntent.setData(ContentUris.withAppendedId(Uploads.Impl.getContentUri(packageName), uploadId));
            appIntent.putExtra("com.lanvilor.intent.extra.UPLOAD_DIR", uploadDirId);
        }
        
        mSystemFacade.sendBroadcast(appIntent);
    }

    private void startService(Context context) {
        // Explicit intent, so it always targets UploadService in this package.
        Intent intent = new Intent(context, UploadService.class);
        context.startService(intent);
    }
}
