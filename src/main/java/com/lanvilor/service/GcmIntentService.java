package com.lanvilor.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lanvilor.FileListActivity;
import com.lanvilor.app.R;
import com.lanvilor.receiver.GcmBroadcastReceiver;
import com.lanvilor.sync.SyncServiceHelper;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.pribetro.Account;
import com.pribetro.Preferences;

/**
 * Handles GCM messages delivered by GcmBroadcastReceiver; every path must end with
 * completeWakefulIntent so the wake lock taken by the receiver is released.
 */
public class GcmIntentService extends IntentService {
	// notification id
	public static final int NOTIFICATION_ID = 888;
	protected NotificationManager mNotificationManager;
	
	private static final String EXTRA_TYPE = "type";
	private static final String GCM_TYPE_NOTIFICATION = "notification";
	
	private static final String TAG = "GcmIntentService";
	
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Without an account no message is processed, but the wake lock is still released before
		// returning.
		Account account = Preferences.getPreferences(this).getAccount();
		if (account == null) {
			Log.i(TAG, "Account should be created to handle GCM push notificaions.");
			// Release the wake lock provided by the WakefulBroadcastReceiver.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
			return;
		}
		
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Empty or missing extras skip all handling; the wake lock release below still runs.
		if (extras != null && !extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that GCM will be extended in the
			 * future with new message types, just ignore any message types you're not interested in, or
			 * that you don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				sendNotification("Send error: " + extras.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				sendNotification("Deleted messages on server: " + extras.toString());
				// If it's a regular GCM message, do some work.
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				Log.i(TAG, "Received: " + extras.toString());
				
				// Only messages whose "type" extra equals "notification" trigger a fetch from the
				// server; other regular messages are only logged.
				String type = extras.getString(EXTRA_TYPE);
				if ((type != null) && type.equals(GCM_TYPE_NOTIFICATION)) {
					SyncServiceHelper.getNewNotificationsFromServer(this);
				}
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Every call reuses NOTIFICATION_ID, so a newer error notification replaces the previous one.
	 */
	private void sendNotification(String msg) {
		mNotificationManager = (NotificationManager) this
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, FileListActivity.class), 0);

		NotificationCompat.Builder builder;

		builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.ic_stat_gcm)
				.setContentTitle("GCM Notification")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
				.setContentText(msg);
		builder.setContentIntent(contentIntent);

		mNotificationManager.notify(NOTIFICATION_ID, builder.build());
	}
}
