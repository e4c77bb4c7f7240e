/*
 * Checks that deleting the one checked upload marks only that upload as deleted in the uploads
 * provider. Two uploads are queued through UploadManager and the activity is built. The first row
 * is clicked to check it, and then the delete menu item is fired; that item stays disabled until a
 * row is checked. The activity is paused before the provider is read.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.widget.ListView;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.pribetro.app.UploadManager;
import com.pribetro.provider.Uploads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(AppTestRunner.class)
public class ManageFileListActivityTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    @Test
    public void checkedUploadIsRemovedAndTheOtherStays() throws Exception {
        UploadManager manager = UploadManager.getInstance(mContext);
        manager.uploadFile(file("a.txt"), 42, null);
        manager.uploadFile(file("b.txt"), 42, null);

        ActivityController<ManageFileListActivity> controller =
                Robolectric.buildActivity(ManageFileListActivity.class).setup();
        ManageFileListActivity activity = controller.get();
        ListView listView = (ListView) activity.findViewById(R.id.listView1);
        // The list fills asynchronously, so the test polls until both rows are there before it
        // reads the menu.
        TestApp.waitFor("the two uploads listed", () -> listView.getAdapter().getCount() == 2);
        assertFalse(activity.mMenu.findItem(R.id.menu_Delete).isEnabled());

        listView.performItemClick(listView.getChildAt(0), 0, 0);
        assertTrue(activity.mMenu.findItem(R.id.menu_Delete).isEnabled());
        activity.onOptionsItemSelected(activity.mMenu.findItem(R.id.menu_Delete));
        controller.pause();

        // Sorted by _id, the first row is a.txt, which was queued first. The test expects that
        // row, the one clicked at position 0, to have deleted set to 1, and the second row to stay
        // at 0.
        Cursor cursor = mContext.getContentResolver().query(
                Uploads.Impl.getContentUri(mContext.getPackageName()),
                new String[]{"title", "deleted"}, null, null, "_id");
        assertTrue(cursor.moveToNext());
        assertEquals("a.txt", cursor.getString(0));
        assertEquals(1, cursor.getInt(1));
        assertTrue(cursor.moveToNext());
        assertEquals(0, cursor.getInt(1));
        cursor.close();
    }

    /**
     * Writes a three-byte file into the app's cache directory, replacing any file of that name, so
     * each upload points at a real file.
     */
    private File file(String name) throws Exception {
        File file = new File(mContext.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[3]);
        out.close();
        return file;
    }
}
