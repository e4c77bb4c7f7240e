/*
 * A testing preference screen. Before it loads its preference layout, it writes the SOAP and REST
 * root URLs from Config into the default shared preferences under "connection_url" and
 * "rest_api_url", but only when a key is missing or empty.
 */
package com.pribetro.account.testing;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanvilor.lib.account.R;
import com.pribetro.Config;

public class TestingSettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("Настройки для тестирования");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String connectionUrl = preferences.getString("connection_url", null);
        // TextUtils.isEmpty treats null and "" the same, so a URL cleared on this screen is reset
        // to the Config value the next time it opens; commit writes synchronously, before the
        // layout is inflated.
        if (TextUtils.isEmpty(connectionUrl)) {
            preferences.edit().putString("connection_url",  Config.getSoapRootUrl(getBaseContext())).commit();
        }

        String restApiUrl = preferences.getString("rest_api_url", null);
        if (TextUtils.isEmpty(restApiUrl)) {
            preferences.edit().putString("rest_api_url",  Config.getRestRootUrl(getBaseContext())).commit();
        }

        addPreferencesFromResource(R.xml.testing_settings);
    }
}
