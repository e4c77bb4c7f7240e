/*
 * Loads details for one file, either a local File record or a PublicRemoteFile, on a background
 * thread, and pushes the outcome into the owning fragment. For a local file the record and its
 * download are re-read from the database, and the result is the file, or null once its row is
 * gone. For a public file the matching Download row is attached to that object and the result is
 * null. deliverResult refreshes the fragment's menu and content view before the normal delivery,
 * and two receivers, one on the local broadcast manager and one on the context, trigger reloads
 * until reset.
 */
package com.lanvilor.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvilor.FileListActivity;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Download;
import com.lanvilor.data.File;
import com.lanvilor.fragment.FileDetailsFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.pribetro.PublicRemoteFile;

import java.sql.SQLException;

public class FileDetailsLoader extends AsyncTaskLoader<Object> {

    /**
     * Must be a FileDetailsFragment, since deliverResult casts it to one.
     */
    private SherlockFragment mFragment;
    /**
     * Only one of mFile and mPublicFile is set, depending on the constructor used.
     */
    private File mFile;
    private PublicRemoteFile mPublicFile;
    private DownloadProgressReceiver mDownloadProgressObserver;
    private ClientCallbackReceiver mDataChangedObserver;
    private DatabaseHelper mDatabaseHelper;

    public FileDetailsLoader(SherlockFragment fragment, File file) {
        super(fragment.getActivity());
        mFragment = fragment;
        mFile = file;
    }

    public FileDetailsLoader(SherlockFragment fragment, PublicRemoteFile file) {
        super(fragment.getActivity());
        mFragment = fragment;
        mPublicFile = file;
    }

    @Override
    public Object loadInBackground() {
        synchronized (DatabaseHelper.lock) {
            if (mFile != null) {
                try {
                    Dao<File, Long> fileDao = getHelper().getFileDao();
                    Dao<Download, Long> downloadDao = getHelper().getDownloadDao();

                    // refresh returns the number of rows re-read, so anything but 1 means the row
                    // was deleted and the result is null.
                    if (fileDao.refresh(mFile) == 1) {
                        // The download is a separate row and is re-read too, so its state is
                        // current.
                        downloadDao.refresh(mFile.download);
                        return mFile;
                    } else {
                        return null;
                    }
                } catch (SQLException e) {
                }
            } else if (mPublicFile != null) {
                RuntimeExceptionDao<Download, Long> downloadDao = getHelper().getDownloadDaoRE();

                QueryBuilder<Download, Long> queryBuilder = downloadDao.queryBuilder();

                try {
                    // Matches the download whose downloadPage equals the public file's URL;
                    // queryForFirst gives null when none matches, clearing any download set
                    // earlier.
                    Where<Download, Long> where = queryBuilder.where();
                    where.eq("downloadPage", mPublicFile.getUrl());

                    mPublicFile.download = queryBuilder.queryForFirst();
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }

            // The public-file branch also ends here, since its data lives on mPublicFile rather
            // than in the result.
            return null;
        }
    }

    @Override
    protected void onStartLoading() {
        // Loads on every start, as no result is cached for redelivery.
        forceLoad();

        // Receivers are created once and stay registered across stop and start until reset.
        if (mDownloadProgressObserver == null) {
            mDownloadProgressObserver = new DownloadProgressReceiver(this);
        }

        if (mDataChangedObserver == null) {
            mDataChangedObserver = new ClientCallbackReceiver(this);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // This receiver was registered with the LocalBroadcastManager, so it must be unregistered
        // there.
        if (mDownloadProgressObserver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
            broadcastManager.unregisterReceiver(mDownloadProgressObserver);
            mDownloadProgressObserver = null;
        }

        if (mDataChangedObserver != null) {
            // Registered with the context, not the LocalBroadcastManager
            getContext().unregisterReceiver(mDataChangedObserver);
            mDataChangedObserver = null;
        }

        releaseHelper();
    }

    @Override
    public void deliverResult(Object file) {
        SherlockFragmentActivity activity = mFragment.getSherlockActivity();
        // Updates the UI for a public file, whose result is always null, and for a local file only
        // while it still exists.
        if (activity != null && (mFile == null || file != null)) {
            try {
                // In the file list activity the menu is left alone while its search view is
                // visible; any other activity fails the cast and always has its menu rebuilt.
                FileListActivity fileListActivity = (FileListActivity) activity;
                if (!fileListActivity.isSearchViewVisible()) {
                    activity.invalidateOptionsMenu();
                }
            } catch (ClassCastException e) {
                activity.invalidateOptionsMenu();
            }
            ((FileDetailsFragment) mFragment).updateContentView();
        }
        super.deliverResult(file);
    }

    private DatabaseHelper getHelper() {
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    private void releaseHelper() {
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    /**
     * Holds the loader explicitly since it is static; every progress broadcast reloads, without
     * checking which download it concerns.
     */
    private static class DownloadProgressReceiver extends BroadcastReceiver {
        Loader<Object> mLoader;

        public DownloadProgressReceiver(Loader<Object> loader) {
            mLoader = loader;

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(loader.getContext());
            broadcastManager.registerReceiver(this, new IntentFilter("com.pribetro.SyncDownloadService.BROADCAST_PROGRESS"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mLoader.onContentChanged();
        }
    }

    /**
     * Reloads for results of operations that can change a single file's record, its download or
     * its image link.
     */
    private static class ClientCallbackReceiver extends BroadcastReceiver {
        Loader<Object> mLoader;

        public ClientCallbackReceiver(Loader<Object> loader) {
            mLoader = loader;

            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pribetro.CLIENT_RESULT");
            mLoader.getContext().registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction() != null && intent.getAction().equals("com.pribetro.CLIENT_RESULT")) {
                String action = intent.getStringExtra("action");
                if ("com.pribetro.syncclientservice.DELETE".equals(action) ||
                        "com.pribetro.syncclientservice.RENAME_FILE".equals(action) ||
                        "com.pribetro.syncclientservice.DOWNLOAD".equals(action) ||
                        "com.pribetro.syncclientservice.ACTION_GET_SMALL_IMAGE_LINK".equals(action)) {
                    mLoader.onContentChanged();
                }
            } else if (intent.getAction().equals(
                    "com.pribetro.SyncDownloadService.BROADCAST_PROGRESS")) {
                mLoader.onContentChanged();
            }
        }
    }
}
