/*
 * Runs the notification sync against two local servers: an account server and a REST server whose
 * root URL is stored in the default preferences. Each test adds notifications on the REST side,
 * then triggers a sync through SyncServiceHelper, a content provider update, an alarm or a push
 * broadcast. It then drives the started services and the SyncThread looper until they are idle.
 * Results are read back from the local notifications table through the content resolver and
 * compared with the server's status, the posted system notification and the broadcasts.
 */
package com.lanvilor.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.lanvilor.activities.CloudNotificationActivity;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.app.testing.TrustRestStandIn;
import com.lanvilor.provider.CloudContract;
import com.lanvilor.server.RestStandIn;
import com.lanvilor.service.GcmIntentService;
import com.lanvilor.server.StandInServer;
import com.pribetro.Account;
import com.pribetro.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class NotificationsSyncTest {

    private StandInServer mAccounts;
    private RestStandIn mRest;
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        TrustRestStandIn.install();
        // Port 0 lets each server pick a free port, so the REST root URL is read back from the
        // server and not fixed.
        mAccounts = StandInServer.start(0);
        mAccounts.addAccount("ann@example.com", "secret");
        mRest = RestStandIn.start(0, mAccounts);

        mApp = RuntimeEnvironment.getApplication();
        TestApp.reset();
        // The app reads the REST base URL from the default preferences under rest_api_url, and
        // some tests rewrite it to point elsewhere.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("rest_api_url", mRest.getRestRootUrl()).commit();
        new Account(mApp, "ann@example.com", "secret").save(Preferences.getPreferences(mApp));
    }

    @After
    public void tearDown() {
        mRest.stop();
        mAccounts.stop();
    }

    @Test
    public void syncListsNotificationsAndPostsSystemNotification() throws Exception {
        mRest.addNotification("ann@example.com", "fileShared", "bob", "Bob shared a file", "report.pdf");
        mRest.addNotification("ann@example.com", "comment", "eve", "Eve commented", "Nice");

        SyncServiceHelper.getNewNotificationsFromServer(mApp);
        runStartedSyncService();

        // Titles come back newest first, so the notification added later leads.
        assertEquals("Eve commented,Bob shared a file", titles());
        Notification notification = shadowOf(notificationManager()).getAllNotifications().get(0);
        // Both new notifications are summed into one system notification titled with their count.
        assertEquals("2 new notifications", shadowOf(notification).getContentTitle().toString());
    }

    @Test
    public void notificationsScreenListsThemAndMarksThemSeen() throws Exception {
        mRest.addNotification("ann@example.com", "comment", "eve", "Older", "");
        mRest.addNotification("ann@example.com", "comment", "eve", "Newest", "");
        sync();

        ActivityController<CloudNotificationActivity> screen =
                Robolectric.buildActivity(CloudNotificationActivity.class).setup();
        final ListView list = (ListView) screen.get().findViewById(android.R.id.list);
        TestApp.waitFor("the two notifications listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        runStartedSyncService(); // what the provider started on its creation
        // Pausing and stopping the screen marks the listed notifications seen, and that status is
        // sent to the server.
        screen.pause().stop();
        TestApp.waitFor("the two marked seen on the server", () -> "seen".equals(mRest.notifications("ann@example.com").get(0).status)
                && "seen".equals(mRest.notifications("ann@example.com").get(1).status));
        runStartedSyncService();

        assertEquals("seen,seen", column("status"));
        // Once all are seen, no system notification is left.
        assertEquals(0, shadowOf(notificationManager()).getAllNotifications().size());
    }

    @Test
    public void acceptActionIsSentToServer() throws Exception {
        mRest.addNotification("ann@example.com", "folderShared", "bob", "Bob shared a folder", "Photos");
        sync();

        // As the notification's accept button does.
        Uri uri = itemUri(firstLocalId()).buildUpon()
                .appendQueryParameter(CloudContract.NOTIFICATION_ACTION, "true").build();
        // The update carries no values, so the action query parameter alone tells the provider to
        // send the accept.
        mApp.getContentResolver().update(uri, new ContentValues(), null, null);
        runStartedSyncService();

        assertEquals("read", mRest.notifications("ann@example.com").get(0).status);
        assertEquals("read", column("status"));
        assertEquals("0", column("state"));
        // A failed call elsewhere may broadcast a connection toast first.
        assertTrue(shadowOf(mApp).getBroadcastIntents().stream().anyMatch(
                i -> SyncService.BROADCAST_RELOAD_SHARED_WITH_ME_ITEMS.equals(i.getAction())));
    }

    @Test
    public void actionFailedForNetworkIsRetriedByAlarm() throws Exception {
        mRest.addNotification("ann@example.com", "fileShared", "bob", "Bob shared a file", "a.txt");
        sync();
        // Pointing the REST URL at a port where nothing listens makes the accept call fail on the
        // network and not on the server's answer.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("rest_api_url", "https://127.0.0.1:1/rest/v1").commit();

        Uri uri = itemUri(firstLocalId()).buildUpon()
                .appendQueryParameter(CloudContract.NOTIFICATION_ACTION, "true").build();
        mApp.getContentResolver().update(uri, new ContentValues(), null, null);
        runStartedSyncService();
        assertEquals("2", column("state"));

        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("rest_api_url", mRest.getRestRootUrl()).commit();
        // With the URL restored, firing the next scheduled alarm retries the failed action.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The alarm's intent is delivered on the main looper, which may start the sync service
        // that the next call runs.
        shadowOf(Looper.getMainLooper()).idle();
        runStartedSyncService();

        assertEquals("read", mRest.notifications("ann@example.com").get(0).status);
        assertEquals("0", column("state"));
    }

    @Test
    public void expiredTokenIsRenewedOnTheNextSync() throws Exception {
        sync();
        mRest.expireTokens();
        mRest.addNotification("ann@example.com", "comment", "eve", "After expiry", "");

        sync(); // 401: the token is dropped
        assertEquals("", titles());
        sync(); // a new token is obtained
        assertEquals("After expiry", titles());
    }

    @Test
    public void wrongDeviceClockIsCorrectedFromServerTime() throws Exception {
        // Puts two hours, 2 × 60 × 60 × 1000 = 7,200,000 ms, between the server's clock and the
        // device's.
        mRest.clockOffset = 2 * 60 * 60 * 1000;
        mRest.addNotification("ann@example.com", "comment", "eve", "Hello", "");

        sync(); // 400: the server's time is fetched
        assertEquals("", titles());
        sync();
        assertEquals("Hello", titles());
    }

    @Test
    public void pushMessageSyncsNotifications() throws Exception {
        mRest.addNotification("ann@example.com", "comment", "eve", "Pushed", "");

        // A push of type notification is received by the app, which starts GcmIntentService, and
        // the test then waits for the title instead of running services itself.
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("type", "notification"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(GcmIntentService.class.getName(), shadowOf(mApp).peekNextStartedService().getComponent().getClassName());
        TestApp.waitFor("the pushed notification", () -> "Pushed".equals(titles()));
    }

    private void sync() throws Exception {
        SyncServiceHelper.getNewNotificationsFromServer(mApp);
        runStartedSyncService();
    }

    /** Runs the services the app started and waits until SyncService's thread has done their work. */
    private void runStartedSyncService() throws Exception {
        // Runs the started services first, since they may post work to SyncThread.
        TestApp.runStartedServices();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Only a live SyncThread looper is idled, and a dead one is skipped.
            if (looper.getThread().getName().equals("SyncThread") && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
        // The main looper is idled last so that broadcasts and notifications posted back from the
        // sync thread are handled before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private Uri itemUri(long id) {
        return ContentUris.withAppendedId(CloudContract.Notifications.CONTENT_URI(mApp), id);
    }

    /**
     * Id of the first row the provider returns, and the assert fails the test when the table is
     * empty.
     */
    private long firstLocalId() {
        Cursor c = mApp.getContentResolver().query(CloudContract.Notifications.CONTENT_URI(mApp),
                new String[] {"_id"}, null, null, null);
        try {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    private String titles() {
        return column("title");
    }

    /** The column's values over the local notifications, newest first, comma separated. */
    private String column(String name) {
        Cursor c = mApp.getContentResolver().query(CloudContract.Notifications.CONTENT_URI(mApp),
                new String[] {name}, null, null, null);
        StringBuilder values = new StringBuilder();
        try {
            while (c.moveToNext()) {
                // A comma goes before every value but the first, and an empty table gives the
                // empty string.
                values.append(values.length() > 0 ? "," : "").append(c.getString(0));
            }
        } finally {
            c.close();
        }
        return values.toString();
    }
}
