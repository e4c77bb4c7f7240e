/*
 * Drives public search against a StandInServer on port 8778. search opens the advanced form from
 * the main screen's menu, fills it in, sends it and builds the results screen, whose list, action
 * bar subtitle and row popup the tests then read. setUp gives the logged-in account a Docs folder.
 * It gives a second account twelve public mp3 files of 1 to 12 bytes, one 100-byte public text
 * file and one file that is not public, and the expected counts rest on these. tearDown stops the
 * server and empties the ORMLite tables, because the helper outlives a single test.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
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
import com.lanvilor.service.DownloadQueueService;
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
    /**
     * Id of Docs on the server, passed as the row id when Docs is clicked in the folder tree.
     */
    private long mDocs;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        mServer = StandInServer.start(8778);
        long root = mServer.addAccount("ann@example.com", "secret").rootId;
        mDocs = mServer.addFolder("ann@example.com", root, "Docs");
        mServer.addAccount("bob@example.com", "pw");
        // The %02d format gives song 01.mp3 to song 12.mp3, so name order matches number order,
        // and file i holds i bytes, so size order matches too.
        for (int i = 1; i <= 12; i++) {
            mServer.addPublicFile("bob@example.com", String.format("song %02d.mp3", i), new byte[i]);
        }
        mServer.addPublicFile("bob@example.com", "song words.txt", new byte[100]);
        // Added with addFile rather than addPublicFile, so a search for song is expected to skip
        // it; the public matches are the twelve mp3 files plus song words.txt, 13 in all.
        mServer.addFile("bob@example.com", mServer.getAccount("bob@example.com").rootId, "song private.mp3", new byte[1]);
        // Stores the credentials so the main screen opens logged in.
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
        // Balances the getHelper call above.
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void searchByNameAndCategoryThenNextPage() throws Exception {
        // Category 2, Audio, sorted by name ascending. The first page is expected to hold 10 of
        // the 12 mp3 files, and the text file falls outside the category.
        PublicFileListActivity results = search("song", 2, 0, false);
        ListView list = (ListView) results.findViewById(android.R.id.list);
        assertEquals(10, list.getAdapter().getCount());
        assertEquals("12 files found", results.getSupportActionBar().getSubtitle());

        // First visible 0, 10 visible and 10 in total tell the fragment that its last row is on
        // screen, which asks for the next page; 10 rows plus the 2 left gives 12.
        fragment(results).onScroll(list, 0, 10, 10);
        TestApp.waitFor("the next page", () -> fragment(results).getListAdapter().getCount() == 12);
        // Position 11 holding song 12.mp3 shows the second page was appended after the first, in
        // name order.
        assertEquals("song 12.mp3", item(results, 11).getName());
    }

    @Test
    public void extensionPickedUnderAnEarlierCategoryIsNotSentForAny() throws Exception {
        SearchParamsActivity form = Robolectric.buildActivity(SearchParamsActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.search_keyword)).setText("song");
        Spinner category = (Spinner) form.findViewById(R.id.search_category);
        category.setSelection(2); // Audio
        // Idling lets the category spinner's listener run, so the extension spinner holds Audio's
        // entries before position 2 is picked there.
        shadowOf(Looper.getMainLooper()).idle();
        ((Spinner) form.findViewById(R.id.search_extension)).setSelection(2); // wav
        category.setSelection(0); // back to Any
        // This idle lets the form react to the category going back to Any before the search button
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.execute_public_search).performClick();

        PublicFileListActivity results = Robolectric.buildActivity(PublicFileListActivity.class,
                shadowOf(form).getNextStartedActivity()).setup().get();
        // inProgress is static and so spans fragments; the wait also needs this fragment's adapter
        // to exist.
        TestApp.waitFor("the search's results", () -> !PublicFileListFragment.inProgress && fragment(results).getListAdapter() != null);
        // 13 counts every public match across all categories; had the wav extension still been
        // sent, the count would be lower.
        assertEquals("13 files found", results.getSupportActionBar().getSubtitle());
    }

    @Test
    public void sortBySizeDescending() throws Exception {
        // Sort type 1, descending. The sizes 100, 12 and 11 put the text file first and then the
        // mp3 files from the largest down.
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
    public void laterLoadWithResultsHidesNoResult() throws Exception {
        PublicFileListActivity results = search("nothing", 0, 0, false);
        // A matching public file added after the empty search; the screen shows it only once the
        // list loads again.
        mServer.addPublicFile("bob@example.com", "nothing new.txt", new byte[1]);
        // a download's progress makes the list load again
        LocalBroadcastManager.getInstance(results).sendBroadcast(new Intent(DownloadQueueService.BROADCAST_PROGRESS));
        // A count of 1 means the new file alone matches nothing.
        TestApp.waitFor("the new file listed", () -> fragment(results).getListAdapter().getCount() == 1);
        assertFalse(results.findViewById(R.id.widget_search_results_no_results).isShown());
    }

    @Test
    public void addToMyAccountCopiesIntoChosenFolder() throws Exception {
        // song 03 matches a single file, so its popup is taken from row 0.
        PublicFileListActivity results = search("song 03", 0, 0, false);
        ListView list = (ListView) results.findViewById(android.R.id.list);
        // getView builds a row outside the list, so its popup button can be passed to
        // showItemPopup.
        View row = list.getAdapter().getView(0, null, list);
        results.showItemPopup(row.findViewById(R.id.buttonFilePopup));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow returns the listener the activity set, so this click runs the same code as a
        // tap on the menu item.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_add_to_account));
        // The idle lets the dialog fragment commit, so findFragmentByTag can find it.
        shadowOf(Looper.getMainLooper()).idle();

        DirectoryTreeDialogFragment tree = (DirectoryTreeDialogFragment) results.getSupportFragmentManager()
                .findFragmentByTag("directory_tree_dialog");
        ListView folders = (ListView) tree.getView().findViewById(android.R.id.list);
        TestApp.waitFor("the folder tree to list Docs", () -> folders.getCount() > 0);
        // mDocs is passed as the clicked row's id; the next wait confirms by the current folder's
        // title that Docs opened.
        folders.performItemClick(folders.getAdapter().getView(0, null, folders), 0, mDocs);
        TextView current = (TextView) tree.getView().findViewById(R.id.dialogTreeCurrentDir);
        TestApp.waitFor("the folder tree to open Docs", () -> "Docs".equals(current.getText().toString()));
        tree.getView().findViewById(R.id.dialogTreeButtonOk).performClick();

        // The copy lands on the server asynchronously, so the test polls; 3 bytes matches song
        // 03.mp3 from setUp.
        TestApp.waitFor("the file added into Docs", () -> mServer.getChildren(mDocs).size() == 1);
        assertEquals("song 03.mp3", mServer.getChildren(mDocs).get(0).name);
        assertEquals(3, mServer.getChildren(mDocs).get(0).data.length);
    }

    @Test
    public void pastQueryComesBackAsSuggestion() throws Exception {
        Intent intent = new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "song");
        // Only an ACTION_SEARCH intent carrying the query is built; the test expects that query to
        // be saved for suggestions.
        Robolectric.buildActivity(PublicFileListActivity.class, intent).setup();

        // The URI is the suggestions authority from resources followed by the standard
        // search_suggest_query path.
        Uri uri = Uri.parse("content://" + RuntimeEnvironment.getApplication().getString(R.string.search_suggestions_authority)
                + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        Cursor[] cursor = new Cursor[1];
        // The one-slot array lets the lambda hand its cursor out. The selection " ?" with "so"
        // passes a typed prefix, and the wait retries until the saved query appears.
        TestApp.waitFor("the query among the suggestions", () -> (cursor[0] = RuntimeEnvironment.getApplication()
                .getContentResolver().query(uri, null, " ?", new String[] {"so"}, null)) != null && cursor[0].moveToFirst());
        assertEquals("song", cursor[0].getString(cursor[0].getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY)));
    }

    /** From the main screen's menu: the advanced search form, filled in and sent; the results screen. */
    private PublicFileListActivity search(String keyword, int category, int sortType, boolean descending) throws Exception {
        // Setting the package keeps the MAIN action resolving inside this app.
        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        FileListActivity start = Robolectric.buildActivity(FileListActivity.class, main).setup().get();
        TestApp.waitFor("the menu to open the search form", () -> { // it acts once the folder has loaded
            // The click is retried inside the wait because it does nothing until the folder loads;
            // peek leaves the intent for the get below.
            shadowOf(start).clickMenuItem(R.id.menu_public_search_advanced);
            return shadowOf(start).peekNextStartedActivity() != null;
        });
        Intent formIntent = shadowOf(start).getNextStartedActivity();
        assertEquals(SearchParamsActivity.class.getName(), formIntent.getComponent().getClassName());

        SearchParamsActivity form = Robolectric.buildActivity(SearchParamsActivity.class, formIntent).setup().get();
        ((EditText) form.findViewById(R.id.search_keyword)).setText(keyword);
        ((Spinner) form.findViewById(R.id.search_category)).setSelection(category);
        ((Spinner) form.findViewById(R.id.search_sort_type)).setSelection(sortType);
        ((RadioButton) form.findViewById(descending ? R.id.search_sort_order_desc : R.id.search_sort_order_asc)).setChecked(true);
        // Idling runs the spinners' selection listeners before the button reads the form.
        shadowOf(Looper.getMainLooper()).idle();
        form.findViewById(R.id.execute_public_search).performClick();
        Intent resultsIntent = shadowOf(form).getNextStartedActivity();

        PublicFileListActivity results = Robolectric.buildActivity(PublicFileListActivity.class, resultsIntent).setup().get();
        TestApp.waitFor("the search's results", () -> !PublicFileListFragment.inProgress && fragment(results).getListAdapter() != null);
        return results;
    }

    private static PublicFileListFragment fragment(PublicFileListActivity activity) {
        // The results fragment sits directly in android.R.id.content.
        return (PublicFileListFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    private static PublicRemoteFile item(PublicFileListActivity activity, int position) {
        // Reads the fragment's own adapter, whose items are PublicRemoteFile objects.
        return (PublicRemoteFile) fragment(activity).getListAdapter().getItem(position);
    }
}
