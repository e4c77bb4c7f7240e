package com.pribetro.account.testing;

import static org.junit.Assert.assertEquals;

import android.preference.EditTextPreference;

import com.lanvilor.app.testing.AppTestRunner;
import com.pribetro.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class TestingSettingsTest {

    @SuppressWarnings("deprecation")
    @Test
    public void showsServerAddressesFromConfig() {
        TestingSettings activity = Robolectric.buildActivity(TestingSettings.class).setup().get();

        EditTextPreference connectionUrl = (EditTextPreference) activity.findPreference("connection_url");
        EditTextPreference restApiUrl = (EditTextPreference) activity.findPreference("rest_api_url");
        assertEquals(Config.getSoapRootUrl(activity), connectionUrl.getText());
        assertEquals(Config.getRestRootUrl(activity), restApiUrl.getText());
    }
}
