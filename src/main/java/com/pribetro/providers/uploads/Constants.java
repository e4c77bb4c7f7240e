package com.pribetro.providers.uploads;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pribetro.app.UploadManager;

/**
 * Logging switches of the upload manager and the camera upload state it checks. The state is
 * kept in the default preferences under the keys AppPreferenceActivity uses for the same switch.
 */
public class Constants {

    public static final boolean LOGV = false;
    public static final boolean LOGVV = false;

    private static final String PREFERENCES_KEY_CAMERA_UPLOAD_ENABLED = "camera_upload_upload";
    private static final String PREFERENCES_KEY_CAMERA_UPLOAD_ALWAYS_ENABLED = "camera_upload_always_upload";
    private static final String PREFERENCES_PID = "key_process_id";
    private static final String PREFERENCES_KEY_CAMERA_NOTIFY = "preference key camera directiry notify";

    /**
     * Camera upload counts as on when switched on "always" or in this process; a switch left on
     * by an earlier process is turned off and its camera uploads cancelled.
     */
    public static boolean getCameraUploadState(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs.getBoolean(PREFERENCES_KEY_CAMERA_UPLOAD_ENABLED, false)) {
            if (prefs.getBoolean(PREFERENCES_KEY_CAMERA_UPLOAD_ALWAYS_ENABLED, false)
                    || prefs.getInt(PREFERENCES_PID, 0) == UploadManager.getInstance(context).getPID()) {
                return true;
            }
            if (UploadManager.getInstance(context).getCamCount() > 0) {
                setCameraNotify(context);
            }
            UploadManager.getInstance(context).cancelCamera();
            setCameraUploadState(context, false);
        }
        return false;
    }

    /**
     * Keeps the stored "always" flag.
     */
    public static void setCameraUploadState(Context context, boolean state) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putBoolean(PREFERENCES_KEY_CAMERA_UPLOAD_ENABLED, state)
                .putInt(PREFERENCES_PID, UploadManager.getInstance(context).getPID())
                .commit();
    }

    /**
     * Flags that camera upload was switched off while camera uploads were waiting.
     */
    public static void setCameraNotify(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PREFERENCES_KEY_CAMERA_NOTIFY, true)
                .commit();
    }
}
