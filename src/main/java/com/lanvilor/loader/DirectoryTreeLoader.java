/*
 * Resolves a navigation request into the TreeDirectory a directory-tree dialog should show,
 * reading directory rows through ORMLite on a background thread. The constructor decodes the
 * request from a Bundle and acquires the database helper. loadInBackground applies the request to
 * the current tree, then turns it into a refresh, so every later reload caused by a client-result
 * broadcast re-reads the same directory instead of navigating again. deliverResult hands
 * same-object results straight to the dialog fragment, and onAbandon or onReset unregister the
 * receiver and release the helper.
 */
package com.lanvilor.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;

import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Directory;
import com.lanvilor.dialog.DirectoryTreeDialogFragment;
import com.lanvilor.dialog.TreeDirectory;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DirectoryTreeLoader extends AsyncTaskLoader<TreeDirectory> {

    /**
     * The constructor reads this from its bundle by ordinal, so the order of the constants is part
     * of the contract with callers: an int of 3 selects DOWN.
     */
    public enum NavigationDirection {TOP, START, UP, DOWN, REFRESH}

    public static final String LOADER_ARG_NAVIGATION_DIRECTION = "navDirection";
    public static final String LOADER_ARG_NAVIGATION_DIR = "navDir";
    public static final String LOADER_ARG_NAVIGATION_POSITION = "navPosition";

    private ClientCallbackReceiver mClientObserver;
    private DatabaseHelper mDatabaseHelper;
    private RuntimeExceptionDao<Directory, Long> mDirDao;
    private DirectoryTreeDialogFragment mFragment;
    private Context mContext;
    /**
     * Tree the next load starts from; loadInBackground replaces it for TOP, START, UP and DOWN,
     * and re-reads its directory in place for REFRESH.
     */
    private TreeDirectory mCurrentTreeDir;
    /**
     * Tree last passed to deliverResult, compared by identity to detect a load that returned the
     * same object.
     */
    private TreeDirectory mPrevTreeDir;
    private NavigationDirection mNavDirection;
    /**
     * Directory id used only by START; mNavPosition is the subdirectory index used only by DOWN.
     */
    private long mNavDir;
    private int mNavPosition;
    private int mMode;


    public DirectoryTreeLoader(Context context, DirectoryTreeDialogFragment fragment,
                               TreeDirectory currentTreeDir, Bundle args) {
        super(context);
        mFragment = fragment;
        mContext = context;
        mCurrentTreeDir = currentTreeDir;

        if (args != null) {
            mMode = args.getInt("mode");
            mNavDirection = NavigationDirection.values()[args.getInt(LOADER_ARG_NAVIGATION_DIRECTION)];
            mNavDir = args.getLong(LOADER_ARG_NAVIGATION_DIR);
            mNavPosition = args.getInt(LOADER_ARG_NAVIGATION_POSITION);
        }

        // Acquires the helper here, so each loader holds one reference that onAbandon or onReset
        // must give back.
        mDirDao = getHelper().getDirectoryDaoRE();
    }

    @Override
    protected void onStartLoading() {
        // listens before the first load ends, so that a result which comes meanwhile is not missed
        if (mClientObserver == null) {
            mClientObserver = new ClientCallbackReceiver();
        }
        forceLoad();
    }

    @Override
    public TreeDirectory loadInBackground() {
        // Holds the shared database lock for the whole navigation, so directory rows are not read
        // while other code holding the same lock writes them.
        synchronized (DatabaseHelper.lock) {
            switch (mNavDirection) {
                case TOP: {
                    navigateToTopDir();
                    break;
                }

                case START: {
                    Directory myFilesTopDir;
                    boolean prohibitNavigationUp = false;

                    // An id with no row gives null, which falls back to the My Files root below.
                    Directory dir = mDirDao.queryForId(mNavDir);
                    myFilesTopDir = queryTopDir(mDirDao, (short) 0);

                    if (dir == null) {
                        dir = myFilesTopDir;
                        if (mMode == 3)
                            prohibitNavigationUp = true;
                    } else if (dir.path.startsWith("Shared With Me")) {
                        dir = myFilesTopDir;
                        prohibitNavigationUp = true;
                    } else {
                        dir.setContext(mContext);
                        // In mode 3 the My Files root is the highest level shown, so going up from
                        // it is blocked; in other modes the level listing both top categories
                        // stays reachable.
                        if (mMode == 3 &&
                                dir.id == myFilesTopDir.id) {
                            prohibitNavigationUp = true;
                        }
                    }

                    mCurrentTreeDir = new TreeDirectory(dir, prohibitNavigationUp);
                    break;
                }

                // At the top level nothing changes and the same tree is returned.
                case UP: {
                    if (!mCurrentTreeDir.isTop()) {
                        boolean prohibitNavigationUp = false;

                        Directory dir = mCurrentTreeDir.getParent();
                        if (dir != null) {
                            // Re-reads the parent's row so its fields reflect the database rather
                            // than the copy held by the child.
                            mDirDao.refresh(dir);
                            dir.setContext(mContext);

                            if (mMode == 3) {
                                Directory myFilesTopDir = queryTopDir(mDirDao, (short) 0);
                                if (dir.id == myFilesTopDir.id)
                                    prohibitNavigationUp = true;
                            }

                            mCurrentTreeDir = new TreeDirectory(dir, prohibitNavigationUp);
                        } else {
                            // A directory without a parent is a root, so going up from it lists
                            // the top categories.
                            navigateToTopDir();
                        }
                    }
                    break;
                }

                case DOWN: {
                    // A position past the end leaves the tree unchanged; with three
                    // subdirectories, a position of 3 keeps the current directory.
                    if (mCurrentTreeDir.getSubDirectories().size() > mNavPosition) {
                        // The position counts along the collection's iteration order, reached
                        // through an array copy.
                        Directory dir = (Directory) mCurrentTreeDir.getSubDirectories().toArray()[mNavPosition];
                        mDirDao.refresh(dir);
                        mCurrentTreeDir = new TreeDirectory(dir);
                    }
                    break;
                }

                case REFRESH: {
                    // With no directory to re-read, the top level is rebuilt; otherwise the row is
                    // re-read in place and the same tree object is returned.
                    if (mCurrentTreeDir.getDir() == null) {
                        navigateToTopDir();
                    } else {
                        mDirDao.refresh(mCurrentTreeDir.getDir());
                    }
                    break;
                }
            }

            // Turns the request into a refresh once it is done, so a reload caused by
            // onContentChanged re-reads the current directory instead of repeating, for example, a
            // DOWN step from the new position.
            mNavDirection = NavigationDirection.REFRESH;
        }

        return mCurrentTreeDir;
    }

    @Override
    public void deliverResult(TreeDirectory data) {
        // A refresh returns the tree that was already delivered, and the loader manager does not
        // report an identical object to its callbacks again, so the fragment is called directly to
        // show the re-read contents.
        if (mPrevTreeDir == mCurrentTreeDir) {
            if (mFragment != null) {
                mFragment.onLoadFinished(this, data);
            }
        }
        mCurrentTreeDir = data;

        super.deliverResult(data);

        // Recorded after delivery so the next call compares against what the client now holds.
        mPrevTreeDir = mCurrentTreeDir;
    }

    @Override
    protected void onAbandon() {
        // Unregisters the receiver and gives back the helper taken in the constructor; the null
        // checks make a second call, as from onReset after abandoning, do nothing.
        super.onAbandon();

        if (mClientObserver != null) {
            getContext().unregisterReceiver(mClientObserver);
            mClientObserver = null;
        }

        releaseHelper();
    }

    @Override
    protected void onReset() {
        super.onReset();

        // a loader that is destroyed is reset without being abandoned: release the same
        onAbandon();
    }

    // Top category 0 is "My Files", 1 is "Shared With Me".
    private void navigateToTopDir() {
        // Modes 0 to 2 list both top categories, leaving out any without a root row, so with only
        // a My Files root the list has one entry; a mode other than 0 to 3 leaves the current tree
        // unchanged.
        switch (mMode) {
            case 0:
            case 1:
            case 2: {
                Directory myFilesTopDir = queryTopDir(mDirDao, (short) 0);
                Directory sharedWithMeTopDir = queryTopDir(mDirDao, (short) 1);

                ArrayList<Directory> topDirs = new ArrayList<Directory>(2);
                if (myFilesTopDir != null) topDirs.add(myFilesTopDir);
                if (sharedWithMeTopDir != null) topDirs.add(sharedWithMeTopDir);

                mCurrentTreeDir = new TreeDirectory(topDirs);

                break;
            }

            // Mode 3 shows only the My Files root, with navigation up blocked.
            case 3: {
                mCurrentTreeDir = new TreeDirectory(queryTopDir(mDirDao, (short) 0), true);
            }
        }
    }

    /**
     * A root is the single row with no parent_id in the given category; none yields null, and more
     * than one throws.
     */
    private Directory queryTopDir(RuntimeExceptionDao<Directory, Long> dirDao,
                                  short topCategory) {
        QueryBuilder<Directory, Long> queryBuilder = dirDao.queryBuilder();
        Directory topDir = null;

        try {
            Where<Directory, Long> where = queryBuilder.where();
            List<Directory> dirList = where.isNull("parent_id")
                    .and()
                    .eq("topCategory", topCategory)
                    .query();
            if (dirList.size() > 1) {
                throw new RuntimeException("Several root directories in database.");
            } else if (dirList.size() == 1) {
                topDir = dirList.get(0);
                topDir.setContext(mContext);
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        return topDir;
    }

    private DatabaseHelper getHelper() {
        // OpenHelperManager counts acquisitions, so this check keeps the loader at one reference,
        // which releaseHelper returns exactly once.
        if (mDatabaseHelper == null) {
            mDatabaseHelper = OpenHelperManager.getHelper(mContext, DatabaseHelper.class);
        }
        return mDatabaseHelper;
    }

    private void releaseHelper() {
        if (mDatabaseHelper != null) {
            OpenHelperManager.releaseHelper();
            mDatabaseHelper = null;
        }
    }

    /**
     * Registers itself with the context as soon as it is constructed, so creating one starts
     * listening and the loader must unregister it.
     */
    private class ClientCallbackReceiver extends BroadcastReceiver {
        public ClientCallbackReceiver() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.pribetro.CLIENT_RESULT");
            getContext().registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts arriving after the loader is abandoned or reset must not start a new
            // load.
            if (isReset() || isAbandoned())
                return;

            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equals("com.pribetro.CLIENT_RESULT")) {
                    String extraAction = intent.getStringExtra("action");
                    // Only results of operations that can change directories count;
                    // onContentChanged reloads at once while started, or marks the change for the
                    // next start.
                    if ("com.pribetro.syncclientservice.LIST".equals(extraAction) ||
                            "com.pribetro.syncclientservice.DELETE".equals(extraAction) ||
                            "com.pribetro.syncclientservice.CREATE_DIR".equals(extraAction) ||
                            "com.pribetro.syncclientservice.RENAME_DIR".equals(extraAction) ||
                            "com.pribetro.syncclientservice.PASTE".equals(extraAction) ||
                            "com.pribetro.syncclientservice.ACTION_UNINVITE_DIRECTORY".equals(extraAction)) {
                        onContentChanged();
                    }
                }
            }
        }
    }
}
