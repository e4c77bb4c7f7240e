package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;

import com.actionbarsherlock.view.ActionMode;
import com.lanvilor.adapter.FileListAdapter;
import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.fragment.FileListFragment;
import com.lanvilor.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;

/** Uploads from the main screen: the files chooser, the notification, the folder after. */
@RunWith(AppTestRunner.class)
public class UploadTest {

    private StandInServer mServer;
    private long mDocs;
    private FileListActivity mMain;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        mServer = StandInServer.start(8778);
        long root = mServer.addAccount("ann@example.com", "secret").rootId;
        mDocs = mServer.addFolder("ann@example.com", root, "Docs");
        TestApp.saveAccount("ann@example.com", "secret");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
        // the notifications' REST calls go nowhere (their https would stall the stand-in's port)
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("rest_api_url", "https://127.0.0.1:1/").commit();
        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        mMain = Robolectric.buildActivity(FileListActivity.class, main).setup().get();
        for (int i = 0; i < 20 && (adapter() == null || adapter().getCount() == 0); i++) {
            settle();
        }
        ListView list = (ListView) mMain.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, mDocs);
        settle();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void twoFilesChosenAreUploadedIntoTheOpenFolder() throws Exception {
        file("a.txt", 5);
        file("b.txt", 7);
        UploadChooser chooser = chooseFromMenu(UploadFilesChooserActivity.class, 0);
        ListView files = (ListView) chooser.activity.findViewById(android.R.id.list);
        check(files, "a.txt");
        check(files, "b.txt");
        ActionMode mode = (ActionMode) field(chooser.activity, "mSelectionMode");
        mode.getMenu().performIdentifierAction(R.id.menu_upload, 0);
        chooser.answer();
        for (int i = 0; i < 30 && adapter().getCount() < 2; i++) {
            settle();
        }

        List<StandInServer.Item> children = mServer.getChildren(mDocs);
        assertEquals(2, children.size());
        assertEquals(5, children.get(0).size);
        FileListAdapter adapter = adapter();
        assertEquals(2, adapter.getCount());
    }

    /** The chooser that the media type dialog's item at position starts, built from its intent. */
    private <T extends Activity> UploadChooser chooseFromMenu(Class<T> type, int position) throws Exception {
        shadowOf(mMain).clickMenuItem(R.id.menu_upload);
        settle();
        DialogFragment dialog = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag("upload_media_type_chooser_dialog");
        ListView types = (ListView) dialog.getDialog().findViewById(android.R.id.list);
        if (types == null) {
            types = findList(dialog.getDialog().getWindow().getDecorView());
        }
        types.performItemClick(null, position, position);
        final Intent started = shadowOf(mMain).getNextStartedActivityForResult().intent;
        final T activity = Robolectric.buildActivity(type, started).setup().get();
        settle();
        return new UploadChooser(activity, started);
    }

    private class UploadChooser {
        final Activity activity;
        final Intent intent;

        UploadChooser(Activity activity, Intent intent) {
            this.activity = activity;
            this.intent = intent;
        }

        void answer() {
            shadowOf(mMain).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        }
    }

    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Ticks the row of the list whose item (a File, or a media row's path) ends with name. */
    private static void check(android.widget.AbsListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (String.valueOf(row.getTag()).endsWith(name)) {
                row.findViewById(R.id.checkmark).performClick();
                return;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    private static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static File file(String name, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    private FileListAdapter adapter() {
        FileListFragment fragment = (FileListFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.file_list_fragment);
        return fragment.getAdapter();
    }

    private static void settle() throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestApp.runStartedServices();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
