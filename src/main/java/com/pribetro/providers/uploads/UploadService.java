/*
 * Keeps an in-memory map of uploads in step with the uploads provider and starts, updates or drops
 * each upload as its row changes. Start commands and a content observer both call
 * updateFromProvider, which raises a pending flag and starts one UpdateThread if none is running.
 * That thread trims the database once, then runs passes until no request is pending, reading rows
 * into UploadInfo objects and collecting the shortest delay before one needs attention again. A
 * Timer refreshes notifications from the same map every half second, and the thread stops the
 * service or sets a wakeup alarm when it exits.
 */
package com.pribetro.providers.uploads;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.pribetro.provider.Uploads;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages the upload requests stored in the uploads provider.
 */
public class UploadService extends Service {

	/**
	 * Constants used to indicate network state for a upload.
	 */
	public static final int NETWORK_MOBILE = 1;
	/**
	 * Values are distinct bits, so both networks can be combined with OR (1 | 2 = 3).
	 */
	public static final int NETWORK_WIFI = 1 << 1;

	public static final String TAG = "UploadService";

    /**
     * Only numbers thread names and is incremented in the UpdateThread constructor.
     */
    private static int sCounter = 0;
    /**
     * Guards mPendingUpdate and the mUpdateThread handoff between updateFromProvider and the
     * thread loop.
     */
    private static Object sLock = new Object();
	/**
	 * The thread that updates the internal contents of the service.
	 */
	private static UpdateThread mUpdateThread;
	/**
	 * Keyed by row _id; the update thread inserts and removes entries while the timer task reads
	 * values().
	 */
	private static Map<Long, UploadInfo> mUploads = new ConcurrentHashMap<Long, UploadInfo>();
	/**
	 * Created once in onCreate and cancelled in onDestroy.
	 */
	Timer mTimer = null;
	SystemFacade mSystemFacade;
	private UploadNotification mNotifier;
	/**
	 * Observer to get notified when the content observer's data changes
	 */
	private UploadManagerContentObserver mObserver;

	/**
	 * Whether the provider has changed since the last update pass
	 */
	private boolean mPendingUpdate;

	@Override
	public IBinder onBind(Intent i) {
		// The service works only through start commands and provider change notifications.
		throw new UnsupportedOperationException(
				"Cannot bind to Upload Manager Service");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (Constants.LOGVV) {
			Log.v("UploadManager", "Service onCreate");
		}

		if (mSystemFacade == null) {
			mSystemFacade = new RealSystemFacade(this);
		}

		mObserver = new UploadManagerContentObserver();
		// Passing true also reports changes to individual row URIs under the content URI.
		getContentResolver().registerContentObserver(
				Uploads.Impl.getContentUri(getPackageName()), true, mObserver);
		mNotifier = UploadNotification.getInstance(this, mSystemFacade);
		// Clears notifications left from earlier runs before the first pass rebuilds them.
		mNotifier.dropActiveNotifications();
		updateFromProvider();
		if (mTimer == null) {
			mTimer = new Timer();
			// Runs on the Timer's own thread after a 500 ms delay, then every 500 ms, apart from
			// the update passes.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					mNotifier.updateNotification(mUploads.values());
				}
			}, 500, 500);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int returnValue = super.onStartCommand(intent, flags, startId);
		if (Constants.LOGVV) {
			Log.v("UploadManager", "Service onStart");
		}
		updateFromProvider();
		return returnValue;
	}

	@Override
	public void onDestroy() {
		// Relies on onCreate having created the timer.
		mTimer.cancel();
		mTimer = null;
		mNotifier.dropActiveNotifications();
		getContentResolver().unregisterContentObserver(mObserver);
		if (Constants.LOGVV) {
			Log.v("UploadManager", "Service onDestroy");
		}
		super.onDestroy();
	}

	/**
	 * Requests a pass of the update thread over the provider contents,
	 * starting the thread if it isn't running
	 */
	private void updateFromProvider() {
		// Because the loop checks the flag under this same lock, a request that arrives as the
		// thread finishes is either seen by its next check or starts a new thread.
		synchronized (UploadService.sLock) {
			mPendingUpdate = true;
			if (mUpdateThread == null) {
				mUpdateThread = new UpdateThread();
				Log.i(TAG, "Createing thread " + mUpdateThread.getName());
				mSystemFacade.startThread(mUpdateThread);
			}
		}
	}

	/**
	 * Removes extra repeats
	 */
	private static final String stringDeleteAllRepeats = "DELETE FROM \"uploads\""
			+ " WHERE  " + "(" + Uploads.Impl.SQLNotStatusSuccess + ")" + " AND deleted<> 1 "
			+ " AND _id NOT IN "
			+ "(SELECT min(_id) FROM \"uploads\"" + " WHERE "
			+ "deleted<> 1 "
			+ " AND "
			+ "(" + Uploads.Impl.SQLNotStatusSuccess + ")"
			+ " AND _data"
			+ " IN (SELECT _data FROM \"uploads\""
			+ " WHERE deleted<> 1 "
			+ " AND "
			+ "(" + Uploads.Impl.SQLNotStatusSuccess + ")"
			+ ")"
			+ " GROUP BY _data)";
	/**
	 * Removes extra deleted uploads
	 * Count = 200
	 */
	private static final String stringDeleteOver200 = "DELETE FROM \"uploads\"" +
		" WHERE " + "_id" + " NOT IN " +
		"(SELECT min(" + "_id" + ")" +
		" FROM \"uploads\""
		+ " WHERE " + "deleted" + "= 1 ORDER BY _ID ASC LIMIT 200";

	/**
	 * Removes uploads in the uploads database if necessary.
	 */
	private void trimDatabase() {
		SQLiteDatabase db = null;
		try {
			db = openOrCreateDatabase("uploads.db", MODE_PRIVATE, null);
			// Among rows not deleted and not successful, keeps the lowest _id for each _data and
			// deletes the rest; rows 3 and 7 with the same _data leave only 3.
			db.execSQL(stringDeleteAllRepeats);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
		Cursor cursor = null;
		try {
			// Ordered by _id so the oldest rows are deleted first; a failed query ends the trim.
			cursor = getContentResolver().query(
					Uploads.Impl.getContentUri(getPackageName()),
					new String[] {"_id"},
					"status >= '200'", null, "_id");
		} catch (Exception e) {
			return;
		}
		if (cursor == null) {
			// This isn't good - if we can't do basic queries in our database,
			// nothing's gonna work
			Log.e("UploadManager", "null cursor in trimDatabase");
			return;
		} else {
			if (cursor.moveToFirst()) {
				// Keeps the newest 200 matching rows: with 205 rows, the first 5 ids are deleted.
				int numDelete = cursor.getCount() - 200;
				int columnId = cursor.getColumnIndexOrThrow("_id");
				while (numDelete > 0) {
					Uri uri = ContentUris.withAppendedId(
							Uploads.Impl.getContentUri(getPackageName()),
							cursor.getLong(columnId));
					getContentResolver().delete(uri, null, null);
					if (!cursor.moveToNext()) {
						break;
					}
					numDelete--;
				}
			}
			cursor.close();
		}
	}

	private UploadInfo insertUpload(UploadInfo.Reader reader, long now) {
		// The entry is added to the map before startIfReady so the running upload is already
		// tracked.
		UploadInfo info = reader.newUploadInfo(this, mSystemFacade);
		mUploads.put(info.mId, info);
		if (Constants.LOGVV) {
			info.logVerboseInfo();
		}
		info.startIfReady(now);
		return info;
	}

	private void updateUpload(UploadInfo.Reader reader, UploadInfo info, long now) {
		// Old values are saved because updateFromDatabase overwrites the fields.
		int oldVisibility = info.mVisibility;
		int oldStatus = info.mStatus;
		reader.updateFromDatabase(this, info);
		boolean lostVisibility = (oldVisibility == 1
				&& info.mVisibility != 1
				&& Uploads.Impl.isStatusCompleted(info.mStatus));
		boolean completed = !Uploads.Impl.isStatusCompleted(oldStatus)
				&& Uploads.Impl.isStatusCompleted(info.mStatus);
		if (lostVisibility || completed) {
			// The notification goes when a visible upload becomes hidden after completing, or when
			// the status first becomes completed.
			mSystemFacade.cancelNotification(info.mId);
		}
		info.startIfReady(now);
	}

	private void deleteUpload(long id) {
		// Ids come from the copied key set, so the entry is present.
		UploadInfo info = mUploads.get(id);
		// A running upload that left the database is marked as canceled
		if (info.mStatus == 192) {
			info.mStatus = 490;
		}
		mSystemFacade.cancelNotification(info.mId);
		mUploads.remove(info.mId);
	}

	private class UpdateThread extends Thread {

		public UpdateThread() {
			super("Upload Service " + UploadService.sCounter++);
		}

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
			// Runs once per thread start, not once per pass.
			trimDatabase();

			// Keep service alive until we finish all uploads or move upload to notification
			boolean keepService = false;
			// Earliest delay after which an upload needs attention again
			long nextActionMillis = Long.MAX_VALUE;
			while (true) {
				synchronized (UploadService.sLock) {
					if (mUpdateThread != this) {
						throw new IllegalStateException("multiple UpdateThreads in UploadService");
					}
					// Clearing mUpdateThread under the lock lets the next updateFromProvider call
					// start a fresh thread.
					if (!mPendingUpdate) {
						Log.i(TAG,
								"Destroying thread " + mUpdateThread.getName());
						mUpdateThread = null;
						if (!keepService) {
							stopSelf();
						}
						if (nextActionMillis != Long.MAX_VALUE) {
							// Uses the delay collected in the last pass, counted from when the
							// alarm is set.
							scheduleAlarm(nextActionMillis);
						}
						return;
					}
					// Cleared before reading, so a change made during the pass forces another
					// iteration.
					mPendingUpdate = false;
				}
				synchronized (UploadThread.sEndLock) {
				long now = mSystemFacade.currentTimeMillis();
				keepService = false;
				nextActionMillis = Long.MAX_VALUE;
				// Ids seen in the cursors are removed below; any id left afterwards is dropped
				// from the map, including uploads that are simply not among the rows read.
				Set<Long> idsNoLongerInDatabase = new HashSet<Long>(mUploads.keySet());

				Cursor cursorCamera = null;
				Cursor cursorNoCamera = null;
				Uri contentUri = Uploads.Impl.getContentUri(getPackageName());

				// Camera uploads
				Log.e("", "-----------------");
				// Camera rows are read only while camera upload is switched on.
				if(Constants.getCameraUploadState(getApplicationContext())) {
					String selectionCamera = "camera = '1'  AND " + "deleted<>'1'" + " AND "
						+ "(" + Uploads.Impl.SQLNotStatusSuccess + ")";
					try {
						// The LIMIT 1 clause reads only the oldest matching row; an
						// SQLiteException leaves the cursor null and skips this group.
						cursorCamera = getContentResolver().query(contentUri, null, selectionCamera, null, " _id ASC LIMIT 1");
					} catch (SQLiteException e) {}
				}

				// No camera uploads
				String selectionNoCamera = "camera = '0' AND " + "deleted<>'1'" + " AND "
					+ "(" + Uploads.Impl.SQLNotStatusSuccess + ")";

				try {
					cursorNoCamera = getContentResolver().query(contentUri, null, selectionNoCamera, null, " _id ASC LIMIT 1");
				} catch (SQLiteException e) {}

				for(Cursor cursor : new Cursor[] {cursorCamera, cursorNoCamera}) {
					if(cursor == null)
						continue;
					try {
						UploadInfo.Reader reader = new UploadInfo.Reader(getContentResolver(), cursor);
						int idColumn = cursor.getColumnIndexOrThrow("_id");
						cursor.moveToFirst();
						while (cursor.isAfterLast() == false) {
							long id = cursor.getLong(idColumn);
							idsNoLongerInDatabase.remove(id);
							UploadInfo info = mUploads.get(id);
							if (info != null) {
								updateUpload(reader, info, now);
							} else {
								Log.i(TAG, "Inserting upload");
								info = insertUpload(reader, now);
							}
							if (info.hasCompletionNotification()) {
								keepService = true;
							}
							// Zero means the upload needs the service now; a positive value is a
							// delay, and the smallest is kept, so delays of 3000 and 1000 give
							// 1000; negatives are ignored.
							long next = info.nextAction(now);

							if (next == 0) {
								keepService = true;
							} else if (next > 0 && next < nextActionMillis) {
								nextActionMillis = next;
							}
							cursor.moveToNext();
						}
						if (cursor.isAfterLast() == false) {
							keepService = true;
						}
					} finally {
						// Closed even if reading a row throws.
						cursor.close();
					}
				}

				for (Long id : idsNoLongerInDatabase) {
					deleteUpload(id);
				}
				}

				// Refreshes notifications after the map has been changed for this pass.
				mNotifier.updateNotification(mUploads.values());
			}
		}

		private void scheduleAlarm(long wakeUp) {
			AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			if (alarms == null) {
				Log.e("UploadManager", "couldn't get alarm manager");
				return;
			}
			if (Constants.LOGV) {
				Log.v("UploadManager", "scheduling retry in " + wakeUp + "ms");
			}
			// An explicit class name sends the broadcast to UploadReceiver only.
			Intent intent = new Intent("android.intent.action.UPLOAD_WAKEUP");
			intent.setClassName(getPackageName(),
					UploadReceiver.class.getName());
			// RTC_WAKEUP fires at the wall-clock time now + wakeUp, waking the device;
			// FLAG_ONE_SHOT lets the PendingIntent be used once.
			alarms.set(AlarmManager.RTC_WAKEUP, mSystemFacade.currentTimeMillis()
					+ wakeUp, PendingIntent.getBroadcast(UploadService.this,
					0, intent, PendingIntent.FLAG_ONE_SHOT));
		}

	}

	private class UploadManagerContentObserver extends ContentObserver {

		public UploadManagerContentObserver() {
			// The Handler binds to the creating thread's looper, which is onCreate's thread, so
			// onChange runs there.
			super(new Handler());
		}

		/**
		 * Updates upload manager if updates were made in the database
		 */
		@Override
		public void onChange(boolean selfChange) {
			if (Constants.LOGVV) {
				Log.v("UploadManager", "Service ContentObserver received notification");
			}
			updateFromProvider();
		}
	}
}
