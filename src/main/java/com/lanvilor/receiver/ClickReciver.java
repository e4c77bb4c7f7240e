/*
 * Turns a click broadcast into a launch of UploadingFragmentActivity, copying the boolean
 * extra_camera flag, which is false when absent.
 */
package com.lanvilor.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanvilor.UploadingFragmentActivity;

public class ClickReciver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent clickIntent) {
		Intent intent = new Intent(context, UploadingFragmentActivity.class);
		// A receiver's context has no activity task, so starting an activity from here requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("extra_camera", clickIntent.getBooleanExtra("extra_camera", false));
		context.startActivity(intent);
	}
}
