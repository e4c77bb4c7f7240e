/*
 * Finds new camera photos and videos on the device and queues them for upload into a per-device
 * camera folder on the server. A MediaStore content observer, boot broadcasts and connectivity
 * broadcasts all call postUploadIntent. That method debounces them on a main-looper Handler and,
 * ten seconds after the last trigger, starts the service if camera upload is enabled and the
 * active network matches the user's preference. The IntentService then finds the root and camera
 * directories in the local database and creates the camera folder when it is missing. It filters
 * MediaStore rows by camera bucket ids, date and ignore lists, drops base names already uploaded
 * or queued, and hands the rest to UploadManager. The same service can also change the allowed
 * network type or cancel uploads for that folder.
 */
package com.lanvilor.service;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanvilor.AppPreferenceActivity;
import com.lanvilor.app.R;
import com.lanvilor.core.ClientController;
import com.lanvilor.core.Utils;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Directory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.pribetro.Client;
import com.pribetro.ConnectionToast;
import com.pribetro.ServerException;
import com.pribetro.app.UploadManager;
import com.pribetro.providers.uploads.UploadService;
import com.pribetro.providers.uploads.UploadUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class CameraUploadService extends IntentService {
	/**
	 * An intent with a null action is treated as ACTION_UPLOAD in onHandleIntent.
	 */
	public static final String ACTION_UPLOAD = "com.lanvilor.CameraUploadService.ACTION_UPLOAD";
	public static final String ACTION_SET_ALLOWED_NETWORK_TYPE = "com.lanvilor.CameraUploadService.ACTION_SET_ALLOWED_NETWORK_TYPE";
	public static final String ACTION_CANCEL_UPLOAD = "com.lanvilor.CameraUploadService.ACTION_CANCEL_UPLOAD";
	public static final String BROADCAST_CAMERA_UPLOAD_FINISHED_ALL = "com.lanvilor.CameraUploadService.BROADCAST_CAMERA_UPLOAD_FINISHED_ALL";
	public static final String BROADCAST_CAMERA_UPLOAD_FINISHED = "com.lanvilor.CameraUploadService.BROADCAST_CAMERA_UPLOAD_FINISHED";

	public static final int STATUS_UNKNOWN_ACCOUNT = 0;
	public static final int STATUS_SERVICE_DESTROYED = 1;
	public static final int STATUS_WRONG_CONNECTION_STATE = 2;
	public static final int STATUS_CLIENT_EXCEPTION = 3;

	/*
	 * Default camera folder names used by different device vendors.
	 */
	public static final String CAMERA_MEDIA_BUCKET_NAME = "/DCIM/Camera";
	/**
	 * Filled in by the static block below from the primary external storage path; getBucketId
	 * shows how each id is derived.
	 */
	public static final String CAMERA_MEDIA_BUCKET_ID;

	public static final String CAMERA_MEDIA_HTC_BUCKET_NAME = "/DCIM/100MEDIA";
	public static final String CAMERA_MEDIA_HTC_BUCKET_ID;

	public static final String CAMERA_MEDIA_SE_BUCKET_NAME = "/DCIM/100ANDRO";
	public static final String CAMERA_MEDIA_SE_BUCKET_ID;

	public static final String CAMERA_MEDIA_LG_BUCKET_NAME = "/DCIM/100LGDSC";
	public static final String CAMERA_MEDIA_LG_BUCKET_ID;

	/**
	 * Static, so register and unregister share one observer; it keeps the Context it was first
	 * created with.
	 */
	private static CameraContentObserver sCameraContentObserver;
	/**
	 * Created lazily on the main looper and shared by every postUploadIntent call, so a new post
	 * can cancel the pending one.
	 */
	private static Handler sUploadHandler;
	private DatabaseHelper databaseHelper;
	/**
	 * Read in onCreate from camera_upload_from_date; 0 means no date filter is applied.
	 */
	private long mUploadFromDate;

	/**
	 * Quiet period in milliseconds: each trigger restarts the wait, so a burst of media changes
	 * leads to a single check 10 s after the last one.
	 */
	private static final int UPLOAD_DELAY = 10000; // 10 secs

	/**
	 * Registers the shared observer on both the image and the video external URIs, including
	 * descendant URIs. The observer's Handler uses the calling thread's looper, so the caller's
	 * thread must have one.
	 */
	public static void registerContentObserver(Context context) {
		if (null == sCameraContentObserver) {
			sCameraContentObserver = new CameraContentObserver(context,
					new Handler());
		}

		ContentResolver cr = context.getContentResolver();
		cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, sCameraContentObserver);
		cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, sCameraContentObserver);
	}

	/**
	 * The static field is not cleared, so a later register call reuses the same observer.
	 */
	public static void unregisterContentObserver(Context context) {
		if (null != sCameraContentObserver) {
			ContentResolver cr = context.getContentResolver();
			cr.unregisterContentObserver(sCameraContentObserver);
		}
	}

	static {
		// Runs once when the class loads, so these ids reflect the external storage path at that
		// moment.
		CAMERA_MEDIA_BUCKET_ID = getBucketId(Environment.getExternalStorageDirectory().toString(), CAMERA_MEDIA_BUCKET_NAME);
		CAMERA_MEDIA_HTC_BUCKET_ID = getBucketId(Environment.getExternalStorageDirectory().toString(), CAMERA_MEDIA_HTC_BUCKET_NAME);
		CAMERA_MEDIA_SE_BUCKET_ID = getBucketId(Environment.getExternalStorageDirectory().toString(), CAMERA_MEDIA_SE_BUCKET_NAME);
		CAMERA_MEDIA_LG_BUCKET_ID = getBucketId(Environment.getExternalStorageDirectory().toString(), CAMERA_MEDIA_LG_BUCKET_NAME);
	}

	/**
	 * Returns false when there is no active network; otherwise the preference decides, and an
	 * empty preference allows any connected network.
	 */
	public static boolean checkCanUseNetwork(Context context,
			String cameraUploadNetworkType) {

		Integer type = getActiveNetworkType(context);
		return type != null
				&& checkIsNetworkTypeAllowed(context, type.intValue(),
						cameraUploadNetworkType);

	}

	/**
	 * Null stands for no connectivity service or no active network, so callers can tell that apart
	 * from a real ConnectivityManager type constant.
	 */
	private static Integer getActiveNetworkType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager != null) {
			NetworkInfo info = manager.getActiveNetworkInfo();
			if (info != null) {
				return info.getType();
			}
		}
		return null;
	}

	/**
	 * The preference is matched against the first two entries of
	 * camera_upload_network_type_values. Entry 0 allows Wi-Fi, WiMAX and Ethernet, and entry 1
	 * also allows mobile data. Any other non-empty value allows nothing. For example, entry 0 with
	 * TYPE_MOBILE returns false, and entry 1 with TYPE_MOBILE returns true.
	 */
	private static boolean checkIsNetworkTypeAllowed(Context context, int type,
			String prefsNetworkType) {
		if (TextUtils.isEmpty(prefsNetworkType)) {
			return true;
		}

		String[] networkTypePrefsArray = context.getResources()
				.getStringArray(R.array.camera_upload_network_type_values);

		boolean isAllowed = false;
		if (prefsNetworkType.equals(networkTypePrefsArray[0])) {
			switch (type) {
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_WIMAX:
			case ConnectivityManager.TYPE_ETHERNET:
				isAllowed = true;
				break;
			}
			// the second option also allows mobile data
		} else if (prefsNetworkType.equals(networkTypePrefsArray[1])) {
			switch (type) {
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_WIMAX:
			case ConnectivityManager.TYPE_ETHERNET:
				isAllowed = true;
				break;
			}
		}
		return isAllowed;
	}

	/**
	 * Builds four bucket ids per mounted SD card (Camera, 100MEDIA, 100ANDRO, 100LGDSC), so two
	 * mount points give eight ids and none give an empty array.
	 */
	private static String[] getExternalSdMountPointBuckets() {
		String[] mountedSdCards = Utils.getExternalSdMountPoints();
		ArrayList<String> extSdCameraBuckets = new ArrayList<String>(
				mountedSdCards.length);

		for (String mountedSdCard : mountedSdCards) {
			extSdCameraBuckets.add(getBucketId(mountedSdCard,
					CAMERA_MEDIA_BUCKET_NAME));
			extSdCameraBuckets.add(getBucketId(mountedSdCard,
					CAMERA_MEDIA_HTC_BUCKET_NAME));
			extSdCameraBuckets.add(getBucketId(mountedSdCard,
					CAMERA_MEDIA_SE_BUCKET_NAME));
			extSdCameraBuckets.add(getBucketId(mountedSdCard,
					CAMERA_MEDIA_LG_BUCKET_NAME));
		}
		return extSdCameraBuckets.size() > 0 ? extSdCameraBuckets
				.toArray(new String[extSdCameraBuckets.size()])
				: new String[0];
	}

	/**
	 * removeCallbacksAndMessages(null) drops any pending runnable, so only the latest trigger
	 * survives and the check runs UPLOAD_DELAY ms after the last event.
	 */
	private static void postUploadIntent(Context context) {
		if (null == sUploadHandler) {
			sUploadHandler = new Handler(context.getMainLooper());
		}
		sUploadHandler.removeCallbacksAndMessages(null);
		sUploadHandler.postDelayed(new DelayedIntentRunnable(context), UPLOAD_DELAY);
	}

	/**
	 * Holds the Context of whichever trigger posted it and reads the preferences again when it
	 * runs, so a setting changed during the delay is respected.
	 */
	private static class DelayedIntentRunnable implements Runnable {
		private Context mContext;

		public DelayedIntentRunnable(Context context) {
			mContext = context;
		}

		@Override
		public void run() {
			startServiceIfNetworkTypeAllowed();
		}

		/**
		 * Both gates must pass: camera_upload_upload must be true, and checkCanUseNetwork must
		 * accept the active network. Otherwise nothing starts until the next trigger.
		 */
		private void startServiceIfNetworkTypeAllowed() {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
			boolean isEnabled = prefs.getBoolean("camera_upload_upload", false);
			if (isEnabled) {
				final String cameraUploadNetworkType = prefs.getString("camera_upload_network_type", "");
				if (CameraUploadService.checkCanUseNetwork(mContext, cameraUploadNetworkType)) {
					mContext.startService(new Intent(mContext, CameraUploadService.class));
				}
			}
		}
	}

	/**
	 * selfChange is ignored, so every change notification goes through the same debounce, whatever
	 * caused it.
	 */
	private static class CameraContentObserver extends ContentObserver {
		Context mContext;

		public CameraContentObserver(Context context, Handler handler) {
			super(handler);
			mContext = context;
		}

		@Override
		public void onChange(boolean selfChange) {
			postUploadIntent(mContext);
		}
	}

	/**
	 * Boot completion and connectivity changes both schedule the same debounced check, so uploads
	 * resume after a restart or when an allowed network appears; other actions are ignored.
	 */
	public static class SystemEventReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {
				postUploadIntent(context);
			} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				postUploadIntent(context);
			}
		}
	}

	/**
	 * A bucket id is the decimal string of String.hashCode of the lowercased full folder path. For
	 * example, mount point /mnt/sdcard plus /DCIM/Camera hashes /mnt/sdcard/dcim/camera. The
	 * result is compared with the MediaStore bucket id column in queueMediaToUpload.
	 */
	private static String getBucketId(String mountPoint, String relativePath) {
		String bucketPath = mountPoint + relativePath;
		return String.valueOf(bucketPath.toLowerCase().hashCode());
	}

	public CameraUploadService() {
		super("Camera Upload Service");
	}

	/**
	 * When camera upload is disabled the service stops itself, and mUploadFromDate stays 0.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isEnabled = prefs.getBoolean("camera_upload_upload", false);
		if (!isEnabled) {
			stopSelf();
		} else {
			mUploadFromDate = prefs.getLong("camera_upload_from_date", 0);
		}
	}

	/**
	 * Releases the ORMLite helper that getHelper acquires lazily.
	 */
	@Override
	public void onDestroy() {
		releaseHelper();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		/*
		 * ACTION_UPLOAD - select media to upload, create directory if it
		 * doesn't exist on the server
		 * 
		 * ACTION_SET_ALLOWED_NETWORK_TYPE - change upload network settings
		 */
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final String cameraUploadNetworkType = prefs.getString("camera_upload_network_type", "");

		String action = intent.getAction();
		if (action == null) {
			action = ACTION_UPLOAD;
		}

		// The network check applies only to ACTION_UPLOAD; the other two actions run whatever the
		// network state.
		if (!action.equals(ACTION_UPLOAD) || checkCanUseNetwork(this, cameraUploadNetworkType)) {				
			Directory rootDir = queryRootDir();
			// If the root directory still does not exist after queryRootDir's retries (about 20
			// s), camera upload is switched off in preferences and a network error toast is shown.
			if (rootDir == null) {
				AppPreferenceActivity.setCameraUploadState(getApplicationContext(), false);
				Toast.makeText(getApplicationContext(),
								R.string.network_error, Toast.LENGTH_LONG).show();
				return;
			}
			// Null when the server reports no camera folder, when the request fails, or when the
			// user declines a retry. ACTION_UPLOAD then creates the folder, while the other two
			// actions do nothing.
			Directory cameraUploadDir = queryCameraUploadDir(rootDir,
					Directory.getDeviceCameraUploadDirName());

			if (action.equals(ACTION_UPLOAD)) {				 
				selectMediaToUpload(rootDir, cameraUploadDir,
						cameraUploadNetworkType);
			} else if (action.equals(ACTION_SET_ALLOWED_NETWORK_TYPE)) {
				if (cameraUploadDir != null) {
					// Only the exact value network_wifi means Wi-Fi only; any other value,
					// including empty, passes false.
					boolean wifiOnly = cameraUploadNetworkType
							.equals("network_wifi");
					UploadManager.getInstance(this).setAllowedNetworkType(
							cameraUploadDir.id, wifiOnly);
				}
			} else if (action.equals(ACTION_CANCEL_UPLOAD)) {
				if (cameraUploadDir != null) {
					UploadManager.getInstance(this).cancelForDir(
							cameraUploadDir.id);
				}
			}
		}
	}

	/**
	 * Loops only while a connection toast asks for a retry. A ServerException ends the attempt,
	 * and a client error is passed to handleExceptionalStatus.
	 */
	private void selectMediaToUpload(Directory rootDir,
			Directory cameraUploadDir, String allowedNetworkType) {
		String cameraUploadDirName = Directory.getDeviceCameraUploadDirName();
		boolean retry = true;

		while (retry) {
			retry = false;

			try {
				RuntimeExceptionDao<Directory, Long> dirDao = getHelper().getDirectoryDaoRE();

				ClientController clientController = ClientController.getInstance(this);
				// A missing folder is created on the server and then read back from the local
				// database by the returned id. A folder with a positive size but no loaded files
				// has not been listed yet, so it is listed first; this lets its existing names be
				// known before filtering.
				if (cameraUploadDir == null) {
					/** Create CameraUpload dir **/
					long dirId = clientController.createNewFolder(rootDir.id, cameraUploadDirName, Directory.DIRECTORY_DEVICE_CAMERA);
					synchronized (DatabaseHelper.lock) {
						cameraUploadDir = dirDao.queryForId(dirId);
					}

				} else if (cameraUploadDir.size > 0
						&& cameraUploadDir.files.size() == 0) {
					/** List items if empty **/
					clientController.listItems(cameraUploadDir.id);
				}

				// Same rule as ACTION_SET_ALLOWED_NETWORK_TYPE: only network_wifi restricts
				// uploads to Wi-Fi.
				boolean wifiOnly = allowedNetworkType.equals("network_wifi");
				ArrayList<Uri> uris = new ArrayList<Uri>();

				/** Add photos **/
				queueMediaToUpload(this, cameraUploadDir.id, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_TAKEN, mUploadFromDate, uris);
				/** Add videos **/
				queueMediaToUpload(this, cameraUploadDir.id, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.BUCKET_ID, MediaStore.Video.Media.DATE_TAKEN, mUploadFromDate, uris);

				// One UploadManager request covers both photos and videos and is titled with the
				// app name and the camera upload screen name; nothing is sent when both scans
				// found nothing new.
				if (uris.size() > 0) {
					UploadManager.getInstance(this)
					.uploadMediaList(
									uris,
									cameraUploadDir.id,
									getString(R.string.app_name)
											+ " - "
											+ getString(R.string.camera_upload_screen),
									true, wifiOnly);
				}
			} catch (ServerException e) {
			} catch (Client.ClientException e) {
				handleExceptionalStatus(STATUS_CLIENT_EXCEPTION);
			} catch (Client.ConnectToastException e) {
				// The answer from waitToast decides whether the whole selection, including folder
				// creation, runs again.
				retry = ConnectionToast.waitToast(this);
			}
		}
	}

	/**
	 * Appends to uris the content URIs of camera media that are neither in the server folder nor
	 * queued for upload. Names are compared by base name without extension, so a device file
	 * IMG_1.jpg is skipped when any IMG_1 with any extension is already in the folder.
	 */
	private void queueMediaToUpload(Context context, long dirId, Uri contentUri,
			String bucketIdColumn, String dateTakenColumn, long fromDate,
			Collection<Uri> uris) {
		// Ignore lists are stored per media type in camera_upload_data as text placed directly
		// inside NOT IN (...), so the text must be a valid SQL value list such as 12,15.
		SharedPreferences prefs = getSharedPreferences("camera_upload_data", MODE_PRIVATE);
		String prefsName;
		if (isImage(contentUri)) {
			prefsName = "camera_upload_images_ignore_list";
		} else {
			prefsName = "camera_upload_video_ignore_list";
		}
		String skippedFiles = prefs.getString(prefsName, "");

		String[] projection = new String[] { MediaColumns._ID, 
				MediaColumns.DATA, MediaColumns.DATE_ADDED};

		RuntimeExceptionDao<Directory, Long> dirDao = getHelper().getDirectoryDaoRE();

		// remove already uploaded files
		ArrayList<String> alreadyUploaded = new ArrayList<String>();

		// Runs under the shared lock so that this read doesn't interleave with inserts made under
		// the same lock; dirId is a long concatenated into the SQL.
		synchronized (DatabaseHelper.lock) {
			GenericRawResults<String[]> rawResults = dirDao
					.queryRaw("SELECT name FROM file "
							+ " WHERE parent_id=" + dirId);
			for (String[] result : rawResults) {
				String fileName = FilenameUtils.getBaseName(result[0]);
				alreadyUploaded.add(fileName);
			}
		}
		// remove files from upload queue

		Cursor uploads = UploadManager.getInstance(context)
				.queryForCurrentCameraUpload(true);
		// Titles from UploadManager's current camera upload query are added as well, so pending
		// items are not queued twice; when any exist, UploadService is started to work through
		// them.
		if (uploads != null) {
			if (uploads.moveToFirst()) {
				do {
					int titleIdx = uploads
							.getColumnIndexOrThrow("title");
					String fileName = FilenameUtils.getBaseName(uploads
							.getString(titleIdx));
					alreadyUploaded.add(fileName);
				} while (uploads.moveToNext());

				startService(new Intent(this, UploadService.class));
			}
			uploads.close();
		}
		String[] bucketIds = getExternalSdMountPointBuckets();
		// Only ids from Utils.getExternalSdMountPoints are used here. For example, with bucket ids
		// 111 and 222, ignore list 5,9 and fromDate 1000, the condition reads bucket_id IN
		// (111,222) AND _id NOT IN (5,9) AND datetaken > 1000.
		String condition = bucketIdColumn + " IN (" + StringUtils.join(bucketIds, ",") + ") ";
		if (!TextUtils.isEmpty(skippedFiles)) {
			condition += " AND "
					+ MediaStore.Images.Media._ID
					+ " NOT IN (" + skippedFiles + ")";
		}
		if (fromDate != 0) {
			condition += " AND " + dateTakenColumn + " > " + fromDate;
		}

		// Sorted newest first by DATE_ADDED, so recent items of each media type enter uris before
		// older ones.
		Cursor cursor = getContentResolver().query(contentUri, projection, condition, null, MediaColumns.DATE_ADDED + " desc");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int idIdx = cursor.getColumnIndexOrThrow(MediaColumns._ID);
				int dataIdx = cursor
						.getColumnIndexOrThrow(MediaColumns.DATA);
				do {
					long id = cursor.getLong(idIdx);
					String fileName = FilenameUtils.getBaseName(cursor
							.getString(dataIdx));
					if (!alreadyUploaded.contains(fileName)) {
						Uri itemUri = Uri.withAppendedPath(
								contentUri, String.valueOf(id));
						uris.add(itemUri);
					}
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
	}

	/**
	 * Makes up to 20 attempts, one second apart, to find the root directory. wait() releases
	 * DatabaseHelper.lock in the meantime, so code holding the same lock can proceed, and a notify
	 * on that lock ends the wait early. An interrupt is printed and counts as one attempt.
	 */
	private Directory queryRootDir() {
		Directory rootDir = null;
		synchronized (DatabaseHelper.lock) {
			int countOfAttempts = 20;
			while (countOfAttempts > 0) {
				RuntimeExceptionDao<Directory, Long> dirDao = getHelper().getDirectoryDaoRE();
				rootDir = queryRootDir(dirDao);
				if (rootDir !=null )
					break;
				try {
					DatabaseHelper.lock.wait(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				countOfAttempts--;
			}

		}
		return rootDir;
	}

	/**
	 * The root is the directory with no parent and top category My Files. More than one such row
	 * throws, and an SQLException is rethrown unchecked.
	 */
	private Directory queryRootDir(RuntimeExceptionDao<Directory, Long> dirDao) {
		QueryBuilder<Directory, Long> dirQb = dirDao.queryBuilder();
		try {
			List<Directory> dirs = dirQb.where()
					.isNull("parent_id").and()
					.eq("topCategory", Directory.TOP_CATEGORY_MY_FILES)
					.query();
			if (dirs.size() > 1) {
				throw new RuntimeException(
						"Several root directories in database.");
			} else if (dirs.size() == 1) {
				return dirs.get(0);
			} else {
				return null;
			}
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Asks the server for a camera upload folder id; when it is non-zero, the folder is matched by
	 * name among the root's locally loaded child directories, not by that id. Returns null when
	 * nothing matches, on errors, or when the user declines a retry.
	 */
	private Directory queryCameraUploadDir(Directory rootDir,
			String cameraUploadDirName) {
		boolean retry = true;

		while (retry) {
			Directory cameraUploadDir = null;
			try {
				long dirCameraUploadId = UploadUtils
						.getDirectoryCameraUpload(Client.getClient());
				if (dirCameraUploadId != 0) {
					for (Directory childDir : rootDir.directories) {
						if (childDir.name.equals(cameraUploadDirName)) {
							cameraUploadDir = childDir;
							break;
						}
					}
				}
			} catch (Client.ClientException e) {
				e.printStackTrace();
			} catch (Client.ConnectToastException e) {
				retry = ConnectionToast.waitToast(this);
				if (retry) {
					// Repeats the server request; when no retry is wanted, the method falls
					// through and returns null.
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return cameraUploadDir;
		}
		return null;
	}

	private void handleExceptionalStatus(int status) {

	}

	/**
	 * Classifies by URI prefix, so any URI not under the external images URI, such as the video
	 * URI, picks the video ignore list.
	 */
	private boolean isImage(Uri mediaProviderUri) {
		return mediaProviderUri.toString().startsWith(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
	}

	/**
	 * Acquires the ORMLite helper at most once per service instance; releaseHelper resets the
	 * field, so the helper is released exactly once.
	 */
	private DatabaseHelper getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(this,
					DatabaseHelper.class);
		}
		return databaseHelper;
	}

	private void releaseHelper() {
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}
}
