package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.ActionMode;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.lanvilor.adapter.FileListAdapter;
import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.fragment.FileListFragment;
import com.lanvilor.loader.DirectoryTreeLoader;
import com.lanvilor.server.StandInServer;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URL;
import java.util.stream.Collectors;

/** From the main screen: new folder, rename, delete, copy, move into a folder of the tree, details, pictures. */
@RunWith(AppTestRunner.class)
public class ItemOperationsTest {

    private static final String LOGIN = "ann@example.com";
    private StandInServer mServer;
    private long mRoot;
    private long mDocs;
    /**
     * Moved into Docs in the move test.
     */
    private long mOld;
    private long mFile;
    private FileListActivity mActivity;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        mServer = StandInServer.start(8778);
        mRoot = mServer.addAccount(LOGIN, "secret").rootId;
        mDocs = mServer.addFolder(LOGIN, mRoot, "Docs");
        mOld = mServer.addFolder(LOGIN, mRoot, "Old");
        mFile = mServer.addFile(LOGIN, mRoot, "b.txt", "hi".getBytes());
        TestApp.saveAccount(LOGIN, "secret");
        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        mActivity = Robolectric.buildActivity(FileListActivity.class, main).setup().get();
        assertNames("[Docs, Old, b.txt]");
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        TestApp.reset(); // no database helper of this test left to the next
    }

    @Test
    public void newFolderShowsInListAndOnServer() throws Exception {
        shadowOf(mActivity).clickMenuItem(R.id.menu_add_dir);
        answer("Music");
        assertNames("[Docs, Music, Old, b.txt]");
        // The server lists Music at index 3, after the three setUp items, while the list places it
        // by name.
        assertEquals("Music", mServer.getChildren(mRoot).get(3).name);
    }

    @Test
    public void emptyNewFolderNameMakesNoCall() throws Exception {
        shadowOf(mActivity).clickMenuItem(R.id.menu_add_dir);
        // A name made only of spaces.
        answer("  ");
        Intent started;
        // Drains the started services to check that none asks to create a folder;
        // getNextStartedService returns null once none are left.
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertNotEquals("com.pribetro.syncclientservice.CREATE_DIR", started.getAction());
        }
        // The server still holds only the three setUp items.
        assertEquals(3, mServer.getChildren(mRoot).size());
    }

    @Test
    public void renamesFileAndFolder() throws Exception {
        row(mFile).findViewById(R.id.buttonFilePopup).performClick();
        popupItem(R.id.menu_rename);
        answer("c.txt");
        assertNames("[Docs, Old, c.txt]");
        // Folders have their own popup button.
        row(mDocs).findViewById(R.id.buttonDirectoryPopup).performClick();
        popupItem(R.id.menu_rename);
        answer("Papers");
        // After the rename, Papers sorts after Old.
        assertNames("[Old, Papers, c.txt]");
        assertEquals("c.txt", mServer.getItem(mFile).name);
        assertEquals("Papers", mServer.getItem(mDocs).name);
    }

    @Test
    public void deletesSelectedFolderAndFile() throws Exception {
        // Checkmarks select rows and bring up the selection's action mode.
        row(mDocs).findViewById(R.id.checkmark).performClick();
        row(mFile).findViewById(R.id.checkmark).performClick();
        selectionAction(R.id.menu_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delete asks for confirmation first. After OK, only Old is left, both in the list and on
        // the server.
        assertNames("[Old]");
        assertEquals(1, mServer.getChildren(mRoot).size());
    }

    @Test
    public void copiesFileIntoFolderPickedFromTree() throws Exception {
        row(mFile).findViewById(R.id.buttonFilePopup).performClick();
        popupItem(R.id.menu_copy);
        pickFromTree("Docs");
        // The copy reaches the server in the background, so it is polled.
        TestApp.waitFor("b.txt copied into Docs", () -> mServer.getChildren(mDocs).size() == 1);
        assertEquals("b.txt", mServer.getChildren(mDocs).get(0).name);
        // A copy leaves the root list unchanged.
        assertNames("[Docs, Old, b.txt]");
    }

    @Test
    public void cancelledFolderTreeStopsListening() throws Exception {
        row(mFile).findViewById(R.id.buttonFilePopup).performClick();
        popupItem(R.id.menu_copy);
        DialogFragment tree = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("directory_tree_dialog");
        ListView list = (ListView) tree.getView().findViewById(android.R.id.list);
        TestApp.waitFor("the folder tree to list My files", () -> list.getCount() > 0);
        tree.getView().findViewById(R.id.dialogTreeButtonCancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // After Cancel, no receiver whose class name starts with the loader's name, its nested
        // classes included, may still be registered.
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver.getClass().getName().startsWith(DirectoryTreeLoader.class.getName())).count());
    }

    @Test
    public void movesSelectedItemsIntoFolderPickedFromTree() throws Exception {
        row(mOld).findViewById(R.id.checkmark).performClick();
        row(mFile).findViewById(R.id.checkmark).performClick();
        selectionAction(R.id.menu_move);
        pickFromTree("Docs");
        // Only Docs is left at the root.
        assertNames("[Docs]");
        assertEquals("[Old, b.txt]", mServer.getChildren(mDocs).stream().map(item -> item.name).sorted()
                .collect(Collectors.toList()).toString()); // a move keeps the names
    }

    @Test
    public void detailsShowServerDataAndServedShareLink() throws Exception {
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        // Tapping the file at position 2 starts its details screen.
        list.performItemClick(row(mFile), 2, mFile);
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FileDetailsActivity activity = Robolectric.buildActivity(FileDetailsActivity.class, details).setup().get();
        // The share action's chooser model is fetched by reflection under the share_history.xml
        // name. Once loaded, its intent carries the share link as text.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"),
                "get", ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, "share_history.xml"));
        TestApp.waitFor("the share link", () -> ReflectionHelpers.callInstanceMethod(model, "getIntent") != null
                && ((Intent) ReflectionHelpers.callInstanceMethod(model, "getIntent")).getStringExtra(Intent.EXTRA_TEXT) != null);
        assertEquals("b.txt", ((TextView) activity.findViewById(R.id.textView0)).getText().toString());
        // The size text starts with a space.
        assertEquals(" 2 B", ((TextView) activity.findViewById(R.id.textView6)).getText().toString());
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        // Opening the link must return the file's content from the server.
        assertEquals("hi", IOUtils.toString(new URL(share.getStringExtra(Intent.EXTRA_TEXT)).openStream(), "UTF-8"));
    }

    @Test
    public void pictureOpensTheCollectionWithItsThumbnailAndPagesToTheNext() throws Exception {
        // Pictures added after setUp appear only after a refresh.
        long sunset = mServer.addFile(LOGIN, mRoot, "sunset.png", new byte[] {1});
        mServer.addFile(LOGIN, mRoot, "tree.png", new byte[] {2});
        shadowOf(mActivity).clickMenuItem(R.id.menu_refresh);
        assertNames("[Docs, Old, b.txt, sunset.png, tree.png]");
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        list.performItemClick(row(sunset), 3, sunset);
        Intent collection = shadowOf(mActivity).getNextStartedActivityForResult().intent;
        FileCollectionActivity pictures = Robolectric.buildActivity(FileCollectionActivity.class, collection).setup().get();
        // A thumbnail fetch counts as a download on the server.
        TestApp.waitFor("sunset.png's thumbnail fetched from the server", () -> mServer.getItem(sunset).downloadCount > 0);
        ViewPager pager = (ViewPager) pictures.findViewById(R.id.viewPager);
        // The pager holds just the two pictures, not b.txt or the folders.
        assertEquals(2, pager.getAdapter().getCount());
        pager.setCurrentItem(1);
        // Paging to index 1 sets the title to the next picture.
        assertEquals("tree.png", pictures.getTitle().toString());
    }

    /**
     * Builds a fresh view for the row whose adapter id equals the server id; throws an
     * AssertionError if no row has it.
     */
    private View row(long id) {
        FileListAdapter adapter = adapter();
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) {
                return adapter.getView(i, null, list);
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** Runs the app until the list shows these names. */
    private void assertNames(String expected) throws Exception {
        TestApp.waitFor("the list to show " + expected, () -> expected.equals(names()));
    }

    /** The names the list shows. */
    private String names() {
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter().getCount(); i++) {
            View row = adapter().getView(i, null, list);
            names.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.textView1)).getText());
        }
        // For example "[Docs, Old, b.txt]", the same form as List.toString.
        return "[" + names + "]";
    }

    private void popupItem(int menuItem) throws Exception {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
        // Idles so whatever the item opens exists before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks an item of the selection's action mode. */
    private void selectionAction(int menuItem) throws Exception {
        // The action mode is read by reflection from the decor view's mPrimaryActionMode field.
        ActionMode mode = ReflectionHelpers.getField(mActivity.getWindow().getDecorView(), "mPrimaryActionMode");
        mode.getMenu().performIdentifierAction(menuItem, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the named sub-folder of My files in the folder tree dialog and presses OK. */
    private void pickFromTree(String name) throws Exception {
        DialogFragment tree = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("directory_tree_dialog");
        ListView list = (ListView) tree.getView().findViewById(android.R.id.list);
        TestApp.waitFor("the folder tree to list " + name, () -> list.getCount() > 0);
        // Clicks every row whose text equals the name, passing id 0.
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
            }
        }
        TextView current = (TextView) tree.getView().findViewById(R.id.dialogTreeCurrentDir);
        // OK is pressed only once the tree shows the named folder as current, so that folder is
        // the target.
        TestApp.waitFor("the folder tree to open " + name, () -> name.equals(current.getText().toString()));
        tree.getView().findViewById(R.id.dialogTreeButtonOk).performClick();
    }

    /** Types the name in the latest dialog and presses OK. */
    private void answer(String name) throws Exception {
        // Idles first so the dialog is shown and is the latest one.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looked up anew from the fragment on each call.
     */
    private FileListAdapter adapter() {
        FileListFragment fragment = (FileListFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.file_list_fragment);
        return fragment.getAdapter();
    }
}
