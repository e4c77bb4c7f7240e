/*
 * Static entry points that start SyncService with the matching action and extras, so callers never
 * build these intents themselves; the class also schedules and cancels a repeating retry alarm.
 * Each start call only queues work, which the service runs later on its own thread.
 */
package com.lanvilor.sync;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class SyncServiceHelper {

    /**
     * Both alarm methods build the same broadcast intent with request code 0, so
     * PendingIntent.getBroadcast returns a matching PendingIntent and cancel removes the alarm the
     * other method set.
     */
    private static final String ACTION_ALARM_RESTART_NETWORK_TRANSACTION = "com.lanvilor.action.ALARM_RESTART_NETWORK_TRANSACTION";

    private static final long NETWORK_TRANSACTION_RESTART_MILLIS = 30 * 1000;

    public static void getNewNotificationsFromServer(Context context) {
        context
                .startService(new Intent(context, SyncService.class)
                        .setAction(SyncService.ACTION_NOTIFICATIONS_GET_NEW));
    }

    public static void getNextNotificationsFromServer(Context context) {
        context
                .startService(new Intent(context, SyncService.class)
                        .setAction(SyncService.ACTION_NOTIFICATIONS_GET_NEXT));
    }

    public static void sendNotificationsToServer(Context context) {
        context
                .startService(new Intent(context, SyncService.class)
                        .setAction(SyncService.ACTION_NOTIFICATIONS_SYNC_TO_SERVER));
    }

    /**
     * Mark as seen all notifications until start from notification id.
     */
    public static void notificationsMarkSeen(Context context, String startFromId) {
        context
                .startService(new Intent(context, SyncService.class)
                        .setAction(SyncService.ACTION_NOTIFICATIONS_MARK_SEEN)
                        .putExtra(SyncService.EXTRA_START_FROM_ID, startFromId));
    }

    public static void setRestartNetworkTransactionAlarm(Context context,
                                                         long transactionFailureCount) {
        final Intent intent = new Intent(ACTION_ALARM_RESTART_NETWORK_TRANSACTION);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        final AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmMgr != null) {
            alarmMgr.cancel(pendingIntent);

            // The delay grows linearly with the failure count: 3 failures give 90,000 ms, so the
            // first broadcast fires 90 seconds from now and then repeats every 90 seconds.
            final long delay = NETWORK_TRANSACTION_RESTART_MILLIS * transactionFailureCount;
            final long startTime = System.currentTimeMillis() + delay;
            // RTC uses wall-clock time and does not wake a sleeping device; a due alarm is
            // delivered the next time the device wakes.
            alarmMgr.setRepeating(AlarmManager.RTC, startTime, delay, pendingIntent);
        }
    }

    public static void cancelRestartNetworkTransactionAlarm(Context context) {
        final Intent intent = new Intent(ACTION_ALARM_RESTART_NETWORK_TRANSACTION);
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);

        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * The credentials are passed as extras because the service unregisters with them rather than
     * with the stored account.
     */
    public static void unregisterFromGcm(Context context, String username, String password,
                                         String regId) {
        context
                .startService(new Intent(context, SyncService.class)
                        .setAction(SyncService.ACTION_GCM_UNREGISTER)
                        .putExtra(SyncService.EXTRA_USERNAME, username)
                        .putExtra(SyncService.EXTRA_PASSWORD, password)
                        .putExtra(SyncService.EXTRA_REG_ID, regId));
    }
}
