/*
 * Runs the download queue end to end against a StandInServer and Robolectric's DownloadManager
 * shadow. setUp puts a Docs folder with three files on the server and copies the root, the folder
 * and its files into the database the way listing would, so the queue reads them from the same
 * tables. The tests queue files through Controller or straight through DownloadQueueService, then
 * watch the Download table and the shadow's request count. Two requests are handed to
 * DownloadManager at a time, the rest wait as pending, and finished or canceled entries free a
 * slot.
 */
package com.lanvilor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Directory;
import com.lanvilor.data.Download;
import com.lanvilor.data.File;
import com.lanvilor.data.FileUtils;
import com.lanvilor.server.StandInServer;
import com.lanvilor.core.Controller;
import com.pribetro.Account;
import com.pribetro.Client;
import com.pribetro.Preferences;
import com.pribetro.RemoteFile;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class DownloadQueueServiceTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    private DatabaseHelper mHelper;
    private DownloadManager mDownloadManager;
    /**
     * Local row of the server's Docs folder, built from the server's item info, so its id is also
     * the server's folder id and can be passed back to the server as a parent.
     */
    private Directory mFolder;
    /**
     * The File rows created for the folder's items, in the order the client returned them.
     */
    private List<File> mFolderFiles;

    @Before
    public void setUp() throws Exception {
        // Downloads are written to external storage, so it is mounted before anything is queued.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mServer = StandInServer.start(8778);
        StandInServer.Account account = mServer.addAccount("ann@example.com", "secret");
        long docs = mServer.addFolder("ann@example.com", account.rootId, "Docs");
        mServer.addFile("ann@example.com", docs, "a.txt", "first file".getBytes(StandardCharsets.UTF_8));
        mServer.addFile("ann@example.com", docs, "b.txt", "second file".getBytes(StandardCharsets.UTF_8));
        mServer.addFile("ann@example.com", docs, "c.txt", "third file".getBytes(StandardCharsets.UTF_8));

        // The account's folders as listing keeps them in the database
        TestApp.reset();
        new Account(mContext, "ann@example.com", "secret").save(Preferences.getPreferences(mContext));
        // The client uses the account just saved and talks to the server started above, and its
        // item info fills the Directory and File rows.
        Client client = ClientService.getClient(mContext);
        mHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        // The root has no parent, so null is passed, and Docs is then created under it.
        Directory root = new Directory(client.getRoot(), null);
        mHelper.getDirectoryDaoRE().create(root);
        mFolder = new Directory(client.getItemInfo(docs, true), root);
        mHelper.getDirectoryDaoRE().create(mFolder);
        mFolderFiles = new ArrayList<File>();
        for (RemoteFile item : client.getItems(docs)) {
            File file = new File(item, mFolder);
            mHelper.getFileDaoRE().create(file);
            mFolderFiles.add(file);
        }
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // Android numbers downloads from 1 (0 is none in the Download table); the shadow from 0
        mDownloadManager.remove(mDownloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        // The queue's thread may still write to the tables after the server stops, so the test
        // waits for it before the deletes below.
        awaitQueueIdle();
        // ClientController keeps its database helper for the process: leave the tables empty
        mHelper.getDownloadDaoRE().deleteBuilder().delete();
        mHelper.getFileDaoRE().deleteBuilder().delete();
        mHelper.getDirectoryDaoRE().deleteBuilder().delete();
        OpenHelperManager.releaseHelper();
    }

    @Test
    public void folderDownloadThroughControllerGoesToDownloadManagerAndCompletes() throws Throwable {
        // The folder's files are listed on the server again before they are queued
        mHelper.getFileDaoRE().delete(mFolderFiles.get(1));
        mServer.addFile("ann@example.com", mFolder.id, "d.txt", "fourth file".getBytes(StandardCharsets.UTF_8));
        ArrayList<Long> dirs = new ArrayList<Long>();
        dirs.add(mFolder.id);
        Controller.getInstance(mContext).downloadItems(dirs, null, true);

        // two at a time: the other two wait in the queue
        TestApp.waitFor("two downloads in DownloadManager", () -> shadowDm().getRequestCount() == 2);
        // The rows are read again because the relisting brought back the deleted file and added
        // d.txt, four in all.
        mFolderFiles = mHelper.getFileDaoRE().queryForEq(File.COLUMN_PARENT_ID, mFolder.id);
        assertEquals(4, mFolderFiles.size());
        List<File> two = new ArrayList<File>();
        for (File file : mFolderFiles) {
            // Each file is either one of the two running requests or pending in the table, and no
            // other status is accepted here.
            if (download(file).status == DownloadManager.STATUS_RUNNING) {
                two.add(file);
            } else {
                assertEquals(DownloadManager.STATUS_PENDING, download(file).status);
            }
        }
        assertEquals(2, two.size());

        // The local tree copies the remote path under a fixed app folder on external storage.
        String localDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Lanvilor/Docs";
        for (File file : two) {
            Download download = download(file);
            DownloadManager.Request request = shadowDm().getRequest(download.downloadId);
            assertEquals(Uri.parse(file.downloadPage), shadowOf(request).getUri());
            // Requests write to the file name plus .part, and after completion the content is read
            // from the bare name, so finishing renames the file.
            assertEquals(localDir + "/" + file.name + ".part", shadowOf(request).getDestination().getPath());
            assertEquals(DownloadManager.STATUS_RUNNING, download.status);
        }

        // DownloadManager fetches each link into its destination, reports success and broadcasts
        for (File file : two) {
            long id = download(file).downloadId;
            DownloadManager.Request request = shadowDm().getRequest(id);
            try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream();
                    FileOutputStream out = new FileOutputStream(shadowOf(request).getDestination().getPath())) {
                IOUtils.copy(in, out);
            }
            // The status is set before the broadcast so that any query made when the broadcast
            // arrives already sees success.
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            mContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Delivers the two completion broadcasts on the main looper so their receiver can start
        // the service before the check below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(shadowOf(mContext).getAllStartedServices().stream().anyMatch(started -> started.hasExtra("extra_download_id")
                && DownloadQueueService.class.getName().equals(started.getComponent().getClassName())));

        // Success alone is not enough: a downloadId back at 0 means the row no longer points at a
        // DownloadManager request, 0 being the none value that setUp keeps free.
        TestApp.waitFor("the two downloads complete", () -> download(two.get(0)).status == DownloadManager.STATUS_SUCCESSFUL
                && download(two.get(1)).status == DownloadManager.STATUS_SUCCESSFUL
                && download(two.get(0)).downloadId == 0 && download(two.get(1)).downloadId == 0);
        for (File file : two) {
            assertArrayEquals(mServer.getItem(file.id).data,
                    java.nio.file.Files.readAllBytes(new java.io.File(localDir, file.name).toPath()));
        }

        // Cancel all: the two that took their places leave DownloadManager and the table
        Controller.getInstance(mContext).cancelDownloads();
        // The two rows left are the completed downloads, while the canceled ones are removed from
        // the table and their requests leave the shadow.
        TestApp.waitFor("the running two canceled",
                () -> mHelper.getDownloadDaoRE().countOf() == 2 && shadowDm().getRequestCount() == 0);
        TestApp.waitFor("the folder's status canceled", () -> mHelper.getDirectoryDaoRE().queryForId(mFolder.id).downloadStatus == DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(DownloadManager.STATUS_SUCCESSFUL, FileUtils.getPrimaryDownloadStatus(
                mHelper.getDirectoryDaoRE().queryForId(mFolder.id).downloadStatus, false));
    }

    @Test
    public void queueRunsTwoAtATimeAndCancelRemovesOne() throws Exception {
        // Queues all three files directly, without Controller, then starts the service to work the
        // queue.
        DownloadQueueService.addDownloads(mContext, mHelper, mFolderFiles, true);
        mContext.startService(new Intent(mContext, DownloadQueueService.class));
        TestApp.waitFor("two downloads in DownloadManager", () -> shadowDm().getRequestCount() == 2);
        // Waiting 1.5 s and counting again shows that the third file is held back and is not just
        // late.
        Thread.sleep(1500);
        assertEquals(2, shadowDm().getRequestCount());
        assertEquals(DownloadManager.STATUS_PENDING, download(mFolderFiles.get(2)).status);

        ArrayList<Long> files = new ArrayList<Long>();
        files.add(mFolderFiles.get(0).id);
        // Null directories and a one-element file list cancel only the first file, and the service
        // is started again so it acts on the cancel.
        DownloadQueueService.cancelDownloads(mHelper, null, files);
        mContext.startService(new Intent(mContext, DownloadQueueService.class));

        // The canceled one leaves DownloadManager and the table; the third takes its place
        TestApp.waitFor("the third in the canceled one's place", () -> download(mFolderFiles.get(0)) == null && download(mFolderFiles.get(2)).status == DownloadManager.STATUS_RUNNING);
        assertEquals(2, shadowDm().getRequestCount());

        // Both lists null cancels everything queued.
        DownloadQueueService.cancelDownloads(mHelper, null, null);
        mContext.startService(new Intent(mContext, DownloadQueueService.class));
        TestApp.waitFor("all canceled", () -> mHelper.getDownloadDaoRE().countOf() == 0 && shadowDm().getRequestCount() == 0);
    }

    @Test
    public void wipeQueuedWhileUnmountedKeepsItsServiceUntilItIsDoneAfterTheMount() throws Exception {
        // A finished download of the first file is wiped while storage is unmounted, so the wipe
        // cannot reach the card yet and its service waits for the media-mounted broadcast.
        Download done = new Download(mFolderFiles.get(0));
        done.status = DownloadManager.STATUS_SUCCESSFUL;
        mHelper.getDownloadDaoRE().create(done);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Controller.getInstance(mContext).wipeDownload(mFolderFiles.get(0).id);
        TestApp.runStartedServices();
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(Environment.getExternalStorageDirectory()));
        // A registered receiver for the mount intent shows that the wipe's service is still
        // waiting for storage.
        assertTrue(shadowOf(mContext).hasReceiverForIntent(mounted));

        // The wipe, started by the mount, waits for this transaction: its service is still needed
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            mContext.sendBroadcast(mounted);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            TestApp.runStartedServices();
            assertTrue(shadowOf(mContext).hasReceiverForIntent(mounted));
        } finally {
            db.endTransaction();
        }
        // Ending the transaction lets the wipe delete the row, and only then is the mount receiver
        // unregistered.
        TestApp.waitFor("the wipe done and its service stopped", () -> mHelper.getDownloadDaoRE().countOf() == 0
                && !shadowOf(mContext).hasReceiverForIntent(mounted));
    }

    /**
     * Returns the file's Download row, or null once it is removed, taking the first row if there
     * are several.
     */
    private Download download(File file) {
        List<Download> rows = mHelper.getDownloadDaoRE().queryForEq(Download.COLUMN_FILE_ID, file.id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private ShadowDownloadManager shadowDm() {
        return shadowOf(mDownloadManager);
    }

    /**
     * Polls every live thread for one named DownloadQueueService, the name the queue's worker
     * thread carries.
     */
    private static void awaitQueueIdle() throws Exception {
        TestApp.waitFor("the download queue's thread to end", () -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("DownloadQueueService") && thread.isAlive()) {
                    return false;
                }
            }
            return true;
        });
    }
}
