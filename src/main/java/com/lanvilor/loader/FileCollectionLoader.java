/*
 * Queries, on a background thread, the files of one directory that have a non-empty thumbnail URL,
 * and hands the client an open ORMLite iterator backed by a cursor. The loader owns each iterator
 * it produces: it caches the current one for redelivery on start, and closes it when it is
 * replaced, when its load is canceled, or on reset. The broadcast receiver is registered after a
 * delivery and unregistered on reset, and the database helper is acquired lazily by the first
 * query.
 */
package com.lanvilor.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

import com.lanvilor.core.Utils;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.File;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;

public class FileCollectionLoader extends AsyncTaskLoader<CloseableIterator<File>> {

    /**
     * Parent directory whose files are listed.
     */
    private long mDirId;
    private Utils.SortOrder mSortOrder;
    /**
     * Iterator last handed to the client; it stays open until replaced or reset.
     */
    private CloseableIterator<File> mIterator;
    private ClientCallbackReceiver mClientObserver;
    private DatabaseHelper mDatabaseHelper;


    public FileCollectionLoader(Context context, long dirId, int sortOrder) {
        super(context);

        mDirId = dirId;
        mSortOrder = Utils.createSortOrder(sortOrder);
    }

    @Override
    protected void onStartLoading() {
        // Redelivers the cached iterator at once, so a restarted client sees data without waiting
        // for a query.
        if (mIterator != null) {
            deliverResult(mIterator);
        }

        // Queries again only when a broadcast marked the content changed while stopped, or when
        // nothing has been loaded yet.
        if (takeContentChanged() || mIterator == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(CloseableIterator<File> data) {
        // A result that arrives after cancellation is never delivered, so its cursor is closed
        // here.
        tryCloseIteratorIfNotNull(data);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        // Closed after stopping, so no delivered iterator stays open once the loader is reset.
        tryCloseIteratorIfNotNull(mIterator);
        mIterator = null;

        releaseHelper();

        unregisterContentObserver();
    }

    @Override
    public void deliverResult(CloseableIterator<File> data) {
        // Nothing would close a result stored after reset, so it is closed instead of kept.
        if (isReset()) {
            // An async query came in while the loader is reset
            tryCloseIteratorIfNotNull(data);
            return;
        }

        CloseableIterator<File> oldIterator = mIterator;
        // Stored even while stopped, so onStartLoading can hand it over later.
        mIterator = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        // At this point we can release the resources associated with 'oldIterator'
        // if needed; now that the new iterator is committed.
        if (oldIterator != data) {
            // Redelivering the cached iterator passes the same object as old and new, and closing
            // it would close what the client now holds.
            tryCloseIteratorIfNotNull(oldIterator);
        }

        // Only the first call creates and registers a receiver; later calls do nothing.
        registerContentObserver();
    }

    @Override
    public CloseableIterator<File> loadInBackground() {
        // Holds the shared database lock so the query does not run while other code holding the
        // same lock writes.
        synchronized (DatabaseHelper.lock) {
            return queryFileCollection();
        }
    }

    private CloseableIterator<File> queryFileCollection() {
        CloseableIterator<File> iterator = null;

        try {
            RuntimeExceptionDao<File, Long> dao = getHelper().getFileDaoRE();

            QueryBuilder<File, Long> qb = dao.queryBuilder();

            // Selects rows whose parent_id equals mDirId and whose thumbnailUrl is neither null
            // nor empty.
            Where<File, Long> where = qb.where();

            where.eq("parent_id", mDirId)
                .and()
                .isNotNull("thumbnailUrl")
                .and()
                .ne("thumbnailUrl", "");

            // Sorts by the sort order's column, then breaks ties by name with the UNICODE
            // collation in the same direction, so a descending order appends "name COLLATE UNICODE
            // DESC"; without a sort order no ordering is added.
            if (mSortOrder != null) {
                qb.orderBy(mSortOrder.filesColumn, mSortOrder.filesColumnAsc);
                qb.orderByRaw("name COLLATE UNICODE " + (mSortOrder.filesColumnAsc ? "ASC" : "DESC"));
            }

            iterator = dao.iterator(qb.prepare());
            // The cast holds because the Android ORMLite backend returns cursor-based results.
            AndroidDatabaseResults rawResults = (AndroidDatabaseResults) iterator.getRawResults();

            Cursor cursor = rawResults.getRawCursor();
            if (cursor != null) {
                // Forces the cursor to fill its window on the background thread
                cursor.getCount();
            }
        } catch (SQLException e) {
            // A query failure gives the client a null result rather than an exception.
            iterator = null;
        }

        return iterator;
    }

    /**
     * Closing failures are swallowed, so the cleanup paths that call this never throw.
     */
    private static void tryCloseIteratorIfNotNull(CloseableIterator<File> iterator) {
        if (iterator == null) {
            return;
        }
        try {
            iterator.close();
        } catch (SQLException ignored) {
        }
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

    private void registerContentObserver() {
        if (mClientObserver == null) {
            mClientObserver = new ClientCallbackReceiver();
        }
    }

    private void unregisterContentObserver() {
        if (mClientObserver != null) {
            getContext().unregisterReceiver(mClientObserver);
            mClientObserver = null;
        }
    }

    /**
     * Registers with the context on construction; unregisterContentObserver undoes that.
     */
    private class ClientCallbackReceiver extends BroadcastReceiver {
        public ClientCallbackReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pribetro.CLIENT_RESULT");
            getContext().registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isReset() || isAbandoned())
                return;
            if (intent.getAction() != null && intent.getAction().equals("com.pribetro.CLIENT_RESULT")) {
                String action = intent.getStringExtra("action");
                // Only results of operations that can change the file list count; onContentChanged
                // reloads at once while started, or marks the change for onStartLoading.
                if ("com.pribetro.syncclientservice.LIST".equals(action) ||
                        "com.pribetro.syncclientservice.DELETE".equals(action) ||
                        "com.pribetro.syncclientservice.RENAME_FILE".equals(action) ||
                        "com.pribetro.syncclientservice.DOWNLOAD".equals(action) ||
                        "com.pribetro.syncclientservice.ADD_TO_ACCOUNT".equals(action) ||
                        "com.pribetro.syncclientservice.PASTE".equals(action)) {
                    onContentChanged();
                }
            } else if (intent.getAction().equals(
                    "com.pribetro.SyncDownloadService.BROADCAST_PROGRESS")) {
                onContentChanged();
            }
        }
    }
}
