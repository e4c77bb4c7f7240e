/*
 * Queues file and media uploads as rows in the uploads content provider and controls them
 * afterwards. Each upload method first gathers one ContentValues per file into a list, sends the
 * list with a single bulkInsert and then starts UploadService to process the rows. Queries, pause,
 * resume and the cancel methods all address the same provider URI, built from the app's package
 * name. Cancelling never removes rows: it sets the deleted flag through the private delete helper,
 * and every query here filters deleted<>'1'. A single instance per process is shared through
 * getInstance.
 */
package com.pribetro.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.pribetro.provider.Uploads;
import com.pribetro.providers.uploads.Constants;
import com.pribetro.providers.uploads.UploadService;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;

public class UploadManager {
    /**
     * Upload status values
     */
    public final static int STATUS_PENDING = 1;
    /**
     * Each public status is a distinct power of two (1, 2, 4, 8, 16); translateStatus maps raw
     * provider codes onto them.
     */
    public final static int STATUS_RUNNING = 2;
    public final static int STATUS_PAUSED = 4;
    public final static int STATUS_SUCCESSFUL = 8;
    public final static int STATUS_FAILED = 0x10;

    /**
     * Accessor for extras passed to the system
     */
    public static final String
            EXTRA_BYTES_SO_FAR = "EXTRA_BYTES_SO_FAR",
            EXTRA_CONTROL = "EXTRA_CONTROL",
            EXTRA_STATE = "EXTRA_STATE",
            EXTRA_FILESIZE = "EXTRA_FILESIZE",
            EXTRA_UPLOAD_FILE = "extra_upload_file",
            EXTRA_UPLOAD_DIR = "com.lanvilor.intent.extra.UPLOAD_DIR",
            EXTRA_RENAMED_BY_UPLOAD = "extra_renamed_by_upload",
            EXTRA_CAMERA = "extra_camera",
            EXTRA_MEDIAPROVIDER_URI = "extra_mediaprovider_uri",
            EXTRA_FILENAME = "extra_filename",
            EXTRA_UPLOAD_ID = "extra_upload_id",
            EXTRA_UPLOAD_STATUS = "extra_upload_status"
            ;

    /**
     * Actions broadcast by the system
     */
    public static final String
            ACTION_REPORT_PROGRESS = "com.pribetro.intent.action.REPORT_PROGRESS",
            ACTION_NOTIFICATION_CLICKED = "com.pribetro.intent.action.UPLOAD_NOTIFICATION_CLICKED",
            ACTION_UPLOAD_FAILED = "com.pribetro.intent.action.UPLOAD_FAILED",
            ACTION_UPLOAD_COMPLETE = "com.pribetro.intent.action.UPLOAD_COMPLETE",
            ACTION_DIR_FAILED = "com.pribetro.intent.action.ACTION_DIR_FAILED",
            ACTION_REPORT_CLICK = "com.pribetro.intent.action.ACTION_REPORT_CLICK",
            ACTION_CAMERA_UPLOAD_PREFERENCE_CATEGORY_UPDATE = "com.pribetro.intent.action.CameraUploadPreferenceCategory"
            ;

    public static final String COLUMN_COUNT_PER_DIR = "count_per_dir";

    /**
     * The projection shared by queryForParent, queryForAll and queryForCurrentCameraUpload, so
     * callers can read the same columns from each cursor.
     */
    private static String[] sProj = new String[]{
            "_id",
            "status",
            "title",
            "mediaprovider_uri",
            "current_bytes",
            "total_bytes"
    };
    private static volatile UploadManager sInstance;
    /**
     * Holds the application context, so the shared singleton never keeps an Activity alive.
     */
    private final Context mContext;

    protected UploadManager(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * Returns null only while no instance exists yet and context is null; once an instance exists,
     * later calls return it whatever context they pass.
     */
    public static synchronized UploadManager getInstance(Context context) {
        if (sInstance == null) {
            synchronized (UploadManager.class) {
                if (sInstance == null) {
                    if (context == null) {
                        return null;
                    }
                    sInstance = new UploadManager(context);
                }
            }
        }
        return sInstance;
    }

    public void startService() {
        mContext.startService(new Intent(mContext, UploadService.class));
    }

    /**
     * Unlike the list variants, this starts the service even when nothing was queued, for example
     * for an empty directory or one whose listFiles returned null.
     */
    public void uploadFile(File file, long destDir, String description) {
        if (file == null) {
            throw new IllegalArgumentException();
        }
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        uploadFileToDir(destDir, file, description, valuesList);
        if (valuesList.size() > 0) {
            mContext.getContentResolver().bulkInsert(Uploads.Impl.getContentUri(mContext.getPackageName()),
                    valuesList.toArray(new ContentValues[valuesList.size()]));
        }
        startService();
    }

    /**
     * A directory in the collection is expanded recursively by uploadFileToDir, and every file
     * lands under the same destDir. The service starts only when at least one row was built.
     */
    public void uploadFileList(Collection<File> files, long destDir, String description) {
        if (files == null) {
            throw new IllegalArgumentException();
        }
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (File file : files) {
            uploadFileToDir(destDir, file, description, valuesList);
        }
        if (valuesList.size() > 0) {
            mContext.getContentResolver().bulkInsert(Uploads.Impl.getContentUri(mContext.getPackageName()),
                    valuesList.toArray(new ContentValues[valuesList.size()]));
            startService();
        }
    }

    public void uploadMedia(Uri uri, long destDir, String description, boolean camera, boolean wifiOnly) {
        ArrayList<Uri> uris = new ArrayList<Uri>(1);
        uris.add(uri);
        uploadMediaList(uris, destDir, description, camera, wifiOnly);
    }

    /**
     * A media URI whose query returns no cursor or no row adds nothing, so an all-empty list
     * inserts nothing and does not start the service.
     */
    public void uploadMediaList(Collection<Uri> mediaList, long destDir, String description, boolean camera,
                                boolean wifiOnly) {
        if (mediaList == null) {
            throw new IllegalArgumentException();
        }
        ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
        for (Uri mediaUri : mediaList) {
            uploadMediaToDir(destDir, mediaUri, description, camera, wifiOnly, valuesList);
        }
        if (valuesList.size() > 0) {
            mContext.getContentResolver().bulkInsert(Uploads.Impl.getContentUri(mContext.getPackageName()),
                    valuesList.toArray(new ContentValues[valuesList.size()]));
            startService();
        }
    }

    /**
     * Get count of active uploads synchronously.
     *
     * @return number of active uploads.
     */
    public long getActiveUploadsCount() {
        ContentResolver resolver = mContext.getContentResolver();

        String packageName = mContext.getPackageName();

        String[] projection = new String[]{"COUNT(_id)"};
        // 192 is the raw status that translateStatus reports as STATUS_RUNNING and that resume
        // writes, so this counts running uploads that are not soft-deleted.
        String selection = "status='192' AND deleted<>'1'";
        String[] selectionArgs = null;
        String sortOrder = null;

        Cursor cursor = resolver.query(Uploads.Impl.getContentUri(packageName), projection,
                selection, selectionArgs, sortOrder);
        long activeUploadsCount = 0;
        // A null or empty cursor leaves the count at 0.
        if (cursor != null && cursor.moveToFirst()) {
            activeUploadsCount = cursor.getLong(0);
            cursor.close();
        }
        return activeUploadsCount;
    }

    /**
     * The caller owns the returned cursor and must close it; the same holds for queryForAll and
     * queryForCurrentCameraUpload.
     */
    public Cursor queryForParent(long dir) {
        ContentResolver resolver = mContext.getContentResolver();
        String packageName = mContext.getPackageName();

        String selection = "parent =? AND deleted<>'1'";
        String[] selectionArgs = new String[]{String.valueOf(dir)};
        String sortOrder = null;
        return resolver.query(Uploads.Impl.getContentUri(packageName), sProj,
                selection, selectionArgs, sortOrder);
    }

    public Cursor queryForAll() {
        ContentResolver resolver = mContext.getContentResolver();
        String packageName = mContext.getPackageName();

        String[] selectionArgs = null;
        String selection = "deleted<>'1'";
        String sortOrder = null;
        return resolver.query(Uploads.Impl.getContentUri(packageName), sProj,
                selection, selectionArgs, sortOrder);
    }

    public Cursor queryForCurrentCameraUpload(boolean onlyIfVisible) {
        ContentResolver resolver = mContext.getContentResolver();
        String packageName = mContext.getPackageName();

        // With onlyIfVisible true the clause becomes "camera='1'  AND status='192' AND
        // deleted<>'1'  AND visibility='0'". The values are inlined as literals, so no
        // selectionArgs are passed.
        StringBuilder selection = new StringBuilder();
        selection.append("camera").append("='1' ");
        selection.append(" AND ");
        selection.append("status").append("='").append(192).append("'");
        selection.append(" AND ");
        selection.append("deleted").append("<>'1' ");

        if (onlyIfVisible) {
            selection.append(" AND ");
            selection.append("visibility").append("='")
                    .append(0).append("'");
        }
        String[] selectionArgs = null;
        String sortOrder = null;

        return resolver.query(Uploads.Impl.getContentUri(packageName), sProj,
                selection.toString(), selectionArgs, sortOrder);
    }

    /**
     * Matches on the stored string form of the URI, which uploadMediaToDir records with
     * mediaUri.toString().
     */
    public void cancel(Uri mediaProviderUri) {
        String where = "mediaprovider_uri" + "=?";
        String[] whereArgs = new String[]{mediaProviderUri.toString()};
        delete(where, whereArgs);
    }

    /**
     * The sort order carries "LIMIT 1", so if the provider applies it as SQL the result is 0 or 1,
     * which tells whether any unfinished, undeleted camera upload exists rather than how many.
     */
    public int getCamCount() {
        String selectionCamera = "camera" + " = '1'"
                + "  AND " + Uploads.Impl.SQLNotDeleted
                + " AND " + Uploads.Impl.SQLNotStatusSuccess;

        Cursor cursorCamera = mContext.getContentResolver().query(
                Uploads.Impl.getContentUri(mContext.getPackageName()),
                null, selectionCamera, null, " " + "_id" + " ASC LIMIT 1");

        if (cursorCamera == null) {
            return 0;
        }
        int count = cursorCamera.getCount();
        cursorCamera.close();
        return count;
    }

    public void cancelForDir(long dirId) {
        String where = "parent".concat("=?");
        String[] whereArgs = new String[]{String.valueOf(dirId)};

        // The camera check runs before delete on purpose: once the rows are marked deleted, the
        // SQLNotDeleted filter would no longer find them. If the directory holds an unfinished
        // camera upload, camera upload is switched off through Constants and setCameraNotify is
        // called.
        if (Constants.getCameraUploadState(mContext)) {
            String selectionCamera = "camera" + " = '1'"
                    + "  AND " + where
                    + " AND " + Uploads.Impl.SQLNotDeleted
                    + " AND " + Uploads.Impl.SQLNotStatusSuccess;

            Cursor cursorCamera = mContext.getContentResolver().query(
                    Uploads.Impl.getContentUri(mContext.getPackageName()),
                    null, selectionCamera, whereArgs, " " + "_id" + " ASC LIMIT 1");

            if (cursorCamera != null && cursorCamera.getCount() > 0) {
                Constants.setCameraUploadState(mContext, false);
                Constants.setCameraNotify(mContext);
            }
            if (cursorCamera != null) {
                cursorCamera.close();
            }
        }

        // Soft-deletes every row under the directory, including completed ones, since this where
        // clause has no status filter.
        delete(where, whereArgs);
    }

    public int getPID() {
        return android.os.Process.myPid();
    }

    /**
     * Marks a single upload row as deleted by its _id.
     */
    public void cleanForId(long uploadId) {
        String where = "_id" + "=?";
        String[] whereArgs = new String[]{String.valueOf(uploadId)};
        delete(where, whereArgs);
    }

    /**
     * Marks every row with the given file_id as deleted.
     */
    public void cleanForFile(long fileId) {
        String where = "file_id" + "=?";
        String[] whereArgs = new String[]{String.valueOf(fileId)};
        delete(where, whereArgs);
    }

    /**
     * The SQLNotStatusSuccess term leaves successful camera uploads untouched; cancelNoCamera and
     * cancelAll use the same filter.
     */
    public void cancelCamera() {
        String where = "camera" + "='1' AND"
                + " " + Uploads.Impl.SQLNotStatusSuccess;
        String[] whereArgs = null;
        delete(where, whereArgs);
    }

    public void cancelNoCamera() {
        String where = "camera" + " <> '1' AND"
                + " " + Uploads.Impl.SQLNotStatusSuccess;
        String[] whereArgs = null;
        delete(where, whereArgs);
    }

    public void cancelAll() {
        String where = Uploads.Impl.SQLNotStatusSuccess;
        delete(where, null);
    }

    /**
     * Only sets control to 1 on the row; the status is left unchanged here.
     */
    public void pause(long uploadId) {
        String where = "_id" + "=?";
        String[] whereArgs = new String[]{String.valueOf(uploadId)};

        String packageName = mContext.getPackageName();
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("control", 1);
        resolver.update(Uploads.Impl.getContentUri(packageName), values, where, whereArgs);
    }

    public void resume(long uploadId) {
        String where = "_id" + "=?";
        String[] whereArgs = new String[]{String.valueOf(uploadId)};

        String packageName = mContext.getPackageName();
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        // Clears control and also forces status to 192, the code translateStatus reports as
        // running, whatever the row's previous status was.
        values.put("control", 0);
        values.put("status", 192);
        resolver.update(Uploads.Impl.getContentUri(packageName), values, where, whereArgs);
    }

    // Marks matching uploads as deleted instead of removing the rows.
    private void delete(String where, String[] whereArgs) {

        // Because the rows stay in the table, a soft-deleted upload can still be updated by pause,
        // resume or setAllowedNetworkType, which do not filter on the deleted flag.
        String packageName = mContext.getPackageName();
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        resolver.update(Uploads.Impl.getContentUri(packageName), values, where, whereArgs);
    }

    public void setAllowedNetworkType(long dirId, boolean wifiOnly) {
        String packageName = mContext.getPackageName();

        String where = "parent" + "==?";
        String[] whereArgs = new String[]{String.valueOf(dirId)};
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        // -1 is the value this class writes when wifiOnly is false, the same default that
        // uploadFileToDir and uploadMediaToDir use; it applies to every row under dirId.
        values.put("allowed_network_types",
                wifiOnly ? UploadService.NETWORK_WIFI : -1);
        resolver.update(Uploads.Impl.getContentUri(packageName), values, where, whereArgs);
    }

    private void uploadFileToDir(long destDir, File file, String description,
                                 ArrayList<ContentValues> valuesList) {
        // Directories are flattened: their children are queued under the same destDir, with no
        // rows for the directories themselves.
        if (file.isDirectory()) {
            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Skips names starting with ".", so hidden files and hidden subdirectories are
                    // never queued.
                    return !filename.startsWith(".");
                }
            };

            File[] list = file.listFiles(filter);
            // listFiles returns null when the directory cannot be read, and that subtree is then
            // skipped silently.
            if (list == null) {
                return;
            }
            for (File nextFile : list) {
                uploadFileToDir(destDir, nextFile, description, valuesList);
            }

        } else {

            // File rows set no "camera" or "mediaprovider_uri" column, so cancel(Uri) and the
            // camera queries never match them.
            ContentValues values = new ContentValues();
            values.put("parent", destDir);
            values.put("_data", file.getAbsolutePath());
            values.put("total_bytes", file.length());
            values.put("title", file.getName());

            values.put("allowed_network_types", -1);
            values.put("allow_roaming", true);
            values.put("visibility", 0);
            values.put("description", description);

            valuesList.add(values);
        }
    }

    private void uploadMediaToDir(long destDir, Uri mediaUri, String description,
                                  boolean camera, boolean wifiOnly,
                                  ArrayList<ContentValues> valuesList) {
        ContentResolver resolver = mContext.getContentResolver();

        String[] proj = {
                "_display_name",
                "_data",
                "_size",
                "mime_type",
        };

        String selection = null;
        String[] selectionArgs = null;
        // Only the first row of the media query is used.
        Cursor cursor = resolver.query(mediaUri, proj, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String mimeType = "";
                    try {
                        // getColumnIndexOrThrow throws IllegalArgumentException when the provider
                        // has no mime_type column; the mime type then stays "". The other columns
                        // use the same call without a catch, so a missing one propagates the
                        // exception.
                        int mimeCol = cursor.getColumnIndexOrThrow("mime_type");
                        mimeType = cursor.getString(mimeCol);
                    } catch (IllegalArgumentException e) {
                    }
                    String data = cursor.getString(cursor.getColumnIndexOrThrow("_data"));

                    ContentValues values = new ContentValues();
                    values.put("parent", destDir);
                    values.put("_data", data);
                    long size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));
                    // A reported size of 0 falls back to the length of the file at the _data path;
                    // for example, a row with _size 0 whose file holds 2048 bytes gets total_bytes
                    // 2048.
                    if (size == 0) {
                        File file = new File(data);
                        size = file.length();
                    }
                    values.put("total_bytes", size);
                    values.put("title", cursor.getString
                            (cursor.getColumnIndexOrThrow("_display_name")));
                    values.put("allow_roaming", true);
                    values.put("allowed_network_types",
                            wifiOnly ? UploadService.NETWORK_WIFI : -1);
                    values.put("visibility", 0);
                    values.put("mimetype", mimeType);
                    values.put("description", description);
                    values.put("camera", camera);
                    // Camera uploads overwrite the visibility of 0 set above with 2.
                    if (camera) {
                        values.put("visibility", 2);
                    }
                    values.put("mediaprovider_uri", mediaUri.toString());
                    valuesList.add(values);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Maps raw provider codes to the public STATUS_ values: 192 is running, 193 to 196 are paused,
     * and Uploads.Impl's pending and success codes map directly. Any other code returns
     * STATUS_FAILED; the assert is only checked when assertions are enabled.
     */
    public int translateStatus(int status) {
        switch (status) {
            case Uploads.Impl.STATUS_PENDING:
                return STATUS_PENDING;
            case 192:
                return STATUS_RUNNING;

            case 193:
            case 194:
            case 195:
            case 196:
                return STATUS_PAUSED;

            case Uploads.Impl.STATUS_SUCCESS:
                return STATUS_SUCCESSFUL;

            default:
                assert Uploads.Impl.isStatusError(status);
                return STATUS_FAILED;
        }
    }
}
