/*
 * Builds batch operations against the notifications content uri on top of CloudOperations. One
 * factory turns a CloudNotification and an account into an insert appended at once, and the other
 * wraps an existing notification id for later updates. Each update method clears the shared
 * values, fills its own columns, appends an update for the given uri and returns this, so calls
 * can be chained and apply in the order they are made.
 */
package com.lanvilor.platform;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.lanvilor.client.CloudNotification;
import com.lanvilor.provider.CloudContract;

public class NotificationOperations extends CloudOperations {

	private static final String TRANSACTION_FAILED = "transaction_failed";

	public static NotificationOperations createNewNotification (
		Context context, CloudNotification notification, String account, boolean isSyncOperation, BatchOperation batchOperation){
		
		ContentValues values = new ContentValues();
		values.put("account_name", account);
		values.put("source_id", notification.getSourceId());
		values.put("type", notification.getType());		
		values.put("status", notification.getStatus());		
		values.put("sender", notification.getSender());
		// The created time is stored as the long returned by getTime(), not as the object.
		values.put("created", notification.getCreated().getTime());
		values.put("title", notification.getTitle());
		values.put("body", notification.getBody());

		return new NotificationOperations(context, values, account,	isSyncOperation, batchOperation);
	}

	public static NotificationOperations updateExistingNotification(Context context, long notificationId, boolean isSyncOperation, BatchOperation batchOperation) {
		return new NotificationOperations(context, notificationId,	isSyncOperation, batchOperation);
	}

	public NotificationOperations(Context context, ContentValues values, String account, boolean isSyncOperation, BatchOperation batchOperation) {
		super(context, CloudContract.Notifications.CONTENT_URI(context), values, account, isSyncOperation, batchOperation);
	}

	public NotificationOperations(Context context, long notificationId, boolean isSyncOperation, BatchOperation batchOperation) {
		super(context, CloudContract.Notifications.CONTENT_URI(context), notificationId, isSyncOperation, batchOperation);
	}

	/**
	 * Writes the same columns as the insert except account_name, so the row's account stays
	 * unchanged.
	 */
	public NotificationOperations updateCloudNotification(CloudNotification notification, Uri uri) {
		mValues.clear();
		mValues.put("source_id", notification.getSourceId());
		mValues.put("type", notification.getType());
		mValues.put("status", notification.getStatus());
		mValues.put("sender", notification.getSender());
		mValues.put("created", notification.getCreated().getTime());
		mValues.put("title", notification.getTitle());
		mValues.put("body", notification.getBody());
		addUpdateOp(uri);
		return this;
	}

	public CloudOperations updateStatus(String status, Uri uri) {
		mValues.clear();
		mValues.put("status", status);
		addUpdateOp(uri);
		return this;
	}

	/**
	 * A successful transaction resets state and the failure count to 0, clears the _transaction
	 * flag and stores the result code and text.
	 */
	public CloudOperations updateTransactionOnSuccess(int result, String resultText, Uri uri) {
		mValues.clear();
		mValues.put("state", 0);
		mValues.put("_transaction", false);
		mValues.put("transaction_failure_count", 0);
		mValues.put("transaction_result", result);
		mValues.put("transaction_result_text", resultText);
		addUpdateOp(uri);
		return this;
	}

	/**
	 * Appends two updates to the same uri in order: the first ends the transaction and blanks its
	 * result, and the second sets the transaction_failed flag.
	 */
	public CloudOperations updateTransactionOnFailure(Uri uri) {
		mValues.clear();
		mValues.put("_transaction", false);
		mValues.put("transaction_result", 0);
		mValues.put("transaction_result_text", "");		
		addUpdateOp(uri);

		mValues.clear();
		mValues.put(TRANSACTION_FAILED, true);
		addUpdateOp(uri);

		return this;
	}

}
