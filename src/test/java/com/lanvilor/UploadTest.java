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
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.actionbarsherlock.view.ActionMode;
import com.lanvilor.adapter.FileListAdapter;
import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.MediaStoreStandIn;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.fragment.FileListFragment;
import com.lanvilor.server.StandInServer;
import com.pribetro.account.Welcome;
import com.pribetro.account.WelcomeActivity;
import com.pribetro.app.UploadManager;
import com.pribetro.providers.uploads.UploadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

/** Uploads from the main screen and from other apps: the choosers, the notification, the folder after. */
@RunWith(AppTestRunner.class)
public class UploadTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    private long mDocs;
    private FileListActivity mMain;
    private ServiceController<UploadService> mUploadService;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        mServer = StandInServer.start(8778);
        long root = mServer.addAccount("ann@example.com", "secret").rootId;
        mDocs = mServer.addFolder("ann@example.com", root, "Docs");
        // the notifications' REST calls go nowhere (their https would stall the stand-in's port)
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("rest_api_url", "https://127.0.0.1:1/").commit();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        MediaStoreStandIn.install();
        uploadsInService().clear(); // each test is a new app: the service's map starts empty
    }

    @After
    public void tearDown() {
        if (mUploadService != null) {
            mUploadService.destroy();
        }
        mServer.stop();
    }

    /** Logs in and opens the main screen on My files. */
    private void startMain() throws Exception {
        TestApp.saveAccount("ann@example.com", "secret");
        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(mApp.getPackageName());
        mMain = Robolectric.buildActivity(FileListActivity.class, main).setup().get();
        for (int i = 0; i < 20 && (adapter() == null || adapter().getCount() == 0); i++) {
            settle();
        }
    }

    private void openDocs() throws Exception {
        startMain();
        ListView list = (ListView) mMain.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, mDocs);
        settle();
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
        answer(chooser);
        for (int i = 0; i < 30 && adapter().getCount() < 2; i++) {
            settle();
        }

        List<StandInServer.Item> children = mServer.getChildren(mDocs);
        assertEquals(2, children.size());
        assertEquals(5, children.get(0).size);
        assertEquals(7, children.get(1).data.length);
        assertEquals(2, adapter().getCount());
        assertEquals(0, shadowOf(notifications()).size());
    }

    @Test
    public void aFileOverTheMaxFileSizeStopsWithItsError() throws Exception {
        mServer.getAccount("ann@example.com").maxFileSize = 3;
        openDocs();
        file("big.txt", 5);
        Activity chooser = chooseFromMenu(0);
        ListView files = (ListView) chooser.findViewById(android.R.id.list);
        tap(files, "big.txt");
        answer(chooser);
        for (int i = 0; i < 30 && status(mDocs) < 400; i++) {
            settle();
        }

        assertEquals(488, status(mDocs));
        assertTrue(mServer.getChildren(mDocs).isEmpty());
        Notification error = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals(mApp.getString(R.string.upload_service_error_file_size),
                shadowOf(error).getContentText().toString());
    }

    @Test
    public void cancelOnTheFolderStopsItsRunningUpload() throws Exception {
        startMain();
        mUploadService = Robolectric.buildService(UploadService.class).create(); // alive while it uploads
        file("a.txt", 5);
        popup(mDocs).getMenu().performIdentifierAction(R.id.menu_upload, 0);
        Activity chooser = chooseFromDialog();
        synchronized (mServer) { // the server holds the upload at its first call
            tap((ListView) chooser.findViewById(android.R.id.list), "a.txt");
            answer(chooser);
            for (int i = 0; i < 50 && status(mDocs) != 192; i++) {
                idle();
            }
            popup(mDocs).getMenu().performIdentifierAction(R.id.menu_cancel_upload, 0);
            TestApp.runStartedServices();
            for (int i = 0; i < 50 && !uploadsInService().isEmpty(); i++) {
                idle();
            }
        }
        for (int i = 0; i < 50 && status(mDocs) == 192; i++) {
            idle();
        }

        assertEquals(490, status(mDocs));
        for (StandInServer.Item item : mServer.getChildren(mDocs)) {
            assertEquals(0, item.data.length);
        }
    }

    @Test
    public void aPictureSentFromAnotherAppBeforeLogInLandsInTheChosenFolder() throws Exception {
        Uri picture = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "cat.jpg", 9);
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, picture).setType("image/jpeg");
        Activity sendActivity = Robolectric.buildActivity(SendActivity.class, send).setup().get();
        Intent welcome = shadowOf(sendActivity).getNextStartedActivity();
        assertEquals(Welcome.class.getName(), welcome.getComponent().getClassName());
        Activity launcher = Robolectric.buildActivity(Welcome.class, welcome).setup().get();
        Intent welcomeScreen = shadowOf(launcher).getNextStartedActivity();
        WelcomeActivity welcomeActivity = Robolectric.buildActivity(WelcomeActivity.class, welcomeScreen).setup().get();

        welcomeActivity.findViewById(R.id.buttonAuth).performClick();
        Intent logIn = shadowOf(welcomeActivity).getNextStartedActivityForResult().intent;
        TestApp.saveAccount("ann@example.com", "secret"); // as the account screen does (AccountScreensTest)
        shadowOf(welcomeActivity).receiveResult(logIn, Activity.RESULT_OK, new Intent().putExtra("user", "ann@example.com"));
        Intent back = shadowOf(welcomeActivity).getNextStartedActivity();
        assertEquals(SendActivity.class.getName(), back.getComponent().getClassName());
        SendActivity chooseFolder = Robolectric.buildActivity(SendActivity.class, back).setup().get();
        ListView tree = (ListView) chooseFolder.findViewById(android.R.id.list);
        for (int i = 0; i < 20 && tree.getAdapter().getCount() < 2; i++) {
            settle();
        }
        tree.performItemClick(null, 0, 0); // My files (then Shared with me)
        settle();
        tree.performItemClick(null, 0, 0); // Docs
        settle();
        chooseFolder.findViewById(R.id.dialogTreeButtonOk).performClick();
        for (int i = 0; i < 30 && mServer.getChildren(mDocs).isEmpty(); i++) {
            settle();
        }

        List<StandInServer.Item> children = mServer.getChildren(mDocs);
        assertEquals("cat.jpg", children.get(0).name);
        assertEquals(9, children.get(0).data.length);
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the main menu's upload and picks the chooser at position in the media type dialog. */
    private Activity chooseFromMenu(int position) throws Exception {
        shadowOf(mMain).clickMenuItem(R.id.menu_upload);
        return chooseFromDialog(position);
    }

    private Activity chooseFromDialog() throws Exception {
        return chooseFromDialog(0);
    }

    private Activity chooseFromDialog(int position) throws Exception {
        idle();
        DialogFragment dialog = (DialogFragment) mMain.getSupportFragmentManager()
                .findFragmentByTag("upload_media_type_chooser_dialog");
        ListView types = findList(dialog.getDialog().getWindow().getDecorView());
        types.performItemClick(null, position, position);
        Intent started = shadowOf(mMain).peekNextStartedActivityForResult().intent;
        Activity chooser = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName())
                .asSubclass(Activity.class), started).setup().get();
        for (int i = 0; i < 20 && isEmpty(chooser); i++) {
            idle();
        }
        return chooser;
    }

    private static boolean isEmpty(Activity chooser) {
        AbsListView list = (AbsListView) chooser.findViewById(android.R.id.list);
        if (list == null) {
            list = (AbsListView) chooser.findViewById(R.id.gridview);
        }
        return list.getAdapter() == null || list.getAdapter().getCount() == 0;
    }

    /** Hands the chooser's answer back to the main screen. */
    private void answer(Activity chooser) {
        Intent request = shadowOf(mMain).getNextStartedActivityForResult().intent;
        shadowOf(mMain).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    }

    /** The popup of the folder's row in the main screen's list. */
    private PopupMenu popup(long dirId) {
        ListView list = (ListView) mMain.findViewById(android.R.id.list);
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
        row(list, name).findViewById(R.id.checkmark).performClick();
    }

    static void tap(AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getView(i, null, list).getTag()).endsWith(name)) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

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
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, ?> uploadsInService() throws Exception {
        Field field = UploadService.class.getDeclaredField("mUploads");
        field.setAccessible(true);
        return (Map<Long, ?>) field.get(null);
    }

    static File file(String name, int size) throws Exception {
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
        values.put("mime_type", name.endsWith(".mp3") ? "audio/mpeg" : "image/jpeg");
        values.put("date_added", System.currentTimeMillis() / 1000);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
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
        FileListFragment fragment = (FileListFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.file_list_fragment);
        return fragment.getAdapter();
    }

    private static void idle() throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestApp.runStartedServices();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
