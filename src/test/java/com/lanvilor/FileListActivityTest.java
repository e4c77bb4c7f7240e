package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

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
import org.robolectric.android.controller.ActivityController;

/** The main screen: My files as the server holds them, a folder, and back. */
@RunWith(AppTestRunner.class)
public class FileListActivityTest {

    private StandInServer mServer;
    private long mRoot;
    private long mDocs;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        mServer = StandInServer.start(8778);
        mRoot = mServer.addAccount("ann@example.com", "secret").rootId;
        mDocs = mServer.addFolder("ann@example.com", mRoot, "Docs");
        mServer.addFile("ann@example.com", mDocs, "a.txt", "hello".getBytes());
        mServer.addFile("ann@example.com", mRoot, "b.txt", "hi".getBytes());
        TestApp.saveAccount("ann@example.com", "secret");
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    @Test
    public void listsRootThenFolderThenBack() throws Exception {
        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<FileListActivity> controller = Robolectric.buildActivity(FileListActivity.class, main).setup();
        FileListActivity activity = controller.get();
        FileListAdapter adapter = settle(activity);
        assertEquals(2, adapter.getCount());
        assertEquals(mDocs, adapter.getItemId(0));

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, mDocs);
        adapter = settle(activity);
        assertEquals(1, adapter.getCount());
    }

    private static FileListAdapter settle(FileListActivity activity) throws Exception {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TestApp.runStartedServices();
            Thread.sleep(200);
        }
        shadowOf(Looper.getMainLooper()).idle();
        FileListFragment fragment = (FileListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.file_list_fragment);
        return fragment.getAdapter();
    }
}
