/*
 * Holds a list of named application settings, each with two boolean flags: rating enabled and
 * full-screen ads enabled.
 */
package com.lanvilor.client;

public class CloudConfiguration {
    public ApplicationSetting[] applicationSettingsResponseList;


    public static class ApplicationSetting {
        public String name;
        public Properties properties;
       }

    public static class Properties{
        public boolean ratingEnabled;
        public boolean fullscreenAdEnabled;
    }
}
