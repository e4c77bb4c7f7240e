/*
 * Holds one account's login, password and server-reported status, and moves it between memory and
 * SharedPreferences reached through a Preferences object's mSharedPreferences. restore loads every
 * field from the KEY_ constants, save writes them back under the same keys, and setInfo overwrites
 * the status fields from an AccountInfo built from a server reply. Changes made by setters,
 * setInfo or decreaseFreeSpace stay in memory until save is called. The connection host is never
 * read from storage; each constructor path takes it from Config.getSoapRootUrl.
 */
package com.pribetro;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.lanvilor.lib.account.R;

import java.util.Date;

public class Account {

    /**
     * These keys are shared by save and restore; KEY_IS_PREMIUM is also watched by AdsHandler's
     * preference listener to refresh ads.
     */
    public static final String KEY_CONNECTION_URL = "connection_url";
    public static final String KEY_LOGIN = "login";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_IS_PREMIUM = "account_premium";
    public static final String KEY_IS_TRIAL = "account_trial";
    public static final String KEY_EXPIRATION_DATE = "expirationDate";
    public static final String KEY_IS_SYNC_USER = "account_is_sync_user";
    public static final String KEY_IS_SYNC_USER_SEPARATION_SIGNALED = "account_sync_user_separation_signaled";
    public static final String KEY_IS_LOCKED = "account_is_locked";
    public static final String KEY_IS_VERIFIED = "account_is_verified";
    public static final String KEY_SPACE_LIMIT = "account_space_limit";
    public static final String KEY_FREE_SPACE = "account_free_space";
    public static final String KEY_EMAIL = "email";

    public static final String PREFERENCES_KEY_SUBSCRIPTION_PENDING = "subscription_pending";
    public static final String PREFERENCES_KEY_SUBSCRIPTION_TOKEN = "subscription_token";
    public static final String PREFERENCES_KEY_SUBSCRIPTION_ID = "subscription_id";

    private String mConnectionHost;
    private String mLogin;
    private String mPassword;
    private boolean mIsPremium;
    private long mExpirationDate;
    private boolean mIsSyncUser;
    private boolean mSyncUserSeparationSignaled;
    private boolean mIsVerified;
    private boolean mIsLocked;
    private long mSpaceLimit;
    private long mFreeSpace;
    private String mEmail;
    /**
     * Package-private; save and restore each set it to the Preferences object they were last
     * given.
     */
    Preferences mPreferences;
    private boolean mTrial;

    /**
     * Appends the package version name to the app_id string resource; if the version lookup fails,
     * only the resource string is returned.
     */
    public static String getAppId(final Context context) {
        return context.getString(R.string.app_id) + getVersionNumber(context);
    }

    /**
     * Returns this package's versionName, or an empty string on NameNotFoundException; the asserts
     * only run when assertions are enabled.
     */
    public static String getVersionNumber(final Context context) {
        assert context != null;
        String result = "";
        try {
            final PackageManager packageManager = context.getPackageManager();
            assert packageManager != null;
            final PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            result = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Do nothing.
        }
        return result;
    }

    /**
     * Status fields keep Java defaults here, so isPremium is false until setInfo runs, unlike
     * restore, where a missing key means premium.
     */
    public Account(final Context context, final String login, final String password) {
        PreferenceManager.getDefaultSharedPreferences(context);
        mConnectionHost = Config.getSoapRootUrl(context);
        mLogin = login;
        mPassword = password;
    }

    /**
     * Package-private; builds the account entirely from stored values via restore.
     */
    Account(final Preferences prefs) {
        restore(prefs);
    }

    public void save(Preferences prefs) {
        mPreferences = prefs;
        SharedPreferences.Editor ed = prefs.mSharedPreferences.edit();
        // With a null or empty login or password, only accountConfigured=false is written; the
        // other keys are neither written nor removed, so their older values stay in storage.
        if (mLogin == null || mLogin.length() == 0 || mPassword == null || mPassword.length() == 0) {
            ed.putBoolean("accountConfigured", false);
        } else {
            ed.putBoolean("accountConfigured", true);
            ed.putString(KEY_CONNECTION_URL, mConnectionHost);
            ed.putString(KEY_LOGIN, mLogin);
            ed.putString(KEY_PASSWORD, mPassword);
            ed.putBoolean(KEY_IS_PREMIUM, mIsPremium);
            ed.putBoolean(KEY_IS_TRIAL, mTrial);
            // Zero means no date known, so a previously stored expiration is kept rather than
            // overwritten with 0.
            if (mExpirationDate != 0) {
                ed.putLong(KEY_EXPIRATION_DATE, mExpirationDate);
            }
            ed.putBoolean(KEY_IS_SYNC_USER, mIsSyncUser);
            ed.putBoolean(KEY_IS_SYNC_USER_SEPARATION_SIGNALED, mSyncUserSeparationSignaled);
            ed.putBoolean(KEY_IS_LOCKED, mIsLocked);
            ed.putBoolean(KEY_IS_VERIFIED, mIsVerified);
            ed.putLong(KEY_SPACE_LIMIT, mSpaceLimit);
            ed.putLong(KEY_FREE_SPACE, mFreeSpace);
            ed.putString(KEY_EMAIL, mEmail);
        }

        // commit writes synchronously on the calling thread; the other keys are written only if
        // the login and password check passed.
        ed.commit();
    }

    public void restore(Preferences preferences) {
        mPreferences = preferences;
        // The stored KEY_CONNECTION_URL is not consulted; the host always comes from the current
        // Config value.
        mConnectionHost = Config.getSoapRootUrl(mPreferences.getContext());
        mLogin = mPreferences.mSharedPreferences.getString(KEY_LOGIN, null);
        mPassword = mPreferences.mSharedPreferences.getString(KEY_PASSWORD, null);
        // Default to premium.
        mIsPremium = mPreferences.mSharedPreferences.getBoolean(KEY_IS_PREMIUM, true);
        mTrial = mPreferences.mSharedPreferences.getBoolean(KEY_IS_TRIAL, false);
        // A missing expiration reads as 0, the same value save treats as unset.
        mExpirationDate = mPreferences.mSharedPreferences.getLong(KEY_EXPIRATION_DATE, 0);
        mIsSyncUser = mPreferences.mSharedPreferences.getBoolean(KEY_IS_SYNC_USER, false);
        mSyncUserSeparationSignaled = mPreferences.mSharedPreferences.getBoolean(KEY_IS_SYNC_USER_SEPARATION_SIGNALED, false);
        mIsVerified = mPreferences.mSharedPreferences.getBoolean(KEY_IS_VERIFIED, false);
        mSpaceLimit = mPreferences.mSharedPreferences.getLong(KEY_SPACE_LIMIT, 0);
        mFreeSpace = mPreferences.mSharedPreferences.getLong(KEY_FREE_SPACE, 0);
        mEmail = mPreferences.mSharedPreferences.getString(KEY_EMAIL, null);
        mIsLocked = mPreferences.mSharedPreferences.getBoolean(KEY_IS_LOCKED, false);
    }

    public String getConnectionUrl() {
        return mConnectionHost;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public void setLogin(String login) {
        mLogin = login;
    }

    public void setPassword(String pass) {
        mPassword = pass;
    }

    public boolean isPremium() {
        return mIsPremium;
    }

    public void setPremium(boolean isPremium) {
        mIsPremium = isPremium;
    }

    public boolean isSyncUser() {
        return mIsSyncUser;
    }

    public boolean isVerified() {
        return mIsVerified;
    }

    public boolean syncUserSeparationSignaled() {
        return mSyncUserSeparationSignaled;
    }

    /**
     * One-way flag; only restore can bring back false, and the change persists only on the next
     * save.
     */
    public void setSyncUserSeparationSignaled() {
        mSyncUserSeparationSignaled = true;
    }

    public boolean isLocked() {
        return mIsLocked;
    }

    public long getSpaceLimit() {
        return mSpaceLimit;
    }

    public long getFreeSpace() {
        return mFreeSpace;
    }

    /**
     * Plain subtraction with no floor, so the local figure can go negative; a later setInfo
     * replaces it with the server's value.
     */
    public void decreaseFreeSpace(long value) {
        mFreeSpace -= value;
    }

    /**
     * Copies all status fields except expiration unconditionally; a null expiration date keeps the
     * previous value. Login, password and host are left untouched.
     */
    public void setInfo(AccountInfo info) {
        assert info != null;
        mIsVerified = info.isVerified();
        mIsPremium = info.isAccountPremium();
        mIsSyncUser = info.isSyncUser();
        mTrial = info.isTrial();
        Date expirationDate = info.getExpirationDate();
        if (expirationDate != null) {
            mExpirationDate = expirationDate.getTime();
        }
        mEmail = info.getEmail();
        mIsLocked = info.isLockUser();
        mFreeSpace = info.getFreeSpace();
        mSpaceLimit = info.getSpaceLimit();
    }

    public String getEmail() {
        return mEmail;
    }
}
