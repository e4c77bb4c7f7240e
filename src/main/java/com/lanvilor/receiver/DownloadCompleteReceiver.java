/*
 * Reacts to two DownloadManager broadcasts: a notification click opens the Welcome screen in a new
 * task, and a finished download starts DownloadQueueService with that download's id.
 */
package com.lanvilor.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvilor.service.DownloadQueueService;
import com.pribetro.account.Welcome;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (action.equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            context.startActivity(new Intent(context, Welcome.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else if (action.equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            // A missing id extra yields 0, and that 0 is still forwarded to the service under
            // extra_download_id.
            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
            context.startService(new Intent(context, DownloadQueueService.class)
                            .putExtra("extra_download_id", downloadId)
            );
        }

    }

}
