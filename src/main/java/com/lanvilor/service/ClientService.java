/*
 * onHandleIntent cuts the common prefix off the action and hands the rest to handle, which picks
 * the work by comparing strings. Server and client exceptions become an "error" extra and a toast,
 * while a ConnectToastException reruns the whole action for as long as ConnectionToast.waitToast
 * returns true. The database helper is opened on first DAO use and released once the intent is
 * done, so retries share it. Download actions only write queue rows through DownloadQueueService's
 * static methods and then start that service so it makes a pass over them.
 */
package com.lanvilor.service;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.lanvilor.app.R;
import com.lanvilor.core.ClientController;
import com.lanvilor.core.Controller;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Directory;
import com.lanvilor.data.Download;
import com.lanvilor.data.File;
import com.lanvilor.data.FileUtils;
import com.pribetro.Account;
import com.pribetro.AccountInfo;
import com.pribetro.Client;
import com.pribetro.Client.ClientException;
import com.pribetro.Client.ConnectToastException;
import com.pribetro.ConnectionToast;
import com.pribetro.HttpClientUtils;
import com.pribetro.Preferences;
import com.pribetro.RemoteFile;
import com.pribetro.ServerException;
import com.pribetro.account.Utils;
import com.pribetro.app.UploadManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Runs the actions com.pribetro.syncclientservice.* that Controller sends, one at a time off the
 * main thread, through ClientController and Client, keeps the local database in step, and answers
 * with the broadcast com.pribetro.CLIENT_RESULT (extras "action", "call_id", and "error" when it
 * failed) through the "callback" PendingIntent.
 */
public class ClientService extends IntentService {

    /**
     * handle only sees what follows this prefix, e.g. "com.pribetro.syncclientservice.LIST"
     * becomes "LIST".
     */
    private static final String ACTION_PREFIX = "com.pribetro.syncclientservice.";

    /**
     * onHandleIntent runs on the worker thread, so fail posts its toast through this main-looper
     * handler.
     */
    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Set by helper() on first use and released and nulled at the end of every intent, so each
     * intent gets and gives back exactly one helper reference.
     */
    private DatabaseHelper mDatabaseHelper;

    public ClientService() {
        super("ClientService");
    }

    /**
     * The client of the saved account, or null when no account is saved.
     */
    public static Client getClient(Context context) {
        // The account is read anew on each call, so a password saved by NEW_PASSWORD is used by
        // the next client.
        Account account = Preferences.getPreferences(context).getAccount();
        if (account == null) {
            return null;
        }
        // The app id is passed only when the encode_password resource is true, otherwise null.
        return Client.getClient(context, account.getConnectionUrl(), account.getLogin(), account.getPassword(),
                context.getResources().getBoolean(R.bool.encode_password) ? Account.getAppId(context) : null);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = intent.getAction();
        // The action and call_id (0 when absent) go back unchanged so the receiver can match the
        // answer to its request.
        Intent result = new Intent()
                .putExtra("action", action)
                .putExtra("call_id", intent.getIntExtra("call_id", 0));
        // Cleared at the top of each round, so only a ConnectToastException whose wait succeeds
        // runs handle again; every other outcome runs it once.
        boolean repeat = true;
        while (repeat) {
            repeat = false;
            try {
                handle(action.substring(ACTION_PREFIX.length()), intent, result);
            } catch (ServerException e) {
                fail(result, Utils.translateMessage(this, e.getMessage()));
            } catch (ClientException e) {
                fail(result, Utils.getClientExceptionMessage(this, e));
            } catch (ConnectToastException e) {
                // When waitToast returns false, the network error message is reported instead of
                // retrying.
                repeat = ConnectionToast.waitToast(this);
                if (!repeat) {
                    fail(result, getString(R.string.network_error));
                }
            }
        }
        // Released only after all retries, so a rerun action keeps using the same helper.
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
        // Without a callback the result, including any error, is discarded; with one it is sent on
        // failure as well as on success.
        PendingIntent callback = intent.getParcelableExtra("callback");
        if (callback != null) {
            try {
                callback.send(this, 0, result);
            } catch (PendingIntent.CanceledException e) {
                // nobody listens any more
            }
        }
    }

    private void handle(String action, Intent intent, Intent result)
            throws ServerException, ClientException, ConnectToastException {
        // An action matching none of the branches does nothing and is answered without an error.
        if (action.equals("LIST")) {
            // A rootType extra wins over id, and the id of Shared with me is handled as a root as
            // well.
            if (intent.hasExtra("rootType")) {
                controller().listRootItems(intent.getShortExtra("rootType", Directory.TOP_CATEGORY_MY_FILES));
            } else if (intent.getLongExtra("id", 0) == Directory.TOP_CATEGORY_SHARED_WITH_ME_ID) {
                // Shared with me is no folder on the server: its refresh lists as its root type does
                controller().listRootItems(Directory.TOP_CATEGORY_SHARED_WITH_ME);
            } else {
                controller().listItems(intent.getLongExtra("id", 0));
            }
        } else if (action.equals("CREATE_DIR")) {
            long parentId = intent.getLongExtra("parent", 0);
            String name = intent.getStringExtra("name");
            // Only a folder made directly under a root (a parent row whose parent is null) takes
            // its category from its name; a deeper parent, or a parent missing from the database,
            // gives DIRECTORY_GENERAL.
            Directory parent = dirDao().queryForId(parentId);
            short category = parent != null && parent.parent == null ? Directory.getCategory(name)
                    : Directory.DIRECTORY_GENERAL;
            controller().createNewFolder(parentId, name, intent.getStringExtra("withFile"), category);
        } else if (action.equals("RENAME_DIR") || action.equals("RENAME_FILE")) {
            rename(action.equals("RENAME_DIR"), intent.getLongExtra("id", 0), intent.getStringExtra("newName"));
        } else if (action.equals("DELETE")) {
            // A missing extra yields an empty list, so DELETE with neither extra touches nothing.
            delete(ids(intent, "dirs"), ids(intent, "files"));
        } else if (action.equals("PASTE")) {
            // makeCopy defaults to true, so an intent without the extra copies rather than moves.
            paste(ids(intent, "dirs"), ids(intent, "files"), intent.getLongExtra("destDir", 0),
                    intent.getBooleanExtra("makeCopy", true));
        } else if (action.equals("ADD_TO_ACCOUNT")) {
            Directory dir = (Directory) intent.getSerializableExtra("dir");
            client().addToMyAccount(dir.id, intent.getStringExtra("url"));
            // Listing the folder after the server call brings the added items into the database.
            controller().listItems(dir.id);
        } else if (action.equals("DIRECT_LINK")) {
            File file = (File) intent.getSerializableExtra("file");
            // The redirect is resolved even for a file without a download row; the link is
            // returned either way.
            String link = HttpClientUtils.getRedirectedUrl(this, file.downloadPage);
            if (file.download != null) {
                // The row is read again instead of using the serialized copy, so the update writes
                // current values for its other columns; the saved link and date let a later start
                // skip resolving it.
                Download download = downloadDao().queryForId(file.download.id);
                download.directLink = link;
                download.directLinkDate = new Date();
                downloadDao().update(download);
            }
            result.putExtra("direct_link", link);
        } else if (action.equals("ACTION_GET_SMALL_IMAGE_LINK")) {
            // A file missing from the database causes no server call; the preview link is stored
            // as both the small image link and the thumbnail URL.
            File file = fileDao().queryForId(intent.getLongExtra("id", 0));
            if (file != null) {
                file.smallImageLink = client().getPreviewLink(file.id);
                file.thumbnailUrl = file.smallImageLink;
                fileDao().update(file);
            }
        } else if (action.equals("GET_ACCOUNT_INFO")) {
            AccountInfo info = client().getAccountInfo();
            Preferences prefs = Preferences.getPreferences(this);
            // client() has already thrown when no account is saved, so an account is present here.
            Account account = prefs.getAccount();
            account.setInfo(info);
            account.save(prefs);
            result.putExtra("accountInfo", info);
        } else if (action.equals("NEW_PASSWORD")) {
            String password = intent.getStringExtra("password");
            // The server is changed first; the new password is stored locally only once that call
            // returned without an exception.
            client().changePassword(password);
            Preferences prefs = Preferences.getPreferences(this);
            Account account = prefs.getAccount();
            account.setPassword(password);
            account.save(prefs);
        } else if (action.equals("LOGOUT")) {
            // Uploads are canceled before the tables are emptied; an SQLException is rethrown
            // unchecked, which none of onHandleIntent's catches handles.
            UploadManager.getInstance(this).cancelAll();
            try {
                dirDao().deleteBuilder().delete();
                fileDao().deleteBuilder().delete();
                downloadDao().deleteBuilder().delete();
            } catch (SQLException e) {
                throw new RuntimeException(e);
            }
            Preferences.getPreferences(this).clear();
        } else if (action.equals("ACTION_VERIFY_EMAIL")) {
            client().verifyEmail();
        } else if (action.equals("ACTION_UNINVITE_DIRECTORY")) {
            long dirId = intent.getLongExtra("dir", 0);
            client().uninviteDirectory(dirId);
            // The local row goes only after the server call succeeded.
            dirDao().deleteById(dirId);
        } else if (action.equals("UPLOAD_CANCEL")) {
            for (Long dirId : ids(intent, "dirs")) {
                UploadManager.getInstance(this).cancelForDir(dirId);
            }
        } else if (action.equals("DOWNLOAD")) {
            ArrayList<File> files = new ArrayList<File>();
            // Each folder is listed on the server recursively by listFiles, which also refreshes
            // the database before its files are looked up.
            for (Long dirId : ids(intent, "dirs")) {
                listFiles(dirId, files);
            }
            for (Long id : ids(intent, "files")) {
                File file = fileDao().queryForId(id);
                // Ids with no row are skipped silently.
                if (file != null) {
                    files.add(file);
                }
            }
            // enqueue defaults to true, putting the files at the end of the queue; false starts
            // them at once.
            DownloadQueueService.addDownloads(this, helper(), files, intent.getBooleanExtra("enqueue", true));
            // Starting the service asks DownloadQueueService for a pass over the rows just
            // written.
            startService(new Intent(this, DownloadQueueService.class));
        } else if (action.equals("DOWNLOAD_FROM_URL")) {
            String destinationDir = intent.getStringExtra("destinationDir");
            // Without a destinationDir the controller's downloads folder is used.
            if (destinationDir == null) {
                destinationDir = Controller.getInstance(this).getDownloadsDir();
            }
            DownloadQueueService.addPublicDownload(helper(), intent.getStringExtra("url"),
                    intent.getStringExtra("title"), intent.getStringExtra("direct_link"), destinationDir,
                    intent.getBooleanExtra("enqueue", true));
            startService(new Intent(this, DownloadQueueService.class));
        } else if (action.equals("DOWNLOAD_CANCEL")) {
            // With neither extra both lists are empty, which cancelDownloads treats as canceling
            // every unfinished download.
            DownloadQueueService.cancelDownloads(helper(), ids(intent, "dirs"), ids(intent, "files"));
            startService(new Intent(this, DownloadQueueService.class));
        } else if (action.equals("DOWNLOAD_CANCEL_PUBLIC_FILE")) {
            DownloadQueueService.cancelPublicDownload(helper(), intent.getStringExtra("url"));
            startService(new Intent(this, DownloadQueueService.class));
        }
    }

    /**
     * Lists a folder and its subfolders on the server (so the database knows all their files) and
     * collects their files.
     */
    private void listFiles(long dirId, List<File> files)
            throws ServerException, ClientException, ConnectToastException {
        // Depth first: a subfolder is finished before the next item of its parent; only files
        // already in the database are collected.
        for (RemoteFile item : controller().listItems(dirId)) {
            if (item.isDirectory()) {
                listFiles(item.getId(), files);
            } else {
                File file = fileDao().queryForId(item.getId());
                if (file != null) {
                    files.add(file);
                }
            }
        }
    }

    private void rename(boolean isDir, long id, String newName)
            throws ServerException, ClientException, ConnectToastException {
        // The server rename comes first; local changes are made only when the row exists.
        client().renameItem(id, isDir, newName);
        if (isDir) {
            Directory dir = dirDao().queryForId(id);
            if (dir != null) {
                // renameLocalItem is given the old name, so it runs before the field takes the new
                // one.
                FileUtils.renameLocalItem(this, dirDao(), dir.parent, dir.name, newName);
                dir.name = newName;
                dirDao().update(dir);
            }
        } else {
            File file = fileDao().queryForId(id);
            if (file != null) {
                FileUtils.renameLocalItem(this, dirDao(), file.parent, file.name, newName);
                file.name = newName;
                fileDao().update(file);
            }
        }
    }

    /**
     * Items are handled one by one, server first; an exception stops the loop and leaves the
     * earlier items deleted on both sides.
     */
    private void delete(List<Long> dirs, List<Long> files)
            throws ServerException, ClientException, ConnectToastException {
        for (Long id : dirs) {
            client().deleteItem(id, true);
            Directory dir = dirDao().queryForId(id);
            if (dir != null) {
                // Uploads into the folder are canceled before its local copy and row are removed.
                UploadManager.getInstance(this).cancelForDir(id);
                FileUtils.deleteLocalItem(this, dirDao(), dir.parent, dir.name);
                dirDao().delete(dir);
            }
        }
        for (Long id : files) {
            client().deleteItem(id, false);
            File file = fileDao().queryForId(id);
            if (file != null) {
                FileUtils.deleteLocalItem(this, dirDao(), file.parent, file.name);
                fileDao().delete(file);
            }
        }
    }

    /**
     * Copies or moves the items on the server, then lists the destination (and, for a move, the
     * folders they left) again.
     */
    private void paste(List<Long> dirs, List<Long> files, long destDirId, boolean makeCopy)
            throws ServerException, ClientException, ConnectToastException {
        // When the destination has no row, the server still pastes but nothing is done locally and
        // no source folder is recorded.
        Directory destDir = dirDao().queryForId(destDirId);
        ArrayList<Long> sources = new ArrayList<Long>();
        for (Long id : dirs) {
            client().pasteItem(id, true, destDirId, makeCopy);
            Directory dir = dirDao().queryForId(id);
            if (dir != null && destDir != null) {
                FileUtils.pasteLocalItem(this, dirDao(), dir.parent, dir.name, destDir, makeCopy);
                // Parents are collected per item, so a parent of several items appears, and is
                // listed again, several times.
                sources.add(dir.parent.id);
            }
        }
        for (Long id : files) {
            client().pasteItem(id, false, destDirId, makeCopy);
            File file = fileDao().queryForId(id);
            if (file != null && destDir != null) {
                FileUtils.pasteLocalItem(this, dirDao(), file.parent, file.name, destDir, makeCopy);
                sources.add(file.parent.id);
            }
        }
        // The destination is always listed again; the source folders only after a move, since a
        // copy leaves them unchanged.
        controller().listItems(destDirId);
        if (!makeCopy) {
            for (Long id : sources) {
                controller().listItems(id);
            }
        }
    }

    private void fail(Intent result, final String message) {
        // The error extra is what tells the receiver the action failed; the message is also
        // toasted.
        result.putExtra("error", message);
        mMainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ClientService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static List<Long> ids(Intent intent, String name) {
        // A missing extra gives a new empty list, so callers loop zero times.
        ArrayList<Long> ids = (ArrayList<Long>) intent.getSerializableExtra(name);
        return ids != null ? ids : new ArrayList<Long>();
    }

    private ClientController controller() {
        // The application context is passed so the shared controller holds no reference to this
        // service.
        return ClientController.getInstance(getApplicationContext());
    }

    private Client client() throws ClientException {
        // Fetched again on every call; with no saved account the ClientException ends the action
        // through onHandleIntent's catch.
        Client client = getClient(this);
        if (client == null) {
            throw new ClientException("Account is still not initialised");
        }
        return client;
    }

    private DatabaseHelper helper() {
        // Every DAO getter goes through here, so the first database access of an intent opens the
        // helper that onHandleIntent later releases.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    private RuntimeExceptionDao<Directory, Long> dirDao() {
        return helper().getDirectoryDaoRE();
    }

    private RuntimeExceptionDao<File, Long> fileDao() {
        return helper().getFileDaoRE();
    }

    private RuntimeExceptionDao<Download, Long> downloadDao() {
        return helper().getDownloadDaoRE();
    }
}
