/*
 * Checks that a long press on the welcome screen's log-in button opens TestingSettings. The
 * screen's two address preferences must show the SOAP and REST root URLs that Config returns.
 */
package com.pribetro.account.testing;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.EditTextPreference;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.TestApp;
import com.pribetro.account.WelcomeActivity;

import com.lanvilor.app.testing.AppTestRunner;
import com.pribetro.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class TestingSettingsTest {

    @SuppressWarnings("deprecation")
    @Test
    public void aLongPressOnLogInOpensItWithTheServerAddresses() throws Exception {
        TestApp.reset();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The long press leads to the settings screen.
        welcome.findViewById(R.id.buttonAuth).performLongClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(TestingSettings.class.getName(), next.getComponent().getClassName());
        // The shadow only records the intent, so the settings activity is built from it here.
        TestingSettings activity = Robolectric.buildActivity(TestingSettings.class, next).setup().get();

        EditTextPreference connectionUrl = (EditTextPreference) activity.findPreference("connection_url");
        EditTextPreference restApiUrl = (EditTextPreference) activity.findPreference("rest_api_url");
        // The preference texts must equal Config's current URLs for the same context.
        assertEquals(Config.getSoapRootUrl(activity), connectionUrl.getText());
        assertEquals(Config.getRestRootUrl(activity), restApiUrl.getText());
    }
}
