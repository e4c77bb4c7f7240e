/*
 * Hosts the notifications screen layout and, when the user leaves it, marks one notification as
 * seen on a background thread. On Honeycomb and later this happens in onStop, unless the stop
 * comes from a configuration change such as rotation. Older versions lack
 * isChangingConfigurations, so there it happens on back press or on the up button instead.
 * markSeenNotifications asks the provider for the most recently created notification with status
 * "new" and, if it finds one, updates that row's status to "seen". Opening the screen also sends
 * an analytics view event.
 */
package com.lanvilor.activities;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.lanvilor.FileListActivity;
import com.lanvilor.app.R;
import com.lanvilor.provider.CloudContract;
import com.pribetro.Analytics;

/**
 * Notifications Activity.
 * Sets the status of the viewed notifications to "seen".
 */
public class CloudNotificationActivity extends SherlockFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cloud_notifications);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Analytics.sendEvent("notifications", "view", null, null);
    }

    @Override
    public void onStop() {
        // isChangingConfigurations exists from API 11; checking it keeps a rotation, where the
        // user is still on this screen, from marking the notification seen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && !this.isChangingConfigurations()) {
            markSeenNotifications();
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Pre-Honeycomb devices skip the onStop path, so the back key is one of the two exits that
        // mark the notification there; the up button below is the other.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            markSeenNotifications();
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (item.getItemId() == android.R.id.home) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                markSeenNotifications();
            }
            // Up goes explicitly to the file list instead of only finishing, then finishes so this
            // screen does not stay on the back stack.
            startActivity(new Intent(this, FileListActivity.class));
            finish();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Marks the newest "new" notification as "seen"
     */
    private void markSeenNotifications() {
        // The provider query and update run on a new thread so onStop and onBackPressed do not
        // wait on them; nothing joins the thread, so it can finish after the activity has stopped.
        new Thread(new Runnable() {

            @Override
            public void run() {
                long notificationId = getNewestNotificationId();
                // A result of -1 means the cursor was null or had no "new" rows, and then nothing
                // is updated.
                if (notificationId > 0) {
                    updateNotificationStatus(notificationId, "seen");
                }
            }
        }).start();
    }

    /**
     * Gets newest notification by SQL query
     * @return notification id, if no notifications with status "new" found returns -1
     */
    private long getNewestNotificationId() {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(NewestNotificationQuery.CONTENT_URI(this),
                NewestNotificationQuery.PROJECTION,
                NewestNotificationQuery.SELECTION,
                null,
                NewestNotificationQuery.ORDER_BY);
        if (cursor != null) {
            try {
                // Because of ORDER_BY "created DESC", the first row is the newest "new"
                // notification; with rows created at 100 and 200, the id of the one at 200 is
                // returned.
                if (cursor.moveToFirst()) {
                    return cursor.getLong(NewestNotificationQuery.COLUMN_ID);
                }
            } finally {
                // The finally block closes the cursor even when the id is returned early from
                // inside the try.
                cursor.close();
            }
        }
        return -1;
    }

    /**
     * Update notification status by id.
     */
    private void updateNotificationStatus(long id, String state) {
        ContentResolver resolver = getContentResolver();
        Uri uri = ContentUris.withAppendedId(CloudContract.Notifications
                .CONTENT_URI(this), id);
        assert uri != null;
        ContentValues cv = new ContentValues();
        // The row is addressed by the id appended to the URI, so no selection is passed and only
        // the status column changes.
        cv.put("status", state);
        resolver.update(uri, cv, null, null);
    }

    /**
     * Query parts used only by getNewestNotificationId; COLUMN_ID is 0 because "_id" is the first
     * and only projected column.
     */
    private static final class NewestNotificationQuery {
        public static final String[] PROJECTION = {
            "_id",
        };

        public static final String SELECTION = "status='new'";

        public static final String ORDER_BY = "created DESC";

        public static final int COLUMN_ID = 0;

        public static Uri CONTENT_URI(Context context) {
            return CloudContract.Notifications.CONTENT_URI(context);
        }
    }

}
