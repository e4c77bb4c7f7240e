package com.pribetro.account;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.lanvilor.lib.account.R;
import com.lanvilor.receiver.AlarmManagerBroadcastReceiver;
import com.pribetro.Client;

public class Utils {

    private static final String TAG = "AccountUtils";

    public static boolean isScreenSizeLarge() {
        int size = Resources.getSystem().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Where push can't be had, new notifications are fetched hourly by AlarmManagerBroadcastReceiver.
     */
    public static void setupGcmAlarm(Context context) {
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, AlarmManagerBroadcastReceiver.class), 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            alarmManager.setInexactRepeating(AlarmManager.RTC, System.currentTimeMillis(),
                    AlarmManager.INTERVAL_HOUR, pendingIntent);
        }
    }

    /**
     * Shows the screen's ad banner (R.id.ad_view, the ad stand-in's view) or hides it.
     */
    public static void updateAd(Activity activity, boolean show) {
        Log.d(TAG, activity.getClass().getSimpleName() + (show ? ": ads on" : ": ads off"));
        View adView = activity.findViewById(R.id.ad_view);
        if (adView != null) {
            adView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The server's message as the user sees it; without one, the network error.
     */
    public static String translateMessage(Context context, String message) {
        return TextUtils.isEmpty(message) ? context.getString(R.string.network_error) : message;
    }

    /**
     * A client error means the server's answer could not be had or read.
     */
    public static String getClientExceptionMessage(Context context, Client.ClientException e) {
        Log.w(TAG, "Client error", e);
        return context.getString(R.string.network_error);
    }
}
