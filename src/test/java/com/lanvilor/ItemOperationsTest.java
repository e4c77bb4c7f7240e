package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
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
import com.lanvilor.loader.DirectoryLoader;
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

/** Jobs 5-9 from the main screen: new folder, rename, delete, copy, move into a folder of the tree, details. */
@RunWith(AppTestRunner.class)
public class ItemOperationsTest {

    private static final String LOGIN = "ann@example.com";
    private StandInServer mServer;
    private long mRoot;
    private long mDocs;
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
        settle();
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
        assertEquals("Music", mServer.getChildren(mRoot).get(3).name);
        assertEquals("[Docs, Music, Old, b.txt]", names());
    }

    @Test
    public void emptyNewFolderNameMakesNoCall() throws Exception {
        shadowOf(mActivity).clickMenuItem(R.id.menu_add_dir);
        answer("  ");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        assertEquals(3, mServer.getChildren(mRoot).size());
    }

    @Test
    public void renamesFileAndFolder() throws Exception {
        row(mFile).findViewById(R.id.buttonFilePopup).performClick();
        popupItem(R.id.menu_rename);
        answer("c.txt");
        row(mDocs).findViewById(R.id.buttonDirectoryPopup).performClick();
        popupItem(R.id.menu_rename);
        answer("Papers");
        assertEquals("c.txt", mServer.getItem(mFile).name);
        assertEquals("Papers", mServer.getItem(mDocs).name);
        assertEquals("[Old, Papers, c.txt]", names());
    }

    @Test
    public void deletesSelectedFolderAndFile() throws Exception {
        row(mDocs).findViewById(R.id.checkmark).performClick();
        row(mFile).findViewById(R.id.checkmark).performClick();
        selectionAction(R.id.menu_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(1, mServer.getChildren(mRoot).size());
        assertEquals("[Old]", names());
    }

    @Test
    public void copiesFileIntoFolderPickedFromTree() throws Exception {
        row(mFile).findViewById(R.id.buttonFilePopup).performClick();
        popupItem(R.id.menu_copy);
        pickFromTree(0);
        assertEquals("b.txt", mServer.getChildren(mDocs).get(0).name);
        assertEquals("[Docs, Old, b.txt]", names());
    }

    @Test
    public void movesSelectedItemsIntoFolderPickedFromTree() throws Exception {
        row(mOld).findViewById(R.id.checkmark).performClick();
        row(mFile).findViewById(R.id.checkmark).performClick();
        selectionAction(R.id.menu_move);
        pickFromTree(0);
        assertEquals(2, mServer.getChildren(mDocs).size());
        assertEquals("[Docs]", names());
    }

    @Test
    public void detailsShowServerDataAndServedShareLink() throws Exception {
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        list.performItemClick(row(mFile), 2, mFile);
        Intent details = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        FileDetailsActivity activity = Robolectric.buildActivity(FileDetailsActivity.class, details).setup().get();
        settle();
        assertEquals("b.txt", ((TextView) activity.findViewById(R.id.textView0)).getText().toString());
        assertEquals(" 2 B", ((TextView) activity.findViewById(R.id.textView6)).getText().toString());
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"),
                "get", ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, "share_history.xml"));
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals("hi", IOUtils.toString(new URL(share.getStringExtra(Intent.EXTRA_TEXT)).openStream(), "UTF-8"));
    }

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

    /** The names the list shows. */
    private String names() {
        ListView list = (ListView) mActivity.findViewById(android.R.id.list);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter().getCount(); i++) {
            View row = adapter().getView(i, null, list);
            names.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.textView1)).getText());
        }
        return "[" + names + "]";
    }

    private void popupItem(int menuItem) throws Exception {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
        settle();
    }

    /** Clicks an item of the selection's action mode. */
    private void selectionAction(int menuItem) throws Exception {
        ActionMode mode = ReflectionHelpers.getField(mActivity.getWindow().getDecorView(), "mPrimaryActionMode");
        mode.getMenu().performIdentifierAction(menuItem, 0);
        settle();
    }

    /** Opens the given sub-folder of My files in the folder tree dialog and presses OK. */
    private void pickFromTree(int position) throws Exception {
        DialogFragment tree = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("directory_tree_dialog");
        ListView list = (ListView) tree.getView().findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
        settle();
        tree.getView().findViewById(R.id.dialogTreeButtonOk).performClick();
        settle();
    }

    /** Types the name in the latest dialog and presses OK. */
    private void answer(String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    private FileListAdapter adapter() {
        FileListFragment fragment = (FileListFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.file_list_fragment);
        return fragment.getAdapter();
    }

    private void settle() throws Exception {
        for (int i = 0; i < 5 || DirectoryLoader.inProgress() && i < 150; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestApp.runStartedServices();
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
