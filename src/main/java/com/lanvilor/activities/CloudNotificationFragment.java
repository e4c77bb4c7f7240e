/*
 * Lists the provider's notifications in a cursor-backed list and binds each row's title, unread
 * marker, progress bar, type icon and action button through a custom view binder. A loader
 * supplies the cursor. Scrolling down to the last item while a network is active shows a footer
 * and queries the provider with a "get_next_data" parameter. mScrollLock then blocks further
 * requests until the sync transaction listener reports a finished transaction, so the scroll and
 * transaction callbacks share that flag. Tapping a row marks an untouched "new" notification seen;
 * the action button either sends a provider action through an update or opens the file list or
 * message screen, depending on type and status. The list's scroll position is carried across view
 * recreation and reloads.
 */
package com.lanvilor.activities;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvilor.FileListActivity;
import com.lanvilor.app.R;
import com.lanvilor.client.CloudNotification;
import com.lanvilor.data.Directory;
import com.lanvilor.provider.CloudContract;
import com.lanvilor.sync.SyncTransactionState;
import com.lanvilor.sync.SystemNotification;
import com.pribetro.Analytics;
import com.pribetro.CommonUtils;

import java.util.Date;

public class CloudNotificationFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, AbsListView.OnScrollListener,
        SyncTransactionState.SyncTransactionStateListener {
    /**
     * Loader id; onCreateLoader builds a loader only for this id.
     */
    private static final int NOTIFICATIONS_LOADER = 0;
    /**
     * Bundle key under which the ListView's own saved state, including scroll position, is stored.
     */
    private static final String STATE_LIST_VIEW = "list_view_state";

    private SimpleCursorAdapter mAdapter;
    private SyncTransactionState mTransactionState;
    private ConnectivityManager mConnectivityManager;

    /**
     * Previous first visible index, compared in onScroll to work out the scroll direction kept in
     * mIsScrollingDown.
     */
    private int mLastFirstVisibleItem;
    private boolean mIsScrollingDown;
    /**
     * Latest scroll state, so onScroll can ignore calls made while the list is idle, such as those
     * after a data change.
     */
    private int mScrollState;
    private View mListFooterView;
    /**
     * Set while a next-data request or a sync transaction is running so onScroll sends no second
     * request; only onTransactionFinished clears it.
     */
    private boolean mScrollLock;
    /**
     * List state waiting to be applied once the loader delivers rows; onLoadFinished applies it
     * and then clears it so it is used once.
     */
    private Parcelable mSavedListState;

    /**
     * Paired by position with mToFields: SimpleCursorAdapter binds from[i] into to[i]. "state"
     * therefore appears three times, reaching the progress bar, the icon view and the button.
     * "type" appears twice, reaching the icon and its background. The imageView id is bound from
     * both "state" (visibility) and "type" (image).
     */
    public String[] mFromColumns = {
            "title",
            "status",
            "state",// progressBar
            "state",
            "state",
            "type",// icon
            "type"// icon background
    };

    /**
     * Must keep the same length and order as mFromColumns, or columns would bind into the wrong
     * views.
     */
    public int[] mToFields = {
            R.id.textCloudNotificationTitle,
            R.id.backgroundNewNotification,
            R.id.progressBarNotification,
            R.id.imageView,
            R.id.button,
            R.id.imageView,
            R.id.notificationImageBackground
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();
        mConnectivityManager = (ConnectivityManager) activity.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // The adapter starts with no cursor; onLoadFinished supplies one. Flags 0 leaves watching
        // for data changes to the loader.
        mAdapter = new SimpleCursorAdapter(
                activity,
                R.layout.cloud_notification_list_item, 
                null,
                mFromColumns,
                mToFields, 
                0);
        // For columns the binder declines, such as title, it returns false, and the adapter's
        // default binding sets the text.
        mAdapter.setViewBinder(new NotificationViewBinder());
        setListAdapter(mAdapter);
        ListView listView = getListView();
        listView.setOnScrollListener(this);
        listView.setDivider(new ColorDrawable(0xFFCCCCCC));
        listView.setDividerHeight(1);
        // Inflated once, with the list as parent only for layout params and not attached.
        // showFooterView and hideFooterView add and remove this same instance, and onListItemClick
        // compares against it.
        mListFooterView = activity.getLayoutInflater()
                .inflate(R.layout.widget_file_list_item_footer, listView, false);
        // The saved state is not applied here because the adapter has no rows yet; onLoadFinished
        // restores it.
        if (savedInstanceState != null) {
            mSavedListState = savedInstanceState
                    .getParcelable(STATE_LIST_VIEW);
        }
        // The Handler is created here on the main thread and passed with the listener to
        // addListener.
        mTransactionState = SyncTransactionState.getSyncTransaction(activity);
        mTransactionState.addListener(this, new Handler());
        // If a transaction is already running when the view is built, scrolling is locked and the
        // footer shown so onScroll cannot start another request. Unlike onTransactionStarted, this
        // path does not check for an empty list.
        if (mTransactionState.getTransactionState()
                .getBoolean("state_transaction")) {
            mScrollLock = true;
            showFooterView();
        }
        // initLoader reuses an existing loader with this id when the view is recreated, so an
        // already loaded cursor is delivered again without a new query.
        getLoaderManager().initLoader(NOTIFICATIONS_LOADER, null, this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Captured on pause so a view that is recreated without going through onSaveInstanceState
        // can still get its scroll position back in onLoadFinished.
        mSavedListState = getListView().onSaveInstanceState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The listview state must still be accessible here.
        final ListView listView = getListView();
        if (listView != null) {
            outState.putParcelable(STATE_LIST_VIEW, listView.onSaveInstanceState());
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // added in onActivityCreated, which follows each new view; the listener's calls use the list
        mTransactionState.removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The footer has no notification row behind it, so clicks on it are ignored.
        if (v != mListFooterView) {
            Cursor cursor = mAdapter.getCursor();
            // A position with no matching cursor row (for example, the footer's position) makes
            // moveToPosition return false, and the click is dropped.
            if (cursor == null || !cursor.moveToPosition(position)) {
                return;
            }

            String status = cursor.getString(
                    cursor.getColumnIndexOrThrow("status"));
            int state = cursor.getInt(
                    cursor.getColumnIndexOrThrow("state"));
            int transaction = cursor.getInt(cursor.getColumnIndexOrThrow(
                    "transaction_result"));
            String type = cursor.getString(cursor.getColumnIndexOrThrow(
                    "type"));
            // Only a typed notification that is still "new", with state 0 and transaction_result
            // 0, is marked seen by a row tap. For example, a "new" row with state 1 keeps its
            // unread marker.
            if (type != null && status != null && status.equals("new")
                    && state == 0
                    && transaction == 0) {
                // id is the adapter's row id, which a cursor adapter takes from the "_id" column.
                notificationMarkSeen(id);
            }
        }
    }

    /**
     * Notification button onClick listener. Calls "notification_action" provider option.
     */
    private void notificationAction(long id) {
        Context context = getActivity();
        ContentResolver resolver = context.getContentResolver();
        Uri uri = ContentUris.withAppendedId(CloudContract.Notifications
                .CONTENT_URI(context), id);
        assert uri != null;
        // The "notification_action" query parameter is what sets this update apart from a status
        // change; the ContentValues stays empty, so no column value is sent.
        uri = uri.buildUpon().appendQueryParameter("notification_action",
                "true").build();
        assert uri != null;
        ContentValues cv = new ContentValues();
        resolver.update(uri, cv, null, null);
    }

    /**
     * Sets status of the notification by id to "seen".
     */
    private void notificationMarkSeen(long id) {
        Context context = getActivity();
        ContentResolver resolver = context.getContentResolver();
        // Same id-addressed status update as a row tap; only the status column is set.
        Uri uri = ContentUris.withAppendedId(CloudContract.Notifications.CONTENT_URI(context), id);
        assert uri != null;
        ContentValues cv = new ContentValues();
        cv.put("status", "seen");
        resolver.update(uri, cv, null, null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int loaderID, Bundle args) {
        // Null is returned for an unknown loader id or when no activity is attached.
        CursorLoader cursorLoader = null;
        Activity activity = getActivity();
        if (activity != null) {
            switch (loaderID) {
                case NOTIFICATIONS_LOADER:
                    // Null projection, selection and sort order load every column of every
                    // notification; the binder and the click handler then read columns by name.
                    return new CursorLoader(activity,
                            CloudContract.Notifications.CONTENT_URI(activity),
                            null,
                            null,
                            null,
                            null);
                default:
                    break;
            }
        }
        return cursorLoader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        mAdapter.changeCursor(cursor);
        // The saved scroll state is restored only after rows exist and is then cleared, so later
        // reloads keep the user's current position.
        if (mSavedListState != null) {
            final ListView listView = getListView();
            listView.onRestoreInstanceState(mSavedListState);
            mSavedListState = null;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mAdapter.changeCursor(null);
    }

    /**
     * The lock is set even on an empty list, but the footer is shown only when rows exist, so an
     * empty list is not left showing a lone footer.
     */
    @Override
    public void onTransactionStarted() {
        mScrollLock = true;
        if (getListView().getCount() > 0) {
            showFooterView();
        }

    }

    @Override
    public void onTransactionFinished(int resultCode, String resultData) {
        // mScrollLock is cleared only here, so each next-data request must be followed by a
        // finished transaction before onScroll can send another.
        hideFooterView();
        mScrollLock = false;
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {
        // Kept so onScroll can tell a user scroll or fling from calls made while the list sits
        // idle.
        mScrollState = scrollState;
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Direction comes from how the first visible index changed; an unchanged index keeps the
        // previous direction.
        if (firstVisibleItem > mLastFirstVisibleItem) {
            mIsScrollingDown = true;
        } else if (firstVisibleItem < mLastFirstVisibleItem) {
            mIsScrollingDown = false;
        }

        mLastFirstVisibleItem = firstVisibleItem;
        // Example: first visible 10, 5 visible, total 15 gives 10 + 5 == 15, so the bottom has
        // been reached. The total includes any footer, but the lock is already set while the
        // footer is shown.
        boolean isLastItem = firstVisibleItem + visibleItemCount == totalItemCount;
        // A request needs every condition: not locked, the list moving, at least one item,
        // scrolling down, the bottom reached, and an active network.
        if (!mScrollLock
                && mScrollState != SCROLL_STATE_IDLE
                && totalItemCount > 0
                && mIsScrollingDown
                && isLastItem
                && isNetworkAvailable()) {
            // The lock is set before the request so further onScroll calls in the same fling do
            // not send duplicates.
            mScrollLock = true;
            showFooterView();
            requestNextData();
        }
    }

    private void requestNextData() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Uri cursorUri = CloudContract.Notifications.CONTENT_URI(activity)
                    .buildUpon()
                    .appendQueryParameter("get_next_data", "true")
                    .build();
            assert cursorUri != null;
            ContentResolver resolver = activity.getContentResolver();
            // The query is made only for the "get_next_data" parameter it carries; the cursor it
            // returns is not read here.
            resolver.query(cursorUri, null, null, null, null);
        }
    }

    private void showFooterView() {
        final ListView listView = getListView();
        // The count check adds the footer only once, since both onActivityCreated and
        // onTransactionStarted can call this.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(mListFooterView);
            // Setting the adapter again after addFooterView lets older ListView versions wrap it
            // with the footer. Because setAdapter resets the position, the state is saved around
            // it to keep the scroll position.
            if (getListAdapter() != null) {
                Parcelable listState = listView.onSaveInstanceState();
                setListAdapter(mAdapter);
                listView.onRestoreInstanceState(listState);
            }
        }
    }

    private void hideFooterView() {
        final ListView listView = getListView();
        // removeFooterView does nothing when the footer is not attached, so this can run after a
        // transaction that never showed it.
        listView.removeFooterView(mListFooterView);
    }

    private boolean isNetworkAvailable() {
        boolean result = false;
        if (mConnectivityManager != null) {
            NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
            // Any active network counts as available; isConnected is not checked.
            result = networkInfo != null;
        }

        return result;
    }

    /**
     * Picks what to do from the column index and the target view's class or id, because one column
     * feeds several views; column indexes are looked up once, from the first cursor it binds.
     */
    private class NotificationViewBinder implements SimpleCursorAdapter.ViewBinder {

        /**
         * -1 means not resolved yet; initColumnIndexes fills all six together while this one is
         * still -1. The indexes are then kept, so later cursors are assumed to have the same
         * column order.
         */
        private int CURSOR_INDEX_NOTIFICATION_STATE = -1;
        private int CURSOR_INDEX_NOTIFICATION_STATUS = -1;
        private int CURSOR_INDEX_NOTIFICATION_CREATED = -1;
        private int CURSOR_INDEX_NOTIFICATION_TYPE = -1;
        private int CURSOR_INDEX_NOTIFICATION_TITLE = -1;
        private int CURSOR_INDEX_NOTIFICATION_BODY = -1;
        /**
         * A fixed 0.05 alpha, used on pre-Honeycomb devices to dim the icon background, where
         * View.setAlpha is not available.
         */
        AlphaAnimation mAlpha = new AlphaAnimation(0.05f, 0.05f);

        private NotificationViewBinder() {
            mAlpha.setDuration(0); // Make animation instant
            mAlpha.setFillAfter(true); // Tell it to persist after the animation ends
        }

        @Override
        public boolean setViewValue(View view, Cursor cursor, int columnIndex) {
            // true tells the adapter this view is bound; false makes it apply its default binding
            // instead.
            boolean result = true;

            initColumnIndexes(cursor);

            // "state" reaches three views. The progress bar is shown when state is non-zero, the
            // icon only when it is zero, so the two show in turn. The button's look depends on
            // type and status as well.
            if (columnIndex == CURSOR_INDEX_NOTIFICATION_STATE) {
                if (view instanceof ProgressBar) {
                    int state = cursor.getInt(columnIndex);
                    if (state != 0) {
                        view.setVisibility(View.VISIBLE);
                    } else {
                        view.setVisibility(View.INVISIBLE);
                    }
                } else if (view instanceof ImageView) {
                    if (view.getId() == R.id.button) {
                        int state = cursor.getInt(columnIndex);
                        setButtonViewValue((ImageView) view, cursor, state);
                    } else if (view.getId() == R.id.imageView) {
                        int state = cursor.getInt(columnIndex);
                        if (state != 0) {
                            view.setVisibility(View.INVISIBLE);
                        } else {
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } else if (columnIndex == CURSOR_INDEX_NOTIFICATION_STATUS) {
                // Bound into backgroundNewNotification: the marker is visible only for status
                // "new", including after a row tap sets "seen".
                String status = cursor.getString(columnIndex);
                if (status != null && status.equals("new")) {
                    view.setVisibility(View.VISIBLE);
                } else {
                    view.setVisibility(View.INVISIBLE);
                }
            } else if (columnIndex == CURSOR_INDEX_NOTIFICATION_CREATED) {
                long dateTime = cursor.getLong(columnIndex);
                Date date = new Date(dateTime);
                ((TextView) view).setText(CommonUtils.getDateCurrentTimeZone(date,
                        SystemNotification.getDateFormat()));
            } else if (columnIndex == CURSOR_INDEX_NOTIFICATION_TYPE) {
                // "type" reaches both the icon, which gets a type-specific image, and the icon
                // background.
                if (view.getId() == R.id.imageView) {
                    final String type = cursor.getString(CURSOR_INDEX_NOTIFICATION_TYPE);
                    assert type != null;
                    ((ImageView) view).setImageResource(
                            CloudNotification.getImageForNotificationType(type));
                } else if (view.getId() == R.id.notificationImageBackground) {
                    // On Honeycomb and later nothing is done to the background, but result stays
                    // true so default binding is still skipped.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        view.startAnimation(mAlpha);
                    }
                } else {
                    result = false;
                }
            } else {
                // Title ends up here and returns false, so the adapter's default text binding
                // fills it.
                result = false;
            }
            return result;
        }

        private void initColumnIndexes(Cursor cursor) {
            if (CURSOR_INDEX_NOTIFICATION_STATE == -1) {
                CURSOR_INDEX_NOTIFICATION_STATE = cursor.getColumnIndexOrThrow(
                        "state");
                CURSOR_INDEX_NOTIFICATION_STATUS = cursor.getColumnIndexOrThrow(
                        "status");
                CURSOR_INDEX_NOTIFICATION_CREATED = cursor.getColumnIndexOrThrow(
                        "created");
                CURSOR_INDEX_NOTIFICATION_TYPE = cursor.getColumnIndexOrThrow(
                        "type");
                CURSOR_INDEX_NOTIFICATION_TITLE = cursor.getColumnIndexOrThrow(
                        "title");
                CURSOR_INDEX_NOTIFICATION_BODY = cursor.getColumnIndexOrThrow(
                        "body");
            }
        }

        private void setButtonViewValue(ImageView button, Cursor cursor,
                int notificationState) {
            // The row id and type are read at bind time and captured by the click listeners below,
            // so each button acts on its own row.
            final long notificationId = cursor.getLong(cursor
                    .getColumnIndexOrThrow("_id"));
            final String type = cursor.getString(CURSOR_INDEX_NOTIFICATION_TYPE);
            assert type != null;
            // Shared notifications show accept for "new" or "seen" and a view button for "read".
            if (type.equals("folderShared")
                    || type.equals("fileShared")) {
                String status = cursor.getString(CURSOR_INDEX_NOTIFICATION_STATUS);
                assert status != null;
                if (status.equals("new")
                        || status.equals("seen")) {
                    button.setImageResource(R.drawable.notification_action_accept);
                    button.setContentDescription(
                            getString(R.string.cloud_notification_action_accept));
                    int transaction = cursor.getInt(cursor.getColumnIndexOrThrow(
                            "transaction_result"));
                    // Accept is enabled only when state and transaction_result are both 0; for
                    // example, state 1 disables it and removes its listener.
                    if (notificationState == 0
                            && transaction == 0) {
                        button.setEnabled(true);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (type.equals("folderShared")
                                        || type.equals("fileShared")) {
                                    Analytics.sendEvent("notifications", "accept", null, null);
                                }

                                // Sends the provider action for the notification id captured when
                                // this row was bound.
                                notificationAction(notificationId);
                            }
                        });
                    } else {
                        button.setEnabled(false);
                        button.setOnClickListener(null);
                    }
                } else if (status.equals("read")) {
                    button.setImageResource(R.drawable.notification_action_view);
                    button.setContentDescription(getString(R.string.cloud_notification_action_view));
                    button.setEnabled(true);
                    button.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // A shared folder opens the shared-with-me root; a shared file opens
                            // the my-files root.
                            if (type.equals("folderShared")) {
                                startActivity(new Intent(getActivity(), FileListActivity.class)
                                        .setAction("com.lanvilor.FileListActivity.ACTION_OPEN_ROOT")
                                        .putExtra("com.lanvilor.intent.extra.ROOT_TYPE",
                                                Directory.TOP_CATEGORY_SHARED_WITH_ME));
                            } else if (type.equals("fileShared")) {
                                startActivity(new Intent(getActivity(), FileListActivity.class)
                                        .setAction("com.lanvilor.FileListActivity.ACTION_OPEN_ROOT")
                                        .putExtra("com.lanvilor.intent.extra.ROOT_TYPE",
                                                Directory.TOP_CATEGORY_MY_FILES));
                            }
                        }
                    });
                }
                button.setVisibility(View.VISIBLE);
            } else if (type.equals("backgroundFileCreated")
                    || type.equals("backgroundImportFinished")) {
                // Background file creation and finished imports both open the my-files root.
                button.setImageResource(R.drawable.notification_action_view);
                button.setContentDescription(getString(R.string.cloud_notification_action_view));
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(), FileListActivity.class)
                                .setAction("com.lanvilor.FileListActivity.ACTION_OPEN_ROOT")
                                .putExtra("com.lanvilor.intent.extra.ROOT_TYPE",
                                        Directory.TOP_CATEGORY_MY_FILES));
                    }
                });
            } else if (type.equals("messageReceived")) {
                button.setImageResource(R.drawable.notification_action_view);
                button.setContentDescription(getString(R.string.cloud_notification_action_view));
                button.setVisibility(View.VISIBLE);
                button.setEnabled(true);
                // Title and body are captured at bind time and passed to CloudMessageActivity
                // under its own extra keys.
                final String title = cursor.getString(CURSOR_INDEX_NOTIFICATION_TITLE);
                final String body = cursor.getString(CURSOR_INDEX_NOTIFICATION_BODY);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startActivity(new Intent(getActivity(), CloudMessageActivity.class)
                                .putExtra(CloudMessageActivity.EXTRA_MESSAGE_TITLE, title)
                                .putExtra(CloudMessageActivity.EXTRA_MESSAGE_BODY, body));
                    }
                });
            } else {
                // Other types hide the button with GONE and clear its listener, so a reused row
                // view keeps no handler from an earlier binding.
                button.setContentDescription(getString(android.R.string.unknownName));
                button.setVisibility(View.GONE);
                button.setOnClickListener(null);
            }
        }
    }
}
