package com.lanvilor.receiver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands GCM push messages to GcmIntentService, holding a wake lock until it completes them.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    private static final String GCM_INTENT_SERVICE = "com.lanvilor.service.GcmIntentService";

    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName comp = new ComponentName(context.getPackageName(), GCM_INTENT_SERVICE);
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);
    }
}
