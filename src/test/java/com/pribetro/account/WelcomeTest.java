/*
 * Checks where the launcher activity Welcome sends the user. With no saved account it starts
 * WelcomeActivity and finishes, and that screen shows its log-in and sign-up buttons. With a saved
 * account it starts an intent with the app's main action.
 */
package com.pribetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.pribetro.Account;
import com.pribetro.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class WelcomeTest {

    @Before
    public void setUp() throws Exception {
        // Resets the app so the first test begins without a saved account.
        TestApp.reset();
    }

    @Test
    public void withoutAccountLandsOnWelcomeScreen() {
        Activity launcher = Robolectric.buildActivity(Welcome.class).setup().get();
        // The shadow hands back the intent Welcome started during setup.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());

        // The captured intent is passed to the new activity so it starts as the launcher asked.
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, next).setup().get();
        assertTrue(welcome.findViewById(R.id.buttonAuth).isShown());
        assertTrue(welcome.findViewById(R.id.buttonRegisterMode).isShown());
    }

    @Test
    public void withAccountHandsOnToMainScreen() {
        // Saving an account before the launcher is built is what changes where it sends the user.
        new Account(RuntimeEnvironment.getApplication(), "ann@example.com", "secret")
                .save(Preferences.getPreferences(RuntimeEnvironment.getApplication()));

        Activity launcher = Robolectric.buildActivity(Welcome.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        // Only the action is checked; the target is resolved from it, not named by class.
        assertEquals("com.lanvilor.intent.action.MAIN", next.getAction());
    }
}
