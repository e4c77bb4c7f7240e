/*
 * Loads one directory's contents for a file list screen on a background thread. Each load first
 * picks a directory from the database: a root, a requested directory or file's parent, a directory
 * found by shared name, the parent, a subdirectory by position, or the current one. It then reads
 * that directory's sorted subdirectories and files and marks subdirectories with upload progress
 * read from the uploads content provider. It also refreshes static counts of active uploads and
 * downloads, and returns everything as a DirectoryInfo. After the first delivery, two broadcast
 * receivers and a buffered content observer trigger reloads, and onReset unregisters them and
 * releases the database helper.
 */
package com.lanvilor.loader;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lanvilor.core.Controller;
import com.lanvilor.core.DirectoryInfo;
import com.lanvilor.core.Utils;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Directory;
import com.lanvilor.data.Download;
import com.lanvilor.data.File;
import com.lanvilor.fragment.FileListFragment;
import com.lanvilor.service.DownloadQueueService;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.pribetro.app.UploadManager;
import com.pribetro.provider.Uploads;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DirectoryLoader extends AsyncTaskLoader<DirectoryInfo> {

  /**
   * Keys in the constructor's Bundle; the load-target keys are read once at construction, and most
   * are cleared after their first use.
   */
  public static final String ARG_LOAD_DIR = "load_dir";
  public static final String ARG_LOAD_SHARED_DIR = "load_shared_dir";
  public static final String ARG_LOAD_FILE_DIR = "load_file_dir";
  public static final String ARG_LOAD_INDEX = "load_index";

  public static final String ARG_ROOT_TYPE = "root_type";
  public static final String ARG_SORT_ORDER = "sort_order";

  /**
   * These statics are shared by all loader instances. They are written on the loader's background
   * thread and read from other threads, hence volatile.
   */
  private static volatile long sActiveDownloads;
  private static volatile long sActiveUploads;
  /**
   * True from the start of loadInBackground until deliverResult runs.
   */
  private static volatile boolean sInProgress;

  public static long getActiveDownloadsCount() {
    return sActiveDownloads;
  }

  public static long getActiveUploadsCount() {
    return sActiveUploads;
  }

  public static boolean inProgress() {
    return sInProgress;
  }

  /**
   * Id of the directory last delivered; deliverResult overwrites it, so plain reloads stay on the
   * shown directory.
   */
  private long mCurrentDir = -1;
  private long mLoadDir;
  private String mLoadSharedDir;
  private long mLoadFileDir;
  private short mRootType;
  /**
   * Integer.MAX_VALUE means no navigation by index, a negative value means go to the parent, and
   * any other value selects a subdirectory by position.
   */
  private int mLoadIndex = Integer.MAX_VALUE;

  private DownloadProgressReceiver mDownloadProgressObserver;
  private ClientCallbackReceiver    mClientObserver;

  private Cursor mUploadsCursor;
  private BufferedForceLoadContentObserver mUploadsObserver;

  private Utils.SortOrder mSortOrder;

  /**
   * deliverResult casts this to FileListFragment, so callers must pass that type.
   */
  Fragment mFragment;

  public DirectoryLoader(Fragment fragment, long curDir, Bundle arg) {
    super(fragment.getActivity());
    mFragment = fragment;
    mCurrentDir = curDir;
    if (arg != null) {
      mLoadDir = arg.getLong(ARG_LOAD_DIR);
      mLoadSharedDir = arg.getString(ARG_LOAD_SHARED_DIR);
      mLoadFileDir = arg.getLong(ARG_LOAD_FILE_DIR);
      mLoadIndex = arg.getInt(ARG_LOAD_INDEX, Integer.MAX_VALUE);
      mRootType = arg.getShort(ARG_ROOT_TYPE, (short)-1);
    }

    SharedPreferences pref = PreferenceManager
        .getDefaultSharedPreferences(getContext());
    // An absent preference gives index 0.
    int sortOrderIndex = pref.getInt(ARG_SORT_ORDER, 0);
    mSortOrder = Utils.createSortOrder(sortOrderIndex);
  }

  private DatabaseHelper databaseHelper;
  /**
   * Ensures the media server scan starts only once per loader, on the first non-null result.
   */
  private boolean mScanMedia = true;

  @Override
  protected void onStartLoading() {
    // Forces a new query on every start rather than re-delivering a cached result.
    forceLoad();
  }

  @Override
  public DirectoryInfo loadInBackground() {
    sInProgress = true;
    List<Directory> curdirList = null;
    List<File> curfileList = null;
    Directory curdirInfo = null;
    long checkedFileId = -1;

    synchronized (DatabaseHelper.lock) {
      RuntimeExceptionDao<Directory, Long> dao = null;
      try {
        dao = getHelper().getDirectoryDaoRE();
        // Read first so later branches can fall back to a root when the current id no longer
        // exists.
        curdirInfo = dao.queryForId(mCurrentDir);
        // mRootType is never cleared, so while it is non-negative every reload, including those
        // triggered by observers, resolves to that root.
        if (mRootType >= 0) {
          curdirInfo = queryRootDir(dao, mRootType);
        }
        else if (mLoadFileDir != 0) {
          RuntimeExceptionDao<File, Long> fileDao = getHelper()
              .getFileDaoRE();
          File file = fileDao.queryForId(mLoadFileDir);
          if (file != null) {
            checkedFileId = file.id;
            curdirInfo = file.parent;
            dao.refresh(curdirInfo);
          } else if (curdirInfo == null) {
            curdirInfo = queryRootDir(dao, mRootType);
          }
          // Cleared so that later content-change reloads stay on the resolved directory instead of
          // repeating this navigation.
          mLoadFileDir = 0;
        } else if (mLoadDir != 0) {
          curdirInfo = dao.queryForId(mLoadDir);
          if (curdirInfo == null) {
            curdirInfo = queryRootDir(dao, mRootType);
          }
          mLoadDir = 0;
        } else if (!TextUtils.isEmpty(mLoadSharedDir)) {
          List<Directory> list = dao.queryForEq("name", mLoadSharedDir);
          if (list == null || list.size() == 0) {
            curdirInfo = queryRootDir(dao, (short) 1);
          } else {
            curdirInfo = list.get(0);
          }
        } else if (curdirInfo == null) {
          curdirInfo = queryRootDir(dao, mRootType);
        } else {
          // Index navigation is consumed once; the reset below turns later reloads into plain
          // refreshes.
          if (mLoadIndex == Integer.MAX_VALUE) {
            dao.refresh(curdirInfo);
          } else if (mLoadIndex < 0) {
            if (curdirInfo.parent != null) {
              curdirInfo = curdirInfo.parent;
              dao.refresh(curdirInfo);
            }
          } else {
            List<Directory> dirs = querySubdirs(curdirInfo);
            // An index out of range wraps to the first entry, e.g. index 5 with three
            // subdirectories selects the first one.
            if (mLoadIndex >= dirs.size()) {
              mLoadIndex = 0;
            }
            // with no subdirectories left, the current directory stays
            if (!dirs.isEmpty()) {
              curdirInfo = (Directory) dirs.toArray()[mLoadIndex];
            }
            dao.refresh(curdirInfo);
          }
          mLoadIndex = Integer.MAX_VALUE;
        }

        // Subdirectories and files are read inside the lock so they match the directory that was
        // just chosen.
        if (curdirInfo != null) {
          curdirList = querySubdirs(curdirInfo);
          curfileList = queryFiles(curdirInfo);
        }
      } catch (IllegalStateException e) {
        curdirInfo = null;
      } catch (IllegalMonitorStateException e) {
        curdirInfo = null;
      } catch (SQLException e) {
        throw new RuntimeException(e);
      }
    }

    // Upload info is only merged when there are subdirectories to annotate; this step runs outside
    // the database lock.
    if (curdirList != null && curdirList.size() > 0) {
      try {
        updateFromUploadsDatabase(curdirList);
      } catch (IllegalStateException e) {
      } catch (IllegalMonitorStateException e) {
      }
    }

    // The counts are refreshed on every load, even when no directory was found.
    countActiveUploads();
    countActiveDownloads();

    DirectoryInfo result = null;
    if (curdirInfo != null) {
      result = new DirectoryInfo();

      result.id = curdirInfo.id;
      // A root directory reports parentId 0.
      result.parentId = curdirInfo.parent == null ? 0 : curdirInfo.parent.id;
      result.modified = curdirInfo.modified;

      result.name = curdirInfo.name;
      result.size = curdirInfo.size;
      result.shared = curdirInfo.shared;
      result.hier = curdirInfo.hier;
      result.path = curdirInfo.path;
      result.syncDate = curdirInfo.syncDate;
      result.category = curdirInfo.category;
      if (curdirList != null) {
        // Copies are placed in the result so it does not share the query lists.
        result.dirList = new ArrayList<>(curdirList);
      }
      if (curfileList != null) {
        result.fileList = new ArrayList<>(curfileList);
      }
      result.checkedFileId = checkedFileId;
      result.existsOnMedia = curdirInfo.existsOnMedia;
    }

    return result;
  }

  @Override
  public void deliverResult(DirectoryInfo content) {
    super.deliverResult(content);
    // The flag is cleared after the result is handed to the fragment, including when the result is
    // null.
    sInProgress = false;
    ((FileListFragment) mFragment).retainSelection(content);
    if (content != null) {
      mCurrentDir = content.id;
      if (mScanMedia) {
        mScanMedia = false;
        Controller.getInstance(getContext()).startMediaServerScan(content.id);
      }
    }

    // Each receiver registers itself in its constructor, so creating it once here keeps it from
    // being registered twice.
    if (mDownloadProgressObserver == null) {
      mDownloadProgressObserver = new DownloadProgressReceiver();
    }
    if (mClientObserver == null) {
      mClientObserver = new ClientCallbackReceiver();
    }
    // The observers are only set up after the first delivery, so changes before that do not
    // trigger reloads.
    registerUploadsContentObserver();
  }

  @Override
  protected void onReset() {
    super.onReset();
    onStopLoading();
    mCurrentDir = -1;
    mLoadIndex = Integer.MAX_VALUE;

    if (mDownloadProgressObserver != null) {
      LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(
          mDownloadProgressObserver);
      mDownloadProgressObserver = null;
    }
    if (mClientObserver != null) {
      getContext().unregisterReceiver(mClientObserver);
      mClientObserver = null;
    }

    if (mUploadsCursor != null && ! mUploadsCursor.isClosed()) {
      mUploadsCursor.close();
    }
    unregisterUploadsContentObserver();
    mUploadsCursor = null;

    // After this, the next getHelper call obtains a fresh helper from OpenHelperManager.
    releaseHelper();
  }

  /**
   * Finds the single directory with no parent and the given topCategory; a negative type means 0.
   * It returns null if none exists and throws if more than one exists.
   */
  private Directory queryRootDir(RuntimeExceptionDao<Directory, Long> dao, short rootType) {
    QueryBuilder<Directory, Long> queryBuilder = dao.queryBuilder();
    List<Directory> rootList;
    if (rootType < 0) {
      rootType = 0;
    }
    try {
      rootList = queryBuilder.where().isNull("parent_id").and()
          .eq("topCategory", rootType).query();
      if (rootList.size() > 1) {
        throw new RuntimeException("Several root directories in database.");
      } else if (rootList.size() == 1) {
        return rootList.get(0);
      }
      return null;
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sorts by the chosen column, then by name in the same direction; without a sort order, rows
   * come back in database order.
   */
  private List<Directory> querySubdirs(Directory dirInfo) throws SQLException {
    RuntimeExceptionDao<Directory, Long> dao = getHelper().getDirectoryDaoRE();
    QueryBuilder<Directory, Long> queryBuilder = dao.queryBuilder();
    if (mSortOrder != null) {
      queryBuilder.orderBy(mSortOrder.dirsColumn, mSortOrder.dirsColumnAsc);
      //сначала сортируем по типу сортировки (см.выше), а потом еще по имени
      queryBuilder.orderByRaw("name COLLATE UNICODE " + (mSortOrder.dirsColumnAsc ? "ASC" : "DESC"));
    }
    // Matches only direct children by parent_id, not deeper descendants.
    return queryBuilder.where().eq("parent_id", dirInfo.id).query();
  }

  private List<File> queryFiles(Directory dirInfo) throws SQLException {
    RuntimeExceptionDao<File, Long> dao = getHelper().getFileDaoRE();
    QueryBuilder<File, Long> queryBuilder = dao.queryBuilder();
    if (mSortOrder != null) {
      queryBuilder.orderBy(mSortOrder.filesColumn, mSortOrder.filesColumnAsc);
      queryBuilder.orderByRaw("name COLLATE UNICODE " + (mSortOrder.filesColumnAsc ? "ASC" : "DESC"));
    }
    return queryBuilder.where().eq("parent_id", dirInfo.id).query();
  }

  private void countActiveUploads() {
    sActiveUploads = UploadManager.getInstance(getContext()).getActiveUploadsCount();
  }

  /**
   * Counts downloads whose status is preparing, pending, paused, running or failed; finished
   * downloads are excluded.
   */
  private void countActiveDownloads() {
    RuntimeExceptionDao<Download, Long> dao = getHelper().getDownloadDaoRE();
    QueryBuilder<Download, Long> queryBuilder = dao.queryBuilder();
    Where<Download, Long> where = queryBuilder.where();
    // setCountOf makes the prepared query return a row count that countOf can read.
    queryBuilder.setCountOf(true);
    try {
      where.or(where.eq("status", Integer.valueOf(DownloadQueueService.STATUS_PREPARING)),
          where.eq("status", Integer.valueOf(DownloadManager.STATUS_PENDING)),
          where.eq("status", Integer.valueOf(DownloadManager.STATUS_PAUSED)),
          where.eq("status", Integer.valueOf(DownloadManager.STATUS_RUNNING)),
          where.eq("status", Integer.valueOf(DownloadManager.STATUS_FAILED))
      );
      sActiveDownloads = dao.countOf(queryBuilder.prepare());
    } catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reloads on upload changes, coalescing notifications that arrive in quick succession.
   */
  public final class BufferedForceLoadContentObserver extends ContentObserver {
    /**
     * Changes closer together than this are merged into a single delayed reload.
     */
    private static final long BUFFER_MILLISECONDS = 1500;

    private Handler mDelayedHandler = new Handler();
    /**
     * Time of the last immediate reload; delayed reloads do not update it.
     */
    private long mPrevTimeMillis;
    public BufferedForceLoadContentObserver() {
      super(new Handler());
    }
    /**
     * Returns false, so notifications caused by this observer itself do not trigger reloads.
     */
    @Override public boolean deliverSelfNotifications() {
      return false;
    }
    @Override public void onChange(boolean selfChange) {
      if (isReset() || isAbandoned()) {
        return;
      }
      // Cancels any pending delayed reload, so a burst of changes ends in one reload.
      mDelayedHandler.removeCallbacksAndMessages(null);
      final long curTimeMillis = System.currentTimeMillis();
      // For example, with a reload at t=0, a change at 800 ms posts a reload for 2300 ms. Another
      // change at 1200 ms cancels it and posts one for 2700 ms. A change at 1600 ms reloads at
      // once.
      if ((curTimeMillis - mPrevTimeMillis) > BUFFER_MILLISECONDS) {
        mPrevTimeMillis = curTimeMillis;
        onContentChanged();
      }
      else {
        mDelayedHandler.postDelayed(new Runnable() {
          @Override public void run() {
            // The loader may have been reset while the reload was pending.
            if (isReset() || isAbandoned()) {
              return;
            }
            onContentChanged();
          }
        }, DirectoryLoader.BufferedForceLoadContentObserver.BUFFER_MILLISECONDS);
      }
    }
  }

  /**
   * Register observer
   */
  private void registerUploadsContentObserver() {
    if (mUploadsObserver == null) {
      mUploadsObserver = new BufferedForceLoadContentObserver();
      Uri uri = Uploads.Impl.getContentUri(getContext().getPackageName());
      ContentResolver resolver = getContext().getContentResolver();
      // Passing true also delivers changes to URIs below the uploads URI.
      resolver.registerContentObserver(uri, true, mUploadsObserver);
    }
  }

  private void unregisterUploadsContentObserver() {
    if (mUploadsObserver != null) {
      ContentResolver resolver = getContext().getContentResolver();
      resolver.unregisterContentObserver(mUploadsObserver);
      mUploadsObserver = null;
    }
  }

  /**
   * Columns read from the uploads provider for each row in updateFromUploadsDatabase.
   */
  private static String[] sProj = new String[] {
      "status",
      "title",
      "parent",
      "current_bytes",
      "total_bytes",
      "mediaprovider_uri",
  };

  /**
   * Reads non-deleted upload rows in _id order and annotates each listed subdirectory whose id
   * equals the row's parent or appears in that parent's hierarchy path. Status bits accumulate
   * with OR, while title, byte counts and URI come from the last matching row.
   */
  private void updateFromUploadsDatabase(Collection<Directory> dirInfoList) {
    RuntimeExceptionDao<Directory, Long> dao = getHelper().getDirectoryDaoRE();
    Uri uri = Uploads.Impl.getContentUriGroupByStatusAndParent(getContext().getPackageName());
    String where = "deleted<>'1'";
    String sortOrder = "_id";
    UploadManager uploadManager = UploadManager.getInstance(getContext());
    Cursor cur = null;
    try {
      // A failed query leaves cur null and the directories unannotated.
      cur = getContext().getContentResolver().query(uri, sProj, where, null, sortOrder);
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (cur != null) {
      int _title = cur.getColumnIndexOrThrow("title");
      int _parent = cur.getColumnIndexOrThrow("parent");
      int _current = cur.getColumnIndexOrThrow("current_bytes");
      int _total = cur.getColumnIndexOrThrow("total_bytes");
      int _status = cur.getColumnIndexOrThrow("status");
      int _uri = cur.getColumnIndexOrThrow("mediaprovider_uri");
      cur.moveToFirst();
      while (!cur.isAfterLast()) {
        long parent = cur.getLong(_parent);
        // Rows whose parent directory is missing from the local database are skipped.
        Directory directory = dao.queryForId(parent);
        if (directory != null) {
          for (Directory di : dirInfoList) {
            if ((directory.id == di.id) || (isInHier(directory.hier, di.id))) {
                // OR keeps flags from earlier rows, so a directory can show several upload states
                // at once.
                di.uploadStatus |= uploadManager.translateStatus(cur.getInt(_status));
                di.uploadTitle = cur.getString(_title);
                di.uploadCurrentBytes = cur.getLong(_current);
                di.uploadTotalBytes = cur.getLong(_total);
                di.uploadMediaProviderUri = cur.getString(_uri);
            }
          }
        }
        cur.moveToNext();
      }
      cur.close();
    }
  }

  private boolean isInHier(String hier, long id) {
    // Wraps the id in separators so only whole path segments match, e.g. id 4 looks for "/4/" and
    // does not match "/42/".
    String hierElement = java.io.File.separator + id + java.io.File.separator;
    return hier.contains(hierElement);
  }

  /**
   * Обзервер загрузок
   */
  private class DownloadProgressReceiver extends BroadcastReceiver {

    /**
     * Registered with LocalBroadcastManager, so only broadcasts sent in-process through that
     * manager reach it.
     */
    public DownloadProgressReceiver() {
      LocalBroadcastManager lbm = LocalBroadcastManager
          .getInstance(getContext());
      lbm.registerReceiver(this, new IntentFilter(
          "com.pribetro.SyncDownloadService.BROADCAST_PROGRESS"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      // Broadcasts arriving after reset or abandonment must not restart loading.
      if (isReset() || isAbandoned()) {
        return;
      }
      onContentChanged();
    }

  }

  private class ClientCallbackReceiver extends BroadcastReceiver {
    public ClientCallbackReceiver() {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.pribetro.CLIENT_RESULT");
      // This receiver uses the context's registerReceiver, which is why onReset unregisters it
      // through getContext rather than LocalBroadcastManager.
      getContext().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      if (isReset() || isAbandoned()) {
        return;
      }
      String action = intent.getAction();
      if (action == null) {
        return;
      }
      if (action.equals("com.pribetro.CLIENT_RESULT")) {
        String clientAction = intent
            .getStringExtra("action");
        // Only these client operations can change the listing; other client results are ignored.
        if ("com.pribetro.syncclientservice.LIST".equals(clientAction)
            || "com.pribetro.syncclientservice.DELETE".equals(clientAction)
            || "com.pribetro.syncclientservice.CREATE_DIR".equals(clientAction)
            || "com.pribetro.syncclientservice.RENAME_DIR".equals(clientAction)
            || "com.pribetro.syncclientservice.RENAME_FILE".equals(clientAction)
            || "com.pribetro.syncclientservice.DOWNLOAD".equals(clientAction)
            || "com.pribetro.syncclientservice.ADD_TO_ACCOUNT"
            .equals(clientAction) || "com.pribetro.syncclientservice.PASTE"
            .equals(clientAction)
            || "com.pribetro.syncclientservice.ACTION_UNINVITE_DIRECTORY"
            .equals(clientAction)) {
          onContentChanged();
        }
      } else if (action.equals("com.pribetro.SyncDownloadService.BROADCAST_PROGRESS")) {
        onContentChanged();
      }
    }
  }

  /**
   * Obtained lazily on first use; onReset releases it through releaseHelper.
   */
  private DatabaseHelper getHelper() {
    if (databaseHelper == null) {
      databaseHelper = OpenHelperManager.getHelper(getContext(),
          DatabaseHelper.class);
    }
    return databaseHelper;
  }

  private void releaseHelper() {
    if (databaseHelper != null) {
      OpenHelperManager.releaseHelper();
      databaseHelper = null;
    }
  }
}
