/*
 * Maps directory rows to paths on external storage and renames, copies, moves or deletes those
 * local files, reporting success as a boolean instead of throwing. A path comes from walking the
 * parent chain through the directory DAO, refreshing each ancestor, then prefixing the external
 * storage root and the app's root folder name. Overloads that take a plain path skip the database
 * and join path and name directly. Two helpers reduce a bit set of download or upload status flags
 * to one status by fixed priority.
 */
package com.lanvilor.data;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.lanvilor.app.R;
import com.lanvilor.service.DownloadQueueService;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.pribetro.app.UploadManager;

import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

public class FileUtils {
	
	public static String getLocalPath(Context context, RuntimeExceptionDao<Directory, Long> dirDao, Directory owner, String fileName){
		return getLocalPathForName(context, dirDao, owner, fileName);
	}

	private static String getLocalPathForName(Context context, RuntimeExceptionDao<Directory, Long> dirDao, Directory owner, String fileName){
		// Built from the right: start with the name and prepend each ancestor. Example: "x.txt" in
		// "b", whose parent is "a" under an unnamed root, gives "a/b/x.txt" and then
		// "<storage>/<app root>/a/b/x.txt".
		StringBuilder path = new StringBuilder(fileName);
		Directory parent = owner;
		// refresh reloads each directory from the database because a loaded parent carries only
		// its id; it also overwrites any unsaved changes on owner and its ancestors.
		dirDao.refresh(parent);
		// The walk stops at the first ancestor with an empty name, so a root folder with an empty
		// name never appears in the path.
		while(parent != null && !TextUtils.isEmpty(parent.name)){
			path.insert(0, java.io.File.separator).insert(0, parent.name);
			parent = parent.parent;
			dirDao.refresh(parent);
		}		
		path.insert(0, java.io.File.separator)
			.insert(0,  context.getString(R.string.app_root_dir))
			.insert(0, java.io.File.separator)
			.insert(0, Environment.getExternalStorageDirectory().getAbsolutePath());
		return path.toString();		
	}
	
	/**
	 * Both paths come from the same builder, so only the last segment differs; renameTo reports
	 * failure as false, for example when the source is missing.
	 */
	public static boolean renameLocalItem(Context context, RuntimeExceptionDao<Directory, Long> directoryRuntimeDao, Directory owner, String oldFileName, String newFileName){
		java.io.File from = new java.io.File(getLocalPath(context, directoryRuntimeDao, owner, oldFileName));		
		java.io.File to = new java.io.File(getLocalPathForName(context, directoryRuntimeDao, owner, newFileName));
		return from.renameTo(to);
	}
	
	public static boolean renameLocalItem(String currentPath, String oldFileName, String newFileName){
		java.io.File from = new java.io.File(FilenameUtils.concat(currentPath, oldFileName));		
		java.io.File to = new java.io.File(FilenameUtils.concat(currentPath, newFileName));
		return from.renameTo(to);
	}
	
	public static boolean pasteLocalItem(Context context, RuntimeExceptionDao<Directory, Long> dirDao, Directory owner, String fileName, Directory copyDir, boolean isCopy){
		boolean result = true;
		java.io.File from = new java.io.File(getLocalPath(context, dirDao, owner, fileName));		
		// The destination is the local folder of copyDir itself, found by resolving its name
		// within its parent, with fileName appended; missing folders are created first.
		java.io.File to = new java.io.File(getLocalPath(context, dirDao, copyDir.parent, copyDir.name) + java.io.File.separator + fileName);
		to.getParentFile().mkdirs();
		if (isCopy){
			try {
				// The copy keeps the source's last-modified date, and any IOException becomes
				// false; a move uses renameTo, which returns false instead of throwing.
				org.apache.commons.io.FileUtils.copyFile(from,to, true);
			} catch (IOException e) {
				result = false;
			}
		} else {
			result = from.renameTo(to);
		}
		return result;
	}

	public static int getPrimaryDownloadStatus(int downloadStatus, boolean existsOnMedia) {
		return getPrimaryDownloadStatusImpl(downloadStatus, existsOnMedia);
	}

	// Status bit flags are checked by priority; any of 2, 4 or 0x20 yields 2.
	private static int getPrimaryDownloadStatusImpl(int downloadStatus, boolean existsOnMedia) {
		// The groups are checked in priority order and the first match wins, so a value carrying
		// both the failed and successful bits reports failed. existsOnMedia counts as success only
		// when no running, paused, preparing, pending or failed bit is set. With none of these
		// bits and existsOnMedia false, the result is 0.
		if ((downloadStatus & DownloadManager.STATUS_RUNNING) != 0 ||
				(downloadStatus & DownloadManager.STATUS_PAUSED) != 0 ||
				(downloadStatus & DownloadQueueService.STATUS_PREPARING) != 0) {
			return DownloadManager.STATUS_RUNNING;
		} else if ((downloadStatus & DownloadManager.STATUS_PENDING) != 0) {
			return DownloadManager.STATUS_PENDING;
		} else if ((downloadStatus & DownloadManager.STATUS_FAILED) != 0) {
			return DownloadManager.STATUS_FAILED;			
		} else if ((downloadStatus & DownloadManager.STATUS_SUCCESSFUL) != 0
				|| existsOnMedia) { 
			return DownloadManager.STATUS_SUCCESSFUL;
		} else {
			return 0;			
		}
	}

	/**
	 * Unlike the download version, success is tested before failure here, so a value with both
	 * bits reports successful, and there is no existsOnMedia fallback.
	 */
	public static int getPrimaryUploadsStatusImpl(int uploadStatus) {
		if ((uploadStatus & UploadManager.STATUS_RUNNING) != 0
				|| (uploadStatus & UploadManager.STATUS_PAUSED) != 0) {
			return UploadManager.STATUS_RUNNING;
		} else if ((uploadStatus & UploadManager.STATUS_PENDING) != 0) {
			return UploadManager.STATUS_PENDING;
		} else if ((uploadStatus & UploadManager.STATUS_SUCCESSFUL) != 0) {
			return UploadManager.STATUS_SUCCESSFUL;			
		} else if ((uploadStatus & UploadManager.STATUS_FAILED) != 0) { 
			return UploadManager.STATUS_FAILED;
		} else {
			return 0;			
		}
	}

	/**
	 * True whenever the pending bit is set, even if other bits are set as well.
	 */
	public static boolean isDownloadStatusPending(int downloadStatus) {
		return (downloadStatus & DownloadManager.STATUS_PENDING) != 0;
	}	
	
	public static boolean deleteLocalItem(Context context, RuntimeExceptionDao<Directory, Long> dirDao, Directory owner, String fileName){		
		boolean result = true;
		java.io.File file = new java.io.File(getLocalPath(context, dirDao, owner, fileName));		
        try {
        	// A directory is removed with all its contents, and a failure there raises
        	// IOException, which becomes false. A single file reports failure through delete's
        	// return value, including when nothing exists at the path.
        	if (file.isDirectory()) {
        		org.apache.commons.io.FileUtils.deleteDirectory(file);
        	} else {
        		result = file.delete();
        	}
		} catch (IOException e) {
			result = false;
		}
		return result;		
	}
	
	public static boolean deleteLocalItem(String currentPath, String fileName){		
		boolean result = true;
		// Joins currentPath and fileName without the database, so the caller must supply the full
		// parent path.
		java.io.File file = new java.io.File(FilenameUtils.concat(currentPath, fileName));		
        try {
        	if (file.isDirectory()) {
        		org.apache.commons.io.FileUtils.deleteDirectory(file);
        	} else {
        		result = file.delete();
        	}
		} catch (IOException e) {
			result = false;
		}
		return result;		
	}
}
