/*
 * Starts a StandInServer on port 8778 with one account holding a file, saves that account in the
 * app, then opens the main file list and taps Download in a row's popup menu. One test removes
 * external storage just before the tap and expects the card problem dialog and no started download
 * service. The other adds an empty file and expects its row to show a running download at progress
 * 0.
 */
package com.lanvilor.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;

import com.lanvilor.FileListActivity;
import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.dialog.SDCardProblemDialogFragment;
import com.lanvilor.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Download from a file's popup in the main screen. */
@RunWith(AppTestRunner.class)
public class FileListDownloadTest {

    private StandInServer mServer;
    /**
     * Id of the account's root folder, where each test adds its files.
     */
    private long mRoot;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        mServer = StandInServer.start(8778);
        mRoot = mServer.addAccount("ann@example.com", "secret").rootId;
        mServer.addFile("ann@example.com", mRoot, "a.txt", "hello".getBytes());
        TestApp.saveAccount("ann@example.com", "secret");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void withoutStorageTheDownloadShowsTheCardProblem() throws Exception {
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class,
                new Intent("com.lanvilor.intent.action.MAIN")).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // The listing comes from the server asynchronously, so the test polls until the adapter
        // holds a row before it builds the view at position 0.
        TestApp.waitFor("My files to list a.txt", () -> list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        activity.showItemPopup(row.findViewById(R.id.buttonFilePopup));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Storage is marked removed only after the popup is built, so only the download tap sees
        // the missing card.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_download));
        // Idles the main looper so the dialog fragment's commit runs before the fragment manager
        // is searched for its tag.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("sdcard_problem_dialog"));
        assertEquals(SDCardProblemDialogFragment.class,
                activity.getSupportFragmentManager().findFragmentByTag("sdcard_problem_dialog").getClass());
        Intent started;
        // Drains every service the tap started, and none may carry the download action, so the
        // missing card stops the request before any download is asked for.
        while ((started = shadowOf(activity.getApplication()).getNextStartedService()) != null) {
            assertNotEquals("com.pribetro.syncclientservice.DOWNLOAD", started.getAction());
        }
    }

    @Test
    public void anEmptyFileListsWithItsRunningDownload() throws Exception {
        mServer.addFile("ann@example.com", mRoot, "empty.txt", new byte[0]);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class,
                new Intent("com.lanvilor.intent.action.MAIN")).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // A count of 2 means both a.txt from setUp and empty.txt are listed, and the test takes
        // row 1 as the empty file.
        TestApp.waitFor("My files to list empty.txt", () -> list.getAdapter().getCount() == 2);
        activity.showItemPopup(list.getAdapter().getView(1, null, list).findViewById(R.id.buttonFilePopup));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_download));

        // Each check builds a fresh view at position 1 from the adapter, so the zero-byte file's
        // row must show a visible bar whose progress is 0.
        TestApp.waitFor("empty.txt's download to show as running", () -> list.getAdapter().getView(1, null, list)
                .findViewById(R.id.progressBar).getVisibility() == View.VISIBLE);
        assertEquals(0, ((ProgressBar) list.getAdapter().getView(1, null, list).findViewById(R.id.progressBar)).getProgress());
    }
}
