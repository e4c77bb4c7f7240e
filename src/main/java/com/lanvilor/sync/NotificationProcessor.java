/*
 * Keeps the local notification table in step with notifications from the server, and answers the
 * sync code's queries against it through the ContentResolver. Incoming notifications are matched
 * to local rows by server source id. Matched rows are updated and unmatched ones are inserted. All
 * of these writes are queued in a BatchOperation, which is executed every MAX_OPS_FOR_UI
 * operations and once more at the end. Read helpers build CloudNotification objects from cursors
 * using the column indexes in DataQuery. Housekeeping helpers count, trim, purge or mark rows as
 * seen, and write straight to the provider.
 */
package com.lanvilor.sync;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.lanvilor.client.CloudNotification;
import com.lanvilor.platform.BatchOperation;
import com.lanvilor.platform.NotificationOperations;
import com.lanvilor.provider.CloudContract;
import com.pribetro.Account;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NotificationProcessor {
	private static final String TAG = "NotificationManager";
    /**
     * Threshold on the pending batch size, checked after each notification is handled, so a batch
     * can pass 50 by the operations of that last notification before it is executed.
     */
    private static final int MAX_OPS_FOR_UI = 50;
	
	// Use synchronized methods to make sure only have one instance of notificationManager working at a time
	static synchronized void insertNotifications(
      Context context, String accountName, CloudNotification[] notifications) {

        ContentResolver cr = context.getContentResolver();
        BatchOperation batchOperation = new BatchOperation(context, cr);
    
        for (CloudNotification cloudNotification : notifications) {
	        // Returns 0 when no local row has this source id, and 0 is taken to mean "not stored
	        // yet".
	        long localId = lookupNotification(context, cloudNotification.getSourceId());
	        if (localId != 0) {
	          updateNotification(context, cr, cloudNotification, true, true, localId, batchOperation);
	        } else {
	          addNotification(context, accountName, cloudNotification, true, batchOperation);
	        }
	        // Executing mid-loop keeps the pending batch bounded, so 120 notifications are written
	        // in several smaller executions instead of one large one.
	        if (batchOperation.size() >= MAX_OPS_FOR_UI) {
	          batchOperation.execute();
	        }
        }
    
        // Executes whatever the loop queued after the last mid-loop flush.
        batchOperation.execute();
    }
	
	/**
	 * Unlike insertNotifications, a notification with no matching local row is skipped, not added.
	 */
	static synchronized void updateNotifications(
      Context context, String accountName, CloudNotification[] notifications) {
        // Don't create new cloud objects, only updates work on existing ones
        ContentResolver cr = context.getContentResolver();
        BatchOperation batchOperation = new BatchOperation(context, cr);
    
        for (CloudNotification cloudNotification : notifications) {
	        final long localId = lookupNotification(context, cloudNotification.getSourceId());
	        if (localId != 0) {
	          updateNotification(context, cr, cloudNotification, true, true, localId, batchOperation);
	        }
	        if (batchOperation.size() >= MAX_OPS_FOR_UI) {
	          batchOperation.execute();
	        }
        }
    
        batchOperation.execute();
    }
	
    /**
     * Both methods lock the class monitor, and Java monitors are reentrant, so this nested call to
     * updateNotifications does not deadlock.
     */
    static synchronized void updateNotification(
      Context context, String accountName, CloudNotification cloudNotification) {
        updateNotifications(context, accountName, new CloudNotification[] {cloudNotification});
    }

	/**
	 * Finds the ids of rows whose state is nonzero for the account's login, then loads each full
	 * notification with a second query per id through getCloudNotification.
	 */
	static List<CloudNotification> getDirtyNotifications(Context context, Account account) {
		Log.i(TAG,"*** Looking for local dirty notifications");
		List<CloudNotification> dirtyNotifications = new ArrayList<>();
		ContentResolver contentResolver = context.getContentResolver();
		final Cursor c = contentResolver.query(DirtyQuery.CONTENT_URI(context), DirtyQuery.PROJECTION, DirtyQuery.SELECTION,
		        new String[] {account.getLogin()}, null);
		try{
			if ( c != null ) {
				while(c.moveToNext()){
		            long id = c.getLong(DirtyQuery.COLUMN_ID);
		            Log.i(TAG,"Dirty Notification: " + Long.toString(id));
		            CloudNotification cloudNotification = getCloudNotification(context, id);
		            Log.i(TAG,"Notification Title: " + cloudNotification.getTitle());
		            dirtyNotifications.add(cloudNotification);
		        }
		    }
		}finally {
            // Closing in finally releases the cursor even if building a notification throws.
            if (c != null) c.close();
        }
		
		return dirtyNotifications;
	}

	/**
	 * The status filter is a literal, and no account filter is applied, so new notifications of
	 * every account are returned.
	 */
	static List<CloudNotification> getStatusNewNotifications(Context context) {
		Log.i(TAG, "*** Looking for new notifications");
		List<CloudNotification> newNotifications = new ArrayList<>();
		ContentResolver contentResolver = context.getContentResolver();
		final Cursor c = contentResolver.query(DataQuery.CONTENT_URI(context), DataQuery.PROJECTION, "status='new'", null, null);
		if(c != null ){
			try{
				while(c.moveToNext()){
					CloudNotification cloudNotification = CloudNotification.create(
							c.getString(DataQuery.COLUMN_TYPE),
							c.getString(DataQuery.COLUMN_STATUS),
							c.getString(DataQuery.COLUMN_SENDER),
							new Date(c.getLong(DataQuery.COLUMN_CREATED)),
							c.getString(DataQuery.COLUMN_TITLE),
							c.getString(DataQuery.COLUMN_BODY),
							c.getString(DataQuery.COLUMN_SOURCE_ID),
							c.getLong(DataQuery.COLUMN_ID),
							c.getInt(DataQuery.COLUMN_STATE)
					);
					newNotifications.add(cloudNotification);
				}
			}finally {
				if (c != null) c.close();
			}
		}
		
		return newNotifications;
	}

	/**
	 * Queries by appending the id to the table URI and returns null when the cursor is null or has
	 * no row.
	 */
	static CloudNotification getNotification(Context context, long notificationId) {
		CloudNotification cloudNotification = null;
		ContentResolver contentResolver = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(CloudContract.Notifications.CONTENT_URI(context), notificationId);
		final Cursor c = contentResolver.query(uri, DataQuery.PROJECTION, null,null,null);
		if (c != null){
			try{
				if ( c.moveToNext() ) {
					cloudNotification = CloudNotification.create(
							c.getString(DataQuery.COLUMN_TYPE),
							c.getString(DataQuery.COLUMN_STATUS),
							c.getString(DataQuery.COLUMN_SENDER),
							new Date(c.getLong(DataQuery.COLUMN_CREATED)),
							c.getString(DataQuery.COLUMN_TITLE),
							c.getString(DataQuery.COLUMN_BODY),
							c.getString(DataQuery.COLUMN_SOURCE_ID),
							c.getLong(DataQuery.COLUMN_ID),
							c.getInt(DataQuery.COLUMN_STATE)
					);
				}
			}finally{
				if (c != null) c.close();
			}
		}
		return cloudNotification;
	}

	static int getNotificationsCount(Context context){
		int count = 0;
		final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
        	// Asks the provider for a single aggregate column, so the result is read from column 0
        	// of the first row. The count stays 0 when the cursor is null or empty.
        	String[] projection = new String[] { "count(*) as count" };
        	cursor = contentResolver.query(CloudContract.Notifications.CONTENT_URI(context), projection, null, null, null);
        	if (cursor != null && cursor.moveToFirst()) {

        		count = cursor.getInt(0);
        	}
        } finally {
        	if(cursor != null) cursor.close();
        }
        
		return count;
	}

	/**
	 * Keeps the trimCount newest rows and deletes the rest, oldest first.
	 */
	static void trimNotifications(Context context, long trimCount) {
		final ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            // Sorting by created ascending puts the oldest rows first, so deleting from the front
            // of the cursor removes the oldest.
            cursor = contentResolver.query(
              CloudContract.Notifications.CONTENT_URI(context), new String[]{"_id"}, 
              null, null, "created ASC");
        } catch (Exception e) {
            // A failed query ends the trim silently, with nothing deleted.
            if (cursor != null) cursor.close();
            return;
        }

        if (cursor == null) {
            Log.e(TAG, "null cursor in trimDatabase");
            return;
        }

        if (cursor.moveToFirst()) {
            // For example, 120 rows with trimCount 100 gives rowsLeft 20, so the 20 oldest rows
            // are deleted. When trimCount is at least the row count, rowsLeft is zero or less and
            // nothing is deleted.
            long rowsLeft = cursor.getCount() - trimCount;
            final int columnId = cursor.getColumnIndexOrThrow("_id");
            while (rowsLeft > 0) {
                Uri notificationUri = ContentUris.withAppendedId(CloudContract.Notifications.CONTENT_URI(context),
                    cursor.getLong(columnId));
                // Each row is deleted with its own provider call, not through a batch.
                contentResolver.delete(notificationUri, null, null);

                rowsLeft--;
                // Stops early if the cursor runs out before rowsLeft reaches zero.
                if (!cursor.moveToNext()) {
                    break;
                }
            }
        }
        cursor.close();
    }

    static void purgeNotifications(Context context) {
        final ContentResolver contentResolver = context.getContentResolver();
        // With no selection, this deletes every notification row for all accounts.
        contentResolver.delete(CloudContract.Notifications.CONTENT_URI(context), null, null);
    }

	public static void markSeenAllNotifications(Context context, String accountLogin) {
		
		ContentResolver contentResolver = context.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("status", "seen");

        // Only this account's rows that are still "new" change to "seen". Rows with any other
        // status are left alone.
        String where = "account_name=? AND status=?";
        String[] selectionArgs = { accountLogin, "new" };
        contentResolver.update(CloudContract.Notifications.CONTENT_URI(context), values, where, selectionArgs);
	}
	
	/**
	 * Looks the row up with the _id=? selection on the table URI. Returns null when the cursor is
	 * null or empty.
	 */
	private static CloudNotification getCloudNotification(Context context, long id){
		CloudNotification cloudNotification = null;
		ContentResolver contentResolver = context.getContentResolver();
		final Cursor c = contentResolver.query(DataQuery.CONTENT_URI(context),
            DataQuery.PROJECTION, DataQuery.SELECTION, new String[] { String.valueOf(id) }, null);
		if (c != null){
			try{
				if ( c.moveToFirst() ) {
					cloudNotification = CloudNotification.create(
							c.getString(DataQuery.COLUMN_TYPE),
							c.getString(DataQuery.COLUMN_STATUS),
							c.getString(DataQuery.COLUMN_SENDER),
							new Date(c.getLong(DataQuery.COLUMN_CREATED)),
							c.getString(DataQuery.COLUMN_TITLE),
							c.getString(DataQuery.COLUMN_BODY),
							c.getString(DataQuery.COLUMN_SOURCE_ID),
							c.getLong(DataQuery.COLUMN_ID),
							c.getInt(DataQuery.COLUMN_STATE)
							
					);

				}
			}finally {
				c.close();
			}
		}
		
		return cloudNotification;
	}

	/**
	 * Queues the status code and message for the row in the caller's batch. Nothing is written
	 * until the caller executes that batch.
	 */
	static void setTransactionSucceeded(
      Context context, long id, int statusCode, String statusMessage, BatchOperation batchOperation) {
        NotificationOperations noteOp = 
          NotificationOperations.updateExistingNotification(context, id, true, batchOperation);
        Uri itemUri = ContentUris.withAppendedId(CloudContract.Notifications.CONTENT_URI(context), id);
        noteOp.updateTransactionOnSuccess(statusCode, statusMessage, itemUri);
    }

	/**
	 * Queues the failure update in the caller's batch, which the caller must execute.
	 */
	static void setTransactionFailed(Context context, long id, BatchOperation batchOperation) {
        NotificationOperations noteOp = 
          NotificationOperations.updateExistingNotification(context, id, true, batchOperation);
        Uri itemUri = ContentUris.withAppendedId(CloudContract.Notifications.CONTENT_URI(context), id);
        noteOp.updateTransactionOnFailure(itemUri);
    }

	static void addNotification(
      Context context, String accountName, CloudNotification cloudNotification, 
      boolean inSync, BatchOperation batchOperation) {
        // Queues the insert into the batch. The row is written only when the batch is executed.
        NotificationOperations.createNewNotification(
            context, cloudNotification, accountName, inSync, batchOperation);
        
        if (!TextUtils.isEmpty(cloudNotification.getSourceId())) {
        }
    }

	/**
	 * Queues the content update for the row localId. When allowSourceIdChange is set, the server
	 * source id is queued first for the same row.
	 */
	static void updateNotification(Context context, ContentResolver contentResolver,
	  CloudNotification cloudNotification, boolean allowSourceIdChange, boolean inSync,
	  long localId, BatchOperation batchOperation) {
		NotificationOperations noteOp = 
		  NotificationOperations.updateExistingNotification(context, localId, inSync, batchOperation);
		//only update the source id if we are allowed to change it
		if (allowSourceIdChange) {
			Uri uri = ContentUris.withAppendedId(CloudContract.Notifications.CONTENT_URI(context), localId);
			noteOp.updateServerId(cloudNotification.getSourceId(), uri);
		}
		Uri itemUri = ContentUris.withAppendedId(CloudContract.Notifications.CONTENT_URI(context), localId);
        noteOp.updateCloudNotification(cloudNotification, itemUri);
	}

	/**
	 * Queues a delete of the row id in the caller's batch rather than deleting at once.
	 */
	private static void deleteNotification(Context context, long id, BatchOperation batchOperation) {
	  final Uri uri = ContentUris.withAppendedId(CloudContract.Notifications.CONTENT_URI(context), id);
	  batchOperation.add(NotificationOperations.newDeleteCpo(uri, true, true).build());
	}

	/**
	 * Returns the local _id of the first row whose source_id equals serverId, or 0 if there is
	 * none or the cursor is null.
	 */
	private static long lookupNotification(Context context, String serverId) {
        long id = 0;
        ContentResolver contentResolver = context.getContentResolver();
        final Cursor c = contentResolver.query(
          NotificationIdQuery.CONTENT_URI(context), NotificationIdQuery.PROJECTION, 
          NotificationIdQuery.SELECTION, new String[] { serverId }, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(NotificationIdQuery.COLUMN_ID);
                }
            } finally {
                c.close();
            }
        }
        return id;
    }

    /**
     * Column list and indexes shared by every query that builds a full CloudNotification.
     */
    private static interface DataQuery {
    	public static final String[] PROJECTION = {
    		"_id",
    		"source_id",
    		"state",
    		"type",
    		"status",
    		"sender",
    		"created",
    		"title",
    		"body",
        };
    	
       	/**
       	 * Each index is the position of its column in PROJECTION, so reordering either one without
       	 * the other makes the cursor getters read the wrong columns.
       	 */
       	static final int COLUMN_ID = 0;
    	static final int COLUMN_SOURCE_ID = 1;
    	static final int COLUMN_STATE = 2;
    	static final int COLUMN_TYPE = 3; 
    	static final int COLUMN_STATUS = 4; 
    	static final int COLUMN_SENDER = 5; 
    	static final int COLUMN_CREATED = 6; 
    	static final int COLUMN_TITLE = 7; 
    	static final int COLUMN_BODY = 8;

       	/**
       	 * Matches a single row by local id. It is used with the id as the only selection argument.
       	 */
       	static final String SELECTION = "_id=?";
       	
       	static Uri CONTENT_URI(Context context){ return CloudContract.Notifications.CONTENT_URI(context); }
    }
    
       /**
       * Constants for a query to find all dirty notifications
       */
    private interface DirtyQuery {

           /**
            * Differs from the plain notifications URI only by the caller_is_syncadapter=true query
            * parameter, which the provider receives with the query.
            */
           public static Uri CONTENT_URI(Context context){ 
           	return CloudContract.Notifications.CONTENT_URI(context).buildUpon()
                   .appendQueryParameter("caller_is_syncadapter", "true")
                   .build();
           }

           static final String[] PROJECTION = new String[] {
               "_id",
               "source_id",
               "state",
           };

           static final int COLUMN_ID = 0;
           static final int COLUMN_SERVER_ID = 1;

           /**
            * Selects rows of one account whose state is nonzero. The account login is bound to the
            * placeholder.
            */
           static final String SELECTION = "state<>0 AND account_name=?";
    }
    
	/**
	 * Query used to map a server source id to a local row id.
	 */
	private interface NotificationIdQuery {
        /**
         * Content provider URI for this table
         */
     	public static Uri CONTENT_URI(Context context){ 
          	return CloudContract.Notifications.CONTENT_URI(context); 
        }

    	public static final String[] PROJECTION = new String[] {
    		"_id",
        };

        static final int COLUMN_ID = 0;

        static final String SELECTION = "source_id=?";
    }
}
