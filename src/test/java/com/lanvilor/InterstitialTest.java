package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** The interstitial placeholder after a download from the main screen's item menu. */
@RunWith(AppTestRunner.class)
public class InterstitialTest {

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
        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, main).setup().get();
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestApp.runStartedServices();
            Thread.sleep(200);
        }
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        View item = list.getAdapter().getView(0, null, list);
        assertNull(activity.findViewById(R.id.ad_interstitial));

        item.findViewById(R.id.buttonFilePopup).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_download));

        View interstitial = activity.findViewById(R.id.ad_interstitial);
        assertEquals(View.VISIBLE, interstitial.getVisibility());
        interstitial.performClick();
        assertNull(activity.findViewById(R.id.ad_interstitial));
    }
}
