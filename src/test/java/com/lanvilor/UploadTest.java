/*
 * Runs uploads against a StandInServer on port 8778 with one account and its Docs folder. Files
 * are written to mounted external storage or inserted as MediaStore rows, then picked in the app's
 * choosers, and the choice is handed back to the main screen. The tests then read the server's
 * folder, the uploads provider's status column and the notifications. The helpers follow that
 * path: chooseFromMenu and chooseFromDialog open a chooser, check and tap pick rows, answer
 * returns the result, and status, uploaded and adapter read the outcome. The tests that look at a
 * running upload act inside a synchronized block on mServer.uploadStart, where the server holds
 * the upload at its start. Every activity started through start is torn down after each test.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.actionbarsherlock.view.ActionMode;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanvilor.adapter.FileListAdapter;
import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.MediaStoreStandIn;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.fragment.FileListFragment;
import com.lanvilor.server.StandInServer;
import com.pribetro.account.Welcome;
import com.pribetro.account.WelcomeActivity;
import com.pribetro.providers.uploads.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Uploads from the main screen and from other apps: the choosers, the notification, the folder after. */
@RunWith(AppTestRunner.class)
public class UploadTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    private long mDocs;
    /**
     * The main screen; one test replaces it when the progress screen opens the main screen again.
     */
    private FileListActivity mMain;
    /**
     * Every controller built by start, so that tearDown can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> mActivities = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        mServer = StandInServer.start(8778);
        long root = mServer.addAccount("ann@example.com", "secret").rootId;
        mDocs = mServer.addFolder("ann@example.com", root, "Docs");
        // External storage is reported as mounted and its directory is made, so that file() can
        // write there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        // Installs MediaStoreStandIn for the MediaStore rows that media() inserts.
        MediaStoreStandIn.install();
        uploadsInService().clear(); // each test is a new app: the service starts with nothing
        // UploadService keeps its update thread in a static field. Nulling it here, along with
        // emptying mUploads, keeps the previous test's thread reference out of this one.
        Field thread = UploadService.class.getDeclaredField("mUpdateThread");
        thread.setAccessible(true);
        thread.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> activity : mActivities) { // nothing of this test runs on into the next
            activity.pause().stop().destroy();
        }
        // Clears the ORMLite helper after the activities are gone; the server stops last.
        OpenHelperManager.setHelper(null);
        mServer.stop();
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, and its controller is
        // recorded for tearDown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mActivities.add(controller);
        return controller.get();
    }

    /** Logs in and opens the main screen on My files. */
    private void startMain() throws Exception {
        // Saving the credentials first makes the main screen open logged in.
        TestApp.saveAccount("ann@example.com", "secret");
        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(mApp.getPackageName());
        mMain = start(FileListActivity.class, main);
        // setUp leaves Docs as the only folder, so any row means it is listed.
        TestApp.waitFor("My files to list Docs", () -> adapter() != null && adapter().getCount() > 0);
    }

    private void openDocs() throws Exception {
        startMain();
        ListView list = (ListView) mMain.findViewById(android.R.id.list);
        // Row 0 is Docs, and its id mDocs is passed with the click.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, mDocs);
        // Docs starts empty, so an empty list is taken as Docs being open.
        TestApp.waitFor("Docs to open", () -> adapter().getCount() == 0);
    }

    @Test
    public void twoFilesChosenAreUploadedIntoTheOpenFolder() throws Exception {
        openDocs();
        file("a.txt", 5);
        file("b.txt", 7);
        Activity chooser = chooseFromMenu(0);
        ListView files = (ListView) chooser.findViewById(android.R.id.list);
        check(files, "a.txt");
        check(files, "b.txt");
        ((ActionMode) field(chooser, "mSelectionMode")).getMenu().performIdentifierAction(R.id.menu_upload, 0);
        // The main screen receives the chooser's result and starts the uploads into the open
        // folder.
        answer(chooser);
        // The open folder's list also shows the new files, hence at least two rows there as well
        // as two complete files on the server.
        TestApp.waitFor("the two uploads in Docs and its list", () -> uploaded().size() == 2 && adapter().getCount() >= 2);

        List<StandInServer.Item> children = uploaded();
        assertEquals(2, children.size());
        // The assertions read the children as a.txt with size 5 and then b.txt with 7 bytes of
        // data.
        assertEquals(5, children.get(0).size);
        assertEquals(7, children.get(1).data.length);
        // The upload notification is expected to be removed once both uploads finish.
        TestApp.waitFor("the upload notification to go", () -> shadowOf(notifications()).size() == 0);
    }

    @Test
    public void aFileOverTheMaxFileSizeStopsWithItsError() throws Exception {
        // A 3-byte limit against the 5-byte file below, so the server refuses this upload.
        mServer.getAccount("ann@example.com").maxFileSize = 3;
        openDocs();
        file("big.txt", 5);
        Activity chooser = chooseFromMenu(0);
        ListView files = (ListView) chooser.findViewById(android.R.id.list);
        tap(files, "big.txt");
        answer(chooser);
        TestApp.waitFor("the upload to fail with its notification",
                () -> status(mDocs) >= 400 && !shadowOf(notifications()).getAllNotifications().isEmpty());

        // The provider's status for Docs is expected to end at 488 here, and nothing is kept on
        // the server.
        assertEquals(488, status(mDocs));
        assertTrue(mServer.getChildren(mDocs).isEmpty());
        Notification error = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(mApp.getString(R.string.upload_service_error_file_size),
                shadowOf(error).getContentText().toString());
    }

    @Test
    public void cancelOnTheFolderStopsItsRunningUpload() throws Exception {
        startMain();
        file("a.txt", 5);
        // The upload is started from the Docs row's popup instead of the menu, so Docs never has
        // to be opened.
        popup(mDocs).getMenu().performIdentifierAction(R.id.menu_upload, 0);
        Activity chooser = chooseFromDialog(0);
        synchronized (mServer.uploadStart) { // the server holds the upload at its start
            tap((ListView) chooser.findViewById(android.R.id.list), "a.txt");
            answer(chooser);
            // Status 192 is what the provider shows while the server holds the upload.
            TestApp.waitFor("the upload to run", () -> status(mDocs) == 192);
            // Cancel is picked while the upload is still held. The service's map must empty before
            // the block ends and releases the server.
            popup(mDocs).getMenu().performIdentifierAction(R.id.menu_cancel_upload, 0);
            TestApp.waitFor("the upload to leave the service", () -> uploadsInService().isEmpty());
        }
        TestApp.waitFor("the upload to end", () -> status(mDocs) != 192);

        // Status 490 after the cancel; any item the server made in Docs must hold no data.
        assertEquals(490, status(mDocs));
        for (StandInServer.Item item : mServer.getChildren(mDocs)) {
            assertEquals(0, item.data.length);
        }
    }

    @Test
    public void aPictureSentFromAnotherAppBeforeLogInLandsInTheChosenFolder() throws Exception {
        // The picture is shared as a content URI from the images table, not as a file path.
        Uri picture = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cat.jpg", 9);
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, picture).setType("image/jpeg");
        Activity sendActivity = start(SendActivity.class, send);
        // With no account saved yet, SendActivity sends the user to Welcome first.
        Intent welcome = shadowOf(sendActivity).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), welcome.getComponent().getClassName());
        // Welcome only forwards to WelcomeActivity, which holds the log-in button.
        Activity launcher = start(Welcome.class, welcome);
        Intent welcomeScreen = shadowOf(launcher).getNextStartedActivity();
        WelcomeActivity welcomeActivity = start(WelcomeActivity.class, welcomeScreen);

        welcomeActivity.findViewById(R.id.buttonAuth).performClick();
        Intent logIn = shadowOf(welcomeActivity).getNextStartedActivityForResult().intent;
        TestApp.saveAccount("ann@example.com", "secret"); // as the account screen does (AccountScreensTest)
        // A RESULT_OK carrying the user name plays the part of the log-in screen's answer, after
        // which WelcomeActivity is expected to start SendActivity again.
        shadowOf(welcomeActivity).receiveResult(logIn, Activity.RESULT_OK, new Intent().putExtra("user", "ann@example.com"));
        Intent back = shadowOf(welcomeActivity).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), back.getComponent().getClassName());
        SendActivity chooseFolder = start(SendActivity.class, back);
        ListView tree = (ListView) chooseFolder.findViewById(android.R.id.list);
        // The tree first shows at least two roots, My files and Shared with me.
        TestApp.waitFor("the folder tree", () -> tree.getAdapter().getCount() >= 2);
        // Clicks pass a null view and go by position alone; each wait checks the step by the row
        // count.
        tree.performItemClick(null, 0, 0); // My files (then Shared with me)
        TestApp.waitFor("My files in the tree", () -> tree.getAdapter().getCount() == 1);
        tree.performItemClick(null, 0, 0); // Docs
        TestApp.waitFor("Docs in the tree", () -> tree.getAdapter().getCount() == 0);
        chooseFolder.findViewById(R.id.dialogTreeButtonOk).performClick();
        TestApp.waitFor("cat.jpg uploaded into Docs",
                () -> !uploaded().isEmpty());

        List<StandInServer.Item> children = uploaded();
        assertEquals("cat.jpg", children.get(0).name);
        assertEquals(9, children.get(0).data.length);
    }

    @Test
    public void twoSongsChosenInTheMusicChooserAreUploaded() throws Exception {
        uploadTwoFromChooser(1, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "one.mp3", "two.mp3");
    }

    @Test
    public void twoPicturesChosenInThePicturesChooserAreUploaded() throws Exception {
        uploadTwoFromChooser(2, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "one.jpg", "two.jpg");
    }

    @Test
    public void aPictureWithNoDateAddedIsListedInThePicturesChooserWhichClosesItsQueries() throws Exception {
        ContentValues values = new ContentValues();
        // Only _data is set, so the row has no date_added and no display name, and the pictures
        // chooser must still list it.
        values.put("_data", file("old.jpg", 3).getPath());
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        openDocs();
        Activity chooser = chooseFromMenu(2);

        assertEquals(1, ((AbsListView) chooser.findViewById(R.id.gridview)).getAdapter().getCount());
        // sLastCursors keeps the last cursor opened per table; the chooser is expected to have
        // closed both its images and its video cursor.
        assertTrue(MediaStoreStandIn.sLastCursors.get("images").isClosed());
        assertTrue(MediaStoreStandIn.sLastCursors.get("video").isClosed());
    }

    private void uploadTwoFromChooser(int type, Uri table, String first, String second) throws Exception {
        // Sizes 4 and 6, so the sum of 10 checks that both arrived in whichever order.
        media(table, first, 4);
        media(table, second, 6);
        openDocs();
        Activity chooser = chooseFromMenu(type);
        // The music chooser, type 1, uses android.R.id.list, and the pictures chooser uses the
        // grid.
        AbsListView list = (AbsListView) chooser.findViewById(type == 1 ? android.R.id.list : R.id.gridview);
        check(list, first);
        check(list, second);
        // These choosers send the upload from a button, not from the action mode's menu.
        chooser.findViewById(R.id.buttonUpload).performClick();
        answer(chooser);
        TestApp.waitFor("the two uploads in Docs and its list", () -> uploaded().size() == 2 && adapter().getCount() >= 2);

        List<StandInServer.Item> children = uploaded();
        assertEquals(2, children.size());
        assertEquals(10, children.get(0).data.length + children.get(1).data.length);
    }

    @Test
    public void progressScreenListsRunningThenDoneRemovesAWaitingOneAndOpensADoneOne() throws Exception {
        openDocs();
        file("a.txt", 5);
        file("b.txt", 7);
        Activity chooser = chooseFromMenu(0);
        ListView files = (ListView) chooser.findViewById(android.R.id.list);
        check(files, "a.txt");
        check(files, "b.txt");
        ((ActionMode) field(chooser, "mSelectionMode")).getMenu().performIdentifierAction(R.id.menu_upload, 0);
        UploadingFragmentActivity progress;
        synchronized (mServer.uploadStart) { // the server holds the first upload at its start
            answer(chooser);
            TestApp.waitFor("the first upload to run", () -> status(mDocs) == 192);
            // The progress screen opens while the first upload is held, so one upload runs and the
            // other waits.
            shadowOf(mMain).clickMenuItem(R.id.menu_uploading_form);
            progress = start(UploadingFragmentActivity.class,
                    shadowOf(mMain).getNextStartedActivity());
            ListView list = (ListView) progress.findViewById(R.id.listView1);
            TestApp.waitFor("both uploads listed", () -> list.getAdapter().getCount() == 2);
            View running = list.getAdapter().getView(0, null, list);
            assertEquals(View.VISIBLE, running.findViewById(R.id.imageView2).getVisibility()); // its pause button
            for (int i = 0; i < list.getAdapter().getCount(); i++) { // b.txt, still waiting, is removed
                View row = list.getAdapter().getView(i, null, list);
                if ("b.txt".equals(((TextView) row.findViewById(R.id.textView1)).getText().toString())) {
                    // Only b.txt, still waiting, is swiped; the running a.txt is left.
                    swipe(row);
                }
            }
            TestApp.waitFor("the waiting one removed", () -> list.getAdapter().getCount() == 1);
        }
        // Leaving the block releases a.txt's upload, which must then reach status 200.
        TestApp.waitFor("the first upload done", () -> status(mDocs) == 200);

        // Navigation item 2 shows the fragment tagged done; the idle lets it attach.
        progress.getSupportActionBar().setSelectedNavigationItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        ListView done = (ListView) progress.getSupportFragmentManager().findFragmentByTag("done")
                .getView().findViewById(R.id.listView1);
        TestApp.waitFor("the done upload listed", () -> done.getAdapter().getCount() >= 1);
        done.performItemClick(done.getAdapter().getView(0, null, done), 0, 0);
        // Clicking the done row starts the main screen on the uploaded file, and that screen
        // becomes mMain.
        mMain = start(FileListActivity.class, shadowOf(progress).getNextStartedActivity());
        long uploaded = uploaded().get(0).id;
        TestApp.waitFor("the main screen to show the uploaded file",
                () -> adapter() != null && adapter().getCount() > 0 && adapter().getItemId(0) == uploaded);

        // Only a.txt reaches Docs, because b.txt was removed before it ran.
        assertEquals(1, adapter().getCount());
        assertEquals(uploaded, adapter().getItemId(0));
        assertEquals("a.txt", uploaded().get(0).name);
        assertEquals(1, uploaded().size());
    }

    @Test
    public void progressScreenLooksUpAPicturesThumbnailOffTheMainThread() throws Exception {
        // WatchedMediaStore is registered for the MediaStore authority so that the path lookup can
        // be seen.
        Robolectric.setupContentProvider(WatchedMediaStore.class, MediaStore.AUTHORITY);
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cat.jpg", 9);
        openDocs();
        synchronized (mServer.uploadStart) { // the server holds the upload at its start
            Activity chooser = chooseFromMenu(0);
            tap((ListView) chooser.findViewById(android.R.id.list), "cat.jpg");
            answer(chooser);
            TestApp.waitFor("the upload to run", () -> status(mDocs) == 192);
            shadowOf(mMain).clickMenuItem(R.id.menu_uploading_form);
            start(UploadingFragmentActivity.class, shadowOf(mMain).getNextStartedActivity());
            // sOnMainThread stays null until the path lookup runs, then records the thread.
            TestApp.waitFor("the thumbnail looked up", () -> WatchedMediaStore.sOnMainThread != null);
        }
        assertFalse(WatchedMediaStore.sOnMainThread);
    }

    /** The media store, noting where the lookup of a picture by its path runs. */
    public static class WatchedMediaStore extends MediaStoreStandIn {
        /**
         * Null until a lookup by path is seen. It is volatile because the query may run on a
         * thread other than the test's.
         */
        static volatile Boolean sOnMainThread;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Only queries with exactly this selection are noted; every query still goes on to the
            // parent.
            if ("\"_data\" = ?".equals(selection)) {
                sOnMainThread = Looper.getMainLooper().isCurrentThread();
            }
            return super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    @Test
    public void progressScreenListsAPictureSentWithoutANameBeforeAnotherUpload() throws Exception {
        ContentValues values = new ContentValues(); // the picture's media row has no display name
        values.put("_data", file("one.jpg", 4).getPath());
        values.put("_size", 4);
        values.put("mime_type", "image/jpeg");
        Uri picture = mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        file("a.txt", 5);
        openDocs();
        synchronized (mServer.uploadStart) { // the server holds the picture's upload at its start
            // Logged in already, SendActivity goes straight to the folder tree, starting in My
            // files.
            SendActivity send = start(SendActivity.class,
                    new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, picture).setType("image/jpeg"));
            ListView tree = (ListView) send.findViewById(android.R.id.list);
            TextView current = (TextView) send.findViewById(R.id.dialogTreeCurrentDir);
            // My files holds Docs alone, so one row.
            TestApp.waitFor("the folder tree in My files", () -> tree.getAdapter().getCount() == 1);
            tree.performItemClick(null, 0, 0); // Docs
            TestApp.waitFor("the folder tree in Docs", () -> "Docs".equals(current.getText().toString()));
            send.findViewById(R.id.dialogTreeButtonOk).performClick();
            TestApp.waitFor("the picture's upload to run", () -> status(mDocs) == 192);
            // A second upload, of a.txt, is queued behind the held picture.
            Activity files = chooseFromMenu(0);
            tap((ListView) files.findViewById(android.R.id.list), "a.txt");
            answer(files);
            shadowOf(mMain).clickMenuItem(R.id.menu_uploading_form);
            UploadingFragmentActivity progress = start(UploadingFragmentActivity.class, shadowOf(mMain).getNextStartedActivity());
            ListView list = (ListView) progress.findViewById(R.id.listView1);
            // Both rows must be listed even though the picture's row has no display name.
            TestApp.waitFor("both uploads listed", () -> list.getAdapter().getCount() == 2);
        }
    }

    private static void swipe(View row) {
        // A down at x 0 followed by a move to x 100 on the same row is the gesture the progress
        // list takes as a swipe away.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 0, 0));
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the main menu's upload and picks the chooser at position in the media type dialog. */
    private Activity chooseFromMenu(int position) throws Exception {
        shadowOf(mMain).clickMenuItem(R.id.menu_upload);
        return chooseFromDialog(position);
    }

    private Activity chooseFromDialog(int position) throws Exception {
        // The idle lets the media type dialog show before it is looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag("upload_media_type_chooser_dialog");
        // The dialog's list is found by walking its window's views.
        ListView types = findList(dialog.getDialog().getWindow().getDecorView());
        // The position is also passed as the id.
        types.performItemClick(null, position, position);
        // peek leaves the request in place so that answer can take it later.
        Intent started = shadowOf(mMain).peekNextStartedActivityForResult().intent;
        // The chooser's class is read from the intent, so one helper serves every media type.
        Activity chooser = start(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started);
        TestApp.waitFor("the chooser's list", () -> !isEmpty(chooser));
        return chooser;
    }

    private static boolean isEmpty(Activity chooser) {
        AbsListView list = (AbsListView) chooser.findViewById(android.R.id.list);
        // A chooser uses either android.R.id.list or the grid, and one of the two must be present.
        if (list == null) {
            list = (AbsListView) chooser.findViewById(R.id.gridview);
        }
        return list.getAdapter() == null || list.getAdapter().getCount() == 0;
    }

    /** Hands the chooser's answer back to the main screen. */
    private void answer(Activity chooser) {
        // This consumes the request that chooseFromDialog only peeked at, and sends back the
        // chooser's result code and intent with it.
        Intent request = shadowOf(mMain).getNextStartedActivityForResult().intent;
        shadowOf(mMain).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** The popup of the folder's row in the main screen's list. */
    private PopupMenu popup(long dirId) {
        ListView list = (ListView) mMain.findViewById(android.R.id.list);
        // Rows are matched by adapter item id, so the folder is found at whatever position it
        // sits.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == dirId) {
                View row = list.getAdapter().getView(i, null, list);
                mMain.showItemPopup(row.findViewById(R.id.buttonDirectoryPopup));
                return ShadowPopupMenu.getLatestPopupMenu();
            }
        }
        throw new AssertionError("folder " + dirId + " is not listed");
    }

    /** Ticks the row of the list whose item (a File, or a media row's path) ends with name. */
    static void check(AbsListView list, String name) {
        // Clicks the checkmark inside the row rather than the row itself.
        row(list, name).findViewById(R.id.checkmark).performClick();
    }

    static void tap(AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on the text of their tag, as in row(); the tap is then made on the
            // list at that position.
            if (String.valueOf(list.getAdapter().getView(i, null, list).getTag()).endsWith(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /**
     * Returns the first row whose tag text ends with name, so a.txt would also match a row tagged
     * ba.txt.
     */
    private static View row(AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (String.valueOf(row.getTag()).endsWith(name)) {
                return row;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static ListView findList(View view) {
        // Searches depth first in child order and returns the first ListView found, or null if
        // there is none.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, ?> uploadsInService() throws Exception {
        // A static field, hence get(null); the map is keyed by Long.
        Field field = UploadService.class.getDeclaredField("mUploads");
        field.setAccessible(true);
        return (Map<Long, ?>) field.get(null);
    }

    static File file(String name, int size) throws Exception {
        // Writes to external storage, replacing any file of that name, with size zero bytes.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    /** A media store row of a new file. */
    static Uri media(Uri table, String name, int size) throws Exception {
        File file = file(name, size);
        ContentValues values = new ContentValues();
        values.put("_data", file.getPath());
        values.put("_display_name", name);
        values.put("title", name);
        values.put("_size", size);
        // mp3 names get audio/mpeg and every other name gets image/jpeg.
        values.put("mime_type", name.endsWith(".mp3") ? "audio/mpeg" : "image/jpeg");
        // date_added is in seconds, so the milliseconds are divided by 1000.
        values.put("date_added", System.currentTimeMillis() / 1000);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }

    /** The complete files in Docs (a retried upload can leave an empty, incomplete one behind). */
    private List<StandInServer.Item> uploaded() {
        List<StandInServer.Item> complete = new ArrayList<StandInServer.Item>();
        for (StandInServer.Item item : mServer.getChildren(mDocs)) {
            if (!item.incomplete) {
                complete.add(item);
            }
        }
        return complete;
    }

    private int status(long dirId) {
        Cursor cursor = mApp.getContentResolver().query(
                com.pribetro.provider.Uploads.Impl.getContentUri(mApp.getPackageName()),
                new String[]{"status"}, "parent=?", new String[]{String.valueOf(dirId)}, "_id");
        int status = cursor.moveToFirst() ? cursor.getInt(0) : -1;
        cursor.close();
        return status;
    }

    private NotificationManager notifications() {
        return (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private FileListAdapter adapter() {
        // The fragment is found by its layout id in mMain; its adapter can be null before the
        // folder loads, which the waits check.
        FileListFragment fragment = (FileListFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.file_list_fragment);
        return fragment.getAdapter();
    }
}
