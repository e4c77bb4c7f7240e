/*
 * Builds and drives the app's settings screen: it loads the preference layout, fills account,
 * plan, trial-expiry, version and link entries from the default SharedPreferences, and routes
 * clicks to dialogs or child activities. Camera-upload on/off state lives in shared preferences
 * together with the UploadManager process id, and the static helpers let other code read and write
 * it. updateCameraUploadPreferenceCategory is the one place that rebuilds the camera-upload
 * section. It runs on create, after the switch changes, on a broadcast, and when the network-type
 * preference changes. Password change and account refresh are asynchronous: a non-cancelable
 * progress dialog stays up until ClientCallbackReceiver gets the matching result broadcast.
 */
package com.lanvilor;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.lanvilor.app.R;
import com.lanvilor.core.Controller;
import com.lanvilor.core.Utils;
import com.lanvilor.fragment.ReportByEmailFragment;
import com.lanvilor.service.CameraUploadService;
import com.pribetro.Account;
import com.pribetro.Preferences;
import com.pribetro.account.BillingActivity;
import com.pribetro.app.UploadManager;

public class AppPreferenceActivity extends PreferenceActivity implements View.OnClickListener {

	/**
	 * Result code returned to the caller when the user confirms removing the device; it differs
	 * from RESULT_OK (-1) and RESULT_CANCELED (0).
	 */
	public static final int RESULT_EXIT_ACCOUNT = 1;

	/**
	 * Request code for the billing activity; its result is handled in onActivityResult, separately
	 * from the request codes 0 (download folder) and 1 (camera upload setup).
	 */
	public static final int REQUEST_CODE_IN_APP_BILLING = 2;
	
	/**
	 * Stores the UploadManager process id that was current when camera upload was last switched;
	 * getCameraUploadState compares it with the live id.
	 */
	public static final String PREFERENCES_PID = "key_process_id";

	/**
	 * Ids passed to showDialog; onCreateDialog maps each one to its builder, and the framework
	 * caches the built dialog per id.
	 */
	private static final int DIALOG_CONFIRM_REMOVE_DEVICE = 0;
	private static final int DIALOG_CHANGE_PASSWORD = 1;
	private static final int DIALOG_CHANGE_PASSWORD_PROGRESS = 2;
	private static final int DIALOG_GET_ACCOUNT_INFO_PROGRESS = 3;
	private static final int DIALOG_MESSAGE_SUBSCRIPTION_PENDING = 4;

	/**
	 * Keys of preferences declared in the XML layout, used with findPreference and, for the login
	 * and network type, also read from SharedPreferences.
	 */
	private static final String CAMERA_UPLOAD_SWITCH = "camera_upload_switch";
	private static final String CAMERA_UPLOAD_NETWORK_TYPE = "camera_upload_network_type";
	private static final String ACCOUNT_USER_NAME = "login";
	private static final String ACCOUNT_CHANGE_PASSWORD = "account_password";
	private static final String ACCOUNT_EXIT = "remove_from_device";
	private static final String ACCOUNT_PLAN = "account_plan";	
	private static final String ACCOUNT_EXPIRES_IN = "account_expires_in";
	private static final String APPLICATION_REPORT_PROBLEM = "application_report_problem";
	private static final String APPLICATION_VERSION = "application_version";
	private static final String ADS_SDK_VERSION = "ad_sdk_version";
	private static final String APPLICATION_CONTACTS_PAGE = "application_contacts";
	private static final String APPLICATION_HELP_PAGE = "application_help";
    private static final String APPLICATION_TRUSTe_LABEL = "application_truste";
	
	public static final String PREFERENCES_KEY_CAMERA_UPLOAD_ENABLED = "camera_upload_upload";
	public static final String PREFERENCES_KEY_CAMERA_UPLOAD_ALWAYS_ENABLED = "camera_upload_always_upload";
	public static final String PREFERENCES_KEY_UPLOAD_NETWORK_TYPE = "camera_upload_network_type";
	public static final String PREFERENCES_KEY_UPLOAD_FROM_DATE = "camera_upload_from_date";
	public static final String PREFERENCES_KEY_VIDEO_IGNORE_LIST = "camera_upload_video_ignore_list";
	public static final String PREFERENCES_KEY_IMAGES_IGNORE_LIST = "camera_upload_images_ignore_list";
	public static final String PREFERENCES_KEY_DOWNLOAD_DIR_LOCATION = "download_dir_location";
    public static final String PREFERENCES_KEY_DOWNLOAD_DIR_ASK_LOCATION = "download_dir_ask";

    private Controller mController;

    /**
     * Keeps the stored "always" flag unchanged, so callers that only toggle the switch do not
     * reset it.
     */
    public static void setCameraUploadState(Context context, boolean state) {
        boolean always = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFERENCES_KEY_CAMERA_UPLOAD_ALWAYS_ENABLED, false);
    	setCameraUploadState(context, state, always);
    }

    /**
     * Sets a flag in the default preferences; getCameraUploadState sets it when it turns off
     * camera upload while camera items are still counted.
     */
    public static void setCameraNotify(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = prefs.edit();
		e.putBoolean("preference key camera directiry notify", true);
		e.commit();
    }

	/**
	 * Writes the enabled and always flags together with the current process id in one commit, so a
	 * later getCameraUploadState in the same process sees the id match.
	 */
	public static void setCameraUploadState(Context context, boolean state, boolean always) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor e = prefs.edit();		
		e.putBoolean(PREFERENCES_KEY_CAMERA_UPLOAD_ENABLED, state);
		e.putBoolean(PREFERENCES_KEY_CAMERA_UPLOAD_ALWAYS_ENABLED, always);
		e.putInt(PREFERENCES_PID, UploadManager.getInstance( context ).getPID() );
		e.commit();
	}
	
	/**
	 * Reports whether camera upload is on, and may change state while doing so. A stored "enabled"
	 * only counts if "always" is set or the stored process id equals the current one. Otherwise
	 * camera uploads are cancelled and the state is written back as off. It therefore returns
	 * false on a process id mismatch even though the flag was true.
	 */
	public static boolean getCameraUploadState(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (prefs.getBoolean(PREFERENCES_KEY_CAMERA_UPLOAD_ENABLED, false)) {
			if ( prefs.getBoolean(PREFERENCES_KEY_CAMERA_UPLOAD_ALWAYS_ENABLED, false)
					|| prefs.getInt( PREFERENCES_PID, 0 ) == UploadManager.getInstance( context ).getPID() )
				return true;
			else {
				// When a pending camera count is above zero at the moment of switching off, the
				// notify flag is set before the uploads are cancelled.
				int count = UploadManager.getInstance( context ).getCamCount();
				if(count > 0) {
					setCameraNotify(context);
				}
				UploadManager.getInstance( context ).cancelCamera();
				setCameraUploadState(context, false);
			}
		} 
		
		return false;
	}
		
	/**
	 * Registered in onStart and unregistered in onStop, so it only reacts to preference changes
	 * while the screen is started.
	 */
	private PreferenceListener mPreferenceListener = new PreferenceListener();
	UpdateCameraUploadPreferenceCategoryReceiver updateCameraUploadPreferenceCategoryReceiver;
	/**
	 * Held in a field because updateCameraUploadPreferenceCategory removes this preference from
	 * its category, after which findPreference can no longer find it to add it back.
	 */
	private Preference mPrefCameraUploadNetworkType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mController = Controller.getInstance( this );
		
		// The receiver registers itself in its constructor, so it is live from onCreate until the
		// unregister in onDestroy.
		mReceiver = new ClientCallbackReceiver();		
		
		setTitle(getString(R.string.settings_title, getString(R.string.app_name)));		
		
		addPreferencesFromResource(R.xml.preferences);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The flag is removed before the dialog is shown, so the subscription-pending message
		// appears only once.
		if (prefs.getBoolean("subscription_pending", false)) {
			prefs.edit().remove("subscription_pending").commit();
			
			showDialog(DIALOG_MESSAGE_SUBSCRIPTION_PENDING);
		}
		
		Preference preference = findPreference(ACCOUNT_USER_NAME);
		assert preference != null;
		
		// A locked account shows the login as title and a locked notice as summary; otherwise the
		// login becomes the summary and the XML title stays.
		if (prefs.getBoolean("account_is_locked", false)) {
			preference.setTitle(prefs.getString(ACCOUNT_USER_NAME, "Unknown"));
			preference.setSummary(getString(R.string.account_locked));
		} else {
			preference.setSummary(prefs.getString(ACCOUNT_USER_NAME, "Unknown"));
		}

		preference = findPreference(ACCOUNT_PLAN);
		if (preference != null) {
			// Trial gets a summary plus the upgrade button widget, and premium gets a summary
			// only. Any other account has the plan row removed from the account category.
			boolean isTrial = prefs.getBoolean("account_trial", false);
			boolean isPremium = prefs.getBoolean("account_premium", false);
			
			if (isTrial) {
				preference.setSummary(R.string.current_plan_trial);
				preference.setWidgetLayoutResource(R.layout.upgrade_account_button);
			} else if (isPremium) {
				preference.setSummary(getString(R.string.current_plan_premium));
			} else {
				PreferenceCategory category = (PreferenceCategory)findPreference("category_account");
				category.removePreference(preference);
			}
		}
		
		preference = findPreference(ACCOUNT_EXPIRES_IN);
        if (preference != null) {
			boolean removePreference = true;			
			boolean isTrial = prefs.getBoolean("account_trial", false);
			if (isTrial) {
				// The remaining time is the expiration minus the current time shifted by the
				// stored server offset. If the expiration or the offset is 0, or the result is not
				// positive, the row is removed. Example: 129,600,000 ms left is 1.5 days, and
				// Math.round gives 2.
				long expirationDate = prefs.getLong("expirationDate", 0);
				if (expirationDate != 0) {
					long timestampDiff = prefs.getLong("rest_timestamp_diff", 0);
					if (timestampDiff != 0) {
						long expiresIn = expirationDate - (System.currentTimeMillis() - timestampDiff);
						if (expiresIn > 0) {
							long days = Math.round(expiresIn / 60000.0 / 60.0 / 24.0);
							preference.setSummary(getString(R.string.settings_item_account_expires_in_summary, String.valueOf(days)));
							removePreference = false;
						}
					}
				}
			}
			
			if (removePreference) {
				PreferenceCategory category = (PreferenceCategory) findPreference("category_account");
				category.removePreference(preference);
			}
		}
		
		preference = findPreference(ACCOUNT_EXIT);
		assert preference != null;
		preference.setTitle(getString(R.string.settings_item_remove_device, getString(R.string.app_base_name)));

		preference = findPreference(APPLICATION_VERSION);
		assert preference != null;
		preference.setTitle(getString(R.string.settings_item_about_application, getString(R.string.app_name)));
		preference.setSummary(Account.getVersionNumber(this));				
		
		preference = findPreference(ADS_SDK_VERSION);
		assert preference != null;
		// A null ad SDK version removes the row from the application category instead of showing
		// an empty summary.
		String adSdkVersion = Utils.getAdclientSdkVersion();
		if (adSdkVersion != null) {
			preference.setTitle(R.string.settings_ads_sdk);
			preference.setSummary(adSdkVersion);
		} else {
			PreferenceCategory category = (PreferenceCategory) findPreference("category_application");
			category.removePreference(preference);
		}
		
		preference = findPreference(APPLICATION_CONTACTS_PAGE);
		assert preference != null;
		// Attaching an Intent makes the default preference click handling open the URL in a
		// viewer; no click code is needed here.
		preference.setIntent(new Intent().
    			setAction(Intent.ACTION_VIEW).
    			setData(Uri.parse(getString(R.string.app_contact_url))));
		
		preference = findPreference(APPLICATION_HELP_PAGE);
		if (preference != null) {
			preference.setIntent(new Intent().
					setAction(Intent.ACTION_VIEW).
					setData(Uri.parse(getString(R.string.app_help_url))));	
		}

        preference = findPreference(APPLICATION_REPORT_PROBLEM);
        if (preference != null) {
            preference.setIntent(new Intent(this, ReportByEmailFragment.ReportByEmailActivity.class));
        }

        preference = findPreference(APPLICATION_TRUSTe_LABEL);
        if (preference != null) {
            preference.setIntent(new Intent().
                    setAction(Intent.ACTION_VIEW).
                    setData(Uri.parse(getString(R.string.app_truste_url))));
        }

        // Must be captured before updateCameraUploadPreferenceCategory runs, because that call may
        // remove this preference from the screen.
        mPrefCameraUploadNetworkType = findPreference(CAMERA_UPLOAD_NETWORK_TYPE);
		
		updateCameraUploadPreferenceCategory();

        preference = findPreference(PREFERENCES_KEY_DOWNLOAD_DIR_LOCATION);
        if (preference != null) {
            // Shows the folder the Controller currently uses; onActivityResult refreshes this
            // summary after a new folder is chosen.
            preference.setSummary(mController.getDownloadsDir());
        }
	}

	@Override
    protected void onStart() {
        super.onStart();

		// The receiver object is reused across start/stop cycles; only its registration is tied to
		// onStart and onStop.
		if (updateCameraUploadPreferenceCategoryReceiver == null) {
			updateCameraUploadPreferenceCategoryReceiver = new UpdateCameraUploadPreferenceCategoryReceiver();
		}
	    
	    registerReceiver(updateCameraUploadPreferenceCategoryReceiver, new IntentFilter(
	    		"com.pribetro.intent.action.CameraUploadPreferenceCategory"));
	    
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.registerOnSharedPreferenceChangeListener(mPreferenceListener);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        // Must stay paired with the registration in onStart; unregistering a receiver that is not
        // registered throws.
        unregisterReceiver(updateCameraUploadPreferenceCategoryReceiver);
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
    }

	@Override
	public void onClick(View v) {
		try {
    		startActivityForResult(new Intent(this, BillingActivity.class), REQUEST_CODE_IN_APP_BILLING);
		} catch (ClassCastException e) {
		}
	}
	
	@Override
	protected void onDestroy() {
		// Releases ClientCallbackReceiver, which was registered by its own constructor in
		// onCreate.
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}
		
        super.onDestroy();
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {	
		switch(id) {
		case DIALOG_CHANGE_PASSWORD:
		    if (mOldPassword!=null) {
		    	mOldPassword.setText("");
		    	mOldPassword.requestFocus();
		    }
		    if (mNewPassword!=null) {
		    	mNewPassword.setText("");
		    }
		    if (mNew2Password!=null) {
		    	mNew2Password.setText("");
		    }
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;

		switch(id) {
		case DIALOG_CONFIRM_REMOVE_DEVICE:
			dlg = createExitFromAccountDialog();
			break;
		case DIALOG_CHANGE_PASSWORD:
			dlg = createChangePasswordDialog();
			break;
		case DIALOG_CHANGE_PASSWORD_PROGRESS:
			dlg = createChangePasswordProgressDialog();
			break;
		case DIALOG_GET_ACCOUNT_INFO_PROGRESS:
			dlg = createGetAccountInfoProgressDialog();
			break;
		case DIALOG_MESSAGE_SUBSCRIPTION_PENDING:
			dlg = createSubscriptionPendingMessageDialog();
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		
		return dlg;
	}	
	
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		
		if (ACCOUNT_EXIT.equals(key)) {
			showDialog(DIALOG_CONFIRM_REMOVE_DEVICE);
		} else if (ACCOUNT_CHANGE_PASSWORD.equals(key)) {	
			showDialog(DIALOG_CHANGE_PASSWORD);
		} else if (CAMERA_UPLOAD_SWITCH.equals(key)) {
			// If camera upload is on, it is switched off at once and the section is redrawn. If
			// off, setup runs in CameraUploadActivity, and the switch-on happens only when that
			// returns RESULT_OK under request code 1.
			if ( getCameraUploadState( this ) ) {
				mController.cameraUploadSwitchOff(this);
				updateCameraUploadPreferenceCategory();
			} else
				startActivityForResult(new Intent(
						this, CameraUploadActivity.class), CameraUploadActivity.REQUEST_CODE_CAMERA_UPLOAD);
		} else if (PREFERENCES_KEY_DOWNLOAD_DIR_LOCATION.equals(key)) {
            startActivityForResult(new Intent(this, DownloadDestinationDirActivity.class), 0);
        }

		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The three request codes share one switch. Cases 0 and 1 call the superclass themselves
		// and return. The billing case breaks out to the superclass call at the end.
		switch (requestCode) {
		case 0:
			switch (resultCode) {
            case RESULT_OK:
                String path = data.getStringExtra("path");
                // A path is only accepted if it starts with the external storage root path. Other
                // paths, or a missing extra, leave the folder and summary as they were.
                if (path != null && path.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                    mController.setDownloadsDir(path);

                    Preference preference = findPreference(PREFERENCES_KEY_DOWNLOAD_DIR_LOCATION);
                    assert preference != null;
                    preference.setSummary(mController.getDownloadsDir());
                }
            // RESULT_OK has no break, so it falls through and the superclass is called for every
            // result code.
            default:
                super.onActivityResult(requestCode, resultCode, data);
			}
			return;
		case CameraUploadActivity.REQUEST_CODE_CAMERA_UPLOAD:
			switch (resultCode) {    			
    		case RESULT_OK:
    			// The section is redrawn before the controller switches upload on.
    			updateCameraUploadPreferenceCategory();
    			mController.cameraUploadSwitchOn(this);
                super.onActivityResult(requestCode, resultCode, data);
    			break;
    		default:
                super.onActivityResult(requestCode, resultCode, data);
    			break;
    		}
			return;
		case REQUEST_CODE_IN_APP_BILLING:
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			// The account refresh only starts when billing has stored both a subscription id and a
			// token. The progress dialog then stays up until the GET_ACCOUNT_INFO result broadcast
			// dismisses it.
			String subscriptionId = prefs.getString("subscription_id", null);
			String subscriptionToken = prefs.getString("subscription_token", null);

			if (!TextUtils.isEmpty(subscriptionId) && !TextUtils.isEmpty(subscriptionToken)) {
				showDialog(DIALOG_GET_ACCOUNT_INFO_PROGRESS);
				mController.getAccountInfo();
			}
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Not cancelable by back or an outside touch; only the confirm or cancel button closes it.
	 */
	private Dialog createExitFromAccountDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(getString(R.string.settings_item_remove_device, getString(R.string.app_base_name)))
			.setMessage(R.string.settings_item_remove_device_info)
			.setCancelable(false)
			.setPositiveButton(R.string.settings_remove_device_confirm, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					exitFromAccount();
				}
			})
			.setNegativeButton(R.string.button_cancel, null);
		
		return builder.create();
	}
	
	/**
	 * Ends the settings screen with RESULT_EXIT_ACCOUNT.
	 */
	private void exitFromAccount() {
		setResult(RESULT_EXIT_ACCOUNT);
		finish();
	}
	
	/**
	 * The three EditTexts are created here and kept in fields. changePassword reads them, and
	 * onPrepareDialog clears them for each new showing.
	 */
	private Dialog createChangePasswordDialog() {
		LinearLayout layout = new LinearLayout(this);

		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		layout.setOrientation(LinearLayout.VERTICAL);

		mOldPassword = createPasswordField(R.string.settings_password_current);
		mNewPassword = createPasswordField(R.string.settings_password_new);
		mNew2Password = createPasswordField(R.string.settings_password_new_confirm);
		
		layout.addView(mOldPassword);
		layout.addView(mNewPassword);
		layout.addView(mNew2Password);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.settings_item_password)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					changePassword();
				}
			})
			.setNegativeButton(R.string.button_cancel, null);

		return builder.create();
	}
	
    /**
     * Checks run in order: current password not empty, current equal to the stored account
     * password, new not empty, new equal to the confirmation. The first failure shows a toast and
     * moves focus. Only when all pass is the progress dialog shown, the request sent, and the
     * input dialog dismissed.
     */
    private void changePassword() {
		
		Account account=Preferences.getPreferences(this).getAccount();
		String oldPassWord=mOldPassword.getText().toString();
		String newPassword=mNewPassword.getText().toString();
		
		if ( TextUtils.isEmpty(oldPassWord) ) {
			Toast.makeText( this, getString( R.string.old_password_empty ), Toast.LENGTH_SHORT).show();
			mOldPassword.requestFocus();
		} else if (!oldPassWord.equals(account.getPassword())) {
			Toast.makeText(this, getString( R.string.old_password_do_not_match ), Toast.LENGTH_SHORT).show();
			mOldPassword.requestFocus();
		} else if (TextUtils.isEmpty(newPassword)) {
			Toast.makeText(this, getString( R.string.new_password_empty ), Toast.LENGTH_SHORT).show();
			mNewPassword.requestFocus();
		} else if (!newPassword.equals(mNew2Password.getText().toString())) {
			Toast.makeText( this, getString( R.string.new_password_do_not_match ), Toast.LENGTH_SHORT).show();
			mNewPassword.requestFocus();		
		}	else {		    
			showDialog(DIALOG_CHANGE_PASSWORD_PROGRESS);
			mController.changePassword(newPassword);
			dismissDialog(DIALOG_CHANGE_PASSWORD);
		}
	}
	
	/**
	 * Indeterminate and not cancelable; it is closed only by the NEW_PASSWORD result in
	 * ClientCallbackReceiver.
	 */
	private Dialog createChangePasswordProgressDialog() {
		ProgressDialog dlg = new ProgressDialog(this);
		
	    dlg.setIndeterminate(true);
	    dlg.setMessage(getString(R.string.network_operation_in_progress));
	    dlg.setCancelable(false);

	    return dlg;
	}

	/**
	 * Built the same way as the password progress dialog but under its own id, so each result
	 * broadcast dismisses only its own dialog.
	 */
	private Dialog createGetAccountInfoProgressDialog() {
		ProgressDialog dlg = new ProgressDialog(this);

	    dlg.setIndeterminate(true);
	    dlg.setMessage(getString(R.string.network_operation_in_progress));
	    dlg.setCancelable(false);

	    return dlg;
	}

	private Dialog createSubscriptionPendingMessageDialog() {
		return new AlertDialog.Builder(this).setMessage(getString(R.string.billing_subscription_pending))
				.setPositiveButton(android.R.string.ok, null).create();
	}

	/**
	 * The password input type hides the text. Setting Typeface.DEFAULT keeps the hint in the
	 * normal font rather than the monospace font that password fields otherwise get.
	 */
	private EditText createPasswordField(int resid) {
		EditText edit = new EditText(this);
		
		edit.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		
		edit.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		edit.setHint(resid);
		edit.setTypeface(Typeface.DEFAULT);
	    edit.setTransformationMethod(new PasswordTransformationMethod());
		
	    return edit;
	}

	/**
	 * Registered in onStart for a camera-upload category action, so other components can ask a
	 * visible settings screen to redraw its camera section.
	 */
	public class UpdateCameraUploadPreferenceCategoryReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			updateCameraUploadPreferenceCategory();
		}
	}		
		
	/**
	 * getCameraUploadState may itself turn upload off, so the title shown follows the rechecked
	 * state. The network-type row is shown only when upload is on and the device reports a phone
	 * type other than NONE; in every other case it is removed.
	 */
	private void updateCameraUploadPreferenceCategory() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String networkType = prefs.getString(CAMERA_UPLOAD_NETWORK_TYPE, null);
		
		Preference prefCameraUploadSwitch = findPreference(CAMERA_UPLOAD_SWITCH);
		PreferenceCategory category = (PreferenceCategory) findPreference("category_camera_upload");
		
		assert prefCameraUploadSwitch != null;
		assert category != null;		

		if ( getCameraUploadState(this) ) {
			prefCameraUploadSwitch.setTitle(R.string.settings_category_camera_upload_turn_off);
			
			// device that have phoneType property like a mobile (not tablet); see TelephonyManager 
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				// add item on mobile device only
				
				if (TextUtils.isEmpty(networkType)) {
					networkType = getResources().getStringArray(R.array.camera_upload_network_type_values)[1];
					prefs.edit().putString(CAMERA_UPLOAD_NETWORK_TYPE, networkType).commit();
				}
				
				// add current camera upload network type
				category.addPreference(mPrefCameraUploadNetworkType);

				// The display-name and value arrays are parallel: index i of one matches index i
				// of the other. The summary is set to the name whose value equals the stored type,
				// and stays unchanged if none matches.
				for (int i = 0, length = AppPreferenceActivity.this.getResources()
						.getStringArray(R.array.camera_upload_network_types).length; i < length; i++) {
					String entry = AppPreferenceActivity.this.getResources().getStringArray(R.array.camera_upload_network_types)[i];
					String value = AppPreferenceActivity.this.getResources().getStringArray(R.array.camera_upload_network_type_values)[i];
					if (networkType.equals(value)) {
						mPrefCameraUploadNetworkType.setSummary(entry);
					}
				}
			} else {
				category.removePreference(mPrefCameraUploadNetworkType);
			}
		} else {
			prefCameraUploadSwitch.setTitle(R.string.settings_category_camera_upload_turn_on);
			category.removePreference(mPrefCameraUploadNetworkType);
		}
	}
	
	/**
	 * Listens for client result broadcasts and uses the "action" extra to tell which pending
	 * operation finished.
	 */
	private class ClientCallbackReceiver extends BroadcastReceiver {
		public ClientCallbackReceiver() {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.pribetro.CLIENT_RESULT");
			
			registerReceiver(this, filter);
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			
			if (intentAction != null && intentAction.equals("com.pribetro.CLIENT_RESULT")) {
				String action = intent.getStringExtra("action");
	
				if ("com.pribetro.syncclientservice.NEW_PASSWORD".equals(action)) {
					// Closes the progress dialog opened by changePassword once the new-password
					// result arrives.
					dismissDialog(DIALOG_CHANGE_PASSWORD_PROGRESS);
				} else if ("com.pribetro.syncclientservice.GET_ACCOUNT_INFO".equals(action)) {
					dismissDialog(DIALOG_GET_ACCOUNT_INFO_PROGRESS);
					
					// рефрешим интерфейс программно
					Intent i = getIntent();
					// Restarts the screen with its own intent and with animations suppressed, so
					// onCreate rereads the account and plan preferences that were just refreshed.
					overridePendingTransition(0, 0);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					finish();
					overridePendingTransition(0, 0);
					startActivity(i);
				}
			}
		}
	};

	/**
	 * Reacts only to the camera-upload network type. It redraws the section first, then asks
	 * CameraUploadService whether that type can be used now: if not, the current upload is
	 * cancelled; if so, the allowed type is applied and upload is switched on.
	 */
	private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		
		public PreferenceListener() {
		}
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			if (CAMERA_UPLOAD_NETWORK_TYPE.equals(key)) {
				updateCameraUploadPreferenceCategory();

				// An empty string default is passed when the key has been removed, so
				// checkCanUseNetwork is never given null from here.
				String networkType = sharedPreferences.getString(CAMERA_UPLOAD_NETWORK_TYPE, "");
				Context context = AppPreferenceActivity.this;
				if (!CameraUploadService.checkCanUseNetwork(context, networkType)) {
					mController.cameraUploadCancelCurrent(context);
				} else {
					mController.cameraUploadSetAllowedNetworkType(context);
					mController.cameraUploadSwitchOn(context);
				}
			}
		}
	}	
	
	/**
	 * Holds the ClientCallbackReceiver created in onCreate, so onDestroy can unregister it.
	 */
	private BroadcastReceiver mReceiver;

	/**
	 * Set by createChangePasswordDialog and null until that dialog is first built, which is why
	 * onPrepareDialog checks each one for null.
	 */
	private EditText mOldPassword;
	private EditText mNewPassword;
	private EditText mNew2Password;
}
