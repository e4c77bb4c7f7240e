package com.lanvilor.provider;

import android.content.Context;
import android.net.Uri;
import android.provider.BaseColumns;

import com.lanvilor.lib.account.R;

public class CloudContract {

    private static final String SCHEME = "content://";

    /**
     * Extra for get next portion of notifications
     */
    public static final String GET_NEXT_DATA = "get_next_data";

    /**
     * Extra true when we want to tell the caller is sync adapter;
     */
    public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";

    /**
     * Extra true when we want to tell uri interact with notifications response
     */
    public static final String NOTIFICATION_ACTION = "notification_action";

    /**
     * Returns the authority of the CloudContract Content Provider
     */
    public static String AUTHORITY(final Context context) {
        return context.getString(R.string.provider_authority);
    }

    public static Uri AUTHORITY_URI(final Context context) {
        return Uri.parse(SCHEME + AUTHORITY(context));
    }

    private static Uri CONTENT_ID_URI_BASE(final Context context, String contentPath) {
        return Uri.parse(SCHEME + AUTHORITY(context) + contentPath);
    }

    private static Uri CONTENT_ID_URI_PATTERN(final Context context, String contentPath) {
        return Uri.parse(SCHEME + AUTHORITY(context) + contentPath + "#");
    }
    /**
     * Synchronization State Columns provide state management for
     * network syncs and a generic transaction key.
     */
    public interface SyncColumns {

        /**
         * The account this record belongs to
         */
        String ACCOUNT_NAME = "account_name";

        /**
         * The source identifier used to uniquely identify this record from the record source
         */
        String SOURCE_ID = "source_id";

        /**
         * The synchronization state of this record with the cloud source
         */
        String STATE = "state";

        /**
         * Transaction identifier for inserting this record in to the cloud datastore
         */
        String TRANSACTION = "_transaction";

        /**
         * Result of committing this record in to the cloud datastore (success, failure, etc)
         */
        String TRANSACTION_RESULT = "transaction_result";

        /**
         * Text describing the result of committing this record in to the cloud datastore
         */
        String TRANSACTION_RESULT_TEXT = "transaction_result_text";

        /**
         * Failure count for consecutive network transactions that fail to recover
         */
        String TRANSACTION_FAILURE_COUNT = "transaction_failure_count";
    }

    protected interface NotificationColumns {
        /**
         * The notification type
         * <P>Type: TEXT</P>
         */
        String TYPE = "type";

        /**
         * The status of the notification
         * <P>Type: TEXT</P>
         */
        String STATUS = "status";

        /**
         * The notification sender
         * <P>Type: TEXT</P>
         */
        String SENDER = "sender";

        /**
         * Time the notification was created
         * <P>Type: INTEGER</P>
         */
        String CREATED = "created";

        /**
         * Notification title
         * <P>Type: TEXT</P>
         */
        String TITLE = "title";

        /**
         * Notification body
         * <P>Type: TEXT</P>
         */
        String BODY = "body";
    }

    /**
     * <p>Contract of the notifications table</p>
     */
    public static class Notifications implements BaseColumns, SyncColumns, NotificationColumns {

        private static final String SCHEME = "content://";

        /**
         * The name of the table for the CloudProvider
         */
        static final String TABLE_NAME = "notifications";

        /**
         * The table path
         */
        private static final String PATH_NOTIFICATIONS = "/notifications";

        /**
         * The notification ID path
         */
        private static final String PATH_NOTIFICATION_ID = PATH_NOTIFICATIONS + "/";

        /**
         * The notification ID path position
         * <ul>
         * <li>path 0 = table name</li>
         * <li>path 1 = Notification ID</li>
         * </ul>
         */
        public static final int NOTIFICATION_ID_PATH_POSITION = 1;

        /**
         * The content URI for this table.
         */
        public static Uri CONTENT_URI(final Context context) {
            return Uri.withAppendedPath(CloudContract.AUTHORITY_URI(context), TABLE_NAME);
        }

        /**
         * The content URI base for a single notification. Callers must
         * append a numeric notification id to this Uri to retrieve a notification
         */
        public static Uri CONTENT_ID_URI_BASE(final Context context) {
            return CloudContract.CONTENT_ID_URI_BASE(context, PATH_NOTIFICATION_ID);
        }

        /**
         * The content URI match pattern for a single notification, specified by its ID. Use this to match
         * incoming URIs or to construct an Intent.
         */
        public static Uri CONTENT_ID_URI_PATTERN(final Context context) {
            return CloudContract.CONTENT_ID_URI_PATTERN(context, PATH_NOTIFICATION_ID);
        }

        /**
         * Use this in class methods to prevent instantiation.
         */
        private Notifications() {
        }

        /**
         * The MIME type of {@link #CONTENT_URI} providing a directory of notifications.
         */
        public static final String CONTENT_TYPE = "vnd.android.cursor.dir/com.lanvilor.notification";

        /**
         * The MIME type of a {@link #CONTENT_URI} sub-directory of a single notification.
         */
        public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/com.lanvilor.notification";

        /**
         * The default sort order for this table
         */
        public static final String DEFAULT_SORT_ORDER = "created DESC";
    }

}
