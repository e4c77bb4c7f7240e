package com.pribetro.providers.uploads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.database.Cursor;

import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.server.StandInServer;
import com.pribetro.Account;
import com.pribetro.Preferences;
import com.pribetro.app.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(AppTestRunner.class)
public class UploadServiceTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    private int status(long dirId) {
        return (int) column(dirId, "status");
    }

    /**
     * Reads one column of the first row for the folder; each test enqueues a single file per
     * folder, so that row is the upload.
     */
    private long column(long dirId, String name) {
        Cursor cursor = UploadManager.getInstance(mContext).queryForParent(dirId);
        cursor.moveToFirst();
        long value = cursor.getLong(cursor.getColumnIndexOrThrow(name));
        cursor.close();
        return value;
    }

    private File notes(byte[] bytes) throws IOException {
        File file = new File(mContext.getCacheDir(), "notes.txt");
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
        return file;
    }

    @Test
    public void queuedFileIsUploadedIntoItsFolder() throws Exception {
        StandInServer server = StandInServer.start(8778);
        try {
            long root = server.addAccount("ann@example.com", "secret").rootId;
            new Account(mContext, "ann@example.com", "secret").save(Preferences.getPreferences(mContext));
            byte[] bytes = "twelve bytes".getBytes("UTF-8");
            File file = notes(bytes);

            UploadManager.getInstance(mContext).uploadFile(file, root, null);

            // A status at or above 200 ends the wait; the next line then requires exactly 200.
            TestApp.waitFor("the upload to end", () -> status(root) >= 200);
            assertEquals(200, status(root));
            // the row counts the file's bytes, not the multipart request's
            assertEquals(bytes.length, column(root, "current_bytes"));
            assertEquals(bytes.length, column(root, "total_bytes"));
            // The server must hold exactly one complete file with the name and bytes sent.
            List<StandInServer.Item> children = server.getChildren(root);
            assertEquals(1, children.size());
            assertEquals("notes.txt", children.get(0).name);
            assertFalse(children.get(0).incomplete);
            assertArrayEquals(bytes, children.get(0).data);
        } finally {
            server.stop();
        }
    }

    /** Paused once its server file was started, the upload goes on in that file when resumed. */
    @Test
    @SuppressWarnings("unchecked")
    public void aPausedUploadResumesInTheFileItStarted() throws Exception {
        StandInServer server = StandInServer.start(8778);
        try {
            long root = server.addAccount("ann@example.com", "secret").rootId;
            new Account(mContext, "ann@example.com", "secret").save(Preferences.getPreferences(mContext));
            File file = notes("twelve bytes".getBytes("UTF-8"));
            UploadManager manager = UploadManager.getInstance(mContext);
            long id;
            // Holding the lock keeps the server's upload waiting at its start while the test
            // pauses the row.
            synchronized (server.uploadStart) { // the server holds the upload at its start
                manager.uploadFile(file, root, null);
                // 192 shows the service has picked up the row and its request is under way.
                TestApp.waitFor("the upload to run", () -> status(root) == 192);
                id = column(root, "_id");
                manager.pause(id);
                // mUploads is a private static map in the service from row id to UploadInfo, read
                // by reflection with a null target.
                Field uploads = UploadService.class.getDeclaredField("mUploads");
                uploads.setAccessible(true);
                // Waiting inside the lock for mControl to become 1 makes sure the running upload
                // sees the pause before the server is released.
                TestApp.waitFor("the pause to reach the upload",
                        () -> ((Map<?, UploadInfo>) uploads.get(null)).get(id).mControl == 1);
            }
            // Leaving the lock lets the held request go on; the row should then settle at 193.
            TestApp.waitFor("the upload to pause", () -> status(root) == 193);

            manager.resume(id);
            TestApp.waitFor("the upload to end", () -> status(root) == 200);
            List<StandInServer.Item> children = server.getChildren(root);
            assertEquals(1, children.size());
            // One child, not two, shows the resumed upload wrote into the file it began, and that
            // file is complete.
            assertFalse(children.get(0).incomplete);
        } finally {
            server.stop();
        }
    }
}
