package com.lanvilor.service;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lanvilor.app.R;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Directory;
import com.lanvilor.data.Download;
import com.lanvilor.data.File;
import com.lanvilor.data.FileUtils;
import com.j256.ormlite.android.apptools.OrmLiteBaseService;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.pribetro.HttpClientUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The queue of downloads kept in the Download table. Each pass (DownloadUpdateCallable) brings the
 * rows up to date with Android's DownloadManager, drops canceled ones, finishes completed and failed
 * ones, hands pending ones over to DownloadManager (high-priority ones at once, the queued ones up
 * to MAX_RUNNING_DOWNLOADS at a time) and sums the states up into the folders. Passes repeat while
 * downloads are active; each one ends with the progress broadcast that the loaders listen for.
 * Statuses are DownloadManager's STATUS_* values, and STATUS_PREPARING while the link is resolved.
 */
public class DownloadQueueService extends OrmLiteBaseService<DatabaseHelper> {

	public static final String BROADCAST_PROGRESS = "com.pribetro.SyncDownloadService.BROADCAST_PROGRESS";

	public static final int STATUS_PREPARING = 32;

	/** Downloads of the queue (order above 0) that DownloadManager runs at the same time. */
	private static final int MAX_RUNNING_DOWNLOADS = 2;

	private static final long UPDATE_INTERVAL = 1000;

	/** Suffix of a file while DownloadManager writes it. */
	private static final String PART_SUFFIX = ".part";

	private DownloadManager mDownloadManager;
	private UpdateThread mUpdateThread;
	private boolean mPendingUpdate;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start (a new queue entry, a cancel, a completed download) asks for one more pass.
		synchronized (this) {
			mPendingUpdate = true;
			if (mUpdateThread == null) {
				mUpdateThread = new UpdateThread(this);
				mUpdateThread.start();
			}
		}
		return START_STICKY;
	}

	static class UpdateThread extends Thread {
		final DownloadQueueService downloadQueueService;

		UpdateThread(DownloadQueueService service) {
			super("DownloadQueueService");
			downloadQueueService = service;
		}

		@Override
		public void run() {
			while (true) {
				synchronized (downloadQueueService) {
					if (!downloadQueueService.mPendingUpdate) {
						downloadQueueService.mUpdateThread = null;
						downloadQueueService.stopSelf();
						return;
					}
					downloadQueueService.mPendingUpdate = false;
				}

				boolean active;
				try {
					// A pass writes whole rows back: a cancel marked during it would be lost
					synchronized (DownloadQueueService.class) {
						new DownloadUpdateCallable(this).call();
					}
					active = downloadQueueService.hasActiveDownloads();
				} catch (IllegalStateException e) {
					// The database was closed under the pass: the service is going away
					active = false;
				}
				LocalBroadcastManager.getInstance(downloadQueueService).sendBroadcast(
						new Intent(BROADCAST_PROGRESS));

				if (active) {
					// DownloadManager tells of progress only when asked: ask again shortly
					synchronized (downloadQueueService) {
						downloadQueueService.mPendingUpdate = true;
					}
					try {
						Thread.sleep(UPDATE_INTERVAL);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}
	}

	private RuntimeExceptionDao<Download, Long> getDownloadDao() {
		return getHelper().getDownloadDaoRE();
	}

	private boolean hasActiveDownloads() {
		try {
			Where<Download, Long> where = getDownloadDao().queryBuilder().where();
			where.or(where.in(Download.COLUMN_STATUS, DownloadManager.STATUS_PENDING, STATUS_PREPARING,
					DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED),
					where.eq(Download.COLUMN_CONTROL, Download.CONTROL_DOWNLOAD_CANCEL));
			return where.countOf() > 0;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Reads the state of every download handed to DownloadManager into its row.
	 */
	void synchronizeDownloads() throws SQLException {
		RuntimeExceptionDao<Download, Long> dao = getDownloadDao();
		List<Download> downloads = dao.queryBuilder().where().ne(Download.COLUMN_DOWNLOAD_ID, 0L)
				.and().in(Download.COLUMN_STATUS, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED).query();
		for (Download download : downloads) {
			Cursor cursor = mDownloadManager.query(new DownloadManager.Query().setFilterById(download.downloadId));
			try {
				if (cursor.moveToFirst()) {
					int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
					// DownloadManager's own pending state is running for the queue: it is handed over
					download.status = (status == DownloadManager.STATUS_PAUSED
							|| status == DownloadManager.STATUS_SUCCESSFUL
							|| status == DownloadManager.STATUS_FAILED) ? status : DownloadManager.STATUS_RUNNING;
					download.reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
					download.currentBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
					download.totalBytes = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
				} else {
					// Removed from DownloadManager outside the app
					download.status = DownloadManager.STATUS_FAILED;
					download.reason = DownloadManager.ERROR_UNKNOWN;
				}
			} finally {
				cursor.close();
			}
			dao.update(download);
		}
	}

	/**
	 * Drops the downloads marked CONTROL_DOWNLOAD_CANCEL, with what DownloadManager holds of them.
	 */
	void processCanceledDownloads() throws SQLException {
		RuntimeExceptionDao<Download, Long> dao = getDownloadDao();
		for (Download download : dao.queryForEq(Download.COLUMN_CONTROL, Download.CONTROL_DOWNLOAD_CANCEL)) {
			if (download.downloadId != 0) {
				mDownloadManager.remove(download.downloadId);
			}
			dao.delete(download);
		}
	}

	/**
	 * Removes failed downloads from DownloadManager (and their partial files); the rows keep the
	 * failure and its reason.
	 */
	void handleFailedDownloads() throws SQLException {
		RuntimeExceptionDao<Download, Long> dao = getDownloadDao();
		for (Download download : dao.queryBuilder().where().eq(Download.COLUMN_STATUS, DownloadManager.STATUS_FAILED)
				.and().ne(Download.COLUMN_DOWNLOAD_ID, 0L).query()) {
			mDownloadManager.remove(download.downloadId);
			download.downloadId = 0;
			dao.update(download);
		}
	}

	/**
	 * Gives each completed file its own name and takes it out of DownloadManager's list.
	 */
	void handleCompletedDownloads() throws SQLException {
		RuntimeExceptionDao<Download, Long> dao = getDownloadDao();
		for (Download download : dao.queryBuilder().where().eq(Download.COLUMN_STATUS, DownloadManager.STATUS_SUCCESSFUL)
				.and().ne(Download.COLUMN_DOWNLOAD_ID, 0L).query()) {
			java.io.File target = new java.io.File(download.destinationDir, download.title);
			java.io.File part = new java.io.File(download.destinationDir, download.title + PART_SUFFIX);
			target.delete();
			if (!part.renameTo(target)) {
				download.status = DownloadManager.STATUS_FAILED;
				download.reason = DownloadManager.ERROR_FILE_ERROR;
			}
			// The file has left the path DownloadManager knows, so removing the entry keeps it
			mDownloadManager.remove(download.downloadId);
			download.downloadId = 0;
			download.currentBytes = download.totalBytes;
			dao.update(download);
		}
	}

	/**
	 * Puts back into the queue the downloads left preparing by a pass that was cut short.
	 *
	 * @return how many queued (low-priority) downloads DownloadManager runs now: the place in
	 *         MAX_RUNNING_DOWNLOADS from which further queued downloads start
	 */
	int handleRunningDownloads() throws SQLException {
		RuntimeExceptionDao<Download, Long> dao = getDownloadDao();
		UpdateBuilder<Download, Long> updateBuilder = dao.updateBuilder();
		updateBuilder.updateColumnValue(Download.COLUMN_STATUS, DownloadManager.STATUS_PENDING);
		updateBuilder.where().eq(Download.COLUMN_STATUS, STATUS_PREPARING).and().eq(Download.COLUMN_DOWNLOAD_ID, 0L);
		dao.update(updateBuilder.prepare());

		return (int) dao.queryBuilder().where().in(Download.COLUMN_STATUS, DownloadManager.STATUS_RUNNING, DownloadManager.STATUS_PAUSED)
				.and().gt(Download.COLUMN_ORDER, 0).countOf();
	}

	/**
	 * Hands over at once the pending downloads asked for now (order 0).
	 */
	void processHighPriorityPendingDownloads() throws SQLException {
		for (Download download : getDownloadDao().queryBuilder().where().eq(Download.COLUMN_STATUS, DownloadManager.STATUS_PENDING)
				.and().eq(Download.COLUMN_ORDER, 0).and().eq(Download.COLUMN_CONTROL, 0).query()) {
			startDownload(download);
		}
	}

	/**
	 * Hands over queued downloads in queue order while fewer than MAX_RUNNING_DOWNLOADS run.
	 */
	void processLowPriorityPendingDownloads(int startPriority) throws SQLException {
		if (startPriority >= MAX_RUNNING_DOWNLOADS) {
			return;
		}
		QueryBuilder<Download, Long> queryBuilder = getDownloadDao().queryBuilder();
		queryBuilder.orderBy(Download.COLUMN_ORDER, true).limit((long) (MAX_RUNNING_DOWNLOADS - startPriority));
		queryBuilder.where().eq(Download.COLUMN_STATUS, DownloadManager.STATUS_PENDING).and().gt(Download.COLUMN_ORDER, 0)
				.and().eq(Download.COLUMN_CONTROL, 0);
		for (Download download : queryBuilder.query()) {
			startDownload(download);
		}
	}

	private void startDownload(Download download) {
		RuntimeExceptionDao<Download, Long> dao = getDownloadDao();
		download.status = STATUS_PREPARING;
		dao.update(download);

		String link = download.directLink;
		if (TextUtils.isEmpty(link)) {
			link = HttpClientUtils.getRedirectedUrl(this, download.downloadPage);
		}
		if (TextUtils.isEmpty(link)) {
			download.status = DownloadManager.STATUS_FAILED;
			download.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
			dao.update(download);
			return;
		}

		java.io.File dir = new java.io.File(download.destinationDir);
		dir.mkdirs();
		java.io.File part = new java.io.File(dir, download.title + PART_SUFFIX);
		part.delete();
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(link))
				.setTitle(download.title)
				.setDestinationUri(Uri.fromFile(part));

		download.directLink = link;
		download.directLinkDate = new Date();
		download.currentBytes = 0;
		download.reason = 0;
		download.downloadId = mDownloadManager.enqueue(request);
		download.status = DownloadManager.STATUS_RUNNING;
		dao.update(download);
	}

	/**
	 * Sums the downloads of each folder's files and subfolders into the folder: the statuses as a
	 * set of bits (FileUtils.getPrimaryDownloadStatus reads them), the bytes as totals.
	 */
	void updateDirsDownloadStatus() throws SQLException {
		RuntimeExceptionDao<File, Long> fileDao = getHelper().getFileDaoRE();
		RuntimeExceptionDao<Directory, Long> dirDao = getHelper().getDirectoryDaoRE();

		// per folder: status bits, current bytes, total bytes
		Map<Long, long[]> sums = new HashMap<Long, long[]>();
		for (Download download : getDownloadDao().queryBuilder().where().isNotNull(Download.COLUMN_FILE_ID).query()) {
			File file = fileDao.queryForId(download.file.id);
			if (file == null || file.hier == null) {
				continue;
			}
			// hier is "/root/.../parent/": every folder above the file
			for (String id : file.hier.split(java.io.File.separator)) {
				if (id.length() == 0) {
					continue;
				}
				Long dirId = Long.valueOf(id);
				long[] sum = sums.get(dirId);
				if (sum == null) {
					sum = new long[3];
					sums.put(dirId, sum);
				}
				sum[0] |= download.status;
				sum[1] += download.currentBytes;
				sum[2] += (download.totalBytes != 0 ? download.totalBytes : file.size);
			}
		}

		UpdateBuilder<Directory, Long> clear = dirDao.updateBuilder();
		clear.updateColumnValue(Directory.COLUMN_DOWNLOAD_STATUS, 0);
		clear.updateColumnValue(Directory.COLUMN_DOWNLOAD_CURRENT_BYTES, 0L);
		clear.updateColumnValue(Directory.COLUMN_DOWNLOAD_TOTAL_BYTES, 0L);
		Where<Directory, Long> where = clear.where().ne(Directory.COLUMN_DOWNLOAD_STATUS, 0);
		if (!sums.isEmpty()) {
			where.and().notIn(Directory.COLUMN_ID, sums.keySet());
		}
		dirDao.update(clear.prepare());

		for (Map.Entry<Long, long[]> entry : sums.entrySet()) {
			UpdateBuilder<Directory, Long> set = dirDao.updateBuilder();
			set.updateColumnValue(Directory.COLUMN_DOWNLOAD_STATUS, (int) entry.getValue()[0]);
			set.updateColumnValue(Directory.COLUMN_DOWNLOAD_CURRENT_BYTES, entry.getValue()[1]);
			set.updateColumnValue(Directory.COLUMN_DOWNLOAD_TOTAL_BYTES, entry.getValue()[2]);
			set.where().idEq(entry.getKey());
			dirDao.update(set.prepare());
		}
	}

	/**
	 * Puts files of the account into the queue, each into its folder's place under the app's root
	 * folder on the SD card. Files already on their way are left as they are (a file asked for now
	 * is moved to the front); the others start anew.
	 *
	 * @param enqueue true: at the end of the queue; false: now (high priority)
	 */
	public static void addDownloads(Context context, DatabaseHelper helper, Collection<File> files, boolean enqueue) {
		RuntimeExceptionDao<Download, Long> dao = helper.getDownloadDaoRE();
		RuntimeExceptionDao<File, Long> fileDao = helper.getFileDaoRE();
		RuntimeExceptionDao<Directory, Long> dirDao = helper.getDirectoryDaoRE();
		for (File file : files) {
			Download download = file.download;
			if (download != null && download.status != 0 && download.status != DownloadManager.STATUS_SUCCESSFUL
					&& download.status != DownloadManager.STATUS_FAILED) {
				if (!enqueue && download.status == DownloadManager.STATUS_PENDING) {
					download.order = 0;
					dao.update(download);
				}
				continue;
			}
			if (download != null) {
				dao.delete(download);
			}
			download = new Download(file, enqueue ? nextOrder(dao) : 0);
			download.destinationDir = new java.io.File(FileUtils.getLocalPath(context, dirDao, file.parent, file.name))
					.getParent();
			download.downloadPage = file.downloadPage;
			download.totalBytes = file.size;
			dao.create(download);
			file.download = download;
			fileDao.update(file);
		}
	}

	/**
	 * Puts a public file into the queue, into destinationDir.
	 */
	public static void addPublicDownload(DatabaseHelper helper, String url, String title, String directLink,
			String destinationDir, boolean enqueue) {
		RuntimeExceptionDao<Download, Long> dao = helper.getDownloadDaoRE();
		List<Download> known = dao.queryForEq(Download.COLUMN_DOWNLOAD_PAGE, url);
		for (Download download : known) {
			if (download.status != DownloadManager.STATUS_SUCCESSFUL && download.status != DownloadManager.STATUS_FAILED) {
				return;
			}
			dao.delete(download);
		}
		dao.create(new Download(url, title, directLink, destinationDir, enqueue ? nextOrder(dao) : 0));
	}

	private static int nextOrder(RuntimeExceptionDao<Download, Long> dao) {
		try {
			String[] max = dao.queryRaw("SELECT MAX(`order`) FROM " + Download.TABLE_NAME).getFirstResult();
			return (max == null || max[0] == null) ? 1 : Integer.parseInt(max[0]) + 1;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Marks unfinished downloads to be canceled by the next pass: those of the given files, those
	 * of the files in the given folders and their subfolders, or, with neither, all of them.
	 */
	public static synchronized void cancelDownloads(DatabaseHelper helper, Collection<Long> dirs, Collection<Long> files) {
		RuntimeExceptionDao<Download, Long> dao = helper.getDownloadDaoRE();
		try {
			UpdateBuilder<Download, Long> updateBuilder = dao.updateBuilder();
			updateBuilder.updateColumnValue(Download.COLUMN_CONTROL, Download.CONTROL_DOWNLOAD_CANCEL);
			Where<Download, Long> where = updateBuilder.where();
			where.ne(Download.COLUMN_STATUS, DownloadManager.STATUS_SUCCESSFUL);
			boolean all = (dirs == null || dirs.isEmpty()) && (files == null || files.isEmpty());
			if (!all) {
				QueryBuilder<File, Long> inDirs = helper.getFileDaoRE().queryBuilder();
				inDirs.selectColumns(File.COLUMN_ID);
				Where<File, Long> fileWhere = inDirs.where();
				int clauses = 0;
				if (files != null && !files.isEmpty()) {
					fileWhere.in(File.COLUMN_ID, files);
					clauses++;
				}
				if (dirs != null) {
					for (Long dir : dirs) {
						fileWhere.like("hier", "%" + java.io.File.separator + dir + java.io.File.separator + "%");
						clauses++;
					}
				}
				if (clauses > 1) {
					fileWhere.or(clauses);
				}
				where.and().in(Download.COLUMN_FILE_ID, inDirs);
			}
			dao.update(updateBuilder.prepare());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Marks the download of a public file to be canceled by the next pass.
	 */
	public static synchronized void cancelPublicDownload(DatabaseHelper helper, String url) {
		RuntimeExceptionDao<Download, Long> dao = helper.getDownloadDaoRE();
		try {
			UpdateBuilder<Download, Long> updateBuilder = dao.updateBuilder();
			updateBuilder.updateColumnValue(Download.COLUMN_CONTROL, Download.CONTROL_DOWNLOAD_CANCEL);
			updateBuilder.where().eq(Download.COLUMN_DOWNLOAD_PAGE, url)
					.and().ne(Download.COLUMN_STATUS, DownloadManager.STATUS_SUCCESSFUL);
			dao.update(updateBuilder.prepare());
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Words for DownloadManager's COLUMN_REASON of a failed download; an HTTP status
	 * where the server answered with one.
	 */
	public static String getReasonDescription(Context context, int reason) {
		switch (reason) {
		case DownloadManager.ERROR_CANNOT_RESUME:
			return context.getString(R.string.download_error_cannot_resume);
		case DownloadManager.ERROR_DEVICE_NOT_FOUND:
			return context.getString(R.string.download_error_device_not_found);
		case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
			return context.getString(R.string.download_error_file_already_exists);
		case DownloadManager.ERROR_FILE_ERROR:
			return context.getString(R.string.download_error_file_error);
		case DownloadManager.ERROR_HTTP_DATA_ERROR:
			return context.getString(R.string.download_error_http_data_error);
		case DownloadManager.ERROR_INSUFFICIENT_SPACE:
			return context.getString(R.string.download_error_insufficient_space);
		case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
			return context.getString(R.string.download_error_too_many_redirects);
		case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
			return context.getString(R.string.download_error_unhandled_http_code);
		default:
			if (reason >= 400 && reason < 600) {
				return context.getString(R.string.download_error_http_code, reason);
			}
			return context.getString(R.string.download_error_unknown);
		}
	}
}
