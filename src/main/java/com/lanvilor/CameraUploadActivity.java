/*
 * Shows a screen for switching on automatic camera upload, and closes at once when no stored
 * account exists. The turn-on button enables upload directly. When a resource flag requires
 * verification and the cached account is unverified, it first shows a progress dialog that fetches
 * account info and answers through onAccountInfoReceived. Enabling saves the upload state and two
 * default shared preferences (start date and network type), then finishes with RESULT_OK. Cancel
 * and back record a cancel event and leave. The network-type choice is hidden on devices without
 * telephony, and that hidden state later decides whether a network type is stored.
 */
package com.lanvilor;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.lanvilor.app.R;
import com.lanvilor.core.Utils;
import com.lanvilor.dialog.AccountGetInfoProgressDialogFragment;
import com.lanvilor.dialog.AccountVerificationRequiredDialogFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.pribetro.Account;
import com.pribetro.AccountInfo;
import com.pribetro.Preferences;

public class CameraUploadActivity extends FragmentActivity implements
		AccountGetInfoProgressDialogFragment.OnAccountInfoReceivedListener {
	public static final int REQUEST_CODE_CAMERA_UPLOAD = 1;
	/**
	 * Loaded once in onCreate; the button listeners read it without a null check, which holds
	 * because a null account finishes the activity before any button is wired.
	 */
	private Account mAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccount = Preferences.getPreferences(this).getAccount();
		if (mAccount == null) {
			// Without an account the layout is never set, so no listener that dereferences
			// mAccount can ever run.
			finish();
		} else {
			setContentView(R.layout.activity_camera_upload);
			// Single-panel configurations are locked to portrait; two-panel ones keep whatever
			// orientation the system gives.
			if (!Utils.supportsTwoPanelsMode(this.getResources().getConfiguration())) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			}
			
			TextView textViewDescription = (TextView) findViewById(R.id.textViewDescription);
			textViewDescription.setText(getString(R.string.camera_upload_screen_description, getString(R.string.app_name)));
			
			Button buttonTurnOn = (Button) findViewById(R.id.buttonTurnOn);
			buttonTurnOn.setOnClickListener(new ButtonTurnOnListener());		
			
			Button buttonCancel = (Button) findViewById(R.id.buttonCancel);
			buttonCancel.setOnClickListener(new ButtonCancelListener());
			
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// A missing telephony service is treated the same as a device with no phone radio: the
			// network-type row is hidden.
			if (tm == null) {
				hideNetworkTypeWidgets();
			} else {
				// if phone doesn't support call functionality - hide network type ui.
				int phoneType = tm.getPhoneType();
				if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
					hideNetworkTypeWidgets();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back records a cancel event after the default handling and sets no result itself, so the
		// caller gets the platform default of RESULT_CANCELED.
		super.onBackPressed();
		trackCameraUploadEvent(false);
	}
	
	/**
	 * Hides both the radio group and its label; turnOnCameraUpload later tests the group's
	 * visibility to decide whether to store or remove the network type.
	 */
	private void hideNetworkTypeWidgets() {
		RadioGroup radioGroupNetworkType = (RadioGroup) findViewById(R.id.radioGroupNetworkType);
		radioGroupNetworkType.setVisibility(View.GONE);
		View textViewNetworkType = findViewById(R.id.textViewNetworkType);
		textViewNetworkType.setVisibility(View.GONE);
	}
	
	private class ButtonCancelListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			trackCameraUploadEvent(false);
			CameraUploadActivity.this.setResult(Activity.RESULT_CANCELED);
			CameraUploadActivity.this.finish();		
		}		
	}
	
	private class ButtonTurnOnListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Verification matters only when this boolean resource is true; a cached verified
			// account skips the info fetch and enables upload straight away.
			boolean verificationRequired = getResources().getBoolean(R.bool.camera_upload_account_verification_required);
			if (verificationRequired && !mAccount.isVerified()) {
				checkAccountIsVerified();
			} else {
				turnOnCameraUpload();
			}
		}
	}

	@Override
	public void onAccountInfoReceived(AccountInfo accountInfo) {
		if (accountInfo.isVerified()) {
			turnOnCameraUpload();
		} else {
			AccountVerificationRequiredDialogFragment dialog = AccountVerificationRequiredDialogFragment.newInstance(R.string.upload_verification_required);
			dialog.show(getSupportFragmentManager(), "upload_verification_reqiured_alert");
		}
	}

	private void checkAccountIsVerified() {
		AccountGetInfoProgressDialogFragment dialog = AccountGetInfoProgressDialogFragment.newInstance(R.string.upload_verification_progress);
		dialog.show(getSupportFragmentManager(), "account_verification_progress_dialog");
	}
	
	private void turnOnCameraUpload() {
		trackCameraUploadEvent(true);
		AQuery aq = new AQuery(this);
		CheckBox checkBoxUploadExisting = (CheckBox) findViewById(R.id.checkBoxUploadExisting);
		RadioGroup radioGroupNetworkType = (RadioGroup) findViewById(R.id.radioGroupNetworkType);
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		
		// The upload state and the "upload always" checkbox are saved through
		// AppPreferenceActivity, separately from the editor below, which is committed only at the
		// end.
		AppPreferenceActivity.setCameraUploadState(this, true, aq.id(R.id.checkBoxUploadAlways).isChecked());
		
		// With "upload existing" checked the start-date key is removed; otherwise the current time
		// in milliseconds is stored as the start date.
		if (checkBoxUploadExisting.isChecked()) {
			editor.remove("camera_upload_from_date");
		} else {
			editor.putLong("camera_upload_from_date", System.currentTimeMillis());
		}
		
		if (radioGroupNetworkType.getVisibility() != View.GONE) {
			int radioId = radioGroupNetworkType.getCheckedRadioButtonId();
			String networkType = null;
			Resources res = getResources();
			// Index 0 of the values array is written for the Wi-Fi button and index 1 for the
			// any-network button; with neither checked, networkType stays null and null is passed
			// to putString.
			if (radioId == R.id.radioNetworkWiFi) {
				networkType = res.getStringArray(R.array.camera_upload_network_type_values)[0];
			} else if (radioId == R.id.radioNetworkAny) {
				networkType = res.getStringArray(R.array.camera_upload_network_type_values)[1];
			}
			editor.putString("camera_upload_network_type", networkType);
		} else {
			editor.remove("camera_upload_network_type");
		}
		
		// commit writes synchronously, so the preferences are on disk before RESULT_OK is set and
		// the activity finishes.
		editor.commit();
		
		setResult(Activity.RESULT_OK);
		finish();
	}
	
	/**
	 * true sends the "turn_on_button" label and false sends "cancel_button"; an
	 * IllegalStateException from the tracker is printed and swallowed, so a tracking failure never
	 * stops the button's action.
	 */
	private void trackCameraUploadEvent(boolean turnOnState) {
		try {
			Tracker myTracker = EasyTracker.getTracker();
			if (myTracker != null) {
				myTracker.sendEvent("camera_upload_action",
						"button_press",
						turnOnState ? "turn_on_button" : "cancel_button",
						null);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}
}
