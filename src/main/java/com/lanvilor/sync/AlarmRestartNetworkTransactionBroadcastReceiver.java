package com.lanvilor.sync;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Intent receiver for alarm which cause network transaction
 */
public class AlarmRestartNetworkTransactionBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Receive broadcast intent
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		SyncServiceHelper.sendNotificationsToServer(context);
	}

}
