/*
 * Drives the settings screen end to end under Robolectric against a local test server on port
 * 8778. setUp signs a trial account in through AccountActivity, opens the main file list, and
 * builds AppPreferenceActivity from the intent its preferences menu item starts. The tests check
 * the account summaries and storage line, the upgrade flow through BillingActivity with and
 * without the PaidIabHelper shadow, password changes and their checks, and logging out back to
 * Welcome. Some results arrive asynchronously, so steps wait with TestApp.waitFor or run started
 * services before asserting.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.server.StandInServer;
import com.pribetro.Preferences;
import com.pribetro.account.AccountActivity;
import com.pribetro.account.BillingActivity;
import com.pribetro.account.Welcome;
import com.pribetro.billing.PaidIabHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the main screen's menu by a user who logged in on a trial. */
@RunWith(AppTestRunner.class)
public class AppPreferenceActivityTest {

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private StandInServer mServer;
    private StandInServer.Account mAnn;
    private FileListActivity mMain;
    private Intent mSettingsIntent;
    private AppPreferenceActivity mSettings;

    @Before
    public void setUp() throws Exception {
        // Clears app state left by earlier tests before a fresh server starts.
        TestApp.reset();
        mServer = StandInServer.start(8778);
        mAnn = mServer.addAccount("ann@example.com", "secret");
        mAnn.trial = true;
        // Sets the expiry three days ahead, which the settings screen shows as "expires in 3".
        mAnn.expirationDate = System.currentTimeMillis() + 3 * DAY;

        Activity login = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.editTextLogin)).setText("ann@example.com");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("secret");
        login.findViewById(R.id.buttonAuth).performClick();
        // The login screen finishing is the sign that the login completed.
        TestApp.waitFor("the log in", login::isFinishing);
        // the offset of the server's clock, as SyncService stores it; the trial's days count from it
        PreferenceManager.getDefaultSharedPreferences(login).edit().putLong("rest_timestamp_diff", 1).commit();

        // This is the same action and package that Welcome opens for a saved account.
        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(login.getPackageName());
        mMain = Robolectric.buildActivity(FileListActivity.class, main).setup().get();
        // Runs the services the main screen started before the settings screen is built.
        TestApp.runStartedServices();
        shadowOf(mMain).clickMenuItem(R.id.menu_preferences);
        // The settings screen is started for a result. Its intent is kept so the logout test can
        // pass that result back to the main screen.
        mSettingsIntent = shadowOf(mMain).getNextStartedActivityForResult().intent;
        mSettings = Robolectric.buildActivity(AppPreferenceActivity.class, mSettingsIntent).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * With PaidIabHelper shadowing the billing helper, choosing the first offer finishes the
     * store, and the settings screen finishes and restarts itself. The 3 << 20 = 3,145,728-byte
     * file added before the upgrade click shows up in the reloaded storage line, which proves the
     * account data was fetched again.
     */
    @Test
    @Config(shadows = PaidIabHelper.class)
    public void showsTheAccountAndRefreshesItAfterPayment() throws Exception {
        assertEquals("ann@example.com", mSettings.findPreference("login").getSummary());
        assertEquals(mSettings.getString(R.string.current_plan_trial), mSettings.findPreference("account_plan").getSummary());
        assertEquals(mSettings.getString(R.string.settings_item_account_expires_in_summary, "3"),
                mSettings.findPreference("account_expires_in").getSummary());
        // No files exist yet, so the used space formats as 0.
        assertEquals(storage(0), ((TextView) mSettings.findViewById(R.id.textViewStorageInfo)).getText().toString());

        mServer.addFile("ann@example.com", mAnn.rootId, "big.bin", new byte[3 << 20]);
        mSettings.findViewById(R.id.button).performClick();
        Intent billing = shadowOf(mSettings).getNextStartedActivityForResult().intent;
        BillingActivity store = Robolectric.buildActivity(BillingActivity.class, billing).setup().get();
        idle();
        ((ListView) store.findViewById(R.id.listView)).performItemClick(null, 0, 0);
        assertTrue(store.isFinishing());
        // Hands the store's result code back to settings, as the system would after the store
        // finishes.
        shadowOf(mSettings).receiveResult(billing, shadowOf(store).getResultCode(), null);
        TestApp.waitFor("the settings to reopen with the account's new data", mSettings::isFinishing);
        AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class,
                shadowOf(mSettings).getNextStartedActivity()).setup().get();
        assertEquals(storage(3 << 20), ((TextView) settings.findViewById(R.id.textViewStorageInfo)).getText().toString());
        // the plan stays the one the server holds
        assertEquals(settings.getString(R.string.current_plan_trial), settings.findPreference("account_plan").getSummary());
    }

    /**
     * Without the shadow, choosing the first offer leaves the account non-premium, and a cancelled
     * result leaves the settings screen open.
     */
    @Test
    public void upgradeShowsTheOfferAndEndsUnpaid() throws Exception {
        mSettings.findViewById(R.id.button).performClick();
        Intent billing = shadowOf(mSettings).getNextStartedActivityForResult().intent;
        BillingActivity store = Robolectric.buildActivity(BillingActivity.class, billing).setup().get();
        idle();
        ListView offers = (ListView) store.findViewById(R.id.listView);
        assertEquals(store.getString(R.string.billing_rate_1_year_terrabyte), offers.getAdapter().getItem(0));

        offers.performItemClick(null, 0, 0);
        idle();
        assertFalse(Preferences.getPreferences(store).getAccount().isPremium());
        store.finish();
        shadowOf(mSettings).receiveResult(billing, Activity.RESULT_CANCELED, null);
        TestApp.runStartedServices();
        assertFalse(mSettings.isFinishing());
    }

    /**
     * A valid change updates both the saved account and the server, after which only the new
     * password logs in.
     */
    @Test
    public void changePasswordOnTheServer() throws Exception {
        changePassword("secret", "n3w", "n3w");
        TestApp.waitFor("the new password saved",
                () -> "n3w".equals(Preferences.getPreferences(mSettings).getAccount().getPassword()));
        assertTrue(mServer.checkLogin("ann@example.com", "n3w"));
        assertFalse(mServer.checkLogin("ann@example.com", "secret"));
    }

    /**
     * Each refused attempt shows its own toast, and the old password still logs in on the server
     * afterwards.
     */
    @Test
    public void emptyOrMismatchedNewPasswordIsRefused() throws Exception {
        changePassword("secret", "", "");
        assertEquals(mSettings.getString(R.string.new_password_empty), ShadowToast.getTextOfLatestToast());
        changePassword("secret", "n3w", "n3x");
        assertEquals(mSettings.getString(R.string.new_password_do_not_match), ShadowToast.getTextOfLatestToast());
        TestApp.runStartedServices();
        assertTrue(mServer.checkLogin("ann@example.com", "secret"));
    }

    /**
     * Confirming removal finishes settings with a result that makes the main screen clear the
     * saved account, close, and start Welcome.
     */
    @Test
    public void logOutClearsTheAccountAndReturnsToWelcome() throws Exception {
        click("remove_from_device");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(mSettings.isFinishing());
        shadowOf(mMain).receiveResult(mSettingsIntent, shadowOf(mSettings).getResultCode(), null);
        TestApp.waitFor("the main screen to close", mMain::isFinishing);

        assertNull(Preferences.getPreferences(mMain).getAccount());
        assertEquals(Welcome.class.getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The dialog's view holds three fields in this order: current password, new password,
     * confirmation.
     */
    private void changePassword(String current, String password, String confirm) {
        click("account_password");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(current);
        ((EditText) fields.getChildAt(1)).setText(password);
        ((EditText) fields.getChildAt(2)).setText(confirm);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Finds the list row whose item is the preference with this key, compared by identity, and
     * clicks it, passing the position as the row id too.
     */
    private void click(String key) {
        ListView list = mSettings.getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) == mSettings.findPreference(key)) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    /**
     * Builds the expected storage line: the used size and the account's spaceLimit, formatted as
     * the app formats them.
     */
    private String storage(long used) {
        return mSettings.getString(R.string.settings_add_storage_info,
                Formatter.formatShortFileSize(mSettings, used), Formatter.formatShortFileSize(mSettings, mAnn.spaceLimit));
    }

    /**
     * Runs every task queued on the main looper, so clicks, dialogs and posted UI updates take
     * effect before the next check.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
