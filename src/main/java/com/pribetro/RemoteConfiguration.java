/*
 * Keeps two feature switches, rating and full-screen ads, taken from a cloud configuration that is
 * held in a singleton and saved as JSON under one preferences key. The constructor loads the saved
 * JSON, and putRemoteConfig replaces and saves it; both then call updateValues to recompute the
 * switches. Both switches stay false until a configuration with a matching entry is loaded.
 */
package com.pribetro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanvilor.client.CloudConfiguration;
import com.lanvilor.lib.account.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class RemoteConfiguration {
	private static final String sDefaultConfigName = "default";
	public static final String PREFERENCE_KEY_REMOTE_CONFIG = "remote_config";

	private static RemoteConfiguration sInstance;
	private CloudConfiguration mRemoteConfig;
	private String mCustomConfigName;
	private boolean mRatingEnabled = false;
	private boolean mFullscreenAdEnabled = false;

	private Context mContext;

	public RemoteConfiguration(Context context) {

		if (context == null) {
			throw new IllegalArgumentException();
		}

		mContext = context;
		// The custom entry name is the app id string followed directly by the version number, so
		// each app version can get its own entry.
		mCustomConfigName = mContext.getString(R.string.app_id) 
				+ CommonUtils.getVersionNumber(mContext);

		// Try to restore saved value
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		String json = sharedPrefs.getString(PREFERENCE_KEY_REMOTE_CONFIG, null);

		if (!TextUtils.isEmpty(json)) {
			// A parse error is swallowed, which leaves no configuration and both switches false.
			try {
				mRemoteConfig = new Gson().fromJson(json, CloudConfiguration.class);
				updateValues();
			} catch (JsonParseException e) {
			}
		}
	}

	public static synchronized RemoteConfiguration getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new RemoteConfiguration(context);
		}
		return sInstance;
	}

	/**
	 * Updates the switches before saving the JSON, and always returns true.
	 */
	public boolean putRemoteConfig(CloudConfiguration remoteConfig) {
		mRemoteConfig = remoteConfig;
		updateValues();

		// Save value
		SharedPreferences sharedPrefs = PreferenceManager
				.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(PREFERENCE_KEY_REMOTE_CONFIG, new Gson().toJson(mRemoteConfig));
		editor.commit();

		return true;
	}

	public boolean isRatingEnabled() {
		return (mRatingEnabled);
	}

	public boolean isFullscreenAdEnabled() {
		return (mFullscreenAdEnabled);
	}

	/**
	 * Scans the entries for one named "default" and one named like this app version; if a name
	 * repeats, the last one wins. The custom entry takes precedence over the default one, and when
	 * neither exists, or the list is null, the switches keep their earlier values.
	 */
	private void updateValues() {
		if (mRemoteConfig != null) {
			CloudConfiguration.Properties defaultConfig = null;
			CloudConfiguration.Properties customConfig = null;

			if (mRemoteConfig.applicationSettingsResponseList != null) {
				for (CloudConfiguration.ApplicationSetting appConfig : mRemoteConfig.applicationSettingsResponseList) {
					if (appConfig.name.equals(sDefaultConfigName)) {
						defaultConfig = appConfig.properties;
					} else if (appConfig.name.equals(mCustomConfigName)) {
						customConfig = appConfig.properties;
					}
				}

				if (customConfig != null) {
					mRatingEnabled = customConfig.ratingEnabled;
					mFullscreenAdEnabled = customConfig.fullscreenAdEnabled;
				} else if (defaultConfig != null) {
					mRatingEnabled = defaultConfig.ratingEnabled;
					mFullscreenAdEnabled = defaultConfig.fullscreenAdEnabled;
				}
			}
		}
	}
}
