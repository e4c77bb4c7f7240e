/*
 * Acts as the app-wide front end that turns UI requests into work for background services, dialogs
 * and stored preferences. Most account and file operations build an Intent for ClientService with
 * an action string, the item ids, a shared broadcast PendingIntent under "callback" and a fresh
 * "call_id". The method then returns that id so callers can match the request to whatever later
 * comes back. Media indexing goes to MediaService, and camera uploads go to CameraUploadService
 * and UploadManager. The class also handles download folders, one-off rating prompts, media
 * bundles and playback. The singleton holds the application context and a rating countdown, while
 * the request counter is static and shared by every request.
 */
package com.lanvilor.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.util.AQUtility;
import com.lanvilor.AppPreferenceActivity;
import com.lanvilor.app.R;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Directory;
import com.lanvilor.data.Download;
import com.lanvilor.dialog.DirectoryTreeDialogFragment;
import com.lanvilor.dialog.DownloadDestinationDialogFragment;
import com.lanvilor.dialog.ItemNameChangeDialogFragment;
import com.lanvilor.media.IMediaPlaybackService;
import com.lanvilor.service.CameraUploadService;
import com.lanvilor.service.ClientService;
import com.lanvilor.service.MediaService;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pribetro.PublicRemoteFile;
import com.pribetro.RemoteConfiguration;
import com.pribetro.app.UploadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Single shared instance reached through getInstance; it keeps only the application context, so it
 * can outlive any Activity that first asked for it.
 */
public class Controller {

    /**
     * Protected so instances come from getInstance. It sets the image-loading library's global
     * thumbnail cache folder and its bitmap limits once, when the singleton is first built.
     */
    protected Controller(Context _context) {
        mContext = _context.getApplicationContext();
        assert (mContext != null);

        // For package "x" the folder becomes "<external root>/Android/data/x/cache/Thumbs". This
        // is on external storage, separate from the internal cache that clearOldReleaseCacheData
        // deletes.
        String cacheDir = Environment.getExternalStorageDirectory()
                .getAbsolutePath()
                + "/Android/data/"
                + mContext.getPackageName()
                + "/cache/Thumbs";
        AQUtility.setCacheDir(new File(cacheDir));

        // A VerifyError from either setter is swallowed so construction still completes. The pixel
        // limit works out to 1280 × 392 = 501,760 pixels per bitmap.
        try {
            BitmapAjaxCallback.setCacheLimit(1000);
            BitmapAjaxCallback.setPixelLimit(1280 * 392);
        } catch (VerifyError ve) {
            // Ignore the possibility of failing to set the global config
        }
    }

    /**
     * Lazily creates the singleton. The context argument only matters on the first call; later
     * calls return the existing instance and ignore the argument.
     */
    public static synchronized Controller getInstance(Context _context) {
        if (sInstance == null) {
            synchronized (Controller.class) {
                if (sInstance == null) {
                    sInstance = new Controller(_context);
                }
            }
        }

        return sInstance;
    }

    public void launchRenameFileScreen(FragmentManager fm,
            long fileId, String filename) {
        // Opens the rename dialog with false for its boolean flag plus the item's id and current
        // name; the rename request itself is sent later through renameItem.
        ItemNameChangeDialogFragment.show(fm, false,
                fileId, filename);
    }

    /**
     * Show a dialog to select a destination for a move operation of an item.
     * 
     * @param fileId
     *            db id of the item to be moved
     * @param startDir
     *            where the operation starts
     */
    public void launchMoveDestinationScreen(FragmentManager fm, long fileId,
            long startDir) {
        // The single id is wrapped in a one-element list so the dialog receives the same "files"
        // list shape as the multi-item overload.
        ArrayList<Long> files = new ArrayList<Long>(1);
        files.add(fileId);

        Bundle params = new Bundle();
        params.putSerializable("files", files);
        // Mode value 1 goes with the move title here and in the multi-item move overload. The copy
        // screens pass 0, upload passes 2 and add-to-account passes 3, so each pairing must stay
        // in step with the dialog.
        DirectoryTreeDialogFragment.show(fm, startDir, 1,
                R.string.move_item_title, params);
    }

    /**
     * Show a dialog to select a destination for a copy operation of an item.
     * 
     * @param fileId
     *            db id of the item to be copied
     * @param startDir
     *            where the operation starts
     */
    public void launchCopyDestinationScreen(FragmentManager fm, long fileId,
            long startDir) {
        ArrayList<Long> files = new ArrayList<Long>(1);
        files.add(fileId);
        Bundle params = new Bundle();
        params.putSerializable("files", files);
        // Same Bundle layout as the move screen; only the mode value and title resource differ.
        DirectoryTreeDialogFragment.show(fm, startDir, 0,
                R.string.copy_item_title, params);
    }

    /**
     * Show a dialog to select a destination for a move operation of multiple
     * items.
     * 
     * @param folders
     *            db ids of the folders to be moved
     * @param files
     *            db ids of the files to be moved
     * @param startDir
     *            where the operation starts
     */

    public void launchMoveDestinationScreen(FragmentManager fm,
            ArrayList<Long> folders, ArrayList<Long> files, long startDir) {
        Bundle params = new Bundle();
        // Folder and file ids travel under separate keys, "dirs" and "files", matching the keys
        // the move, copy and delete requests send to ClientService.
        params.putSerializable("dirs", folders);
        params.putSerializable("files", files);
        DirectoryTreeDialogFragment.show(fm, startDir, 1,
                R.string.move_item_title, params);
    }

    /**
     * Show a dialog to select a destination for a copy operation of multiple
     * items.
     * 
     * @param folders
     *            db ids of the folders to be copied
     * @param files
     *            db ids of the files to be copied
     * @param startDir
     *            where the operation starts
     */
    public void launchCopyDestinationScreen(FragmentManager fm,
            ArrayList<Long> folders, ArrayList<Long> files, long startDir) {
        Bundle params = new Bundle();
        // Same two keys as the multi-item move screen, with the copy mode value 0.
        params.putSerializable("dirs", folders);
        params.putSerializable("files", files);
        DirectoryTreeDialogFragment.show(fm, startDir, 0,
                R.string.copy_item_title, params);
    }

    /**
     * Show a dialog to select a destination for an upload operation.
     * 
     * @param mediaUri
     *            the URI of the media to be uploaded
     * @param startDir
     *            where the operation starts
     */
    public void launchUploadDestinationScreen(FragmentManager fm,
            Uri mediaUri, long startDir) {
        // Upload targets are content Uris rather than database ids, but they still use the "files"
        // key.
        ArrayList<Uri> files = new ArrayList<Uri>(1);
        files.add(mediaUri);

        Bundle params = new Bundle();
        params.putSerializable("files", files);
        DirectoryTreeDialogFragment.show(fm, startDir, 2,
                R.string.upload_item_title, params);
    }

    /**
     * Show a dialog to select a destination for an upload operation.
     * 
     * @param uris
     *            the URIs of the media to be uploaded
     * @param startDir
     *            where the operation starts
     */

    public void launchUploadDestinationScreen(FragmentManager fm,
            ArrayList<Uri> uris, long startDir) {
        Bundle params = new Bundle();
        // The caller's list is put into the Bundle as is, not copied here.
        params.putSerializable("files", uris);
        DirectoryTreeDialogFragment.show(fm, startDir, 2,
                R.string.upload_item_title, params);
    }

    public void launchAddToAccountDestinationScreen(FragmentManager fm,
            long startDir, String url) {
        Bundle params = new Bundle();
        // Add-to-account carries only a URL and no id lists.
        params.putString("url", url);
        DirectoryTreeDialogFragment.show(fm, startDir, 3,
                R.string.add_item_title, params);
    }

    public int getAccountInfo() {
        // Typical request shape: the action names the operation and "callback" carries the shared
        // broadcast PendingIntent. The counter is pre-incremented, so if mCallId was 4 the Intent
        // carries 5 and the method returns 5.
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.GET_ACCOUNT_INFO")
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int logout() {
        // The rating countdown goes back to its start value before logging out, so a later session
        // again needs RATING_COUNTDOWN_TOP counted actions before the prompt is ready.
        resetRaitngCountDown();
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.LOGOUT")
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int changePassword(String password) {
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.NEW_PASSWORD")
                        .putExtra("password", password)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int requestDirectLink(com.lanvilor.data.File file) {
        // Unlike most requests, no "callback" extra is attached; only the file and the call id are
        // sent.
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.DIRECT_LINK")
                        .putExtra("file", file)
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    /**
     * Lists a folder by its database id under "id". A plain int argument such as listItems(5)
     * resolves to this long overload, because int widens to long but not to short.
     */
    public int listItems(long parent) {
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.LIST")
                        .putExtra("id", parent)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    /**
     * Lists a root by type under "rootType". Reaching it needs a short-typed argument, for example
     * a short variable or a cast.
     */
    public int listItems(short rootType) {
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.LIST")
                        .putExtra("rootType", rootType)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int deleteFiles(ArrayList<Long> folderIds, ArrayList<Long> fileIds) {
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.DELETE")
                        .putExtra("dirs", folderIds)
                        .putExtra("files", fileIds)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    /**
     * One method serves both item kinds; isDir alone picks between the directory and file rename
     * actions, and the extras are identical.
     */
    public int renameItem(boolean isDir, long id, String newName) {
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction(
                                isDir ? "com.pribetro.syncclientservice.RENAME_DIR"
                                        : "com.pribetro.syncclientservice.RENAME_FILE")
                        .putExtra("id", id)
                        .putExtra("newName", newName)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    /**
     * withFile is sent alongside the parent id and name; it may be null, since Intent extras
     * accept null strings.
     */
    public int createDirectory(long parentDir, String name, String withFile) {
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.CREATE_DIR")
                        .putExtra("parent", parentDir)
                        .putExtra("name", name)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("withFile", withFile)
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    /**
     * Only the exact MEDIA_MOUNTED state passes, so read-only media also throws. It throws a bare
     * Throwable, which obliges every download method, and their callers, to declare or catch
     * Throwable.
     */
    public void checkSDCard() throws Throwable {
        String externalStorageState = Environment.getExternalStorageState();
        if (!externalStorageState
                .equals(Environment.MEDIA_MOUNTED)) {
            throw new Throwable("Media is not present or not mounted");
        }
    }

    public int downloadFile(long fileId, boolean enqueue) throws Throwable {
        // The storage check runs first, so no Intent is sent when storage is unavailable.
        checkSDCard();

        ArrayList<Long> files = new ArrayList<Long>(1);
        files.add(fileId);

        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.DOWNLOAD")
                        .putExtra("files", files)
                        .putExtra("enqueue", enqueue)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    /**
     * Downloads a public file by URL with no "destinationDir" extra; the next overload is
     * identical except that it adds one.
     */
    public int downloadFile(String url, String title, String directLink,
            boolean enqueue) throws Throwable {
        checkSDCard();
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.DOWNLOAD_FROM_URL")
                        .putExtra("url", url)
                        .putExtra("title", title)
                        .putExtra("direct_link", directLink)
                        .putExtra("enqueue", enqueue)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    /**
     * Same as the previous overload plus an explicit target folder under "destinationDir".
     */
    public int downloadFile(String url, String title, String directLink,
            String locationDir, boolean enqueue) throws Throwable {
        checkSDCard();
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.DOWNLOAD_FROM_URL")
                        .putExtra("url", url)
                        .putExtra("title", title)
                        .putExtra("direct_link", directLink)
                        .putExtra("destinationDir", locationDir)
                        .putExtra("enqueue", enqueue)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int downloadItems(ArrayList<Long> folderIds,
            ArrayList<Long> fileIds, boolean enqueue) throws Throwable {
        // Bulk download of folders and files in one DOWNLOAD request, guarded by the same storage
        // check as the single-file form.
        checkSDCard();
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.DOWNLOAD")
                        .putExtra("dirs", folderIds)
                        .putExtra("files", fileIds)
                        .putExtra("enqueue", enqueue)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int copyFile(ArrayList<Long> dirs, ArrayList<Long> files,
            long destDir) {
        // Copy and move share one PASTE action; only the makeCopy flag differs, true here and
        // false in moveFile.
        return pasteFile(dirs, files, destDir, true);
    }

    public int moveFile(ArrayList<Long> dirs, ArrayList<Long> files,
            long destDir) {
        return pasteFile(dirs, files, destDir, false);
    }

    private int pasteFile(ArrayList<Long> dirs, ArrayList<Long> files,
            long destDir, boolean makeCopy) {
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.PASTE")
                        .putExtra("dirs", dirs)
                        .putExtra("files", files)
                        .putExtra("destDir", destDir)
                        .putExtra("makeCopy", makeCopy)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int cancelDownloads() {
        // With no "files" or "dirs" extra and no callback, this cancel request covers no specific
        // items; what the service does with it is up to ClientService.
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction(
                                "com.pribetro.syncclientservice.DOWNLOAD_CANCEL")
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int cancelDownload(long fileId) {
        // Wraps the one id in a list so the DOWNLOAD_CANCEL request has the same "files" shape as
        // the bulk cancel.
        ArrayList<Long> files = new ArrayList<Long>(1);
        files.add(fileId);

        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction(
                                "com.pribetro.syncclientservice.DOWNLOAD_CANCEL")
                        .putExtra("files", files)
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int cancelDownloads(ArrayList<Long> folderIds,
            ArrayList<Long> fileIds) {
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction(
                                "com.pribetro.syncclientservice.DOWNLOAD_CANCEL")
                        .putExtra("dirs", folderIds)
                        .putExtra("files", fileIds)
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int cancelDownload(String url) {
        // Public files are cancelled by URL through a separate action, since they have no database
        // id here.
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction(
                                "com.pribetro.syncclientservice.DOWNLOAD_CANCEL_PUBLIC_FILE")
                        .putExtra("url", url)
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int cancelUploads(ArrayList<Long> dirs) {
        // Upload cancellation is keyed only by folder ids and sends no callback.
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.UPLOAD_CANCEL")
                        .putExtra("dirs", dirs)
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int addToAccount(Directory dir, String url) {
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction("com.pribetro.syncclientservice.ADD_TO_ACCOUNT")
                        .putExtra("dir", dir)
                        .putExtra("url", url)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    public int getSmallImageLink(long id) {
        // Requests a small image link for the item with this id; any link is not returned here,
        // only the call id.
        mContext.startService(
                new Intent(mContext, ClientService.class)
                        .setAction(
                                "com.pribetro.syncclientservice.ACTION_GET_SMALL_IMAGE_LINK")
                        .putExtra("id", id)
                        .putExtra("callback",
                                getBroadcastIntent())
                        .putExtra("call_id", ++mCallId));
        return mCallId;
    }

    /**
     * Every call builds an equivalent PendingIntent: same action, request code 0, no flags and no
     * extras. The system therefore hands back a matching one, so the callback cannot tell requests
     * apart; only the separate "call_id" extra differs.
     */
    private PendingIntent getBroadcastIntent() {
        return PendingIntent.getBroadcast(mContext, 0,
                new Intent("com.pribetro.CLIENT_RESULT"), 0);
    }

    /**
     * Asks MediaService to wipe index data for one downloaded file. It sends the same WIPE action
     * as startMediaServiceWipe, but keyed "files" instead of "dirs".
     */
    public void wipeDownload(long fileId) {
        ArrayList<Long> files = new ArrayList<Long>(1);
        files.add(fileId);
        Intent intent = new Intent("com.pribetro.syncmediaservice.WIPE");
        intent.setClass(mContext, MediaService.class);
        intent.putExtra("files", files);
        mContext.startService(intent);
    }

    /**
     * Public files are identified by URL and title rather than by id, through their own action.
     */
    public void wipeDownload(String url, String title) {
        Intent intent = new Intent("com.pribetro.syncmediaservice.WIPE_PUBLIC_FILE");
        intent.setClass(mContext, MediaService.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        mContext.startService(intent);
    }

    /**
     * Clears the cache directory
     */
    public void clearOldReleaseCacheData() {
        // Deletes the app's whole internal cache folder, not the external thumbnail folder set in
        // the constructor. Failures are ignored, so the call never reports whether anything was
        // removed.
        File cacheDirectory = mContext.getCacheDir();
        try {
            FileUtils.deleteDirectory(cacheDirectory);
        } catch (IOException e) {
            /* nothing to do */
        } catch (NullPointerException e) {
        }
    }

    public void cameraUploadCancelCurrent(Context context) {
        // The running service is stopped first, then UploadManager cancels its camera work, so
        // both service and manager stop together.
        context.stopService(new Intent(context, CameraUploadService.class));
        UploadManager.getInstance(context).cancelCamera();
    }

    public void cameraUploadSwitchOff(Context context) {
        try {
            // disable uploading kill existing services and remove the
            // listeners
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(context);
            // Removing the key, rather than storing false, means later reads fall back to whatever
            // default the reader uses.
            settings.edit()
                    .remove("camera_upload_upload")
                    .commit();

            CameraUploadService.unregisterContentObserver(context.getApplicationContext());
            cameraUploadCancelCurrent(context);
        } catch (Exception e) {
        }
    }

    public void cameraUploadSwitchOn(Context context) {
        // The content observer is registered with the application context before the service
        // starts, so it outlives the calling component.
        CameraUploadService.registerContentObserver(
                context.getApplicationContext());
        context.startService(new Intent(context, CameraUploadService.class));
    }

    public void cameraUploadSetAllowedNetworkType(Context context) {
        // Sends the network-type action to the camera upload service; the setting itself lives in
        // preferences that the service side reads.
        context
                .startService(new Intent(context,
                        CameraUploadService.class).setAction(
                        "com.lanvilor.CameraUploadService.ACTION_SET_ALLOWED_NETWORK_TYPE"));
    }

    public void verifyEmail() {
        // Increments the shared counter like the other requests but neither attaches a callback
        // nor returns the id.
        mContext.startService(new Intent(mContext, ClientService.class).setAction(
                "com.pribetro.syncclientservice.ACTION_VERIFY_EMAIL").putExtra(
                "call_id", ++mCallId));
    }

    public void uninviteDirectory(long dir) {
        // Attaches a callback but returns nothing, so callers cannot learn the call id.
        mContext.startService(new Intent(mContext, ClientService.class)
                .setAction("com.pribetro.syncclientservice.ACTION_UNINVITE_DIRECTORY")
                .putExtra("dir", dir)
                .putExtra("callback", getBroadcastIntent())
                .putExtra("call_id", ++mCallId));
    }

    public void resumeUpload(Context context) {
        final SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = prefs.edit();

        // Marks camera upload as on before fixing up the network preference and starting the
        // service.
        AppPreferenceActivity.setCameraUploadState(context, true);

        String cameraUploadNetworkType = prefs
                .getString("camera_upload_network_type",
                        null);
        // A missing or empty network type is replaced with element [1] of the values array and
        // written back, so later reads find a stored value.
        if (TextUtils.isEmpty(cameraUploadNetworkType)) {
            cameraUploadNetworkType =
                    context.getResources()
                            .getStringArray(R.array.camera_upload_network_type_values)[1];
            editor.putString("camera_upload_network_type",
                    cameraUploadNetworkType);
        }

        // Committed before the service starts, so the stored values are in place when it runs.
        editor.commit();

        context.startService(new Intent(context,
                CameraUploadService.class));
    }

    public String getPathForDownloadedFile(Download download) {
        // A null download fails fast with IllegalArgumentException rather than a later
        // NullPointerException.
        if (download == null) {
            throw new IllegalArgumentException("Null input paramenter");
        }

        String dir = download.destinationDir;
        // Falls back to the configured downloads folder. For example, with a null destinationDir,
        // no stored preference and title "a.mp3", the result is "<system Downloads>/a.mp3".
        if (dir == null) {
            dir = getInstance(mContext).getDownloadsDir();
        }

        return dir + File.separator + download.title;
    }

    public String getDownloadsDir() {
        // Returns the stored "download_dir_location", or the system folder if none is stored.
        SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // The fallback is evaluated on every call, even when a preference exists, so on old builds
        // the mkdir in getSystemDownloadsDir runs each time.
        return settings.getString("download_dir_location",
                getSystemDownloadsDir());
    }

    public String getSystemDownloadsDir() {
        String result = null;

        // FROYO (API 8) and later use the platform's public Downloads folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            File path = Environment
                    .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            result = path.getPath();
        } else {
            // Older builds compose "<external root>/Download" by hand. The mkdir result is not
            // checked, so the path is returned whether or not the folder exists.
            result = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + File.separator + "Download";
            File file = new File(result);
            file.mkdir();
        }
        return result;
    }

    public void setDownloadsDir(String dirLocation) {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = settings.edit();

        // Stores the path as given; nothing here checks that it exists or is writable.
        editor.putString("download_dir_location",
                dirLocation);
        editor.commit();
    }

    public void rememberDownloadsDir() {
        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = settings.edit();

        // Storing false switches the UI-driven downloadFile overload into remember mode, so it
        // skips the destination dialog from then on.
        editor.putBoolean("download_dir_ask",
                false);
        editor.commit();
    }

    /**
     * Start a media indexing scan
     * 
     * @param dirId
     *            the db id of the folder to scan
     */
    public void startMediaServerScan(long dirId) {
        // Starts an indexing scan for one folder; the work runs in MediaService, so this returns
        // at once.
        Intent intent = new Intent("com.pribetro.syncmediaservice.SCAN");
        intent.setClass(mContext, MediaService.class);
        intent.putExtra("dir", dirId);
        mContext.startService(intent);
    }

    /**
     * Start a media indexing cleanup
     * 
     * @param dirId
     *            the db id of the folder to clean up
     */
    public void startMediaServiceWipe(long dirId) {
        // The single folder id is wrapped in a list under "dirs", matching the WIPE action's list
        // extras.
        ArrayList<Long> dirs = new ArrayList<Long>(1);
        dirs.add(dirId);
        Intent intent = new Intent("com.pribetro.syncmediaservice.WIPE");
        intent.setClass(mContext, MediaService.class);
        intent.putExtra("dirs", dirs);
        mContext.startService(intent);
    }

    public void scanFile(Context context, String path[], String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        // From FROYO on, the platform's static scanFile handles several paths at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            MediaScannerConnection.scanFile(context, path, mimeTypes, callback);
        } else {
            // Older builds lack that helper, so ClientProxy drives a manual connection.
            // mConnection must be assigned before connect(), because onMediaScannerConnected uses
            // it right away.
            ClientProxy client = new ClientProxy(path, mimeTypes, callback);
            MediaScannerConnection connection = new MediaScannerConnection(
                    context, client);
            client.mConnection = connection;
            connection.connect();
        }
    }

    /**
     * Scans the given paths one at a time over a single scanner connection, moving to the next
     * path as each scan completes and disconnecting after the last.
     */
    static class ClientProxy implements
            MediaScannerConnection.MediaScannerConnectionClient {
        final String[] mPaths;
        final String[] mMimeTypes;
        final MediaScannerConnection.OnScanCompletedListener mClient;
        MediaScannerConnection mConnection;
        /**
         * Index of the next path to scan; it starts at 0 and only increases.
         */
        int mNextPath;

        ClientProxy(String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener client) {
            mPaths = paths;
            mMimeTypes = mimeTypes;
            mClient = client;
        }

        public void onMediaScannerConnected() {
            // Connecting triggers the first scan; nothing is scanned before the connection is
            // ready.
            scanNextPath();
        }

        public void onScanCompleted(String path, Uri uri) {
            if (mClient != null) {
                // The caller's listener is optional and sees each path's result before the next
                // scan begins.
                mClient.onScanCompleted(path, uri);
            }
            scanNextPath();
        }

        void scanNextPath() {
            // Once every path is done the connection is closed. An empty path array disconnects as
            // soon as the connection opens.
            if (mNextPath >= mPaths.length) {
                mConnection.disconnect();
                return;
            }
            // When mime types are given they are indexed in step with the paths, so the array
            // needs at least as many entries. For two paths the order is: connect, scan 0,
            // complete, scan 1, complete, disconnect.
            String mime = mMimeTypes != null ? mMimeTypes[mNextPath] : null;
            mConnection.scanFile(mPaths[mNextPath], mime);
            mNextPath++;
        }
    }

    /**
     * Callback run once a download has been started directly, or after the destination dialog
     * reports OK.
     */
    public static interface DownloadDialogInterface {
        public void onShowEpomInterstitial();
    }

    public void downloadFile(String url, String title, String directLink,
            FragmentActivity activity, final DownloadDialogInterface listener)
            throws Throwable {
        checkSDCard();

        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        // "download_dir_ask" defaults to true, so until rememberDownloadsDir has run the dialog
        // branch is taken.
        boolean isRememberMode = !settings.getBoolean(
                "download_dir_ask", true);

        // if user has already configured download root
        if (isRememberMode) {

            // Remember mode queues the URL download straight away, with no destinationDir, and
            // then notifies the listener.
            downloadFile(url, title, directLink,
                    /* enqueue */ true);
            if (listener != null) {
                listener.onShowEpomInterstitial();
            }
        } else {
            // Otherwise the URL, title and direct link go to the destination dialog as arguments;
            // the listener fires only on its OK result.
            DownloadDestinationDialogFragment df = new DownloadDestinationDialogFragment();
            DownloadDestinationDialogFragment.Listener dfListener = new DownloadDestinationDialogFragment.Listener() {
                @Override
                public void onDownloadDestinationDialogResultOk() {
                    if (listener != null) {
                        listener.onShowEpomInterstitial();
                    }
                }
            };
            df.setListener(dfListener);
            Bundle args = new Bundle();
            args.putString(
                    DownloadDestinationDialogFragment.ARG_FILE_URL, url);
            args.putString(
                    DownloadDestinationDialogFragment.ARG_FILE_TITLE,
                    title);
            args.putString(
                    DownloadDestinationDialogFragment.ARG_FILE_DIRECT_LINK,
                    directLink);
            df.setArguments(args);
            df.show(activity.getSupportFragmentManager(),
                    "download_destination_dialog");
        }
    }

    public void resetRaitngCountDown() {
        // Sets the countdown back to RATING_COUNTDOWN_TOP (2).
        mRatingPrecedingActionCount = RATING_COUNTDOWN_TOP;
    }

    public void ratingPopupCountDown() {
        // No lower bound is applied; the count may go below zero, which isReadyToShowRatingPopup
        // still treats as ready.
        mRatingPrecedingActionCount--;
    }

    public boolean isReadyToShowRatingPopup() {
        RemoteConfiguration conf = RemoteConfiguration.getInstance(mContext);
        // Both conditions must hold. After a reset to 2, two calls to ratingPopupCountDown bring
        // the count to 0, so the prompt is ready if the remote flag is on.
        return conf.isRatingEnabled() && mRatingPrecedingActionCount <= 0;
    }

    public void showRatingPopup(final Activity activity) {

        final SharedPreferences settings = PreferenceManager
                .getDefaultSharedPreferences(mContext);
        boolean isRatingCompleted = settings.getBoolean(
                "rating_done", false);

        // "rating_done" is stored as true before the dialog appears, so the prompt shows at most
        // once whichever button is pressed.
        if (!isRatingCompleted) {
            final SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("rating_done", true);
            editor.commit();

            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setMessage(R.string.rating_promo)
                    .setPositiveButton(R.string.button_yes,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    Uri uri = Uri
                                            .parse("market://details?id="
                                                    + mContext.getPackageName());
                                    // FLAG_ACTIVITY_NEW_TASK is needed because the store page is
                                    // launched from the application context, not from the
                                    // Activity.
                                    Intent goToMarket = new Intent(
                                            Intent.ACTION_VIEW, uri)
                                            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        mContext.startActivity(goToMarket);
                                    } catch (ActivityNotFoundException e) {
                                        // If no app can handle the store link, a toast is shown
                                        // instead of crashing.
                                        Toast.makeText(activity,
                                                R.string.rating_failed,
                                                Toast.LENGTH_LONG)
                                                .show();
                                    }
                                }
                            })
                    .setNegativeButton(R.string.button_no, null).create();
            dialog.show();
        }
    }

    public Bundle createMediaInfo(com.lanvilor.data.File mediaFile) {
        Bundle result = new Bundle();
        // Builds the playback Bundle. "item_uri" is the file's download page, which play compares
        // with the playing track's download URI.
        result.putLong("item_id", mediaFile.id);
        result.putString("item_name", mediaFile.name);
        result.putString("item_uri", mediaFile.downloadPage);

        // status 8: download completed
        if (mediaFile.download != null
                && mediaFile.download.status == DownloadManager.STATUS_SUCCESSFUL) {
            DatabaseHelper helper = OpenHelperManager.getHelper(mContext,
                    DatabaseHelper.class);
            result.putString(
                    "item_absolute_path",
                    com.lanvilor.data.FileUtils.getLocalPath(mContext,
                            helper.getDirectoryDaoRE(), mediaFile.parent,
                            mediaFile.name));
            OpenHelperManager.releaseHelper();
        }

        result.putString("item_account_path", mediaFile.path);

        // The whole file object rides along under "file", next to the flattened fields.
        result.putSerializable("file", mediaFile);

        return result;
    }

    public Bundle createMediaInfo(PublicRemoteFile mediaFile) {
        Bundle result = new Bundle();
        // Public files carry no database id or local path; instead they add a stream URL and the
        // owning user.
        result.putString("item_name", mediaFile.getName());
        result.putString("item_uri", mediaFile.getUrl());
        result.putString("item_stream_uri", mediaFile.getFlashPreviewUrl());
        result.putString("item_user", mediaFile.getUser());

        result.putSerializable("file", mediaFile);

        return result;
    }

    public void play(final Bundle media, final boolean restart) {
        // Binds only long enough to send one command; the returned token is kept in
        // mPlayerServiceToken.
        mPlayerServiceToken =
                PlayerUtils.bindToService(mContext.getApplicationContext(),
                        new ServiceConnection() {

                            public void onServiceConnected(ComponentName classname, IBinder binder) {
                                IMediaPlaybackService service = IMediaPlaybackService.Stub
                                        .asInterface(binder);
                                try {
                                    boolean isSameMedia = false;

                                    // if media is playing already
                                    if (service.isPlaying()) {
                                        String playingUri = service
                                                .getTrackDownloadUri();
                                        String mediaUri = media
                                                .getString("item_uri");

                                        if (playingUri.equals(mediaUri)) {
                                            isSameMedia = true;
                                        }
                                    }

                                    // Playback restarts when asked to, or when the media differs.
                                    // Stop comes first, then the new Bundle is opened and played.
                                    if (restart || !isSameMedia) {
                                        service.stop();
                                        service.openBundle(media);
                                        service.play();
                                    }

                                } catch (RemoteException e) {
                                    // Remote failures are rethrown unchecked, so the unbind below
                                    // is skipped in that case.
                                    throw new RuntimeException(e);
                                }

                                // Unbinding from inside the callback ends the connection as soon
                                // as the command is sent.
                                mContext.getApplicationContext().unbindService(this);

                            }

                            public void onServiceDisconnected(ComponentName classname) {
                            }
                        });
    }

    /**
     * Start value for the rating countdown; reached again on every logout.
     */
    private static final int RATING_COUNTDOWN_TOP = 2;

    private static Controller sInstance;
    private final Context mContext;

    /**
     * Compiled once from the platform path separator and shared as a public static.
     */
    public static Pattern mFileSeparatorPattern = Pattern.compile(File.separator);

    /**
     * Static, so every request from the singleton shares one sequence. It starts at 0, so the
     * first id returned is 1.
     */
    private static int mCallId = 0;

    /**
     * Token from the most recent bind in play; each call replaces it.
     */
    private PlayerUtils.ServiceToken mPlayerServiceToken;

    /**
     * The countdown starts full, so a fresh instance needs two counted actions before the prompt
     * is ready.
     */
    private int mRatingPrecedingActionCount = RATING_COUNTDOWN_TOP;
}
