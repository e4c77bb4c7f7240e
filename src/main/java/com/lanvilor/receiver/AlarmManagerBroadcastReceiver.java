/*
 * Receives the alarm broadcast and passes its context to SyncServiceHelper to fetch new
 * notifications from the server; the receiver does nothing else.
 */
package com.lanvilor.receiver;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lanvilor.sync.SyncServiceHelper;

/**
 * New Notifications alarm receiver.
 */
public class AlarmManagerBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SyncServiceHelper.getNewNotificationsFromServer(context);
    }

}
