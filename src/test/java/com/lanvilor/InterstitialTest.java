/*
 * Checks the interstitial view the main screen adds after b.txt is downloaded through its row's
 * popup menu, that a tap removes it, and that a premium account gets none. download builds the
 * main screen, waits for the single row, checks that no interstitial exists yet, and calls the
 * popup's listener with the download item. A separate test builds the account screen with the
 * network location provider enabled. It counts location listeners while the screen lives and after
 * it is destroyed.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.server.StandInServer;
import com.pribetro.Account;
import com.pribetro.Preferences;
import com.pribetro.account.AccountActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** The interstitial placeholder after a download from the main screen's item menu; none for a premium account. */
@RunWith(AppTestRunner.class)
public class InterstitialTest {

    /**
     * Serves the one file b.txt to the account saved in setUp.
     */
    private StandInServer mServer;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mServer = StandInServer.start(8778);
        long root = mServer.addAccount("ann@example.com", "secret").rootId;
        mServer.addFile("ann@example.com", root, "b.txt", "hi".getBytes());
        TestApp.saveAccount("ann@example.com", "secret");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void downloadShowsTheInterstitialAndATapClosesIt() throws Exception {
        FileListActivity activity = download();
        View interstitial = activity.findViewById(R.id.ad_interstitial);
        assertEquals(View.VISIBLE, interstitial.getVisibility());
        interstitial.performClick();
        // assertNull rather than GONE, because the tap removes the view from the hierarchy.
        assertNull(activity.findViewById(R.id.ad_interstitial));
    }

    @Test
    public void aPremiumAccountGetsNone() throws Exception {
        Account account = Preferences.getPreferences(RuntimeEnvironment.getApplication()).getAccount();
        // The premium flag is saved back to preferences before download builds the main screen.
        account.setPremium(true);
        account.save(Preferences.getPreferences(RuntimeEnvironment.getApplication()));
        assertNull(download().findViewById(R.id.ad_interstitial));
    }

    /** A screen with ads takes the network location while it lives, and no longer once it is destroyed. */
    @Test
    public void aDestroyedScreenStopsItsLocationUpdates() {
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before the screen is built.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ActivityController<AccountActivity> screen = Robolectric.buildActivity(AccountActivity.class).setup();
        // Exactly one listener while the screen lives.
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners().size());
        screen.pause().stop().destroy();
        assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
    }

    /** Downloads b.txt from its menu in the main screen. */
    private FileListActivity download() throws Exception {
        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, main).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The adapter may still be null before the first load, hence the null check.
        TestApp.waitFor("My files to list b.txt", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        View item = list.getAdapter().getView(0, null, list);
        // No interstitial before the download, so any found later was added by it.
        assertNull(activity.findViewById(R.id.ad_interstitial));

        item.findViewById(R.id.buttonFilePopup).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener directly with the download item rather than clicking the
        // menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_download));
        return activity;
    }
}
