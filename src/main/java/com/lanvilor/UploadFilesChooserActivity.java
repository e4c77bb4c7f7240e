/*
 * Lets the user browse local storage and return one or more files to the caller as an
 * ArrayList<File> under EXTRA_FILE_LIST. The current directory is held in mCurrentDir; each
 * navigation restarts loader 0 with that path, and FileSystemLoader reads the directory on a
 * background thread and hands the result to onLoadFinished, which refills the adapter. When more
 * than one storage mount point exists, the root "/" stands for a synthetic list of the mount
 * points. Tapping a file returns it at once. Selecting items through the adapter starts a
 * contextual action mode whose upload action returns the whole selection sorted.
 */
package com.lanvilor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvilor.adapter.UploadFilesListAdapter;
import com.lanvilor.app.R;
import com.lanvilor.core.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.DirectoryFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.HiddenFileFilter;

public class UploadFilesChooserActivity
        extends SherlockFragmentActivity
        implements LoaderManager.LoaderCallbacks<List<File>>, AdapterView.OnItemClickListener,
        UploadFilesListAdapter.Callback
{

    /**
     * Bundle keys for the current directory and the ListView scroll state; the adapter saves its
     * own selection state separately.
     */
    private static final String     BUNDLE_CURRENT_DIR_STATE = "UploadFilesChooserActivity.state.currentDir";
    private static final String     BUNDLE_LIST_STATE  = "UploadFilesChooserActivity.state.listState";
    private static final String     ARG_START_DIR      = "startDir";
    private static final String     EXTRA_FILE_LIST    = "com.lanvilor.intent.extra.FILE_LIST";
    private ListView                mListView;
    /**
     * Holds a list state to apply once the next load finishes, because restoring it into an empty
     * list would lose the position.
     */
    private Parcelable              mSavedListState;
    private File                    mCurrentDir;
    private UploadFilesListAdapter  mListAdapter;
    /**
     * Stands for the virtual top level that lists the storage mount points when more than one
     * exists.
     */
    private static File             sSdCardRootDir      = new File("/");
    /**
     * Initialised when the activity is constructed and refreshed in atTopLevel, so isSdCardTopDir
     * sees the list as of the last refresh.
     */
    private String[]                mSdCardList         = Utils.getExternalSdMountPoints();
    /**
     * Puts directories before files, then orders by name ignoring case; used for every directory
     * listing.
     */
    private static CompositeFileComparator sComparator  = new CompositeFileComparator(
            DirectoryFileComparator.DIRECTORY_COMPARATOR,
            NameFileComparator.NAME_INSENSITIVE_COMPARATOR);

    private ActionMode              mSelectionMode;
    /**
     * Kept so finishSelectionMode can mark the mode as closed by code rather than by the user
     * before finishing it.
     */
    private SelectionModeCallback   mLastSelectionModeCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When storage cannot be read the activity closes before any view is set up.
        if (!Utils.mediaReadable(this))
        {
            finish();
        }
        else
        {
            setContentView(R.layout.activity_upload_filesystem);
            getSupportActionBar().setIcon(R.drawable.menu_4_collections_filesystem);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // mListView is already set here because setContentView triggers onContentChanged,
            // which looks up the list.
            mListView.setHeaderDividersEnabled(true);
            mListView.setOnItemClickListener(this);

            mListAdapter = new UploadFilesListAdapter(
                    UploadFilesChooserActivity.this,
                    R.layout.widget_upload_filesystem_list_item,
                    new ArrayList<File>(),
                    this);
            mListView.setAdapter(mListAdapter);
            
            // Restore state
            if (savedInstanceState != null)
            {
                mCurrentDir = (File) savedInstanceState.getSerializable(BUNDLE_CURRENT_DIR_STATE);
                mListAdapter.loadState(savedInstanceState);

                // Save the list state for later
                mSavedListState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
            }

            // Fresh start
            else
            {
                // With several mount points, browsing starts at the synthetic root; otherwise it
                // starts at the primary external storage directory.
                if (mSdCardList.length > 1)
                {
                    mCurrentDir = sSdCardRootDir;
                }
                else
                {
                    mCurrentDir = Environment.getExternalStorageDirectory();
                }
            }
            
            updateActivityTitle();
            // Initialize the file system loader
            Bundle loaderArgs = new Bundle();
            loaderArgs.putString(ARG_START_DIR, mCurrentDir.getPath());
            // initLoader reuses an existing loader 0 after recreation, so the args only take
            // effect when the loader does not exist yet.
            getSupportLoaderManager().initLoader(0, loaderArgs, this);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Captured here so the scroll position can be reapplied when the next load result arrives.
        mSavedListState = mListView.onSaveInstanceState();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putSerializable(BUNDLE_CURRENT_DIR_STATE, mCurrentDir);
        
        mListAdapter.onSaveInstanceState(outState);
        // Written from the live ListView rather than mSavedListState, which may already have been
        // consumed by onLoadFinished.
        outState.putParcelable(BUNDLE_LIST_STATE, mListView.onSaveInstanceState());
    }

    @Override
    public void onContentChanged()
    {
        super.onContentChanged();

        View emptyView = findViewById(android.R.id.empty);
        // The layout must provide android.R.id.list; android.R.id.empty is optional and shown when
        // the adapter has no rows.
        mListView = (ListView) findViewById(android.R.id.list);

        if (mListView == null)
        {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is 'android.R.id.list'");
        }

        if (emptyView != null)
        {
            mListView.setEmptyView(emptyView);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Taps are ignored while a multi-selection is in progress; selection changes arrive
        // through the adapter callback instead.
        if (isInSelectionMode())
        {
            return;
        }

        File file = mListAdapter.getItem(position);

        // Check to ensure that the selected file exists
        if (file.exists())
        {
            if (file.isDirectory())
            {
                // Enter the directory by navigating down
                Bundle loaderArgs = new Bundle();
                loaderArgs.putString(ARG_START_DIR, file.getPath());
                // restartLoader discards the old loader so the new path is read; the title and the
                // Up menu item are then updated for the new directory.
                getSupportLoaderManager().restartLoader(0, loaderArgs, this);
                mCurrentDir = file;
                updateActivityTitle();

                invalidateOptionsMenu();
            }
            else
            {
                // A single tapped file is returned as a one-element list, the same shape the
                // multi-select upload action returns.
                ArrayList<File> files = new ArrayList<File>(1);
                files.add(mListAdapter.getItem(position));
                setResult(
                        Activity.RESULT_OK,
                        new Intent().putExtra(EXTRA_FILE_LIST, files));
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.upload_files_chooser_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuUp = menu.findItem(R.id.menu_up);
        // Up is hidden at the top level so it cannot leave the browsing root.
        menuUp.setVisible(!atTopLevel());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_up:
                // Without a break, a failed Up falls through and returns false along with Home,
                // which has already finished the activity.
                if (navigateUpwards())
                {
                    invalidateOptionsMenu();
                    return true;
                }
        }
        return false;
    }

    @Override
    public void onBackPressed()
    {
        // Back leaves the activity only at the top level; anywhere below it moves up one
        // directory.
        if (atTopLevel())
        {
            super.onBackPressed();
        }
        else
        {
            if (navigateUpwards())
            {
                invalidateOptionsMenu();
            }
        }
    }

    private boolean navigateUpwards()
    {
        boolean navigated = false;
        File parentDir;

        // A mount point's parent is the synthetic root rather than its real parent; for example,
        // with two mount points, going up from either one lands on "/", which lists both.
        if (isSdCardTopDir(mCurrentDir))
        {
            parentDir = sSdCardRootDir;
        }
        else
        {
            parentDir = mCurrentDir.getParentFile();
        }

        // Check to ensure that the parent directory exists
        if (parentDir != null && parentDir.exists())
        {
            // Enter the directory by navigating up
            Bundle loaderArgs = new Bundle();
            loaderArgs.putString(ARG_START_DIR, parentDir.getPath());
            getSupportLoaderManager().restartLoader(0, loaderArgs, this);
            mCurrentDir = parentDir;
            
            updateActivityTitle();

            navigated = true;
        }

        return navigated;
    }

    private boolean atTopLevel()
    {
        boolean atTopLevel;
        // The mount list is re-read on each check so the top level follows storage being added or
        // removed.
        mSdCardList = Utils.getExternalSdMountPoints();
        if (mSdCardList.length > 1)
        {
            atTopLevel = mCurrentDir.equals(sSdCardRootDir);
        }
        else
        {
            atTopLevel = mCurrentDir.equals(Environment.getExternalStorageDirectory());
        }
        return atTopLevel;
    }

    private boolean isSdCardTopDir(File dir)
    {
        boolean dirIsSdCardTopDir = false;
        // Compares path strings exactly, so a path written differently from the mount point entry
        // does not match.
        for (String sdCard : mSdCardList)
        {
            if (dir.getPath().equals(sdCard))
            {
                dirIsSdCardTopDir = true;
                break;
            }
        }
        return dirIsSdCardTopDir;
    }

    @Override
    public Loader<List<File>> onCreateLoader(int loaderId, Bundle args)
    {
        String startDir = args.getString(ARG_START_DIR);
        return new FileSystemLoader(UploadFilesChooserActivity.this, startDir);
    }

    @Override
    public void onLoadFinished(Loader<List<File>> loader, List<File> contents)
    {
        // Notifications are off while clearing and adding so the list redraws once, through the
        // explicit notifyDataSetChanged below.
        mListAdapter.setNotifyOnChange(false);
        mListAdapter.clear();

        // Add contents to the mListAdapter (in the order given)
        if (contents != null)
        {
            // addAll exists on ArrayAdapter only from Honeycomb on; older versions add items one
            // at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                mListAdapter.addAll(contents);
            }
            else
            {
                for (File item : contents)
                {
                    mListAdapter.add(item);
                }
            }
        }

        mListAdapter.setNotifyOnChange(true);
        mListAdapter.notifyDataSetChanged();

        // The previous selection may no longer match the new rows, so the action mode is started,
        // refreshed or closed to match the current selected count.
        updateSelectionMode();

        // Restore the saved list state (eg. scroll position)
        // This needs to be done at the end of the method to ensure the list
        // adapter's contents have been updated
        if (mSavedListState != null)
        {
            mListView.onRestoreInstanceState(mSavedListState);
            // Cleared after one use so later loads, such as after navigating, start from the top.
            mSavedListState = null;
        }
    }

    @Override
    public void onLoaderReset(Loader<List<File>> loader)
    {
        mListAdapter.clear();
    }

    public static class FileSystemLoader
            extends AsyncTaskLoader<List<File>>
    {
        private String mStartDir;

        public FileSystemLoader(Context context, String startDir)
        {
            super(context);
            mStartDir = startDir;
        }

        @Override
        protected void onStartLoading()
        {
            // forceLoad on every start means no result is cached; each start reads the directory
            // again.
            forceLoad();
            super.onStartLoading();
        }

        @Override
        protected void onReset()
        {
            // Ensure the loader is stopped
            onStopLoading();
            super.onReset();
        }

        @Override
        public List<File> loadInBackground()
        {
            List<File> list;
            String[] sdCardList = Utils.getExternalSdMountPoints();
            // The synthetic root is only used when more than one mount point exists; with one, "/"
            // is listed as a normal directory.
            if (mStartDir.equals(sSdCardRootDir.getPath()) && sdCardList.length > 1)
            {
                // Mount points are listed in the order the utility returns them, not sorted by
                // sComparator.
                list = new ArrayList<File>(sdCardList.length);
                for (String sdCard : sdCardList)
                {
                    list.add(new File(sdCard));
                }
            }
            else
            {
                // Load the files
                list = Utils.directoryContents(
                        mStartDir,
                        sComparator,
                        HiddenFileFilter.VISIBLE);
            }
            return list;
        }

        @Override
        public void deliverResult(List<File> files)
        {
            super.deliverResult(files);
        }
    }

    @Override
    public void onAdapterSelectedChanged(View itemView, boolean newSelected, int selectedCount)
    {
        updateSelectionMode();
    }

    @Override
    public boolean isChecked(int position)
    {
        // Compares against the ListView's single checked position, so at most one position reports
        // true.
        int pos = mListView.getCheckedItemPosition();
        return pos == position;
    }
    
    private void updateActivityTitle(){
        // The synthetic root and the primary storage directory get fixed titles; any other
        // directory shows its own name.
        if (mCurrentDir.equals(sSdCardRootDir))
        {
            setTitle(R.string.upload_path_storage_list_title);
        }
        else if (mCurrentDir.equals(Environment.getExternalStorageDirectory()))
        {
            setTitle(R.string.upload_path_internal_storage_title);
        }
        else
        {
            setTitle(mCurrentDir.getName());
        }
    }

    private int getSelectedCount()
    {
        return mListAdapter.getSelectedSet().size();
    }

    private boolean isInSelectionMode()
    {
        return mSelectionMode != null;
    }

    private void onDeselectAll()
    {
        mListAdapter.clearSelection();

        if (isInSelectionMode()){
            finishSelectionMode();
        }
    }

    @SuppressWarnings("deprecation")
    private void updateSelectionMode()
    {
        int numSelected = getSelectedCount();

        // Zero selected closes the action mode; a running mode only refreshes its title; otherwise
        // a new mode is started with a fresh callback.
        if (numSelected == 0)
        {
            finishSelectionMode();
        }
        else if (isInSelectionMode())
        {
            updateSelectionModeView();
        }
        else
        {
            mLastSelectionModeCallback = new SelectionModeCallback();
            startActionMode(mLastSelectionModeCallback);
        }
    }

    private class SelectionModeCallback
            implements ActionMode.Callback
    {
        /**
         * Stays true when the user dismisses the bar, so onDestroyActionMode clears the selection;
         * finishSelectionMode sets it false before finishing.
         */
        boolean mClosedByUser = true;

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            mSelectionMode = mode;

            MenuInflater inflater = getSupportMenuInflater();
            inflater.inflate(R.menu.upload_files_chooser_selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Update title of contextual bar to reflect number of selected
            // files
            int num = getSelectedCount();
            // The plural resource gets the count both as quantity and as format argument, so for
            // example 3 selects the plural form and shows 3.
            mSelectionMode.setTitle(getResources()
                    .getQuantityString(
                            R.plurals.upload_files_chooser_view_selected_files_count,
                            num, num));
            return true;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            Collection<File> selectedItems = mListAdapter.getSelectedSet();
            if (!selectedItems.isEmpty())
            {
                switch (item.getItemId())
                {
                    // Upload the selected files
                    case R.id.menu_upload:
                        // The result is sorted case-sensitively with directories first, unlike the
                        // case-insensitive order of the list itself.
                        CompositeFileComparator comparator = new CompositeFileComparator(
                                DirectoryFileComparator.DIRECTORY_COMPARATOR,
                                NameFileComparator.NAME_COMPARATOR);
                        ArrayList<File> selectedList = new ArrayList<File>(
                                mListAdapter.getSelectedSet());
                        Collections.sort(selectedList, comparator);

                        setResult(
                                Activity.RESULT_OK,
                                new Intent().putExtra(
                                        EXTRA_FILE_LIST,
                                        selectedList));
                        finish();
                        return true;
                }
            }

            // Clicks are reported as handled even when nothing is selected or the item is not the
            // upload action.
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Cleared first so isInSelectionMode reports false during the deselect that may
            // follow.
            mSelectionMode = null;

            if (mClosedByUser)
            {
                onDeselectAll();
            }
        }
    }

    private void finishSelectionMode()
    {
        if (isInSelectionMode())
        {
            // Marking the callback stops onDestroyActionMode from clearing the selection as a user
            // dismissal; onDeselectAll is then called directly.
            mLastSelectionModeCallback.mClosedByUser = false;
            mSelectionMode.finish();
            onDeselectAll();
        }
    }

    private void updateSelectionModeView()
    {
        mSelectionMode.invalidate();
    }
}
