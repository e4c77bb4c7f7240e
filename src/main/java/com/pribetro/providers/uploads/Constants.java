package com.pribetro.providers.uploads;

import android.content.Context;

import com.lanvilor.AppPreferenceActivity;

/**
 * Logging switches of the upload manager and the camera upload state it checks, which
 * AppPreferenceActivity keeps.
 */
public class Constants {

    public static final boolean LOGV = false;
    public static final boolean LOGVV = false;

    public static boolean getCameraUploadState(Context context) {
        return AppPreferenceActivity.getCameraUploadState(context);
    }

    public static void setCameraUploadState(Context context, boolean state) {
        AppPreferenceActivity.setCameraUploadState(context, state);
    }

    public static void setCameraNotify(Context context) {
        AppPreferenceActivity.setCameraNotify(context);
    }
}
