/*
 * Opens the app's SQLite database through ORMLite, creating the directory, file and download
 * tables plus four triggers that keep related rows consistent when rows are deleted or a
 * download's status changes. Any version change throws away all three tables and rebuilds them
 * empty. Callers get DAOs through the getters, which build each DAO on first use and keep it until
 * close() clears the cache.
 */
package com.lanvilor.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lanvilor.app.R;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	/**
	 * Raising this number makes onUpgrade run, and that drops every table, so stored rows do not
	 * survive a version bump.
	 */
	private static final int DATABASE_VERSION = 5;
    public static final String DATABASE_NAME = "app.db";
    public static final Object lock = new Object();
	
	private Dao<File, Long> fileDao = null;
	private RuntimeExceptionDao<File, Long> fileRuntimeDao = null;
	private Dao<Directory, Long> directoryDao = null;
	private RuntimeExceptionDao<Directory, Long> directoryRuntimeDao = null;
	private Dao<Download, Long> downloadDao = null;
	private RuntimeExceptionDao<Download, Long> downloadRuntimeDao = null;
	
	public DatabaseHelper(Context context) {
		// Passes a raw config resource to ORMLite so table definitions are read from it instead of
		// from the entity annotations at runtime.
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
	}

	@Override
	public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
		try {
			Log.i(DatabaseHelper.class.getName(), "onCreate");
			// Tables are created before the triggers below because each trigger is attached to one
			// of these tables, and SQLite refuses a trigger on a table that does not exist yet.
			TableUtils.createTable(connectionSource, Directory.class);
			TableUtils.createTable(connectionSource, File.class);
			TableUtils.createTable(connectionSource, Download.class);
			
			// Deleting a file row also deletes its linked download row and lowers the parent
			// directory's size by exactly one, whatever the byte size of the deleted file.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS download_cleanup DELETE ON file BEGIN "
		            + "DELETE FROM download WHERE id = old.download_id;"
		            + "UPDATE directory SET size = size - 1 WHERE id = old.parent_id;END");
			
			// hier holds the chain of ancestor ids, each followed by a separator, so children of a
			// directory with hier "/" and id 7 have hier starting "/7/"; this pattern deletes
			// every file and directory at any depth below it.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS hier_cleanup DELETE ON directory BEGIN "
		            + "DELETE FROM file WHERE hier LIKE old.hier || old.id || '/%';"
		            + "DELETE FROM directory WHERE hier LIKE old.hier || old.id || '/%';END");
			
			// Deleting a download clears the link from any file that pointed at it, so no file
			// keeps the id of a removed download.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS file_cleanup_download DELETE ON download BEGIN "
		            + "UPDATE file SET download_id=null WHERE download_id = old.id;END");
			
			// Each UPDATE that sets a download's status to 8 adds one to downloadCount of the file
			// matched by file_id; setting 8 again on the same row counts again.
			db.execSQL("CREATE TRIGGER IF NOT EXISTS file_update_download UPDATE OF status ON download"
				    + " WHEN new.status = 8 BEGIN "
	            + "UPDATE file SET downloadCount = downloadCount + 1 WHERE file.id = old.file_id;END");
		} catch (SQLException e) {
			Log.e(DatabaseHelper.class.getName(), "Can't create database", e);
			// Wrapping in RuntimeException lets the failure escape, since this overridden callback
			// cannot declare SQLException.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Log.i(DatabaseHelper.class.getName(), "onUpgrade");
            // Passing true ignores errors such as a missing table; SQLite drops each table's
            // triggers along with it, so onCreate can recreate all of them.
            TableUtils.dropTable(connectionSource, File.class, true);
            TableUtils.dropTable(connectionSource, Directory.class, true);
            TableUtils.dropTable(connectionSource, Download.class, true);
            onCreate(db, connectionSource);
        } catch (SQLException e) {
            Log.e(DatabaseHelper.class.getName(), "Can't drop databases", e);
            throw new RuntimeException(e);
        }	
	}

	public Dao<File, Long> getFileDao() throws SQLException {
		// Created on first request and reused until close() resets the field.
		if (fileDao == null) {
			fileDao = getDao(File.class);
		}
		return fileDao;
	}
	
	/**
	 * The RE variant rethrows SQLException as an unchecked exception, so callers need no try
	 * block.
	 */
	public RuntimeExceptionDao<File, Long> getFileDaoRE() {
		if (fileRuntimeDao == null) {
			fileRuntimeDao = getRuntimeExceptionDao(File.class);
		}
		return fileRuntimeDao;
	}
	
	public Dao<Directory, Long> getDirectoryDao() throws SQLException {
		if (directoryDao == null) {
			directoryDao = getDao(Directory.class);
		}
		return directoryDao;
	}

	public RuntimeExceptionDao<Directory, Long> getDirectoryDaoRE() {
		if (directoryRuntimeDao == null) {
			directoryRuntimeDao = getRuntimeExceptionDao(Directory.class);
		}
		return directoryRuntimeDao;
	}
	
	public Dao<Download, Long> getDownloadDao() throws SQLException {
		if (downloadDao == null) {
			downloadDao = getDao(Download.class);
		}
		return downloadDao;
	}
	
	public RuntimeExceptionDao<Download, Long> getDownloadDaoRE() {
		if (downloadRuntimeDao == null) {
			downloadRuntimeDao = getRuntimeExceptionDao(Download.class);
		}
		return downloadRuntimeDao;
	}
	
	@Override
	public void close() {
		super.close();
		// After the connection closes, the cached DAOs are dropped so the next getter call builds
		// new ones instead of reusing ones bound to the closed source.
		fileDao = null;
		fileRuntimeDao = null;
		directoryDao = null;
		directoryRuntimeDao = null;
		downloadDao = null;
		downloadRuntimeDao = null;
	}
}
