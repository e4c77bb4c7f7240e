/*
 * Exercises the uploads content provider through UploadManager. Enqueueing writes rows that the
 * provider's cursor returns, and UploadInfo.Reader turns a row back into an UploadInfo. Enqueueing
 * also starts UploadService. A second test checks the group-by-status-and-parent view after resume
 * and cancel calls, and a third pins the bounds of the status helpers. Files are written to the
 * cache directory by file, so each has a known size.
 */
package com.pribetro.providers.uploads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;

import com.lanvilor.app.testing.AppTestRunner;
import com.pribetro.app.UploadManager;
import com.pribetro.provider.Uploads;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(AppTestRunner.class)
public class UploadProviderTest {

    private final Application mContext = RuntimeEnvironment.getApplication();

    /**
     * Writes a file of the given number of zero bytes; the tests check only its size and path.
     */
    private File file(String name, int size) throws IOException {
        File file = new File(mContext.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[size]);
        out.close();
        return file;
    }

    @Test
    public void enqueuedFileIsReadBackAsAPendingUploadAndTheServiceIsStarted() throws Exception {
        File file = file("a.txt", 5);
        UploadManager.getInstance(mContext).uploadFile(file, 42, "notes");

        Cursor cursor = mContext.getContentResolver().query(
                Uploads.Impl.getContentUri(mContext.getPackageName()), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // Reader reads the row at the cursor's position, so moveToFirst must succeed before it.
        UploadInfo info = new UploadInfo.Reader(mContext.getContentResolver(), cursor)
                .newUploadInfo(mContext, new RealSystemFacade(mContext));
        cursor.close();

        assertEquals(42, info.mParentDirId);
        assertEquals(file.getAbsolutePath(), info.mFileName);
        assertEquals(5, info.mTotalBytes);
        // A newly enqueued row is expected at status 190, with control 0 and neither the camera
        // nor the deleted flag set.
        assertEquals(190, info.mStatus);
        assertFalse(info.mCamera);
        assertFalse(info.mDeleted);
        assertEquals(0, info.mControl);
        // The shadow records the service start that enqueueing makes.
        assertEquals(UploadService.class.getName(),
                shadowOf(mContext).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void groupByViewHasOneRowPerStatusAndParentOfTheRowsSelected() throws Exception {
        UploadManager manager = UploadManager.getInstance(mContext);
        // Four rows in all: three under folder 5 and one under folder 6.
        manager.uploadFileList(Arrays.asList(file("a", 1), file("b", 1), file("c", 1)), 5, null);
        manager.uploadFile(file("d", 1), 6, null);
        Cursor dir5 = manager.queryForParent(5);
        dir5.moveToFirst();
        // Column 0 of the folder 5 cursor is taken as the row id; resuming that one row moves it
        // to 192 while the other two stay at 190.
        manager.resume(dir5.getLong(0));
        dir5.close();
        // After this cancel, the folder 6 row is expected to drop out of the view filtered on
        // deleted.
        manager.cancelForDir(6);

        Cursor cursor = mContext.getContentResolver().query(
                Uploads.Impl.getContentUriGroupByStatusAndParent(mContext.getPackageName()),
                new String[]{"status", "parent"}, "deleted<>'1'", null, "_id");
        // Four rows in, two groups out: the three folder 5 rows split into 192/5 and 190/5.
        assertEquals(2, cursor.getCount());
        Set<String> groups = new HashSet<String>();
        while (cursor.moveToNext()) {
            groups.add(cursor.getInt(0) + "/" + cursor.getLong(1));
        }
        cursor.close();
        assertEquals(new HashSet<String>(Arrays.asList("192/5", "190/5")), groups);
    }

    @Test
    public void statusHelpersDrawTheLinesThePipelineUses() {
        // 200 and 490 count as completed while 192, 197 and 600 do not; 400 and 599 count as
        // errors while 200 and 399 do not.
        assertFalse(Uploads.Impl.isStatusCompleted(192));
        assertFalse(Uploads.Impl.isStatusCompleted(197));
        assertTrue(Uploads.Impl.isStatusCompleted(200));
        assertFalse(Uploads.Impl.isStatusError(200));
        assertFalse(Uploads.Impl.isStatusError(399));
        assertTrue(Uploads.Impl.isStatusError(400));
        assertTrue(Uploads.Impl.isStatusCompleted(490));
        assertTrue(Uploads.Impl.isStatusError(599));
        assertFalse(Uploads.Impl.isStatusCompleted(600));
    }
}
