/*
 * Registers a content provider under the media store authority that keeps audio, images and video
 * rows in one in-memory SQLite database, one table per kind with identical columns. install must
 * run first; takePicture then writes a file under DCIM/Camera and inserts its row through the
 * content resolver, which notifies observers of the new row's URI. Queries pick the table from the
 * URI's second path segment and narrow to one row when the URI ends in an id. Each cursor they
 * return is kept in sLastCursors under its table. Delete and update change nothing and report zero
 * rows.
 */
package com.lanvilor.app.testing;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A stand-in for the system's media store (none runs under Robolectric): audio, images and video
 * rows that a test inserts through the content resolver, queried as the app's choosers query them.
 */
public class MediaStoreStandIn extends ContentProvider {

    /**
     * Created in onCreate; being in memory, its rows live only as long as this provider instance.
     */
    private SQLiteDatabase mDb;

    /** The cursor that the last query of each table (audio, images, video) handed out. */
    public static final Map<String, Cursor> sLastCursors = new ConcurrentHashMap<String, Cursor>();

    /**
     * Until this runs, resolver calls to the media authority have no provider to reach.
     */
    public static void install() {
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    /** A picture the camera takes: its file in DCIM/Camera of the external storage and its row. */
    public static File takePicture(String name, byte[] bytes) throws IOException {
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        dir.mkdirs();
        File file = new File(dir, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getPath());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.SIZE, bytes.length);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Every picture in the same directory gets the same hash, so they all fall into one
        // bucket.
        values.put(MediaStore.Images.Media.BUCKET_ID, dir.getPath().toLowerCase().hashCode());
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);
        // DATE_TAKEN is in milliseconds and DATE_ADDED in seconds: 12,345,678 ms gives 12,345.
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return file;
    }

    @Override
    public boolean onCreate() {
        // A null path makes SQLite open a database that exists only in memory.
        mDb = SQLiteDatabase.create(null);
        for (String table : new String[]{"audio", "images", "video"}) {
            // Inserted keys must be among these columns; otherwise SQLiteDatabase.insert returns
            // -1 and no row is added.
            mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
                    + " title TEXT, _size INTEGER, mime_type TEXT, date_added INTEGER, bucket_id INTEGER, datetaken INTEGER)");
        }
        return true;
    }

    /** content://media/external/<table>/media[/<id>] */
    private static String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A fifth segment is a row id: .../images/media/7 sets the selection to _id=7, replacing
        // the caller's selection.
        if (uri.getPathSegments().size() > 3) {
            selection = "_id=" + ContentUris.parseId(uri);
        }
        Cursor cursor = mDb.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
        sLastCursors.put(table(uri), cursor);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The new row id, or -1 when the insert failed, is appended to the table URI.
        Uri row = ContentUris.withAppendedId(uri, mDb.insert(table(uri), null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
