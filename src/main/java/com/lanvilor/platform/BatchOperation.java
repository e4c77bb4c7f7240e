/*
 * Operations pile up through add until execute sends all of them in one applyBatch call to the
 * authority that CloudContract derives from the context. The list is then empty again, so one
 * instance can be reused for further batches.
 */
package com.lanvilor.platform;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.util.Log;

import com.lanvilor.provider.CloudContract;

import java.util.ArrayList;

/**
 * Collects ContentProviderOperations and applies them to the CloudProvider in one batch.
 */
public class BatchOperation {

	private static final String TAG = "BatchOperation";

	private final Context mContext;
	private final ContentResolver mResolver;
	private final ArrayList<ContentProviderOperation> mOperations;

	public BatchOperation(Context context, ContentResolver resolver) {
		mContext = context;
		mResolver = resolver;
		mOperations = new ArrayList<ContentProviderOperation>();
	}

	public int size() {
		return mOperations.size();
	}

	public void add(ContentProviderOperation cpo) {
		mOperations.add(cpo);
	}

	public void execute() {
		// An empty batch makes no provider call at all.
		if (mOperations.size() == 0) {
			return;
		}
		try {
			mResolver.applyBatch(CloudContract.AUTHORITY(mContext), mOperations);
		} catch (final OperationApplicationException e) {
			Log.e(TAG, "storing notifications data failed", e);
		} catch (final RemoteException e) {
			Log.e(TAG, "storing notifications data failed", e);
		}
		// Runs after success and after either caught exception, so a failed batch is only logged
		// and its operations are dropped, not retried.
		mOperations.clear();
	}
}
