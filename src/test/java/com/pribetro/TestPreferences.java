package com.pribetro;

/**
 * Preferences keeps one instance for the process; each Robolectric test has a new application.
 */
public class TestPreferences {

    public static void reset() {
        Preferences.sPreferences = null;
    }
}
