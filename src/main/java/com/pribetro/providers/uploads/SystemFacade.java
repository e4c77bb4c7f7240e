package com.pribetro.providers.uploads;

import android.app.Notification;
import android.content.Intent;

/**
 * What the upload service, threads and notifications need from the system.
 */
interface SystemFacade {
    /**
     * @see System#currentTimeMillis()
     */
    long currentTimeMillis();

    /**
     * @return Network type (as in ConnectivityManager.TYPE_*) of the active connection, or null
     * when there is none.
     */
    Integer getActiveNetworkType();

    /**
     * @see android.telephony.TelephonyManager#isNetworkRoaming
     */
    boolean isNetworkRoaming();

    /**
     * @return Largest upload size (bytes) over a mobile network, or null when there is no limit.
     */
    Long getMaxBytesOverMobile();

    /**
     * @return Recommended largest upload size (bytes) over a mobile network, or null when there
     * is none.
     */
    Long getRecommendedMaxBytesOverMobile();

    void sendBroadcast(Intent intent);

    void startActivity(Intent intent);

    void postNotification(long id, Notification notification);

    void cancelNotification(long id);

    void startThread(Thread thread);
}
