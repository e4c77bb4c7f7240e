/*
 * Implements SystemFacade with live Android services, all reached through the Context given to the
 * constructor: the clock, the active network's type and roaming state, broadcasts, activity
 * starts, notifications and thread starts. Both mobile size limits come back null, which the
 * interface defines as no limit.
 */
package com.pribetro.providers.uploads;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

class RealSystemFacade implements SystemFacade {
    private Context mContext;
    private NotificationManager mNotificationManager;

    public RealSystemFacade(Context context) {
        mContext = context;
        // The notification manager is looked up once here and reused by postNotification and
        // cancelNotification.
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public Integer getActiveNetworkType() {
        ConnectivityManager connectivity =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return null;
        }
        NetworkInfo activeInfo = connectivity.getActiveNetworkInfo();
        // A network that exists but is not connected counts as none, so callers get null.
        if (activeInfo == null || !activeInfo.isConnected()) {
            return null;
        }
        return activeInfo.getType();
    }

    @Override
    public boolean isNetworkRoaming() {
        Integer type = getActiveNetworkType();
        // Roaming is reported only while the active connection is mobile. On any other network, or
        // with no connection, the answer is false without asking the telephony service.
        if (type == null || type.intValue() != ConnectivityManager.TYPE_MOBILE) {
            return false;
        }
        TelephonyManager telephony =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        return telephony != null && telephony.isNetworkRoaming();
    }

    @Override
    public Long getMaxBytesOverMobile() {
        return null;
    }

    @Override
    public Long getRecommendedMaxBytesOverMobile() {
        return null;
    }

    @Override
    public void sendBroadcast(Intent intent) {
        mContext.sendBroadcast(intent);
    }

    @Override
    public void startActivity(Intent intent) {
        mContext.startActivity(intent);
    }

    @Override
    public void postNotification(long id, Notification notification) {
        // The long id is narrowed to int for NotificationManager. cancelNotification narrows the
        // same way, so the same id removes what was posted.
        mNotificationManager.notify((int) id, notification);
    }

    @Override
    public void cancelNotification(long id) {
        mNotificationManager.cancel((int) id);
    }

    @Override
    public void startThread(Thread thread) {
        thread.start();
    }
}
