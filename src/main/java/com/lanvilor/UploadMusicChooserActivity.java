/*
 * Lets the user pick MP3 audio files from external storage and returns them to the caller as an
 * ArrayList of File in the result extra "com.lanvilor.intent.extra.FILE_LIST". A CursorLoader
 * queries the media store for audio/mpeg rows, newest first, and the adapter shows each title and
 * size. Outside selection mode a tap returns that single file at once. When the adapter reports a
 * selection change, an action mode opens, and the upload button returns every selected path.
 * mSelectionMode, mLastSelectionModeCallback and the adapter's selected set together track
 * selection mode, and the list's scroll state is saved and then re-applied once, after the next
 * load.
 */
package com.lanvilor;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvilor.adapter.MultiSelectMusicChooserAdapter;
import com.lanvilor.app.R;
import com.lanvilor.core.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class UploadMusicChooserActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, MultiSelectMusicChooserAdapter.Callback {

    /**
     * Key for the list view's own saved state in the bundle written by onSaveInstanceState and
     * read back in onCreate.
     */
    private static final String BUNDLE_LIST_STATE = "listState";

    private static final int MUSIC_LOADER = 0;

    /**
     * Paired by index with sToFields, so TITLE fills textViewTitle and SIZE fills textViewSize;
     * both arrays must keep the same order and length.
     */
    private static final String[] sFromColumns = {MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE};
    private static final int[] sToFields = {R.id.textViewTitle, R.id.textViewSize};

    private MultiSelectMusicChooserAdapter mAdapter;

    /**
     * Scroll state waiting for rows to exist; onLoadFinished applies it once and then clears it.
     */
    private Parcelable mSavedListState;

    /**
     * Non-null exactly while the action mode is shown: it is set in onCreateActionMode and cleared
     * in onDestroyActionMode.
     */
    private ActionMode mSelectionMode;

    private ListView mListView;

    private Button mButtonUpload;

    /**
     * Kept so finishSelectionMode can mark a closing as programmatic before it finishes the mode.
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

        if (!Utils.mediaReadable(this)) {
            finish();
        } else {
            setTitle(R.string.upload_music_title);
            setContentView(R.layout.activity_upload_music);

            getSupportActionBar().setIcon(R.drawable.menu_4_collections_filesystem);

            mListView = (ListView) findViewById(android.R.id.list);
            mListView.setOnItemClickListener(this);

            mAdapter = new MultiSelectMusicChooserAdapter(
                    this, R.layout.widget_upload_music_list_item, null, sFromColumns, sToFields, 0, this);

            mListView.setAdapter(mAdapter);

            mButtonUpload = (Button) findViewById(R.id.buttonUpload);
            mButtonUpload.setOnClickListener(mButtonUploadClickListener);

            // Restores the adapter's selection and the pending scroll state saved by
            // onSaveInstanceState.
            if (null != savedInstanceState) {
                mAdapter.loadState(savedInstanceState);
                mSavedListState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
            }

            // initLoader reuses an existing loader after recreation, so onLoadFinished may be
            // called with an already loaded cursor.
            getSupportLoaderManager().initLoader(MUSIC_LOADER, null, this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captured here so a cursor delivered after resume can restore the scroll position in
        // onLoadFinished.
        mSavedListState = mListView.onSaveInstanceState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        mAdapter.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_LIST_STATE, mListView.onSaveInstanceState());
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        View emptyView = findViewById(android.R.id.empty);
        mListView = (ListView) findViewById(android.R.id.list);
        if (mListView == null) {
            throw new RuntimeException("Your content must have a ListView whose id attribute is " + "'android.R.id.list'");
        }
        if (emptyView != null) {
            mListView.setEmptyView(emptyView);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // While selection mode is open, taps here do nothing; selection changes come through the
        // adapter callback instead.
        if (!isInSelectionMode()) {
            Cursor cur = (Cursor) mAdapter.getItem(position);

            if (cur != null) {
                // DATA holds the file path; getColumnIndexOrThrow relies on the projection in
                // onCreateLoader including it.
                File file = new File(
                        cur.getString(cur.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));

                // If the file no longer exists, the tap is ignored and the activity stays open.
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
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
        }

        // Returns false even after finishing on the home item.
        return false;
    }

    @Override
    public CursorLoader onCreateLoader(int loaderID, Bundle args) {
        CursorLoader loader = null;

        switch (loaderID) {
        // Only MUSIC_LOADER yields a loader; any other id returns null.
        case MUSIC_LOADER:
            String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATA};
            String sortOrder = MediaStore.Audio.Media.DATE_ADDED + " desc";

            loader = new CursorLoader(this, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    MediaStore.Audio.Media.MIME_TYPE + " = ?", new String[] {"audio/mpeg"}, sortOrder);

            break;
        }

        return loader;
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swaps in the new cursor; updateSelectionMode then opens or closes the action mode to
        // match a selection that may have been restored.
        mAdapter.changeCursor(cursor);

        updateSelectionMode();

        if (mSavedListState != null) {
            mListView.onRestoreInstanceState(mSavedListState);
            mSavedListState = null;
        }
    }

    public void onLoaderReset(Loader<Cursor> loader) {
        // Detaches the adapter from the cursor the loader is about to release.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onAdapterSelectedChanged(View itemView, boolean newSelected, int selectedCount) {
        updateSelectionMode();
    }

    @Override
    public boolean isChecked(int position) {
        // getCheckedItemPosition gives -1 when nothing is checked, so no position matches then.
        int pos = mListView.getCheckedItemPosition();
        return pos == position;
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
        // There are three cases: with nothing selected, the mode closes; if the mode is already
        // open, its view refreshes; otherwise a new mode starts with a fresh callback.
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
            // Clearing mClosedByUser stops onDestroyActionMode from deselecting; onDeselectAll
            // below then clears the selection.
            mLastSelectionModeCallback.mClosedByUser = false;
            mSelectionMode.finish();
            onDeselectAll();
        }
    }

    private void updateSelectionModeView() {
        // invalidate leads to onPrepareActionMode, which rewrites the title and the upload
        // button's visibility.
        mSelectionMode.invalidate();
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

            // With num = 3, the plural form for 3 is chosen and formatted with 3.
            mSelectionMode.setTitle(getResources()
                    .getQuantityString(R.plurals.upload_music_chooser_view_selected_files_count, num, num));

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

            // mSelectionMode is nulled before onDeselectAll, so that call only clears the adapter
            // and does not try to finish the mode again.
            mSelectionMode = null;
            if (mClosedByUser) {
                onDeselectAll();
            }
        }
    }
}
