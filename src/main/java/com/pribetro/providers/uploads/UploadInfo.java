/*
 * Holds one upload row's state and decides whether and when a worker thread should run for it.
 * Reader.updateFromDatabase fills the public fields from the cursor's current row. startIfReady
 * asks isReadyToStart, which checks deletion, an existing thread, the control flag and the status
 * code, and calls checkCanUseNetwork for statuses 195 and 196. When ready, status 192 is written
 * back to the row, mHasActiveThread is set and an UploadThread is handed to the SystemFacade. The
 * network check runs in a fixed order: connection, then roaming, then network type, then size
 * limits.
 */
package com.pribetro.providers.uploads;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.util.Log;

import com.pribetro.RemoteFile;
import com.pribetro.provider.Uploads;

public class UploadInfo {
	public long mId;
	public long mParentDirId;
	public String mFileName;
	public String mMimeType;
	public int mAllowedNetworkTypes;
	public boolean mAllowRoaming;
	/**
	 * Random value from 0 to 1000 inclusive, drawn once per instance in the constructor.
	 */
	public int mFuzz;
	public long mTotalBytes;
	public long mCurrentBytes;
	public String mTitle;
	public int mNumFailed;
	public int mRetryAfter;
	public int mStatus;
	public boolean mDeleted;
	public String mMediaProviderUri;
	public int mControl;
	public int mRedirectCount;
	public String mExtras;
	public String mDescription;
	public String mPackage;
	public String mUploadUri;
	public long mFileId;
	public boolean mCamera;
	public boolean mConnected;

	public int mBypassRecommendedSizeLimit;
	public int mVisibility;

	/**
	 * Volatile so a write from another thread is seen by the next readiness check; set true in
	 * startIfReady just before the thread starts.
	 */
	public volatile boolean mHasActiveThread;
	private SystemFacade mSystemFacade;
	private Context mContext;

	public long mLastRead;

	public static final String EXTRA_IS_WIFI_REQUIRED = "isWifiRequired";
	public static final int NETWORK_OK = 1;
	public static final int NETWORK_NO_CONNECTION = 2;
	public static final int NETWORK_UNUSABLE_DUE_TO_SIZE = 3;
	public static final int NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE = 4;
	public static final int NETWORK_CANNOT_USE_ROAMING = 5;
	public static final int NETWORK_TYPE_DISALLOWED_BY_REQUESTOR = 6;

	/**
	 * Private, so instances are only built through Reader.newUploadInfo, which fills every field
	 * from the cursor.
	 */
	private UploadInfo(Context context, SystemFacade systemFacade) {
		mContext = context;
		mSystemFacade = systemFacade;
		mFuzz = Helpers.sRandom.nextInt(1001);
	}

	/**
	 * Bundles the upload id, the given status, the file, the media provider URI, the rename flag
	 * and mCamera into a completion broadcast sent through the SystemFacade.
	 */
	public void sendIntentIfRequested(RemoteFile file,
			String mediaProviderUri, boolean renamedByUpload, int uploadStatus) {
		Intent innerIntent = new Intent("com.pribetro.intent.action.UPLOAD_COMPLETE");

		innerIntent.putExtra("extra_upload_id", mId);
		innerIntent.putExtra("extra_upload_status", uploadStatus);
		innerIntent.putExtra("extra_upload_file", file);
		innerIntent.putExtra("extra_mediaprovider_uri",
				mediaProviderUri);
		innerIntent.putExtra("extra_renamed_by_upload",
				renamedByUpload);
		innerIntent.putExtra("extra_camera", mCamera);
		mSystemFacade.sendBroadcast(innerIntent);
	}

	/**
	 * Returns now unchanged, so restartTime(now) <= now always holds: status 194 always counts as
	 * ready, and nextAction returns 0 for it.
	 */
	public long restartTime(long now) {
		return now;
	}

	/**
	 * Deleted rows, rows with a running thread and rows with control 1 are rejected before the
	 * status is looked at.
	 */
	private boolean isReadyToStart(long now) {
		if (mDeleted) {
			return false;
		}
		if (mHasActiveThread) {
			return false;
		}
		if (mControl == 1) {
			return false;
		}
		switch (mStatus) {
		case 0:
		case Uploads.Impl.STATUS_PENDING:
		case 192:
			return true;

		case 194:
			if (restartTime(now) <= now) {
				return true;
			}
			return false;

		case 195:
		case 196:
			// Statuses 195 and 196 start only when checkCanUseNetwork returns 1 (NETWORK_OK).
			if (checkCanUseNetwork() != NETWORK_OK) {
				return false;
			}
			return true;
		}

		// Any other status, including completed ones, is never started.
		return false;
	}

	/**
	 * True only when Uploads.Impl reports the status as completed and visibility is exactly 1.
	 */
	public boolean hasCompletionNotification() {
		if (!Uploads.Impl.isStatusCompleted(mStatus)) {
			return false;
		}
		if (mVisibility == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the NETWORK_ constant values: 2 when there is no active network, and 5 when roaming
	 * is both disallowed and active. Otherwise the network type and size checks decide.
	 */
	public int checkCanUseNetwork() {
		Integer netType = mSystemFacade.getActiveNetworkType();
		if (netType == null) {
			return NETWORK_NO_CONNECTION;
		}

		if ((!isRoamingAllowed()) && (mSystemFacade.isNetworkRoaming())) {
			return NETWORK_CANNOT_USE_ROAMING;
		}

		return checkIsNetworkTypeAllowed(netType.intValue());
	}

	private boolean isRoamingAllowed() {
		return this.mAllowRoaming;
	}

	public String getLogMessageForNetworkError(int networkError) {
		switch (networkError) {
		case NETWORK_CANNOT_USE_ROAMING:
			return "download cannot use the current network connection because it is roaming";

		case NETWORK_TYPE_DISALLOWED_BY_REQUESTOR:
			return "download was requested to not use the current network type";

		case NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE:
			return "download size exceeds recommended limit for mobile network";

		case NETWORK_UNUSABLE_DUE_TO_SIZE:
			return "download size exceeds limit for mobile network";

		case NETWORK_NO_CONNECTION:
			return "no network connection available";
		}
		return "unknown error with network connectivity";
	}

	private int checkIsNetworkTypeAllowed(int networkType) {
		int flags = translateNetworkTypeToApiFlag(networkType);
		// The upload is rejected (6) when its mAllowedNetworkTypes lacks the bit for this network.
		// Example: type 0 maps to flag 1, so a mask of 2 gives 2&1=0 and returns 6, while a mask
		// of 3 passes on to the size check. Unknown types map to 0, so they always return 6.
		boolean networkTypeDisallowed = (this.mAllowedNetworkTypes & flags) == 0;

		if (networkTypeDisallowed) {
			return NETWORK_TYPE_DISALLOWED_BY_REQUESTOR;
		}
		return checkSizeAllowedForNetwork(networkType);
	}

	/**
	 * Network type 1 maps to flag 2, type 0 to flag 1, and anything else to 0.
	 */
	private int translateNetworkTypeToApiFlag(int networkType) {
		switch (networkType) {
		case ConnectivityManager.TYPE_WIFI:
			return UploadService.NETWORK_WIFI;

		case ConnectivityManager.TYPE_MOBILE:
			return UploadService.NETWORK_MOBILE;
		}
		return 0;
	}

	private int checkSizeAllowedForNetwork(int networkType) {
		// A total of zero or less is treated as unknown, so no size limit applies.
		if (this.mTotalBytes <= 0L) {
			return NETWORK_OK;
		}

		// Network type 1 is exempt from both mobile limits.
		if (networkType == ConnectivityManager.TYPE_WIFI) {
			return NETWORK_OK;
		}

		Long maxBytesOverMobile = this.mSystemFacade.getMaxBytesOverMobile();
		if (maxBytesOverMobile != null
				&& this.mTotalBytes > maxBytesOverMobile.longValue()) {
			return NETWORK_UNUSABLE_DUE_TO_SIZE;
		}

		// The recommended limit applies only when bypass is 0 and can only yield 4.
		if (this.mBypassRecommendedSizeLimit == 0) {
			Long recommendedMaxBytesOverMobile = this.mSystemFacade
					.getRecommendedMaxBytesOverMobile();
			if (recommendedMaxBytesOverMobile != null
					&& this.mTotalBytes > recommendedMaxBytesOverMobile
							.longValue()) {
				return NETWORK_RECOMMENDED_UNUSABLE_DUE_TO_SIZE;
			}
		}
		return NETWORK_OK;
	}

	void startIfReady(long now) {
		if (!isReadyToStart(now)) {
			return;
		}

		if (Constants.LOGV) {
			Log.v("UploadManager",
					"Service spawning thread to handle download " + this.mId);
		}

		// isReadyToStart has already rejected a set flag, so this throws only if the flag was set
		// between that check and here.
		if (this.mHasActiveThread) {
			throw new IllegalStateException(
					"Multiple threads on same download");
		}
		// The row is updated only when the status actually changes, so an upload already at 192
		// costs no provider write.
		if (this.mStatus != 192) {
			this.mStatus = 192;

			ContentValues values = new ContentValues();
			values.put("status", Integer.valueOf(this.mStatus));
			this.mContext.getContentResolver().update(getMyUploadsUri(),
					values, null, null);
		}
		UploadThread uploadThread = new UploadThread(this.mContext,
				this.mSystemFacade, this);
		// The flag is set before the thread starts, so a later startIfReady call cannot spawn a
		// second thread.
		this.mHasActiveThread = true;
		this.mSystemFacade.startThread(uploadThread);
	}

	/**
	 * Needs mPackage, which updateFromDatabase fills from the app's own package.
	 */
	public Uri getMyUploadsUri() {
		return ContentUris.withAppendedId(
				Uploads.Impl.getContentUri(this.mPackage), this.mId);
	}

	public void logVerboseInfo() {
		Log.v("UploadManager", "Service adding new entry");
		Log.v("UploadManager", "ID      : " + this.mId);
		Log.v("UploadManager", "PARENT_DIR     : " + this.mParentDirId);
		Log.v("UploadManager", "FILENAME: " + this.mFileName);
		Log.v("UploadManager", "MIMETYPE: " + this.mMimeType);
		Log.v("UploadManager", "VISIBILI: " + this.mVisibility);
		Log.v("UploadManager", "CONTROL : " + this.mControl);
		Log.v("UploadManager", "STATUS  : " + this.mStatus);
		Log.v("UploadManager", "FAILED_C: " + this.mNumFailed);
		Log.v("UploadManager", "RETRY_AF: " + this.mRetryAfter);
		Log.v("UploadManager", "REDIRECT: " + this.mRedirectCount);
		Log.v("UploadManager", "LAST_MOD: " + this.mLastRead);
		Log.v("UploadManager", "PACKAGE : " + this.mPackage);
		Log.v("UploadManager", "TOTAL   : " + this.mTotalBytes);
		Log.v("UploadManager", "CURRENT : " + this.mCurrentBytes);
		Log.v("UploadManager", "DELETED : " + this.mDeleted);
		Log.v("UploadManager",
				"MEDIAPROVIDER_URI : " + this.mMediaProviderUri);
		Log.v("UploadManager", "FILE_ID : " + this.mFileId);
		Log.v("UploadManager", "UPLOAD_URI : " + this.mUploadUri);
	}

	/**
	 * Returns -1 for completed uploads and 0 when action is due now; a positive result would be
	 * the wait until restartTime.
	 */
	long nextAction(long now) {
		if (Uploads.Impl.isStatusCompleted(this.mStatus)) {
			return -1L;
		}
		if (this.mStatus == 194) {
			long when = restartTime(now);

			if (when <= now) {
				return 0L;
			}
			return when - now;
		}
		return 0L;
	}

	void notifyPauseDueToSize(boolean isWifiRequired) {
	}

	/**
	 * Reads the cursor's current row without moving it, keeping two char buffers between calls for
	 * string comparison.
	 */
	public static class Reader {
		private Cursor mCursor;
		private CharArrayBuffer mOldChars;
		private CharArrayBuffer mNewChars;

		public Reader(ContentResolver resolver, Cursor cursor) {
			this.mCursor = cursor;
		}

		public UploadInfo newUploadInfo(Context context,
				SystemFacade systemFacade) {
			UploadInfo info = new UploadInfo(context, systemFacade);

			updateFromDatabase(context, info);

			return info;
		}

		/**
		 * getColumnIndexOrThrow makes any missing column throw. The string fields pass their
		 * current values in so unchanged text keeps the same instance.
		 */
		public void updateFromDatabase(Context context, UploadInfo info) {
			info.mId = getLong("_id").longValue();
			info.mParentDirId = getLong("parent").longValue();
			info.mFileName = getString(info.mFileName, "_data");
			info.mMimeType = getString(info.mMimeType, "mimetype");
			info.mVisibility = getInt("visibility").intValue();
			info.mStatus = getInt("status").intValue();
			info.mNumFailed = getInt("numfailed").intValue();
			// retry-after delay in the low 28 bits, redirect count above them
			int retryRedirect = getInt("method").intValue();
			info.mRetryAfter = (0xFFFFFFF & retryRedirect);
			// Arithmetic shift: a value of 0x30000005 gives a retry-after of 5 and a redirect
			// count of 3.
			info.mRedirectCount = (retryRedirect >> 28);
			info.mLastRead = getLong("lastread").longValue();

			// mPackage is taken from the running app, not the cursor. A lookup failure is rethrown
			// unchecked, so the fill stops partway.
			try {
				PackageInfo pi = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0);
				info.mPackage = pi.packageName;
			} catch (PackageManager.NameNotFoundException e) {
				throw new RuntimeException(e);
			}

			info.mTotalBytes = getLong("total_bytes").longValue();
			info.mCurrentBytes = getLong("current_bytes").longValue();
			info.mDeleted = (getInt("deleted").intValue() == 1);
			info.mMediaProviderUri = getString(info.mMediaProviderUri,
					"mediaprovider_uri");
			info.mAllowedNetworkTypes = getInt("allowed_network_types")
					.intValue();
			info.mAllowRoaming = (getInt("allow_roaming").intValue() != 0);
			info.mTitle = getString(info.mTitle, "title");
			info.mDescription = getString(info.mDescription, "description");
			info.mBypassRecommendedSizeLimit = getInt(
					"bypass_recommended_size_limit").intValue();

			info.mFileId = getLong("file_id").longValue();
			info.mUploadUri = getString(info.mUploadUri, "upload_uri");
			info.mCamera = (getInt("camera").intValue() != 0);

			// Read under the Reader's own lock.
			synchronized (this) {
				info.mControl = getInt("control").intValue();
			}
		}

		// Reuses the old string when the cursor value has not changed
		private String getString(String old, String column) {
			// With no old value the cursor string is returned directly. Otherwise the text is
			// copied into the reused mNewChars buffer.
			int index = this.mCursor.getColumnIndexOrThrow(column);
			String result = null;
			if (old == null) {
				result = this.mCursor.getString(index);
			} else {
				if (this.mNewChars == null) {
					this.mNewChars = new CharArrayBuffer(128);
				}
				this.mCursor.copyStringToBuffer(index, this.mNewChars);
				int length = this.mNewChars.sizeCopied;
				// A different length means a change, so a new string is built without comparing
				// characters.
				if (length != old.length()) {
					result = new String(this.mNewChars.data, 0, length);
				} else {
					// mOldChars is reallocated only when its last copy was shorter than the
					// current length.
					if ((this.mOldChars == null)
							|| (this.mOldChars.sizeCopied < length)) {
						this.mOldChars = new CharArrayBuffer(length);
					}
					char[] oldArray = this.mOldChars.data;
					char[] newArray = this.mNewChars.data;
					old.getChars(0, length, oldArray, 0);
					// Compares from the last character down. If every character matches, the old
					// instance is returned; the first mismatch builds a new string.
					for (int i = length - 1;; i--) {
						if (i < 0) {
							result = old;
							break;
						}
						if (oldArray[i] != newArray[i]) {
							result = new String(newArray, 0, length);
							break;
						}
					}
				}
			}

			return result;
		}

		/**
		 * The cursor's int is autoboxed; callers unbox it right away.
		 */
		private Integer getInt(String column) {
			return this.mCursor.getInt(this.mCursor
					.getColumnIndexOrThrow(column));
		}

		private Long getLong(String column) {
			return this.mCursor.getLong(this.mCursor
					.getColumnIndexOrThrow(column));
		}
	}
}
