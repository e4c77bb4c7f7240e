/*
 * Holds the names and helpers shared by the uploads content provider and its callers: the
 * authority suffix and paths that make up the content URIs, the database and table names, the
 * column names, two status codes with SQL fragments that test them, and the status ranges that
 * mark an upload as finished. The outer class and Impl have private constructors, so everything is
 * reached through static members.
 */
package com.pribetro.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract of the uploads provider (com.pribetro.providers.uploads.UploadProvider).
 */
public final class Uploads {

    private Uploads() {
    }

    public static final class Impl implements BaseColumns {

        private Impl() {
        }

        /**
         * The provider's authority is the package name with this suffix.
         */
        public static final String AUTHORITY_SUFFIX = ".uploads";

        /**
         * These are the paths the provider matches. Appending an upload's _id to PATH_MY_UPLOADS
         * addresses a single row.
         */
        public static final String PATH_MY_UPLOADS = "my_uploads";
        public static final String PATH_GROUP_BY_STATUS_AND_PARENT = "my_uploads_group_by_status_and_parent";

        /**
         * The table, also opened by name by UploadService.trimDatabase.
         */
        public static final String DATABASE_NAME = "uploads.db";
        public static final String TABLE_NAME = "uploads";

        /**
         * Columns
         */
        public static final String COLUMN_PARENT = "parent";
        public static final String COLUMN_DATA = "_data";
        public static final String COLUMN_MIME_TYPE = "mimetype";
        public static final String COLUMN_TITLE = "title";
        public static final String COLUMN_DESCRIPTION = "description";
        public static final String COLUMN_VISIBILITY = "visibility";
        public static final String COLUMN_CONTROL = "control";
        public static final String COLUMN_STATUS = "status";
        public static final String COLUMN_FAILED_CONNECTIONS = "numfailed";
        public static final String COLUMN_RETRY_AFTER_REDIRECT_COUNT = "method";
        public static final String COLUMN_LAST_READ = "lastread";
        public static final String COLUMN_TOTAL_BYTES = "total_bytes";
        public static final String COLUMN_CURRENT_BYTES = "current_bytes";
        public static final String COLUMN_DELETED = "deleted";
        public static final String COLUMN_MEDIAPROVIDER_URI = "mediaprovider_uri";
        public static final String COLUMN_ALLOWED_NETWORK_TYPES = "allowed_network_types";
        public static final String COLUMN_ALLOW_ROAMING = "allow_roaming";
        public static final String COLUMN_BYPASS_RECOMMENDED_SIZE_LIMIT = "bypass_recommended_size_limit";
        public static final String COLUMN_FILE_ID = "file_id";
        public static final String COLUMN_UPLOAD_URI = "upload_uri";
        public static final String COLUMN_CAMERA = "camera";

        /**
         * Status codes, as the pipeline writes them.
         */
        public static final int STATUS_PENDING = 190;
        /**
         * STATUS_PENDING is the column default for a new row. These codes fall inside the ranges
         * that isStatusCompleted and isStatusError test.
         */
        public static final int STATUS_SUCCESS = 200;

        /**
         * These are ready-made selection strings. The status is compared to a quoted literal, so
         * SQLNotStatusSuccess reads status<>'200'.
         */
        public static final String SQLNotDeleted = COLUMN_DELETED + "<>'1'";
        public static final String SQLStatusSuccess = COLUMN_STATUS + "='" + STATUS_SUCCESS + "'";
        public static final String SQLNotStatusSuccess = COLUMN_STATUS + "<>'" + STATUS_SUCCESS + "'";

        /**
         * All uploads of the app; append an upload's _id for that one upload.
         */
        public static Uri getContentUri(String packageName) {
            return Uri.parse("content://" + packageName + AUTHORITY_SUFFIX + "/" + PATH_MY_UPLOADS);
        }

        /**
         * Read-only: one row per (status, parent) pair of the rows the selection keeps.
         */
        public static Uri getContentUriGroupByStatusAndParent(String packageName) {
            return Uri.parse("content://" + packageName + AUTHORITY_SUFFIX + "/"
                    + PATH_GROUP_BY_STATUS_AND_PARENT);
        }

        /**
         * Success (2xx) and error (4xx, 5xx) statuses end an upload.
         */
        public static boolean isStatusCompleted(int status) {
            // For example, 190 (pending) gives false, while 200 and 404 give true. Codes 300 to
            // 399 count as neither success nor error.
            return (status >= 200 && status < 300) || isStatusError(status);
        }

        /**
         * The range is 400 to 599 inclusive.
         */
        public static boolean isStatusError(int status) {
            return status >= 400 && status < 600;
        }
    }
}
