/*
 * Stores notifications in a local SQLite table and serves them through content URIs for the whole
 * table or for one row by numeric id. Whole-table reads are limited to the current account's
 * login, and a query carrying get_next_data asks the sync service for more data and returns null
 * instead. Single-row updates are routed by URI flags. Sync-adapter updates can record a failed
 * network transaction. Status changes become mark-seen requests to the sync service. Other app
 * edits are flagged as pending and may start an upload. Change notifications are skipped while a
 * database transaction is open, and applyBatch wraps every operation in one transaction, then
 * notifies the table URI once.
 */
package com.lanvilor.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanvilor.provider.CloudContract.Notifications;
import com.lanvilor.sync.SyncServiceHelper;
import com.pribetro.Account;
import com.pribetro.Preferences;

import java.util.ArrayList;
import java.util.HashMap;

public class CloudProvider extends ContentProvider {

    private static final String TAG = CloudProvider.class.getSimpleName();

    private static final String DATABASE_NAME = "cloud-pre.db";

    /**
     * Key a sync-adapter update puts in its values to report a failed upload; only its presence is
     * checked, its value is ignored, and it is not a table column.
     */
    private static final String TRANSACTION_FAILED = "transaction_failed";
    private static final int DATABASE_VERSION = 1;

    /**
     * Codes that mUriMatcher returns for the table URI and for a single-row URI.
     */
    private static final int NOTIFICATIONS = 1;
    private static final int NOTIFICATION_ID = 2;

    private static HashMap<String, String> sLiveFolderProjectionMap;

    /**
     * Maps each public column to itself, so SQLiteQueryBuilder rejects any projection column not
     * listed here, and a null projection selects all of them.
     */
    private static HashMap<String, String> sNotificationsProjectionMap;
    static {
        sNotificationsProjectionMap = new HashMap<String, String>();
        sNotificationsProjectionMap.put(Notifications._ID, Notifications._ID);
        sNotificationsProjectionMap.put(Notifications.SOURCE_ID, Notifications.SOURCE_ID);
        sNotificationsProjectionMap.put(Notifications.TYPE, Notifications.TYPE);
        sNotificationsProjectionMap.put(Notifications.STATUS, Notifications.STATUS);
        sNotificationsProjectionMap.put(Notifications.SENDER, Notifications.SENDER);
        sNotificationsProjectionMap.put(Notifications.CREATED, Notifications.CREATED);
        sNotificationsProjectionMap.put(Notifications.TITLE, Notifications.TITLE);
        sNotificationsProjectionMap.put(Notifications.BODY, Notifications.BODY);
        sNotificationsProjectionMap.put(Notifications.STATE, Notifications.STATE);
        sNotificationsProjectionMap.put(Notifications.TRANSACTION, Notifications.TRANSACTION);
        sNotificationsProjectionMap.put(Notifications.TRANSACTION_RESULT,
                Notifications.TRANSACTION_RESULT);
        sNotificationsProjectionMap.put(Notifications.TRANSACTION_RESULT_TEXT,
                Notifications.TRANSACTION_RESULT_TEXT);
        sNotificationsProjectionMap.put(Notifications.TRANSACTION_FAILURE_COUNT,
                Notifications.TRANSACTION_FAILURE_COUNT);
        sNotificationsProjectionMap.put(Notifications.ACCOUNT_NAME,
                Notifications.ACCOUNT_NAME);
    }
    /**
     * Built in onCreate rather than statically, because the authority comes from a string resource
     * and needs a Context.
     */
    private UriMatcher mUriMatcher;

    /**
     * Builds an SQL "AS" expression that renames a column.
     *
     * @param nameList Column name.
     * @param renameAs New name of the column.
     *
     * @return Text of the form "nameList AS renameAs".
     */
    private static String sqlAs(String nameList, String renameAs) {
        return nameList + " AS " + renameAs;
    }

    /**
     * Opens cloud-pre.db at version 1; both first creation and any upgrade end in the schema built
     * by onCreate.
     */
    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // _id is INTEGER PRIMARY KEY, so SQLite assigns it and insert returns it as the new
            // row id used in result URIs.
            db.execSQL("CREATE TABLE " + Notifications.TABLE_NAME + " ("
                    + Notifications._ID + " INTEGER PRIMARY KEY,"
                    + Notifications.ACCOUNT_NAME + " TEXT,"
                    + Notifications.SOURCE_ID + " TEXT,"
                    + Notifications.TYPE + " TEXT,"
                    + Notifications.STATUS + " TEXT,"
                    + Notifications.SENDER + " TEXT,"
                    + Notifications.CREATED + " INTEGER,"
                    + Notifications.TITLE + " TEXT,"
                    + Notifications.BODY + " TEXT,"
                    + Notifications.STATE + " INTEGER,"
                    + Notifications.TRANSACTION + " BOOLEAN,"
                    + Notifications.TRANSACTION_FAILURE_COUNT + " INTEGER,"
                    + Notifications.TRANSACTION_RESULT + " INTEGER,"
                    + Notifications.TRANSACTION_RESULT_TEXT + " TEXT"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Any version change drops the table and recreates it empty; no rows are carried over.
            db.execSQL("DROP TABLE IF EXISTS " + Notifications.TABLE_NAME);
            onCreate(db);
        }
    }

    private DatabaseHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        Context context = getContext();

        // The matcher must exist before any query, insert, update or delete call, since each of
        // them switches on it.
        initUriMatcher(context);

        mOpenHelper = new DatabaseHelper(context);

        // Every provider start asks the sync service to send notifications to the server.
        SyncServiceHelper.sendNotificationsToServer(context);

        return true;
    }

    private void initUriMatcher(Context context) {
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        // The "#" wildcard matches only one numeric segment, so notifications/abc gets NO_MATCH
        // and the callers throw IllegalArgumentException.
        mUriMatcher.addURI(CloudContract.AUTHORITY(context), Notifications.TABLE_NAME, NOTIFICATIONS);
        mUriMatcher.addURI(CloudContract.AUTHORITY(context), Notifications.TABLE_NAME + "/#", NOTIFICATION_ID);
    }

    /**
     * Queries the notifications of the current account. When the get_next_data
     * parameter is set, requests the next portion from the server instead and returns null.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Without an account the method returns null for every URI, before the URI is even
        // checked.
        final Account account = Preferences.getPreferences(getContext()).getAccount();
        if(account == null)
            return null;

        String getNextString = uri.getQueryParameter(CloudContract.GET_NEXT_DATA);
        // Only the exact text "true" counts; values such as "1" or "TRUE" fall through to a normal
        // local query.
        boolean needMore = "true".equals(getNextString);
        if(needMore){
            SyncServiceHelper.getNextNotificationsFromServer(getContext());
            return null;
        } else {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

            // Get the database and run the query
            SQLiteDatabase db = mOpenHelper.getReadableDatabase();
            Cursor c;

            String orderBy = null;
            switch (mUriMatcher.match(uri)) {
                case NOTIFICATIONS:
                    qb.setTables(Notifications.TABLE_NAME);
                    qb.setProjectionMap(sNotificationsProjectionMap);

                    // The login is quoted by sqlEscapeString, so for login bob the builder adds
                    // account_name='bob'.
                    qb.appendWhere(Notifications.ACCOUNT_NAME + "="
                            + DatabaseUtils.sqlEscapeString(String.valueOf(account.getLogin())));

                    // An empty or null sort order falls back to created DESC, newest first.
                    orderBy = sortOrder;
                    if (TextUtils.isEmpty(orderBy)) {
                        orderBy = Notifications.DEFAULT_SORT_ORDER;
                    }
                    break;

                case NOTIFICATION_ID:
                    qb.setTables(Notifications.TABLE_NAME);
                    qb.setProjectionMap(sNotificationsProjectionMap);
                    qb.appendWhere(Notifications._ID + "=" + uri.getPathSegments().get(
                            Notifications.NOTIFICATION_ID_PATH_POSITION));
                    break;

                default:
                    throw new IllegalArgumentException("Unknown URI " + uri);
            }

            // The builder ANDs the caller's selection with the appended account or id condition.
            c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

            // Tell the cursor what uri to watch, so it knows when its source data changes
            c.setNotificationUri(getContext().getContentResolver(), uri);
            return c;
        }
    }

    @Override
    public String getType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                return Notifications.CONTENT_TYPE;
            case NOTIFICATION_ID:
                return Notifications.CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Copies the caller's values before use, and is synchronized like delete and update, so writes
     * through one provider instance run one at a time. Only the table URI is accepted; a
     * single-row URI throws.
     */
    @Override
    public synchronized Uri insert(Uri uri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        String table;
        String nullColumnHack;
        Uri baseUri;
        switch (mUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                table = Notifications.TABLE_NAME;
                // Naming title as the null-column hack lets an empty values set still insert a row
                // with a null title instead of failing.
                nullColumnHack = Notifications.TITLE;
                baseUri = Notifications.CONTENT_ID_URI_BASE(getContext());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        long rowId = db.insert(table, nullColumnHack, values);
        // db.insert returns -1 on failure and rowids start at 1, so any positive id means success;
        // rowId 7 yields the base URI with 7 appended.
        if (rowId > 0) {
            Uri ret = ContentUris.withAppendedId(baseUri, rowId);
            // Inside applyBatch the transaction is open, so the per-row notification is skipped;
            // applyBatch notifies once when it finishes.
            if (!db.inTransaction()) {
                getContext().getContentResolver().notifyChange(ret, null);
            }
            return ret;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * A table-URI delete passes the caller's where straight through, so a null where deletes every
     * row, across all accounts.
     */
    @Override
    public synchronized int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        String finalWhere;

        int count;

        switch (mUriMatcher.match(uri)) {
            case NOTIFICATIONS:
                count = db.delete(Notifications.TABLE_NAME, where, whereArgs);
                break;

            case NOTIFICATION_ID:
                // The row id is ANDed with any caller condition; whereArgs bind only the
                // placeholders in the caller's part.
                finalWhere = Notifications._ID + " = " + uri.getPathSegments().get(
                        Notifications.NOTIFICATION_ID_PATH_POSITION);
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }
                count = db.delete(Notifications.TABLE_NAME, finalWhere, whereArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (!db.inTransaction()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Whole-table updates write the values as given and skip all of the sync routing below.
     */
    @Override
    public synchronized int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        assert db != null;

        int count = 0;

        switch (mUriMatcher.match(uri)) {
            case NOTIFICATIONS:{
                count = db.update(Notifications.TABLE_NAME, values, where, whereArgs);
                break;
            }

            case NOTIFICATION_ID: {
                final String cloudNotificationId = uri.getPathSegments().get(
                        Notifications.NOTIFICATION_ID_PATH_POSITION);
                String finalWhere = Notifications._ID + " = " + cloudNotificationId;
                if (where != null) {
                    finalWhere = finalWhere + " AND " + where;
                }

                // These flags are read only for single-row updates; each must be the exact text
                // "true".
                final boolean callerIsSyncAdapter = "true".equals(uri.getQueryParameter(CloudContract.CALLER_IS_SYNCADAPTER));
                final boolean notificationAction = "true".equals(uri.getQueryParameter(CloudContract.NOTIFICATION_ACTION));

                //
                // Special testing for transaction failure, to extract the local notification id
                //

                if (callerIsSyncAdapter) {
                    // A failure report updates only the failure counter and alarm. The method
                    // reports 1 whether or not the row exists, and sends no change notification. A
                    // sync-adapter update without this key falls through and writes its values
                    // unchanged.
                    if (values.containsKey(TRANSACTION_FAILED)) {
                        // Values coming from syncservice
                        handleFailedNetworkTransaction(db, uri.getLastPathSegment());
                        return 1;
                    }
                } else if (values.containsKey(Notifications.STATUS)) {
                    //We should send notification_seen to server
                    values.remove(Notifications.STATUS);
                    // The status is removed, so it is never stored locally; the server is told the
                    // row id was seen, and any other values are still written below.
                    SyncServiceHelper.notificationsMarkSeen(getContext(), uri.getPathSegments().get(
                            Notifications.NOTIFICATION_ID_PATH_POSITION));
                } else {
                    // Values coming from app
                    values.put(Notifications.TRANSACTION, true);
                    // App edits always get transaction true and state 2 written with them,
                    // overriding any values the caller passed for those columns.
                    values.put(Notifications.STATE, 2);
                }

                //
                // Perform the update
                //

                if (values.size() > 0) {
                    // Skips the write when nothing is left, for example after the status key was
                    // removed, because SQLiteDatabase.update rejects empty values; count then
                    // stays 0.
                    count = db.update(Notifications.TABLE_NAME, values, finalWhere, whereArgs);
                }

                // Send pending notifications to the server only for user's actions
                if(!callerIsSyncAdapter && notificationAction){
                    // The upload starts only when notification_action is "true" and the caller is
                    // not the sync adapter.
                    SyncServiceHelper.sendNotificationsToServer(getContext());
                }
                break;
            }

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        if (!db.inTransaction()) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return count;
    }

    /**
     * Operations are run by super.applyBatch against this same provider, on the same database
     * object. Their inTransaction checks are therefore true, and their per-URI notifications are
     * skipped.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // If any operation throws, setTransactionSuccessful is never reached, so
            // endTransaction rolls back every operation and no notification is sent.
            final ContentProviderResult[] result = super.applyBatch(operations);
            db.setTransactionSuccessful();

            final ContentResolver res = getContext().getContentResolver();
            res.notifyChange(Notifications.CONTENT_URI(getContext()), null);

            return result;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Counts another failed network transaction for the row with the given id, and schedules a
     * retry alarm with the count read before the increment.
     */
    private void handleFailedNetworkTransaction(SQLiteDatabase db, String cloudNotificationId) {

        // Read the current failure count of the notification
        final String[] NETWORK_QUERY_COLS = {
                Notifications.TRANSACTION_FAILURE_COUNT
        };

        long transactionFailureCount = 0;
        Cursor cursor = db.query(Notifications.TABLE_NAME, NETWORK_QUERY_COLS, Notifications._ID + "=" + cloudNotificationId, null, null, null, null);

        if (cursor != null) {
            try {
                // A missing row ends the method with nothing updated and no alarm set.
                if (!cursor.moveToFirst()) {
                    return;
                }
                // A row that never failed has a null count, which SQLite's cursor reads as 0.
                transactionFailureCount = cursor.getInt(0);
                incrementFailureCounter(db, cloudNotificationId, transactionFailureCount);
                // With a stored count of 2, the row is updated to 3 and the alarm receives 2.
                SyncServiceHelper.setRestartNetworkTransactionAlarm(getContext(), transactionFailureCount);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Writes the given count plus one, binding the id as a ? argument rather than joining it into
     * the SQL.
     */
    private static void incrementFailureCounter(SQLiteDatabase db, String cloudNotificationId, long transactionFailureCount) {
        ContentValues values = new ContentValues();
        values.put(Notifications.TRANSACTION_FAILURE_COUNT, ++transactionFailureCount);
        String where = Notifications._ID + "=?";
        String[] whereArgs = new String[]{cloudNotificationId};
        db.update(Notifications.TABLE_NAME, values, where, whereArgs);
    }

}
