/*
 * Builds and posts one status-bar notification that sums up new cloud notifications, and removes
 * it again. The constructor looks up the NotificationManager once. updateNotification turns a
 * non-empty list into an inbox-style notification whose tap opens CloudNotificationActivity.
 * clearNotifications cancels it under the same fixed id.
 */
package com.lanvilor.sync;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.lanvilor.activities.CloudNotificationActivity;
import com.lanvilor.app.R;
import com.lanvilor.client.CloudNotification;

import java.text.DateFormat;
import java.util.List;

/**
 * The system notification telling of the new cloud notifications; opens the notifications screen.
 */
public class SystemNotification {

    /**
     * Fixed id shared by updateNotification and clearNotifications, so each new post replaces the
     * previous one instead of stacking, and cancel removes exactly that one.
     */
    private static final int NOTIFICATION_ID = 1001;

    private final Context mContext;
    private final NotificationManager mNotificationManager;

    public SystemNotification(Context context) {
        mContext = context;
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static DateFormat getDateFormat() {
        // Builds a new DateFormat on every call, with a medium date and a short time in the
        // default locale.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
    }

    public void updateNotification(List<CloudNotification> newItems) {
        // The list must hold at least one item, because get(0) throws on an empty list; the first
        // item supplies the icon, the collapsed text and the timestamp.
        final CloudNotification newest = newItems.get(0);
        final int count = newItems.size();

        final PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0,
                new Intent(mContext, CloudNotificationActivity.class), 0);

        final NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
        // Adds one inbox line per item, in list order, for the expanded view.
        for (CloudNotification item : newItems) {
            style.addLine(item.getTitle());
        }

        // The title takes the plural string chosen for count and also passes count as its format
        // argument, so 3 items give the plural text filled in with 3.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(CloudNotification.getImageForNotificationType(newest.getType()))
                .setContentTitle(mContext.getResources().getQuantityString(
                        R.plurals.cloud_notification_new_count, count, count))
                .setContentText(newest.getTitle())
                .setNumber(count)
                .setStyle(style)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // With no creation date the builder keeps its default time.
        if (newest.getCreated() != null) {
            builder.setWhen(newest.getCreated().getTime());
        }

        mNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public void clearNotifications() {
        mNotificationManager.cancel(NOTIFICATION_ID);
    }
}
