package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.dialog.DirectoryTreeDialogFragment;
import com.lanvilor.fragment.PublicFileListFragment;
import com.lanvilor.server.StandInServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pribetro.PublicRemoteFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

/** Public search from the main screen: the form, the results, the next page, sort, no result, add, suggestions. */
@RunWith(AppTestRunner.class)
public class PublicSearchTest {

    private StandInServer mServer;
    private long mDocs;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        mServer = StandInServer.start(8778);
        long root = mServer.addAccount("ann@example.com", "secret").rootId;
        mDocs = mServer.addFolder("ann@example.com", root, "Docs");
        mServer.addAccount("bob@example.com", "pw");
        for (int i = 1; i <= 12; i++) {
            mServer.addPublicFile("bob@example.com", String.format("song %02d.mp3", i), new byte[i]);
        }
        mServer.addPublicFile("bob@example.com", "song words.txt", new byte[100]);
        mServer.addFile("bob@example.com", mServer.getAccount("bob@example.com").rootId, "song private.mp3", new byte[1]);
        TestApp.saveAccount("ann@example.com", "secret");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // the database helper lives as long as the process: leave the tables empty for the next test
        DatabaseHelper helper = OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        helper.getDownloadDaoRE().deleteBuilder().delete();
        helper.getFileDaoRE().deleteBuilder().delete();
        helper.getDirectoryDaoRE().deleteBuilder().delete();
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void searchByNameAndCategoryThenNextPage() throws Exception {
        PublicFileListActivity results = search("song", 2, 0, false);
        ListView list = (ListView) results.findViewById(android.R.id.list);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("12 files found", results.getSupportActionBar().getSubtitle());

        fragment(results).onScroll(list, 0, 10, 10);
        settle();
        assertEquals(12, fragment(results).getListAdapter().getCount());
        assertEquals("song 12.mp3", item(results, 11).getName());
    }

    @Test
    public void sortBySizeDescending() throws Exception {
        PublicFileListActivity results = search("song", 0, 1, true);
        assertEquals("song words.txt", item(results, 0).getName());
        assertEquals("song 12.mp3", item(results, 1).getName());
        assertEquals("song 11.mp3", item(results, 2).getName());
    }

    @Test
    public void noResultSaysSo() throws Exception {
        PublicFileListActivity results = search("nothing", 0, 0, false);
        assertTrue(results.findViewById(R.id.widget_search_results_no_results).isShown());
        assertEquals("nothing", ((TextView) results.findViewById(R.id.textViewSearchKeyword)).getText().toString());
        assertEquals("0 files found", results.getSupportActionBar().getSubtitle());
    }

    @Test
    public void addToMyAccountCopiesIntoChosenFolder() throws Exception {
        PublicFileListActivity results = search("song 03", 0, 0, false);
        ListView list = (ListView) results.findViewById(android.R.id.list);
        View row = list.getAdapter().getView(0, null, list);
        results.showItemPopup(row.findViewById(R.id.buttonFilePopup));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_add_to_account));
        settle();

        DirectoryTreeDialogFragment tree = (DirectoryTreeDialogFragment) results.getSupportFragmentManager()
                .findFragmentByTag("directory_tree_dialog");
        ListView folders = (ListView) tree.getView().findViewById(android.R.id.list);
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, mDocs);
        settle();
        tree.getView().findViewById(R.id.dialogTreeButtonOk).performClick();
        settle();

        assertEquals(1, mServer.getChildren(mDocs).size());
        assertEquals("song 03.mp3", mServer.getChildren(mDocs).get(0).name);
        assertEquals(3, mServer.getChildren(mDocs).get(0).data.length);
    }

    @Test
    public void pastQueryComesBackAsSuggestion() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "song");
        Robolectric.buildActivity(PublicFileListActivity.class, intent).setup();
        settle();

        Uri uri = Uri.parse("content://" + RuntimeEnvironment.getApplication().getString(R.string.search_suggestions_authority)
                + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, " ?", new String[] {"so"}, null);
        assertNotNull(cursor);
        assertTrue(cursor.moveToFirst());
        assertEquals("song", cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
    }

    /** From the main screen's menu: the advanced search form, filled in and sent; the results screen. */
    private PublicFileListActivity search(String keyword, int category, int sortType, boolean descending) throws Exception {
        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        FileListActivity start = Robolectric.buildActivity(FileListActivity.class, main).setup().get();
        Intent formIntent = null;
        for (int i = 0; formIntent == null && i < 100; i++) { // the menu acts once the folder has loaded
            settle();
            shadowOf(start).clickMenuItem(R.id.menu_public_search_advanced);
            formIntent = shadowOf(start).getNextStartedActivity();
        }
        assertEquals(SearchParamsActivity.class.getName(), formIntent.getComponent().getClassName());

        SearchParamsActivity form = Robolectric.buildActivity(SearchParamsActivity.class, formIntent).setup().get();
        ((EditText) form.findViewById(R.id.search_keyword)).setText(keyword);
        ((Spinner) form.findViewById(R.id.search_category)).setSelection(category);
        ((Spinner) form.findViewById(R.id.search_sort_type)).setSelection(sortType);
        ((RadioButton) form.findViewById(descending ? R.id.search_sort_order_desc : R.id.search_sort_order_asc)).setChecked(true);
        settle();
        form.findViewById(R.id.execute_public_search).performClick();
        Intent resultsIntent = shadowOf(form).getNextStartedActivity();

        PublicFileListActivity results = Robolectric.buildActivity(PublicFileListActivity.class, resultsIntent).setup().get();
        settle();
        return results;
    }

    private static PublicFileListFragment fragment(PublicFileListActivity activity) {
        return (PublicFileListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static PublicRemoteFile item(PublicFileListActivity activity, int position) {
        return (PublicRemoteFile) fragment(activity).getListAdapter().getItem(position);
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestApp.runStartedServices();
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
