/*
 * Shows the progress of the current camera upload and lets the user skip that file or switch
 * camera upload off. While camera upload is enabled, a content observer watches the uploads
 * provider. Each change re-queries the current camera upload off the main thread, then updates the
 * thumbnail, progress bar and byte text on the main thread. When the query finds no upload, the
 * view hides itself after a short delay. Attaching and changes to the "camera_upload_upload"
 * preference start or stop observing, and detaching stops it. The observer sets mCurrentUpload,
 * and the skip button reads it.
 */
package com.lanvilor.view;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvilor.AppPreferenceActivity;
import com.lanvilor.app.R;
import com.lanvilor.core.Controller;
import com.lanvilor.core.Utils;
import com.pribetro.app.UploadManager;
import com.pribetro.provider.Uploads;

import java.util.concurrent.RejectedExecutionException;

public class CameraUploadProgressView extends LinearLayout {

    private static final String TAG = "CameraUploadProgressView";

    /**
     * Null means the view is not observing; register and unregister use this as a guard, so at
     * most one observer is registered at a time.
     */
    private CameraUploadObserver mObserver;
    /**
     * Media provider URI of the upload on screen; it stays null until the observer reads its first
     * row and changes only when a new file id appears.
     */
    private Uri mCurrentUpload;
    private PreferenceListener mPreferenceListener = new PreferenceListener();

    public CameraUploadProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_camera_upload_progress, this, true);
        setupCameraUploadViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);
        // The listener only reports later changes, so the current state is applied once here on
        // attach.
        updateStateWithPrefs(prefs);
    }

    @Override
    protected void onDetachedFromWindow() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        prefs.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
        // Stops observing and drops any pending delayed hide, so no callback updates a detached
        // view.
        unregisterUploadsContentObserver();
        super.onDetachedFromWindow();
    }

    private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            if("camera_upload_upload".equals(key)){
                updateStateWithPrefs(sharedPreferences);
            }
        }
    }

    private void updateStateWithPrefs(final SharedPreferences sharedPreferences) {
        // The state is read through AppPreferenceActivity rather than from the given preferences.
        // Enabling does not make the view visible; that happens only once the observer finds a
        // current upload.
        final boolean cameraUploadEnabled = AppPreferenceActivity.getCameraUploadState(getContext());
        if(cameraUploadEnabled){
            registerUploadsContentObserver();
        }
        else {
            setVisibility(View.GONE);
            unregisterUploadsContentObserver();
        }
    }

    private void setupCameraUploadViews() {
        final Button buttonSkipCameraUpload = (Button) findViewById(R.id.buttonSkipUpload);
        buttonSkipCameraUpload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                skipCurrentUpload();
            }
        });
        final Button buttonCancelCameraUpload = (Button) findViewById(R.id.buttonCancelUpload);
        buttonCancelCameraUpload.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                pauseUpload();
            }
        });
    }

    private void registerUploadsContentObserver() {
        if(mObserver ==null) {
            // The handler belongs to the thread that registers. It both delivers onChange and runs
            // the delayed hide, so cancelDelayedUpdates can clear it.
            mObserver = new CameraUploadObserver(new Handler());
            String packageName = getContext().getPackageName();
            final Uri observableUri = Uploads.Impl.getContentUri(packageName);
            final ContentResolver contentResolver = getContext().getContentResolver();
            // With notifyForDescendants set to true, changes to individual rows under the uploads
            // URI also trigger onChange.
            contentResolver.registerContentObserver(observableUri, true, mObserver);
        }
    }

    private void unregisterUploadsContentObserver() {
        if(mObserver !=null) {
            final ContentResolver contentResolver = getContext().getContentResolver();
            contentResolver.unregisterContentObserver(mObserver);
            // Removes a pending hide so it cannot fire after observing has stopped.
            mObserver.cancelDelayedUpdates();
            mObserver = null;
        }
    }

    private void skipCurrentUpload() {
        // Does nothing until the observer has shown at least one upload.
        if(mCurrentUpload !=null){
            final String prefsKey;
            if(isImage(mCurrentUpload)){
                prefsKey="camera_upload_images_ignore_list";
            }
            else {
                prefsKey="camera_upload_video_ignore_list";
            }
            final SharedPreferences prefsCameraUpload= getContext().getSharedPreferences("camera_upload_data", Context.MODE_PRIVATE);
            // The ignore list is a comma-separated string of last path segments. For example, the
            // stored "12,40" plus a current URI ending in "57" becomes "12,40,57". A segment
            // already present is appended again.
            String skippedFiles = prefsCameraUpload.getString(prefsKey, null);
            if(skippedFiles !=null){
                skippedFiles +=","+mCurrentUpload.getLastPathSegment();
            }
            else {
                skippedFiles =mCurrentUpload.getLastPathSegment();
            }
            // commit writes synchronously, so the ignore list is saved before the upload is
            // cancelled.
            prefsCameraUpload.edit().putString(prefsKey, skippedFiles).commit();
            final UploadManager uploadManager = UploadManager.getInstance(getContext());
            uploadManager.cancel(mCurrentUpload);
            final Button buttonSkipCameraUpload = (Button) findViewById(R.id.buttonSkipUpload);
            // The button stays disabled until the observer sees a different file id and enables it
            // again.
            buttonSkipCameraUpload.setEnabled(false);
        }
    }

    private void pauseUpload() {
        setVisibility(View.GONE);
        unregisterUploadsContentObserver();
        // The view is hidden and observing is stopped before the controller switches camera upload
        // off.
        Controller.getInstance(getContext()).cameraUploadSwitchOff(getContext());
    }

    private class CameraUploadObserver extends ContentObserver {

        private Handler mHandler;
        /**
         * Id of the last row shown; it starts at 0. A row with the same id only refreshes the
         * progress and text, not the thumbnail or mCurrentUpload.
         */
        private long mPrevFileId;
        private UploadManager mUploadManager;

        public CameraUploadObserver(Handler handler) {
            super(handler);
            mUploadManager = UploadManager.getInstance(getContext().getApplicationContext());
            mHandler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            try {
                // Every notification starts a new query task. If the executor rejects the task,
                // that notification is dropped and the next change queries again.
                new QueryTask().execute();
            } catch (RejectedExecutionException e) {
                //ignored
            }
        }

        private void updateUI(Cursor cur) {
            // A null cursor hides the view at once, with no delay.
            if (cur == null) {
                setVisibility(GONE);
            } else {
                // Only the first row is used; both branches close the cursor.
                if (cur.moveToFirst())
                {
                    int idIdx = cur.getColumnIndexOrThrow("_id");
                    int titleIdx = cur.getColumnIndexOrThrow("title");
                    int currentBytesIdx = cur.getColumnIndexOrThrow("current_bytes");
                    int totalBytesIdx = cur.getColumnIndexOrThrow("total_bytes");
                    int mediaProviderUriIdx = cur.getColumnIndexOrThrow("mediaprovider_uri");

                    long fileId = cur.getLong(idIdx);
                    cur.getString(titleIdx);
                    long currentBytes = cur.getLong(currentBytesIdx);
                    long totalBytes = cur.getLong(totalBytesIdx);
                    Uri mediaProviderUri = Uri.parse(cur.getString(mediaProviderUriIdx));

                    cur.close();

                    final Context context = getContext();

                    final Button buttonSkipCameraUpload = (Button) findViewById(R.id.buttonSkipUpload);
                    final ProgressBar progressBar = (ProgressBar)findViewById(R.id.progressBar);
                    TextView tvCameraUploadProgress = (TextView) findViewById(R.id.textViewCameraProgress);
                    ImageView imageView = (ImageView) findViewById(R.id.imageView1);

                    // A new file re-enables skip and loads its thumbnail.
                    if (fileId != mPrevFileId) {
                        buttonSkipCameraUpload.setEnabled(true);
                        // The last path segment is parsed as the MediaStore id; for example,
                        // ".../media/57" gives 57. A non-numeric segment throws
                        // NumberFormatException.
                        long origId = Long.valueOf(mediaProviderUri.getLastPathSegment());
                        Bitmap preview = null;
                        try {
                            if (isImage(mediaProviderUri)) {
                                assert context != null;
                                preview = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), origId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                            } else if (isVideo(mediaProviderUri)) {
                                assert context != null;
                                preview = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), origId, MediaStore.Images.Thumbnails.MINI_KIND, null);
                            }
                        }
                        catch (OutOfMemoryError e){
                            //ignore
                        }
                        // The preview is null when the URI is neither an image nor a video, or
                        // when decoding ran out of memory; in both cases the image view is
                        // cleared.
                        imageView.setImageBitmap(preview);
                        mPrevFileId = fileId;
                        mCurrentUpload = mediaProviderUri;
                    }
                    final int currentPercents;
                    // Guards against division by zero. The long multiplication avoids int
                    // overflow: 3,000,000 of 12,000,000 bytes gives 300,000,000 / 12,000,000 = 25
                    // percent.
                    if (totalBytes == 0) {
                        currentPercents = 0;
                    } else {
                        currentPercents = (int) ((currentBytes * 100) / totalBytes);
                    }
                    // The bar is indeterminate until the first byte has been sent.
                    progressBar.setIndeterminate(currentBytes ==0);
                    progressBar.setProgress(currentPercents);
                    assert context != null;
                    tvCameraUploadProgress.setText(context.getString(R.string.camera_upload_progress_screen_text, Utils.formatFileSize(currentBytes), Utils.formatFileSize(totalBytes)));

                    // Cancels a hide queued by an earlier empty result, so a new upload keeps the
                    // view visible.
                    mHandler.removeCallbacksAndMessages(null);
                    setVisibility(View.VISIBLE);

                } else {
                    cur.close();
                    // Hides after 1.5 seconds unless a later non-empty result cancels it first.
                    // This keeps short gaps between uploads from hiding and reshowing the view.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setVisibility(View.GONE);
                        }
                    }, 1500L);
                }
            }
        }

        void cancelDelayedUpdates(){
            mHandler.removeCallbacksAndMessages(null);
        }

        private class QueryTask extends AsyncTask<Void, Void, Cursor> {

            @Override
            protected Cursor doInBackground(Void... params) {

                // Runs on a background thread; the cursor is handed to onPostExecute.
                return mUploadManager.queryForCurrentCameraUpload(true);
            }

            @Override
            protected void onPostExecute(Cursor cursor) {
                // Runs on the main thread, so updateUI can touch the views.
                updateUI(cursor);
            }

        }

    }

    /**
     * Rotates around the bitmap centre. The source is recycled only when a new bitmap was created.
     * On any failure the original is returned, and a zero angle returns it unchanged.
     */
    private static Bitmap rotateImage(Bitmap bitmap, int rotateDegrees) {
        Bitmap newBitmap = bitmap;
        if (rotateDegrees != 0) {
            Matrix matrix = new Matrix();
            float pivotX = bitmap.getWidth() * 0.5f;
            float pivotY = bitmap.getHeight() * 0.5f;
            matrix.setRotate(rotateDegrees, pivotX, pivotY);
            try {
                newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                if (newBitmap != bitmap) {
                    bitmap.recycle();
                }
            } catch (final Throwable t) {
                Log.w(TAG, "Failed to rotate thumbnail", t);
            }
        }
        return newBitmap;
    }

    private boolean isImage(final Uri mediaProviderUri) {
        // Classifies a URI by prefix match against the external images content URI; isVideo does
        // the same for videos.
        return mediaProviderUri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
    }

    private boolean isVideo(final Uri mediaProviderUri) {
        return mediaProviderUri.toString().startsWith(MediaStore.Video.Media.EXTERNAL_CONTENT_URI.toString());
    }

}
