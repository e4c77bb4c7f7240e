package com.lanvilor.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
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
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(AppTestRunner.class)
public class DownloadQueueServiceTest {

    private final Application mContext = RuntimeEnvironment.getApplication();
    private StandInServer mServer;
    private DatabaseHelper mHelper;
    private DownloadManager mDownloadManager;
    private Directory mFolder;
    private List<File> mFolderFiles;
    private ServiceController<DownloadQueueService> mService;
    private int mStartId;

    @Before
    public void setUp() throws Exception {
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
        Client client = ClientService.getClient(mContext);
        mHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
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
        awaitQueueIdle();
        if (mService != null) {
            mService.destroy();
        }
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
        runClientService();
        mFolderFiles = mHelper.getFileDaoRE().queryForEq(File.COLUMN_PARENT_ID, mFolder.id);
        assertEquals(4, mFolderFiles.size());
        startQueue(shadowOf(mContext).getNextStartedService());

        // two at a time: the other two wait in the queue
        await(() -> shadowDm().getRequestCount() == 2);
        List<File> two = new ArrayList<File>();
        for (File file : mFolderFiles) {
            if (download(file).status == DownloadManager.STATUS_RUNNING) {
                two.add(file);
            } else {
                assertEquals(1, download(file).status);
            }
        }
        assertEquals(2, two.size());

        String localDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Lanvilor/Docs";
        for (File file : two) {
            Download download = download(file);
            DownloadManager.Request request = shadowDm().getRequest(download.downloadId);
            assertEquals(Uri.parse(file.downloadPage), shadowOf(request).getUri());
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
            shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
            mContext.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent started = shadowOf(mContext).getNextStartedService();
        assertEquals(DownloadQueueService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.hasExtra("extra_download_id"));
        startQueue(started);

        await(() -> download(two.get(0)).status == 8 && download(two.get(1)).status == 8
                && download(two.get(0)).downloadId == 0 && download(two.get(1)).downloadId == 0);
        for (File file : two) {
            assertArrayEquals(mServer.getItem(file.id).data,
                    java.nio.file.Files.readAllBytes(new java.io.File(localDir, file.name).toPath()));
        }

        // Cancel all: the two that took their places leave DownloadManager and the table
        shadowOf(mContext).clearStartedServices();
        Controller.getInstance(mContext).cancelDownloads();
        runClientService();
        startQueue(shadowOf(mContext).getNextStartedService());
        await(() -> mHelper.getDownloadDaoRE().countOf() == 2 && shadowDm().getRequestCount() == 0);
        await(() -> mHelper.getDirectoryDaoRE().queryForId(mFolder.id).downloadStatus == 8);
        assertEquals(8, FileUtils.getPrimaryDownloadStatus(
                mHelper.getDirectoryDaoRE().queryForId(mFolder.id).downloadStatus, false));
    }

    @Test
    public void queueRunsTwoAtATimeAndCancelRemovesOne() throws Exception {
        DownloadQueueService.addDownloads(mContext, mHelper, mFolderFiles, true);
        startQueue(new Intent(mContext, DownloadQueueService.class));
        await(() -> shadowDm().getRequestCount() == 2);
        Thread.sleep(1500);
        assertEquals(2, shadowDm().getRequestCount());
        assertEquals(1, download(mFolderFiles.get(2)).status);

        ArrayList<Long> files = new ArrayList<Long>();
        files.add(mFolderFiles.get(0).id);
        DownloadQueueService.cancelDownloads(mHelper, null, files);
        startQueue(new Intent(mContext, DownloadQueueService.class));

        // The canceled one leaves DownloadManager and the table; the third takes its place
        await(() -> download(mFolderFiles.get(0)) == null && download(mFolderFiles.get(2)).status == 2);
        assertEquals(2, shadowDm().getRequestCount());

        DownloadQueueService.cancelDownloads(mHelper, null, null);
        startQueue(new Intent(mContext, DownloadQueueService.class));
        await(() -> mHelper.getDownloadDaoRE().countOf() == 0 && shadowDm().getRequestCount() == 0);
    }

    /** Starts the service as Android does: one instance, each start a new command. */
    private void runClientService() {
        Intent intent = shadowOf(mContext).getNextStartedService();
        Robolectric.buildService(ClientService.class, intent).create().get().onHandleIntent(intent);
    }

    private void startQueue(Intent intent) {
        if (mService == null) {
            mService = Robolectric.buildService(DownloadQueueService.class, intent).create();
        }
        mService.withIntent(intent).startCommand(0, ++mStartId);
    }

    private Download download(File file) {
        List<Download> rows = mHelper.getDownloadDaoRE().queryForEq(Download.COLUMN_FILE_ID, file.id);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private ShadowDownloadManager shadowDm() {
        return shadowOf(mDownloadManager);
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private static void awaitQueueIdle() throws Exception {
        await(() -> {
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (thread.getName().equals("DownloadQueueService") && thread.isAlive()) {
                    return false;
                }
            }
            return true;
        });
    }
}
