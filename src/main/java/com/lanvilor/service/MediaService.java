/*
 * Runs scan and wipe commands against local media from a background service. onStartCommand
 * dispatches each intent to a MediaRequest subclass. runRequest first starts any queued requests,
 * then starts the new one on its own thread if external storage is mounted; otherwise it queues it
 * and registers a mount receiver that drains the queue later. Each request works through ORMLite
 * DAOs taken from the service's helper and then calls stopSelf with its start id. The scan
 * reconciles stored directory and download rows with the disk; the wipes remove successful
 * download rows and local files, or cancel a page's downloads and delete its file from the public
 * downloads folder.
 */
package com.lanvilor.service;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Directory;
import com.lanvilor.data.Download;
import com.lanvilor.data.File;
import com.lanvilor.data.FileUtils;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.Callable;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.filefilter.NotFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * The OrmLite base class supplies getHelper() and getConnectionSource(), which the requests use
 * for their DAOs and transactions.
 */
public class MediaService extends OrmLiteBaseService<DatabaseHelper> {
	
	// Commands
	static public final String ACTION_SCAN = "com.pribetro.syncmediaservice.SCAN";
	static public final String ACTION_WIPE = "com.pribetro.syncmediaservice.WIPE";
	static public final String ACTION_WIPE_PUBLIC_FILE = "com.pribetro.syncmediaservice.WIPE_PUBLIC_FILE";

	/**
	 * Static, so queued requests outlive a single service instance; it holds requests in arrival
	 * order until storage is mounted.
	 */
	private static LinkedList<MediaRequest> mPendingRequests = new LinkedList<MediaRequest>();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleCommand(intent, startId);
		// If the process is killed before stopSelf, Android redelivers the same intent, so a
		// request can run again.
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onDestroy() {
		if (mUnmountReceiver != null) {
			unregisterReceiver(mUnmountReceiver);
			mUnmountReceiver = null;
		}
		
		super.onDestroy();
	}
	
	
	public void handleCommand(Intent intent, int startId) {
		String action = intent.getAction();
		if (ACTION_SCAN.equals(action)) {
			long dir = intent.getLongExtra("dir", 0);
			scan(startId, dir);
		} else if (ACTION_WIPE.equals(action)) {
			// Either list may be missing from the intent and arrive as null; WipeDownloadsRequest
			// checks both for null and empty.
			ArrayList<Long> folders = (ArrayList<Long>) intent.getSerializableExtra("dirs");
			ArrayList<Long> files = (ArrayList<Long>) intent.getSerializableExtra("files");
			wipe(startId, folders, files);
		} else if (ACTION_WIPE_PUBLIC_FILE.equals(action)) {
			String pageUrl = intent.getStringExtra("url");
			String filename = intent.getStringExtra("title");
			wipePublicFile(startId, pageUrl, filename);
		}
	}

	
	/**
	 * Non-null exactly while the receiver is registered; onDestroy relies on this to unregister
	 * only once.
	 */
	private BroadcastReceiver mUnmountReceiver = null;
	
	
	/**
	 * Register a BroadcastReceiver to be notified of external storage events (media eject and
	 * mounting). It is used to run queued service start commands once external media becomes available.
	 */
	public void registerExternalStorageListener() {
		// The null check prevents a second registration when several requests are queued while
		// storage is unmounted.
		if (mUnmountReceiver == null) {
			mUnmountReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					
					// Eject events also reach this receiver but are ignored; only a mount drains
					// the queue.
					if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
						runPendingRequests();
					}
				}
			};
			IntentFilter iFilter = new IntentFilter();
			iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
			iFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
			iFilter.addDataScheme("file");
			registerReceiver(mUnmountReceiver, iFilter);
		}
	}
	
	public static boolean isExternalMediaMounted() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
	}

	private boolean scan(int startId, long dir) {
		return new LocalFileRequest(startId, dir).runRequest();
	}

	private boolean wipe(int startId, ArrayList<Long> folders, ArrayList<Long> files) {
		return new WipeDownloadsRequest(startId, folders, files).runRequest();
	}
	
	private boolean wipePublicFile(int startId, String pageUrl, String filename) {
		return new WipePublicFileRequest(startId, pageUrl, filename).runRequest();
	}
	
	/**
	 * Runs all pending service commands that are queued so far (before the first command
	 * that can't be run with unmounted storage); each one stops the service with its start id once
	 * its work is done. If any is left, the external storage listener is kept registered.
	 */
	private void runPendingRequests() {
		for (MediaRequest request = mPendingRequests.peek(); request != null; request = mPendingRequests.peek()) {
			// runIfMounted has already started the request's thread when it returns true, so
			// removing the head afterwards does not lose it.
			if (request.runIfMounted()) {
				mPendingRequests.remove();
			} else {
				registerExternalStorageListener();
				return;
			}
		}
	}
	
	/**
	 * Takes its DAOs in the constructor, on the thread that creates the request, and uses them
	 * later on the worker thread.
	 */
	abstract class MediaRequest implements Runnable {
		private final int mStartId;
		protected RuntimeExceptionDao<File, Long> mFileDao;
		protected RuntimeExceptionDao<Directory, Long> mDirDao;
		protected RuntimeExceptionDao<Download, Long> mDownloadDao;
		protected Context mContext;

		public MediaRequest(int startId) {
			mStartId = startId;

			mContext = MediaService.this;
			DatabaseHelper helper = getHelper();
			mFileDao = helper.getFileDaoRE();
			mDirDao = helper.getDirectoryDaoRE();
			mDownloadDao = helper.getDownloadDaoRE();
		}

		public int getStartId() {
			return mStartId;
		}

		protected abstract void doInBackground();

		@Override
		public void run() {
			doInBackground();
			// stopSelf with a start id stops the service only if no newer start command has
			// arrived, so overlapping requests keep it alive.
			stopSelf(mStartId);
		}

		/**
		 * Always returns true; requests queued before this one run first. When storage is
		 * unmounted the request is queued and run later from the mount receiver.
		 */
		public boolean runRequest() {
			runPendingRequests();
			if (!runIfMounted()) {
				registerExternalStorageListener();
				// Appending keeps FIFO order behind any requests that runPendingRequests could not
				// start.
				mPendingRequests.add(this);
			}
			
			return true;
		}
		
		public boolean runIfMounted() {
			if (isExternalMediaMounted()) {
				// Every request gets its own thread, so requests started together may run
				// concurrently with no ordering between them.
				new Thread(this).start();
				return true;
			}
			
			return false;
		}
	}
	
	class WipeDownloadsRequest extends MediaRequest {
		protected ArrayList<Long> mDirs;
		protected ArrayList<Long> mFiles;

		public WipeDownloadsRequest(int startId, ArrayList<Long> dirs, ArrayList<Long> files) {
			super(startId);
			mDirs = dirs;
			mFiles = files;
		}

		@Override
		protected void doInBackground() {
			try {
				TransactionManager.callInTransaction(getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() {
								final DeleteBuilder<Download, Long> deleteBuilder = mDownloadDao.deleteBuilder();
								Where<Download, Long> where;
								try {
									where = deleteBuilder.where();
									// Counts the IN clauses added to the where builder;
									// where.or(cnt) later combines exactly that many of the most
									// recent clauses.
									int cnt = 0;
									
									if ((mFiles != null) && (mFiles.size() > 0)) {
										where.in("file_id", mFiles);
										cnt++;
										
										for (Long id: mFiles) {
											File model = mFileDao.queryForId(id);
											if (model != null) {
												FileUtils.deleteLocalItem(mContext, mDirDao, model.parent, model.name);
											}
										}
									}
	
									if ((mDirs != null) && (mDirs.size() > 0)) {
										for (Long id : mDirs) {
											cnt += wipeDir(where, id);
											
											Directory model = mDirDao.queryForId(id);
											if (model != null) {
												if (model.existsOnMedia) {
													model.existsOnMedia = false;
													mDirDao.update(model);
												}
												FileUtils.deleteLocalItem(mContext, mDirDao, model.parent, model.name);
											}
										}
									}
	
									// With no clause there is nothing to match, so no delete runs.
									// For example, files [5,6] plus one directory whose only
									// subdirectory holds files gives cnt 2: (file_id IN [5,6] OR
									// file_id IN subdir files) AND status = successful.
									if (cnt != 0) {
										where.and(where.or(cnt), where.eq("status", DownloadManager.STATUS_SUCCESSFUL));
										mDownloadDao.delete(deleteBuilder.prepare());
									}
								} catch (SQLException e) {
									throw new RuntimeException(e);
								}
								
								return null;
							}
						});
			} catch (SQLException | IllegalStateException e) {
				// Do nothing
			}

			// Sent even when the transaction failed and was swallowed, so listeners refresh either
			// way.
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
			broadcastManager.sendBroadcast(new Intent(
					"com.pribetro.SyncDownloadService.BROADCAST_PROGRESS"));
			
			mContext.startService(new Intent(mContext, DownloadQueueService.class));
		}

		/**
		 * Walks the tree depth-first, clearing existsOnMedia on every descendant and adding one
		 * file_id IN clause per directory that has files. It returns the number of clauses added
		 * so the caller's count stays in step with the builder. The top directory's own flag is
		 * cleared by the caller.
		 */
		private int wipeDir(Where<Download, Long> where, long dirId) throws SQLException {
			int cnt = 0;

			Directory model = mDirDao.queryForId(dirId);
			if (model == null) {
				return 0;
			}

			for (Directory subdir : model.directories) {
				if (subdir.existsOnMedia) {
					subdir.existsOnMedia = false;
					mDirDao.update(subdir);
				}

				cnt += wipeDir(where, subdir.id);
			}

			// Directories without files add no clause, which keeps the returned count equal to the
			// clauses actually added.
			if (model.files.size() != 0) {
				where.in("file_id", toIdsArray(model.files));
				cnt++;
			}

			return cnt;
		}

		private ArrayList<Long> toIdsArray(Iterable<File> files) {
			ArrayList<Long> ids = new ArrayList<Long>();
			for (File file : files) {
				ids.add(file.id);
			}

			return ids;
		}
	}

	
	class WipePublicFileRequest extends MediaRequest {
		protected String mUrl;
		protected String mTitle;

		public WipePublicFileRequest(int startId, String url, String title) {
			super(startId);
			mUrl = url;
			mTitle = title;
		}

		@Override
		protected void doInBackground() {
			UpdateBuilder<Download, Long> updateBuilder = mDownloadDao.updateBuilder();
			try {
				// Matches every download row for the page URL, not one file; they are all marked
				// for cancellation.
				updateBuilder.updateColumnValue("control", Download.CONTROL_DOWNLOAD_CANCEL);
				updateBuilder.where().eq("downloadPage", mUrl);
				mDownloadDao.update(updateBuilder.prepare());
				
				mContext.startService(new Intent(mContext, DownloadQueueService.class));
				
				String downloadsDir = getDownloadsDir();
				// The title comes straight from the intent and is appended to the downloads path.
				String filename = downloadsDir + java.io.File.separator + mTitle;
				java.io.File file = new java.io.File(filename);
				// Compares canonical paths, so a title such as "../x" resolves outside the
				// downloads folder and the file is left alone.
				if (isInsideDir(new java.io.File(downloadsDir), file)) {
					file.delete();
				}
			} catch (SQLException e) {
				throw new RuntimeException(e);
			} catch (IllegalStateException e) {
				// Do nothing
			}
		}
	}

	/**
	 * Scans one directory level under mBaseDirId: it updates existsOnMedia for each direct
	 * subdirectory and adds or removes successful download rows for each file. Subdirectories are
	 * not descended into.
	 */
	class LocalFileRequest extends MediaRequest {
		long mBaseDirId;

		public LocalFileRequest(int startId, long dir) {
			super(startId);
			mBaseDirId = dir;
		}

		@Override
		protected void doInBackground() {
			try {
				TransactionManager.callInTransaction(getConnectionSource(),
						new Callable<Void>() {
							@Override
							public Void call() throws Exception {
								Directory model = mDirDao.queryForId(mBaseDirId);
								if (model == null) {
									return null;
								}

								String basePath = FileUtils.getLocalPath(mContext, mDirDao, model.parent, model.name);

								for (Directory subdir : model.directories) {
									java.io.File dir = new java.io.File(FilenameUtils.concat(
											basePath, subdir.name));
									try {
										// sizeOfDirectory throws IllegalArgumentException when the
										// path is missing or is not a directory, and the catch
										// below treats that as absent.
										if (org.apache.commons.io.FileUtils.sizeOfDirectory(dir) == 0) {
											subdir.existsOnMedia = false;
										} else {
											// A non-empty directory can still hold only partial
											// files; for example, a folder containing only
											// "a.mp4.part" lists no names here, so it is marked
											// absent.
											String[] files = dir.list(new NotFileFilter(new SuffixFileFilter(".part")));
											subdir.existsOnMedia = (files.length > 0);
										}
									} catch (IllegalArgumentException e) {
										subdir.existsOnMedia = false;
									}
									mDirDao.update(subdir);
								}

								for (File file : model.files) {
									java.io.File f = new java.io.File(FilenameUtils.concat(basePath, file.name));
									
									// Each local file found gets a new status-8 download
									// record, unless it already has one.
									if (f.exists()) {
										// Already recorded as downloaded, so no duplicate row is
										// created.
										if ((file.download != null) && (file.download.status == DownloadManager.STATUS_SUCCESSFUL)) {
											continue;
										}
										Download download = new Download(file);
										download.status = DownloadManager.STATUS_SUCCESSFUL;
										mDownloadDao.create(download);
										file.download = download;
										mFileDao.update(file);
									} else {
										// The file is gone from disk, so a row claiming success is
										// removed; rows with other statuses are kept.
										if ((file.download != null) && (file.download.status == DownloadManager.STATUS_SUCCESSFUL)) {
											mDownloadDao.delete(file.download);
										}
									}
								}

								return null;
							}
						});
			} catch (SQLException | IllegalStateException e) {
				// Do nothing
			}

			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mContext);
			broadcastManager.sendBroadcast(new Intent(
					"com.pribetro.SyncDownloadService.BROADCAST_PROGRESS"));

		}

	}

	/**
	 * A separator is appended before the prefix test so that "/sd/Download" does not match
	 * "/sd/Downloads2/x". An IOException returns false, which blocks the delete.
	 */
	private static boolean isInsideDir(java.io.File dir, java.io.File file) {
		try {
			String dirPath = dir.getCanonicalPath();
			if (!dirPath.endsWith(java.io.File.separator)) {
				dirPath += java.io.File.separator;
			}
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@SuppressLint("NewApi")
	private String getDownloadsDir() {
		// From API 8 the public Downloads directory is used; older devices use a "Download" folder
		// under the external storage root.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
				? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath()
				: Environment.getExternalStorageDirectory().getAbsolutePath() + java.io.File.separator + "Download";
	}
}
