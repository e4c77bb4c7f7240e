package com.lanvilor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilor.adapter.FileListAdapter;
import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.app.testing.TrustRestStandIn;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.fragment.FileListFragment;
import com.lanvilor.service.ClientService;
import com.lanvilor.server.RestStandIn;
import com.lanvilor.server.StandInServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main screen: My files as the server holds them, a folder and back, sort order, Shared with me, refresh. */
@RunWith(AppTestRunner.class)
public class FileListActivityTest {

    private StandInServer mServer;
    /**
     * Started with port 0; its actual root URL is read back and saved as rest_api_url.
     */
    private RestStandIn mRest;
    private long mRoot;
    /**
     * Passed as the item id when Docs is clicked.
     */
    private long mDocs;
    private FileListActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        mServer = StandInServer.start(8778);
        mRoot = mServer.addAccount("ann@example.com", "secret").rootId;
        mDocs = mServer.addFolder("ann@example.com", mRoot, "Docs");
        mServer.addFile("ann@example.com", mDocs, "a.txt", "hello".getBytes());
        mServer.addFile("ann@example.com", mRoot, "b.txt", "hi".getBytes());
        TestApp.saveAccount("ann@example.com", "secret");
        // the notifications the main screen shows come over REST, from the REST stand-in
        TrustRestStandIn.install();
        mRest = RestStandIn.start(0, mServer);
        // commit writes synchronously, so the URL is stored before any test builds the screen.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("rest_api_url", mRest.getRestRootUrl()).commit();
    }

    @After
    public void tearDown() {
        mRest.stop();
        mServer.stop();
    }

    @Test
    public void listsRootThenFolderThenBack() throws Exception {
        start();
        // Docs shows its one child and b.txt its size of 2 B.
        assertRows("Docs 1,b.txt 2 B");

        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, mDocs);
        assertRows("a.txt 5 B");

        // Home inside Docs goes up to the root.
        shadowOf(mActivity).clickMenuItem(android.R.id.home);
        assertRows("Docs 1,b.txt 2 B");

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, mDocs);
        assertRows("a.txt 5 B");
        // Back inside a folder goes up to the root and must not finish the screen.
        mActivity.onBackPressed();
        assertRows("Docs 1,b.txt 2 B");
        assertFalse(mActivity.isFinishing());
    }

    @Test
    public void folderTappedJustAfterARefreshDroppedItStaysInTheParent() throws Exception {
        start();
        assertRows("Docs 1,b.txt 2 B");
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        // The row view is taken before the refresh, as if the user taps a row the list has not yet
        // redrawn.
        View docs = list.getAdapter().getView(0, null, list);
        ClientService.getClient(mActivity).deleteItem(mDocs, true); // from another device
        shadowOf(mActivity).clickMenuItem(R.id.menu_refresh);
        TestApp.runStartedServices();
        DatabaseHelper helper = OpenHelperManager.getHelper(mActivity, DatabaseHelper.class);
        // Polls the local database for up to a minute until the refresh has removed Docs, without
        // idling the main looper.
        for (long end = System.currentTimeMillis() + 60000; helper.getDirectoryDaoRE().queryForId(mDocs) != null; ) {
            assertTrue("waited a minute for the refresh to drop Docs", System.currentTimeMillis() < end);
            Thread.sleep(20); // the list is not told yet: that waits for the main looper
        }
        // Balances the getHelper above, since OrmLite counts helper users.
        OpenHelperManager.releaseHelper();

        // Tapping the dropped folder leaves the screen on the root, which now lists only b.txt.
        list.performItemClick(docs, 0, mDocs);
        assertRows("b.txt 2 B");
    }

    @Test
    public void sortOrderReordersTheList() throws Exception {
        mServer.addFile("ann@example.com", mRoot, "c.txt", "c".getBytes());
        start();
        assertRows("Docs 1,b.txt 2 B,c.txt 1 B");

        shadowOf(mActivity).clickMenuItem(R.id.menu_sort_order);
        // Idles so the dialog fragment is committed and can be found by tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("sort_order_dialog");
        ListView choices = ((AlertDialog) dialog.getDialog()).getListView();
        choices.performItemClick(choices.getChildAt(1), 1, 1); // Name (Z-A)
        // Folders stay first, and the files now run c.txt before b.txt.
        assertRows("Docs 1,c.txt 1 B,b.txt 2 B");
    }

    @Test
    public void sharedWithMeListsFoldersSharedByAnotherAccountAndRefreshFindsANewOne() throws Exception {
        long bobRoot = mServer.addAccount("bob@example.com", "pw").rootId;
        long team = mServer.addFolder("bob@example.com", bobRoot, "Team");
        // Private is not shared, so Shared with me lists only Team, with zero children.
        mServer.addFolder("bob@example.com", bobRoot, "Private");
        mServer.share("bob@example.com", team, "ann@example.com");
        start();

        // Navigation item 1 is Shared with me.
        mActivity.getSupportActionBar().setSelectedNavigationItem(1);
        assertRows("Team 0");

        mServer.share("bob@example.com", mServer.addFolder("bob@example.com", bobRoot, "Photos"), "ann@example.com");
        shadowOf(mActivity).clickMenuItem(R.id.menu_refresh);
        // The new share Photos sorts before Team.
        assertRows("Photos 0,Team 0");
    }

    @Test
    public void refreshShowsWhatWasAddedOnTheServer() throws Exception {
        start();
        assertRows("Docs 1,b.txt 2 B");
        mServer.addFile("ann@example.com", mRoot, "new.txt", "new".getBytes());
        shadowOf(mActivity).clickMenuItem(R.id.menu_refresh);
        assertRows("Docs 1,b.txt 2 B,new.txt 3 B");
    }

    @Test
    public void serverErrorIsShownAndTheCachedListStays() throws Exception {
        start();
        assertRows("Docs 1,b.txt 2 B");
        // With the server stopped, the refresh fails.
        mServer.stop();
        shadowOf(mActivity).clickMenuItem(R.id.menu_refresh);
        String error = RuntimeEnvironment.getApplication().getString(R.string.network_error);
        TestApp.waitFor("the network error's toast", () -> error.equals(ShadowToast.getTextOfLatestToast()));
        // The rows cached before the failure are still shown.
        assertRows("Docs 1,b.txt 2 B");
    }

    private void start() {
        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        mActivity = Robolectric.buildActivity(FileListActivity.class, main).setup().get();
    }

    /** Runs the app until the list shows these rows: name and size. */
    private void assertRows(String expected) throws Exception {
        TestApp.waitFor("the list to show " + expected, () -> expected.equals(rows()));
    }

    private String rows() {
        FileListFragment fragment = (FileListFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.file_list_fragment);
        FileListAdapter adapter = fragment.getAdapter();
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convert view builds a fresh row on each call, so rows are read from the
            // adapter and not from the list's laid-out children.
            android.view.View row = adapter.getView(i, null, list);
            rows.append(i > 0 ? "," : "").append(((TextView) row.findViewById(R.id.textView1)).getText())
                    .append(' ').append(((TextView) row.findViewById(R.id.textView2)).getText());
        }
        return rows.toString();
    }
}
