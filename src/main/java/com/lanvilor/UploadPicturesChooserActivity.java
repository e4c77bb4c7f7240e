/*
 * Lets the user pick images and videos from external storage in a grid and returns them to the
 * caller as an ArrayList of File under "com.lanvilor.intent.extra.FILE_LIST". A custom
 * CursorLoader queries the image and video tables separately and merges them into one MatrixCursor
 * ordered by DATE_ADDED, newest first, with an "image" column set to 1 for images and 0 for
 * videos. Thumbnail bitmaps go in an LruCache held by a retained fragment, so the cache survives
 * activity recreation and is handed to the adapter. Selection works as in the music chooser: a tap
 * outside selection mode returns one file, any selection opens an action mode, and the upload
 * button returns all selected paths.
 */
package com.lanvilor;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvilor.adapter.MultiSelectPictureChooserAdapter;
import com.lanvilor.app.R;
import com.lanvilor.core.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class UploadPicturesChooserActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, MultiSelectPictureChooserAdapter.Callback {

    /**
     * Key for the grid's saved state in the bundle written by onSaveInstanceState and read in
     * onCreate.
     */
    private static final String BUNDLE_LIST_STATE = "listState";

    private static final int PICTURES_LOADER = 0;

    /**
     * Grid state waiting for the cursor; onLoadFinished applies it once and then clears it.
     */
    private Parcelable mSavedListState;

    /**
     * Non-null only while the action mode is shown; isInSelectionMode relies on it.
     */
    private ActionMode mSelectionMode;

    private GridView mGridView;

    private Button mButtonUpload;

    private MultiSelectPictureChooserAdapter mAdapter;

    /**
     * Kept so finishSelectionMode can mark a closing as programmatic.
     */
    private SelectionModeCallback mLastSelectionModeCallback;

    private View.OnClickListener mButtonUploadClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int selectedCount = mAdapter.getSelectedSet().size();
            ArrayList<File> selectedList = new ArrayList<File>(selectedCount);

            // The selected set holds file paths as strings, and each one becomes a File in the
            // returned list.
            for (String filePath : mAdapter.getSelectedSet()) {
                selectedList.add(new File(filePath));
            }

            setResult(RESULT_OK, new Intent().putExtra("com.lanvilor.intent.extra.FILE_LIST", selectedList));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setIcon(R.drawable.menu_4_collections_filesystem);

        if (!Utils.mediaReadable(this)) {
            finish();
        } else {

            // initialize the thumbnail image cache
            RetainFragment retainFragment = RetainFragment.findOrCreateRetainFragment(getSupportFragmentManager());
            // The retained fragment already holds a cache after activity recreation, so a new
            // cache is built only when the fragment is new.
            LruCache<String, Bitmap> memoryCache = retainFragment.mRetainedCache;
            if (memoryCache == null) {
                // maxMemory is in bytes and dividing by 1024 gives KiB; a 64 MiB heap gives 65536,
                // and cacheSize is then 32768 KiB.
                final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

                final int cacheSize = maxMemory / 2;
                memoryCache = new LruCache<String, Bitmap>(cacheSize) {
                    @Override
                    protected int sizeOf(String key, Bitmap bitmap) {
                        // Sizes are measured in KiB to match the capacity: a 96x96 ARGB_8888
                        // bitmap has 384 row bytes, and 384 * 96 / 1024 = 36. Integer division
                        // rounds down, so a bitmap under 1 KiB counts as 0.
                        return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
                    }
                };
                retainFragment.mRetainedCache = memoryCache;
            }

            setTitle(R.string.upload_videos_or_pictures_title);
            setContentView(R.layout.activity_upload_pictures);

            mGridView = (GridView) findViewById(R.id.gridview);

            mAdapter = new MultiSelectPictureChooserAdapter(
                    this, R.layout.widget_upload_picture_list_item, null, new String[0], new int[0], 0, this, memoryCache);
            mGridView.setAdapter(mAdapter);

            mButtonUpload = (Button) findViewById(R.id.buttonUpload);
            mButtonUpload.setOnClickListener(mButtonUploadClickListener);

            // Restores the adapter's selection and the pending grid state.
            if (null != savedInstanceState) {
                mAdapter.loadState(savedInstanceState);
                mSavedListState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
            }

            // initLoader reuses an existing loader after recreation, so onLoadFinished may get an
            // already loaded cursor.
            getSupportLoaderManager().initLoader(PICTURES_LOADER, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here so a cursor delivered after resume restores the scroll position.
        mSavedListState = mGridView.onSaveInstanceState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mAdapter.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_LIST_STATE, mGridView.onSaveInstanceState());
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View emptyView = findViewById(android.R.id.empty);
        mGridView = (GridView) findViewById(R.id.gridview);
        if (mGridView == null) {
            throw new RuntimeException("Your content must have a GridView whose id attribute is " + "'R.id.gridview'");
        }
        if (emptyView != null) {
            mGridView.setEmptyView(emptyView);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!isInSelectionMode()) {
            Cursor cur = (Cursor) mAdapter.getItem(position);

            if (cur != null) {
                // The merged cursor names its path column with the Images constant for video rows
                // too, so this lookup works for both kinds.
                File file = new File(
                        cur.getString(cur.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));

                // If the file is missing, the tap is ignored and the activity stays open.
                if (file.exists()) {
                    ArrayList<File> files = new ArrayList<File>(1);
                    files.add(file);

                    setResult(RESULT_OK, new Intent().putExtra("com.lanvilor.intent.extra.FILE_LIST", files));
                    finish();
                }
            }
        }
    }

    @Override
    public CursorLoader onCreateLoader(int loaderID, Bundle args) {
        CursorLoader loader = null;

        switch (loaderID) {
        // Only PICTURES_LOADER yields a loader; any other id returns null.
        case PICTURES_LOADER:
            loader = new PhotosAndVideosCursorLoader(this);

            break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // updateSelectionMode then brings the action mode in line with a selection that may have
        // been restored.
        mAdapter.changeCursor(cursor);

        updateSelectionMode();

        // Applied once only, so later reloads keep the user's current scroll position.
        if (mSavedListState != null) {
            mGridView.onRestoreInstanceState(mSavedListState);
            mSavedListState = null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter from the cursor the loader is about to release.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onAdapterSelectedChanged(View itemView, boolean newSelected, int selectedCount) {
        updateSelectionMode();
    }

    private int getSelectedCount() {
        return mAdapter.getSelectedSet().size();
    }

    private boolean isInSelectionMode() {
        return mSelectionMode != null;
    }

    private void onDeselectAll() {
        mAdapter.clearSelection();
        if (isInSelectionMode()) {
            finishSelectionMode();
        }
    }

    private void updateSelectionMode() {
        // With nothing selected, the mode closes; if the mode is already open, its title
        // refreshes; otherwise a new mode starts with a fresh callback.
        final int numSelected = getSelectedCount();
        if (numSelected == 0) {
            finishSelectionMode();
        } else if (isInSelectionMode()) {
            updateSelectionModeView();
        } else {
            mLastSelectionModeCallback = new SelectionModeCallback();
            startActionMode(mLastSelectionModeCallback);
        }
    }

    private void finishSelectionMode() {
        if (isInSelectionMode()) {
            // Setting mClosedByUser to false stops onDestroyActionMode from deselecting;
            // onDeselectAll then clears the selection here.
            mLastSelectionModeCallback.mClosedByUser = false;
            mSelectionMode.finish();
            onDeselectAll();
        }
    }

    private void updateSelectionModeView() {
        mSelectionMode.invalidate();
    }

    /**
     * Built without a URI; loadInBackground runs both queries itself and returns the merged
     * result.
     */
    private static class PhotosAndVideosCursorLoader extends CursorLoader {

        public PhotosAndVideosCursorLoader(Context context) {
            super(context);
        }

        @Override
        public Cursor loadInBackground() {
            Cursor retCursor = null;
            Context context = getContext();
            ContentResolver contentResolver = context.getContentResolver();
            // IMAGE CURSOR
            String[] imageProjection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                    MediaStore.Images.Media.DATE_ADDED};
            String sortOrder = MediaStore.Images.Media.DATE_ADDED + " desc";
            // query can return null, and each cursor is checked for null before use.
            Cursor imageCursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProjection, null, null,
                    sortOrder);

            // VIDEO CURSOR
            String[] videoProjection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
                    MediaStore.Video.Media.DATE_ADDED};
            sortOrder = MediaStore.Video.Media.DATE_ADDED + " desc";
            Cursor videoCursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProjection, null, null,
                    sortOrder);

            // Columns are _ID, DATA and an "image" flag, with the image column names used for both
            // kinds of row.
            MatrixCursor mergeCursor = new MatrixCursor(new String[] {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, "image"});

            // If both queries returned null, mergeCursor is returned empty.
            if (imageCursor != null || videoCursor != null) {
                int pictIdxId = 0;
                int pictIdxData = 0;
                int pictIdxDateAdded = 0;

                // Each tracker holds the DATE_ADDED of the row its cursor points at; it stays 0
                // for a missing or empty cursor.
                long latestImageDateAdded = 0;
                long latestVideoDateAdded = 0;

                if (imageCursor != null) {
                    pictIdxId = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                    pictIdxData = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    pictIdxDateAdded = imageCursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);

                    // For an empty cursor, moveToFirst is false and isAfterLast is true, so the
                    // loop treats it as exhausted.
                    if (imageCursor.moveToFirst()) {
                        latestImageDateAdded = imageCursor.getLong(pictIdxDateAdded);
                    }
                }

                int vidIdxId = 0;
                int vidIdxData = 0;
                int vidIdxDateAdded = 0;
                if (videoCursor != null) {
                    vidIdxId = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID);
                    vidIdxData = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
                    vidIdxDateAdded = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED);

                    if (videoCursor.moveToFirst()) {
                        latestVideoDateAdded = videoCursor.getLong(vidIdxDateAdded);
                    }
                }

                // merge both cursors, newest first, until every available cursor is exhausted
                while ((imageCursor != null && !imageCursor.isAfterLast()) || (videoCursor != null && !videoCursor.isAfterLast())) {
                    // An image row is taken when its date is strictly newer or the video side is
                    // missing or used up, so ties go to the video. With image dates 300 and 100
                    // and one video at 200, rows come out 300, 200, 100.
                    if (latestImageDateAdded > latestVideoDateAdded || videoCursor == null || videoCursor.isAfterLast()) {
                        if (imageCursor == null || !imageCursor.isAfterLast()) {
                            if (imageCursor != null) {
                                long id = imageCursor.getLong(pictIdxId);
                                String data = imageCursor.getString(pictIdxData);

                                // A flag of 1 marks an image row and 0 marks a video row.
                                mergeCursor.addRow(new Object[] {id, data, 1});

                                // When moveToNext fails, the old date stays and isAfterLast now
                                // reports the cursor as exhausted.
                                if (imageCursor.moveToNext()) {
                                    latestImageDateAdded = imageCursor.getLong(pictIdxDateAdded);
                                }
                            }
                        } else {
                            // An exhausted image cursor can still hold the newest stale date;
                            // zeroing it lets the next pass take the video side.
                            latestImageDateAdded = 0;
                        }
                    } else {
                        if (videoCursor == null || !videoCursor.isAfterLast()) {
                            if (videoCursor != null) {
                                long id = videoCursor.getLong(vidIdxId);
                                String data = videoCursor.getString(vidIdxData);

                                // A flag of 0 marks a video row.
                                mergeCursor.addRow(new Object[] {id, data, 0});

                                if (videoCursor.moveToNext()) {
                                    latestVideoDateAdded = videoCursor.getLong(vidIdxDateAdded);
                                }
                            }
                        } else {
                            latestVideoDateAdded = 0;
                        }
                    }
                }

                retCursor = mergeCursor;
            } else {
                retCursor = mergeCursor;
            }
            // their rows are copied into mergeCursor
            if (imageCursor != null) {
                imageCursor.close();
            }
            if (videoCursor != null) {
                videoCursor.close();
            }
            return retCursor;
        }
    }

    private class SelectionModeCallback implements ActionMode.Callback {

        /**
         * While true, onDestroyActionMode clears the selection, as when the user closes the mode;
         * finishSelectionMode sets it to false.
         */
        boolean mClosedByUser = true;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mSelectionMode = mode;
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            final int num = getSelectedCount();

            // With num = 2, the plural form for 2 is chosen and formatted with 2.
            mSelectionMode.setTitle(getResources()
                    .getQuantityString(R.plurals.upload_files_chooser_view_selected_files_count, num, num));

            // The upload button is visible only while at least one item is selected.
            mButtonUpload.setVisibility(num > 0 ? View.VISIBLE : View.GONE);
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            Collection<String> selectedItems = mAdapter.getSelectedSet();

            if (selectedItems.isEmpty()) {

            }

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            mButtonUpload.setVisibility(View.GONE);
            // mSelectionMode is nulled before onDeselectAll, so that call only clears the adapter.
            mSelectionMode = null;
            if (mClosedByUser) {
                onDeselectAll();
            }
        }
    }

    /**
     * A simple non-UI Fragment that stores a single Object and is retained over
     * configuration changes. It will be used to retain the LruCache
     * object.
     */
    public static class RetainFragment extends Fragment {

        /**
         * The same tag adds the fragment and finds it again, which is how a recreated activity
         * gets its cache back.
         */
        private static final String TAG = "RetainFragment";

        /**
         * Null until the activity first builds the cache; it then lives as long as the retained
         * fragment.
         */
        public LruCache<String, Bitmap> mRetainedCache;

        public RetainFragment() {
        }

        /**
         * Create a new instance of RetainFragment, or return it if it's already
         * created.
         */
        public static RetainFragment findOrCreateRetainFragment(FragmentManager fm) {
            RetainFragment fragment = (RetainFragment) fm.findFragmentByTag(TAG);

            if (fragment == null) {
                fragment = new RetainFragment();
                // commit schedules the add rather than running it, so a lookup by tag before the
                // transaction runs will not find this fragment.
                fm.beginTransaction().add(fragment, TAG).commit();
            }
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // retain this fragment
            setRetainInstance(true);
        }
    }
}
