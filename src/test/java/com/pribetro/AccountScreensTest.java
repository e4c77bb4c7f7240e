package com.pribetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.server.StandInServer;
import com.pribetro.account.AccountActivity;
import com.pribetro.account.NewAccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Log in and sign up through the account screens against the server stand-in. */
@RunWith(AppTestRunner.class)
public class AccountScreensTest {

    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        // Clears the shared Preferences instance before each test, so the null account checks
        // don't see an account saved by an earlier test.
        Preferences.sPreferences = null;
        mServer = StandInServer.start(8778);
        mServer.addAccount("ann@example.com", "secret");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void logInSavesTheAccountAndFinishes() throws Exception {
        Activity a = logIn("ann@example.com", "secret");
        // Clicking only starts the request; the result is checked once the app has run until the
        // screen finishes.
        waitFor(a, true);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        Account account = Preferences.getPreferences(a).getAccount();
        assertEquals("ann@example.com", account.getLogin());
        assertEquals("ann@example.com", account.getEmail());
        assertEquals(mServer.getAccount("ann@example.com").rootId, Preferences.getPreferences(a).getRoot());
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndSavesNothing() throws Exception {
        Activity a = logIn("ann@example.com", "wrong");
        // A failed log-in leaves the screen open, so the wait ends on the toast instead.
        waitFor(a, false);
        // The toast carries the server's own message text, not a string from the app's resources.
        assertEquals("Wrong login or password", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertNull(Preferences.getPreferences(a).getAccount());
    }

    @Test
    public void signUpCreatesTheAccountAndLogsIn() throws Exception {
        Activity a = signUp("bob@example.com");
        waitFor(a, true);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Bob", mServer.getAccount("bob@example.com").firstName);
        assertEquals("bob@example.com", Preferences.getPreferences(a).getAccount().getLogin());
    }

    @Test
    public void takenLoginShowsTheError() throws Exception {
        Activity a = signUp("ann@example.com");
        waitFor(a, false);
        // The server's message names the login that was refused.
        assertEquals("The login ann@example.com is already taken", ShadowToast.getTextOfLatestToast());
        assertNull(Preferences.getPreferences(a).getAccount());
    }

    @Test
    public void badEmailMakesNoCall() throws Exception {
        Activity a = signUp("bob.example.com");
        // No request should be made, so there is nothing to wait for; idling the main looper is
        // enough for the validation toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.account_warning_email_not_valid), ShadowToast.getTextOfLatestToast());
        assertNull(mServer.getAccount("bob.example.com"));
        assertFalse(a.isFinishing());
    }

    @Test
    public void tapOnThePasswordFieldsMarkOpensForgotPassword() {
        Activity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        EditText password = (EditText) a.findViewById(R.id.editTextPassword);
        // Index 2 of getCompoundDrawables is the right-hand drawable, the mark at the field's end.
        Rect mark = password.getCompoundDrawables()[2].getBounds();
        // Aims at the mark's centre: width less right padding less half the mark, e.g. 300 - 10 -
        // 24/2 = 278.
        float x = password.getWidth() - password.getPaddingRight() - mark.width() / 2f;
        // A single ACTION_DOWN at half the field's height is sent, with no up event.
        password.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, password.getHeight() / 2f, 0));
        // The shadow records the started intent instead of opening a browser, so the test can read
        // its action and address.
        Intent browser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(a.getString(R.string.app_forgot_password_url), browser.getDataString());
    }

    private Activity logIn(String login, String password) {
        // setup takes the activity through create, start and resume so its views exist and accept
        // clicks.
        Activity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        type(a, R.id.editTextLogin, login);
        type(a, R.id.editTextPassword, password);
        a.findViewById(R.id.buttonAuth).performClick();
        return a;
    }

    private Activity signUp(String login) {
        Activity a = Robolectric.buildActivity(NewAccountActivity.class).setup().get();
        type(a, R.id.editTextLogin, login);
        type(a, R.id.editTextPassword, "secret");
        type(a, R.id.editTextPasswordConfirm, "secret");
        type(a, R.id.editTextFirstName, "Bob");
        type(a, R.id.editTextLastName, "Smith");
        // Both password fields get the same value, so only the login decides the outcome.
        a.findViewById(R.id.buttonAuth).performClick();
        return a;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Runs the app until the screen finishes (or, when it should not, a toast shows). */
    private static void waitFor(Activity a, boolean finish) throws Exception {
        // Polls through TestApp.waitFor; the description names what was awaited if the wait fails.
        TestApp.waitFor(finish ? "the screen to finish" : "a toast",
                () -> finish ? a.isFinishing() : ShadowToast.getTextOfLatestToast() != null);
    }
}
