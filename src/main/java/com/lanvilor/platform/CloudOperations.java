/*
 * Collects content provider operations for one row into a shared BatchOperation. The insert
 * constructor appends an insert built from the given values at once and records its batch position
 * in mBackReference. The id constructor only stores the existing row id. The update methods reuse
 * mValues, clearing it each time before appending an update. The static builders add the sync
 * adapter query parameter when isSyncOperation is set.
 */
package com.lanvilor.platform;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public class CloudOperations {

	protected final Context mContext;

	protected boolean mIsYieldAllowed;

	protected boolean mIsSyncOperation;

	protected boolean mIsNewFile;

	protected long mFileId;

	protected int mBackReference;

	/**
	 * Reused scratch values: each update method clears and refills it before building its
	 * operation.
	 */
	protected final ContentValues mValues;
	protected final BatchOperation mBatchOperation;
	private Uri mContentUri;

	public CloudOperations(	Context context, Uri contentUri, ContentValues values, String account, boolean isSyncOperation, BatchOperation batchOperation) {
		this(context, contentUri, isSyncOperation, batchOperation);

		// Batch size read before the insert is added equals the insert's index; for example, a
		// batch already holding 3 operations gives 3.
		mBackReference = mBatchOperation.size();
		mIsNewFile = true;

		mValues.putAll(values);

		ContentProviderOperation.Builder builder = newInsertCpo(mContentUri, mIsSyncOperation, true)
				.withValues(mValues);
		mBatchOperation.add(builder.build());
	}

	public CloudOperations(	Context context, Uri contentUri, long fileId, boolean isSyncOperation, BatchOperation batchOperation) {
		this(context, contentUri, isSyncOperation, batchOperation);

		mIsNewFile = false;
		mFileId = fileId;
	}

	protected CloudOperations(Context context, Uri contentUri, boolean isSyncOperation, BatchOperation batchOperation) {
		mContentUri = contentUri;

		mValues = new ContentValues();

		// Starts true; addInsertOp and addUpdateOp set it false after building, so only the first
		// of those calls on an instance allows a yield point. The insert constructor passes true
		// directly and leaves the flag set.
		mIsYieldAllowed = true;
		mIsSyncOperation = isSyncOperation;
		mContext = context;
		mBatchOperation = batchOperation;
	}

	/**
	 * Sets only source_id and appends one update to the given uri, returning this for chaining.
	 */
	public CloudOperations updateServerId(String serverId, Uri contentUri) {
		mValues.clear();
		mValues.put("source_id", serverId);
		addUpdateOp(contentUri);
		return this;
	}

	private void addInsertOp() {
		ContentProviderOperation.Builder builder = newInsertCpo(mContentUri, mIsSyncOperation,	mIsYieldAllowed);
		mIsYieldAllowed = false;
		mBatchOperation.add(builder.build());
	}

	protected void addUpdateOp(Uri contentUri) {
		ContentProviderOperation.Builder builder = newUpdateCpo(contentUri, mIsSyncOperation, mIsYieldAllowed)
				.withValues(mValues);
		mIsYieldAllowed = false;
		mBatchOperation.add(builder.build());
	}

	/**
	 * Create a batch operation that inserts a new row
	 */
	public static ContentProviderOperation.Builder newInsertCpo(Uri contentUri, boolean isSyncOperation, boolean isYieldAllowed) {
		return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(contentUri, isSyncOperation)).withYieldAllowed(isYieldAllowed);
	}

	/**
	 * Create a batch operation that updates a row
	 */
	public static ContentProviderOperation.Builder newUpdateCpo(Uri contentUri, boolean isSyncOperation, boolean isYieldAllowed) {
		return ContentProviderOperation.newUpdate(
				addCallerIsSyncAdapterParameter(contentUri,	isSyncOperation)).withYieldAllowed(isYieldAllowed);
	}

	/**
	 * Create a batch operation that deletes a row
	 */
	public static ContentProviderOperation.Builder newDeleteCpo(Uri contentUri,	boolean isSyncOperation, boolean isYieldAllowed) {
		return ContentProviderOperation.newDelete(
				addCallerIsSyncAdapterParameter(contentUri,	isSyncOperation)).withYieldAllowed(isYieldAllowed);
	}

	/**
	 * Add a query parameter to the uri indicating that the caller is a sync adapter
	 */
	private static Uri addCallerIsSyncAdapterParameter(Uri contentUri, boolean isSyncOperation) {
		// Marks the request with caller_is_syncadapter=true only for sync operations; otherwise
		// the uri is returned unchanged.
		return isSyncOperation ? contentUri.buildUpon().appendQueryParameter("caller_is_syncadapter", "true").build() : contentUri;
	}
}
