package com.pribetro.providers.uploads;

import android.os.Environment;

import java.io.File;
import java.util.Random;

/**
 * Some helper functions for the upload manager
 */
class Helpers {

    public static Random sRandom = new Random(android.os.SystemClock.uptimeMillis());

    private Helpers() {
    }

    /**
     * Returns whether the external media is mounted for reading and writing.
     */
    public static boolean isExternalMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns whether the network is available
     */
    public static boolean isNetworkAvailable(SystemFacade system) {
        return system.getActiveNetworkType() != null;
    }

    /**
     * Checks whether the filename looks legitimate: a full path to a file.
     */
    public static boolean isFilenameValid(String filename) {
        return filename.length() > 0 && new File(filename).isAbsolute();
    }
}
