/*
 * Tests the download destination picker on emulated external storage. A Music folder clicked and
 * confirmed with OK comes back as RESULT_OK with its path, and with no mounted card the screen
 * finishes at once. awaitItems waits for the loaded list and lays it out so clicks reach real
 * child rows.
 */
package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.widget.ListView;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(AppTestRunner.class)
public class DownloadDestinationDirActivityTest {

    @Test
    public void pickedFolderIsReturned() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // A file beside the folder checks that folders are listed before files.
        new File(Environment.getExternalStorageDirectory(), "notes.txt").createNewFile();

        DownloadDestinationDirActivity activity = Robolectric.setupActivity(DownloadDestinationDirActivity.class);
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        awaitItems(list);
        // folders first
        assertEquals(music, list.getItemAtPosition(0));
        // getChildAt needs the layout done in awaitItems; without it the list has no child views.
        list.performItemClick(list.getChildAt(0), 0, 0);

        shadowOf(activity).clickMenuItem(R.id.menu_ok);

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(music.getPath(), shadowOf(activity).getResultIntent()
                .getStringExtra(DownloadDestinationDirActivity.RESULT_EXTRA_PATH));
    }

    @Test
    public void closesWithoutMountedCard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);

        // Only create is run, so the screen must finish during create.
        DownloadDestinationDirActivity activity = Robolectric.buildActivity(DownloadDestinationDirActivity.class)
                .create().get();

        assertTrue(activity.isFinishing());
    }

    /** The folder list is read on a loader thread and handed to the main thread. */
    private static void awaitItems(ListView list) throws Exception {
        TestApp.waitFor("the folder list", () -> list.getCount() > 0);
        // Measuring and laying out over a 480 by 800 area gives the list its child views.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
    }
}
