/*
 * Shows or hides ads for an Activity according to two conditions: the network must be connected
 * and the account must not be premium. An Activity forwards its lifecycle calls, as AdsActivity
 * does. Between onStart and onStop a connectivity receiver re-evaluates ads on network changes.
 * From onCreate to onDestroy, a preference listener re-evaluates them when the premium key
 * changes. The handler also takes network location updates and keeps the latest fix in a static
 * field.
 */
package com.pribetro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.pribetro.account.Utils;

public class AdsHandler implements LocationListener {

	private PreferenceListener mPreferenceListener = new PreferenceListener();
	private ConnectivityReceiver mConnectivityReceiver;
	private Activity mActivity;
	private Account mAccount;
	/**
	 * Static, so it is shared by all handlers; it stays null until a first network location
	 * arrives.
	 */
	protected static Location sLocation;

	public static class AdsActivity extends Activity {

		AdsHandler mAdsHandler = new AdsHandler();

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mAdsHandler.onCreate(this);
		}

		@Override
		protected void onStart() {
			super.onStart();
			mAdsHandler.onStart();
		}

		@Override
		protected void onStop() {
			// The handler stops before super, so the receiver is unregistered while the Activity
			// is still valid.
			mAdsHandler.onStop();
			super.onStop();
		}

		@Override
		protected void onDestroy() {
			mAdsHandler.onDestroy();
			super.onDestroy();
		}
	}

	/**
	 * Must run before onStart, since onStart and updateAd use mActivity.
	 */
	public void onCreate(Activity activity) {
		this.mActivity = activity;
		mAccount = Preferences.getPreferences(mActivity).getAccount();

		final Preferences prefs = Preferences.getPreferences(mActivity);
		prefs.getSharedPreferences().registerOnSharedPreferenceChangeListener(mPreferenceListener);

		final LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			boolean isNetworkProviderEnabled = false;
			try {
				// An unknown provider throws IllegalArgumentException, which is treated as
				// disabled.
				isNetworkProviderEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			} catch (final IllegalArgumentException e) {
				// Do nothing.
			}
			if (isNetworkProviderEnabled) {
				// Asks for updates at most every 1000 ms and only after at least 500 m of
				// movement.
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 500, this);
			}
		}
	}

	public void onStart() {
		final IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		mConnectivityReceiver = new ConnectivityReceiver();
		mActivity.registerReceiver(mConnectivityReceiver, filter);
		updateAd();
	}

	public void onStop() {
		// Clearing the field means a second onStop without an onStart does nothing.
		if (mConnectivityReceiver != null) {
			mActivity.unregisterReceiver(mConnectivityReceiver);
			mConnectivityReceiver = null;
		}
	}

	public void onDestroy() {
		if (mPreferenceListener != null) {
			final Preferences prefs = Preferences.getPreferences(mActivity);
			prefs.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPreferenceListener);
		}
		final LocationManager lm = (LocationManager) mActivity.getSystemService(Context.LOCATION_SERVICE);
		if (lm != null) {
			lm.removeUpdates(this);
		}
		mAccount = null;
		mActivity = null;
	}

	void updateAd() {
		if (mActivity != null) {
			// Ads show only when connected and the account is missing or non-premium; for example,
			// connected and premium gives false, and offline always gives false.
			Utils.updateAd(mActivity, isNetworkConnected() && (mAccount == null || !mAccount.isPremium()));
		}
	}

	private boolean isNetworkConnected() {
		final ConnectivityManager cm = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			final NetworkInfo ni = cm.getActiveNetworkInfo();
			return (ni != null) && ni.isConnected();
		}
		return false;
	}

	@Override
	public void onLocationChanged(Location location) {
		sLocation = location;
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Do nothing.
	}

	@Override
	public void onProviderEnabled(String provider) {
		// Do nothing.
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Do nothing.
	}

	private class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
			// Other keys are ignored; the update runs through runOnUiThread so updateAd touches
			// the Activity on its UI thread.
			if ((mActivity != null) && Account.KEY_IS_PREMIUM.equals(key)) {
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateAd();
					}
				});
			}
		}
	}

	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any connectivity broadcast re-checks both conditions.
			updateAd();
		}
	}
}
