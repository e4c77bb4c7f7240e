/*
 * Wraps the default shared preferences in a lazily created process-wide singleton that stores root
 * folder ids, a first-run flag and a cached Account. Building the singleton first moves a legacy
 * preferences file on disk. clear() wipes the whole default store, which Pinger and
 * RemoteConfiguration also write to.
 */
package com.pribetro;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;

public class Preferences {

	public static final String ACCOUNT_CONFIGURED = "accountConfigured";
	public static final String ROOT = "root";
	public static final String MUSIC_ROOT = "musicRoot";
	public static final String PHOTO_ROOT = "photoRoot";
	
	/**
	 * Key is used to store flag indicating
	 * if this is first start after installation.
	 */
	public static final String IS_FIRST_RUN = "isFirstRun";

	static Preferences sPreferences;

	final SharedPreferences mSharedPreferences;

	private Context mContext;
	private Account mAccount;
	
	private Preferences(Context context) {
		
		// Runs before any preferences are read; the renameTo result is ignored, so a missing old
		// file is a silent no-op.
		handleLegacyPrefs();
		
		mContext = context;
		mSharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(mContext);
	}

	
	
	/**
	 * Renames the legacy music prefs file to the shared General prefs file.
	 */
	@SuppressWarnings("deprecation")
	private void handleLegacyPrefs() {
		File dataDir = Environment.getDataDirectory();
		File oldPrefs = new File(dataDir.getAbsolutePath() + "/data/com.lanvilor.music/shared_prefs/4sharedMusic.Main.xml");
		oldPrefs.renameTo(new File(dataDir.getAbsolutePath() + "/data/com.lanvilor.music/shared_prefs/General.xml"));
	}



	/**
	 * Only the context from the first call is kept; later contexts are ignored.
	 */
	public static synchronized Preferences getPreferences(Context context) {
		if (sPreferences == null) {
			sPreferences = new Preferences(context);
		}
		return sPreferences;
	}

	Context getContext() {
		return mContext;
	}

	public SharedPreferences getSharedPreferences() {
		return mSharedPreferences;
	}

	/**
	 * Returns null unless the configured flag is set. Otherwise it reuses one cached Account,
	 * creating it on first use and re-reading its state with restore on later calls.
	 */
	public Account getAccount() {
		boolean accountConfigured = mSharedPreferences.getBoolean(
				ACCOUNT_CONFIGURED, false);

		Account account = null;

		if (accountConfigured) {
			if (mAccount == null) {
				mAccount = new Account(this);
			    account = mAccount;
			} else {
				mAccount.restore(this);
				account = mAccount;
			}
		}

		return account;
	}

	/**
	 * The three root getters return 0 when their key has never been stored.
	 */
	public long getRoot() {
		return mSharedPreferences.getLong(ROOT, 0);
	}

	public void setRoot(long root) {
		mSharedPreferences.edit()
				.putLong(ROOT, root)
				.commit();
	}
	
	public long getMusicRoot() {
		return mSharedPreferences.getLong(MUSIC_ROOT, 0);
	}

	public void setMusicRoot(long root) {
		mSharedPreferences.edit()
				.putLong(MUSIC_ROOT, root)
				.commit();
	}
	
	public long getPhotoRoot() {
		return mSharedPreferences.getLong(PHOTO_ROOT, 0);
	}

	public void setPhotoRoot(long root) {
		mSharedPreferences.edit()
				.putLong(PHOTO_ROOT, root)
				.commit();
	}


	
	/**
	 * Reads and then clears the flag, so it gives true only on the first call after installation
	 * or after clear().
	 */
	public boolean isFirstRun() {
		boolean firstRun = mSharedPreferences.getBoolean(IS_FIRST_RUN, true);
		mSharedPreferences.edit()
				.putBoolean(IS_FIRST_RUN, false)
				.commit();
		return firstRun;
	}

	/**
	 * Drops the cached account too, so the next getAccount builds a fresh Account if the
	 * configured flag is set again.
	 */
	public void clear() {
		mSharedPreferences.edit()
				.clear()
				.commit();
		mAccount = null;
	}
}
