/*
 * Serves the upload queue as a content provider over one SQLite table built from the Uploads.Impl
 * column names. onCreate registers three URI patterns under the package-derived authority: the
 * whole table, one row by _id, and a read-only grouping by status and parent. For the id form,
 * query, update and delete narrow the selection to that row, and insert accepts only the table
 * URI. Writes that change rows notify observers, and query cursors watch the URI they were made
 * from.
 */
package com.pribetro.providers.uploads;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.pribetro.provider.Uploads;

/**
 * Keeps the upload queue in the "uploads" table of uploads.db, which UploadManager fills and
 * UploadService, UploadThread and the upload screens read and update.
 */
public class UploadProvider extends ContentProvider {

    /**
     * This version is stored in the database file. Raising it runs onUpgrade, which rebuilds the
     * table empty.
     */
    private static final int DATABASE_VERSION = 1;

    private static final int MY_UPLOADS = 1;
    private static final int MY_UPLOADS_ID = 2;
    /**
     * These are the codes mUriMatcher returns. A URI that matches none of them (NO_MATCH) makes
     * every operation throw IllegalArgumentException.
     */
    private static final int GROUP_BY_STATUS_AND_PARENT = 3;

    /**
     * This is used as the GROUP BY clause. With a projection such as status, parent, count(*), the
     * query yields one row per status and parent pair.
     */
    private static final String GROUP_BY_STATUS_AND_PARENT_COLUMNS =
            Uploads.Impl.COLUMN_STATUS + ", " + Uploads.Impl.COLUMN_PARENT;

    static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, Uploads.Impl.DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // With these column defaults, a new row starts pending (190), with total_bytes and
            // allowed_network_types at -1, roaming allowed (1) and the counters at 0. An insert
            // therefore needs to supply only the fields it sets.
            db.execSQL("CREATE TABLE " + Uploads.Impl.TABLE_NAME + " ("
                    + Uploads.Impl._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + Uploads.Impl.COLUMN_PARENT + " INTEGER,"
                    + Uploads.Impl.COLUMN_DATA + " TEXT,"
                    + Uploads.Impl.COLUMN_MIME_TYPE + " TEXT,"
                    + Uploads.Impl.COLUMN_TITLE + " TEXT,"
                    + Uploads.Impl.COLUMN_DESCRIPTION + " TEXT,"
                    + Uploads.Impl.COLUMN_VISIBILITY + " INTEGER DEFAULT 0,"
                    + Uploads.Impl.COLUMN_CONTROL + " INTEGER DEFAULT 0,"
                    + Uploads.Impl.COLUMN_STATUS + " INTEGER DEFAULT " + Uploads.Impl.STATUS_PENDING + ","
                    + Uploads.Impl.COLUMN_FAILED_CONNECTIONS + " INTEGER DEFAULT 0,"
                    + Uploads.Impl.COLUMN_RETRY_AFTER_REDIRECT_COUNT + " INTEGER DEFAULT 0,"
                    + Uploads.Impl.COLUMN_LAST_READ + " INTEGER DEFAULT 0,"
                    + Uploads.Impl.COLUMN_TOTAL_BYTES + " INTEGER DEFAULT -1,"
                    + Uploads.Impl.COLUMN_CURRENT_BYTES + " INTEGER DEFAULT 0,"
                    + Uploads.Impl.COLUMN_DELETED + " INTEGER DEFAULT 0,"
                    + Uploads.Impl.COLUMN_MEDIAPROVIDER_URI + " TEXT,"
                    + Uploads.Impl.COLUMN_ALLOWED_NETWORK_TYPES + " INTEGER DEFAULT -1,"
                    + Uploads.Impl.COLUMN_ALLOW_ROAMING + " INTEGER DEFAULT 1,"
                    + Uploads.Impl.COLUMN_BYPASS_RECOMMENDED_SIZE_LIMIT + " INTEGER DEFAULT 0,"
                    + Uploads.Impl.COLUMN_FILE_ID + " INTEGER DEFAULT 0,"
                    + Uploads.Impl.COLUMN_UPLOAD_URI + " TEXT,"
                    + Uploads.Impl.COLUMN_CAMERA + " INTEGER DEFAULT 0"
                    + ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Drops the table along with every queued upload, then recreates it in the current
            // layout.
            db.execSQL("DROP TABLE IF EXISTS " + Uploads.Impl.TABLE_NAME);
            onCreate(db);
        }
    }

    private DatabaseHelper mOpenHelper;
    private UriMatcher mUriMatcher;

    @Override
    public boolean onCreate() {
        // The authority is taken from the content URI, so it always matches what
        // Uploads.Impl.getContentUri builds for this package.
        String authority = Uploads.Impl.getContentUri(getContext().getPackageName()).getAuthority();
        mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        mUriMatcher.addURI(authority, Uploads.Impl.PATH_MY_UPLOADS, MY_UPLOADS);
        // The # wildcard matches digits only, so ContentUris.parseId in argsWithId always finds a
        // number.
        mUriMatcher.addURI(authority, Uploads.Impl.PATH_MY_UPLOADS + "/#", MY_UPLOADS_ID);
        mUriMatcher.addURI(authority, Uploads.Impl.PATH_GROUP_BY_STATUS_AND_PARENT,
                GROUP_BY_STATUS_AND_PARENT);
        // The helper opens the database lazily: the file is created or upgraded on the first
        // getReadableDatabase or getWritableDatabase call, not here.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        String groupBy = null;
        switch (mUriMatcher.match(uri)) {
            case MY_UPLOADS:
                break;
            case MY_UPLOADS_ID:
                selection = whereWithId(selection);
                selectionArgs = argsWithId(uri, selectionArgs);
                break;
            case GROUP_BY_STATUS_AND_PARENT:
                // Grouping applies to whatever selection the caller passes. This URI carries no
                // id.
                groupBy = GROUP_BY_STATUS_AND_PARENT_COLUMNS;
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor c = db.query(Uploads.Impl.TABLE_NAME, projection, selection, selectionArgs,
                groupBy, null, sortOrder);
        // The cursor watches the exact URI queried, including rows beneath it, so an insert's
        // notification on a row URI reaches cursors made from the table URI.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (mUriMatcher.match(uri)) {
            case MY_UPLOADS:
            case GROUP_BY_STATUS_AND_PARENT:
                return "vnd.android.cursor.dir/upload";
            case MY_UPLOADS_ID:
                return "vnd.android.cursor.item/upload";
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the table URI accepts inserts. Row and grouped URIs throw.
        if (mUriMatcher.match(uri) != MY_UPLOADS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long rowId = mOpenHelper.getWritableDatabase().insert(Uploads.Impl.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 on failure, for example a constraint error, and the
        // caller then gets null instead of a row URI.
        if (rowId == -1) {
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(uri, rowId);
        // The change is announced on the new row's URI, which observers of the table URI also
        // receive as a descendant.
        getContext().getContentResolver().notifyChange(rowUri, null);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        switch (mUriMatcher.match(uri)) {
            case MY_UPLOADS:
                break;
            case MY_UPLOADS_ID:
                selection = whereWithId(selection);
                selectionArgs = argsWithId(uri, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = mOpenHelper.getWritableDatabase().update(Uploads.Impl.TABLE_NAME, values,
                selection, selectionArgs);
        // Observers are notified only when at least one row changed, and on the URI the caller
        // used.
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        switch (mUriMatcher.match(uri)) {
            case MY_UPLOADS:
                break;
            case MY_UPLOADS_ID:
                selection = whereWithId(selection);
                selectionArgs = argsWithId(uri, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        int count = mOpenHelper.getWritableDatabase().delete(Uploads.Impl.TABLE_NAME,
                selection, selectionArgs);
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    /**
     * For example, the selection status=? becomes _id=? AND (status=?). The parentheses keep an OR
     * in the caller's selection from reaching rows with other ids.
     */
    private static String whereWithId(String selection) {
        String where = Uploads.Impl._ID + "=?";
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    private static String[] argsWithId(Uri uri, String[] selectionArgs) {
        // For .../my_uploads/7 with args {"200"}, this returns {"7", "200"}. The id must come
        // first because _id=? is the first placeholder whereWithId writes.
        String id = String.valueOf(ContentUris.parseId(uri));
        if (selectionArgs == null || selectionArgs.length == 0) {
            return new String[]{id};
        }
        String[] args = new String[selectionArgs.length + 1];
        args[0] = id;
        System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        return args;
    }
}
