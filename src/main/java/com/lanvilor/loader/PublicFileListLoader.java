/*
 * Runs public file searches in the background for a file list fragment and returns either one
 * numbered page or a continuous list that grows with each fetch. The constructor reads the search,
 * filter, sort and page settings from a Bundle and fills in defaults. loadInBackground calls the
 * Client, rewrites the preview links, caches the previews through AQuery and attaches matching
 * Download rows from the local database. The static list and totals are shared by all loader
 * instances, so a continuous list outlives a single loader. deliverResult publishes the totals and
 * remembers the last page, a local broadcast receiver created on the first start triggers reloads,
 * and onReset unregisters that receiver and releases the database helper.
 */
package com.lanvilor.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.lanvilor.app.R;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Download;
import com.lanvilor.fragment.PublicFileListFragment;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.pribetro.Account;
import com.pribetro.Client;
import com.pribetro.Config;
import com.pribetro.ConnectionToast;
import com.pribetro.Pinger;
import com.pribetro.PublicRemoteFile;
import com.pribetro.account.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PublicFileListLoader extends AsyncTaskLoader<List<PublicRemoteFile>> {
    /**
     * Negative "page" values select continuous mode: GET_NEXT appends the next batch to the shared
     * list, GET returns the shared list without a network call when it is not empty, and RESET
     * clears it in the constructor before fetching. Values of zero or more are page numbers.
     */
    public static final int PAGE_CONTINUOUS_GET_NEXT = -1;
    public static final int PAGE_CONTINUOUS_GET = -2;
    public static final int PAGE_CONTINUOUS_RESET = -3;
    public static String VIDEO_PREVIEW_FORMAT_MP4 = "mp4";

    private Client mClient;

    private String mSearchName;
    private String mSearchCategory;
    private String mSearchExtension;

    private String mSizeCriteria;
    private String mSizeValue;

    private Integer mSortType;
    private Integer mSortOrder;

    private Fragment mFragment;
    private DataChangedReceiver mDataChangedObserver;
    private String mVideoPreviewFormat = VIDEO_PREVIEW_FORMAT_MP4;
    /**
     * Written by loadInBackground on the worker thread and read by deliverResult, which copies
     * them into the public fields below.
     */
    private static volatile int sTotalPages;
    private static volatile int sTotalFiles;
    /**
     * Accumulates items across continuous fetches and across loader instances; its size is the
     * start offset of the next GET_NEXT request.
     */
    private static List<PublicRemoteFile> sContiniousData = Collections.synchronizedList(new ArrayList<PublicRemoteFile>());

    // Это предыдущие параметры загрузки, при совпадении которых с новыми
    // параметрами загрузки данные не грузятся повторно, а берутся из
    // предыдущей загрузки:
    private String mOrigin;
    /**
     * Last numbered page handed to deliverResult, which loadInBackground reuses when the same page
     * is asked for again.
     */
    private List<PublicRemoteFile> mPrevPageData = new ArrayList<PublicRemoteFile>();
    private int mPage;
    /**
     * Starts at -1 so that the first numbered page never matches and is always fetched.
     */
    private int mPrevPage = -1;

    // Это копии переменных, которые отдаются фрагменту при окончании загрузки
    public static int totalPages;
    public static int totalFiles;

    public PublicFileListLoader(Context context) {
        super(context);
    }

    private DatabaseHelper databaseHelper;

    @SuppressWarnings("deprecation")
    public PublicFileListLoader(Fragment fragment, Client client, Bundle arg) {
        super(fragment.getActivity());

        mFragment = fragment;
        mClient = client;

        if (null == arg)
            return;

        // в параметре query приходит поисковый запрос
        mSearchName = arg.getString("query");
        // A "query" argument takes the plain search path with a default sort type of 5 and no
        // category, extension or size filters; otherwise the keyword path reads the filters and
        // defaults the sort type to 1.
        if (null != mSearchName)
            mSortType = arg.getInt("sortType", 5);

        else {
            mSearchName = arg.getString("keyword");
            mSearchCategory = arg.getString("searchCategory");
            mSearchExtension = arg.getString("searchExtention");

            mSizeCriteria = arg.getString("sizeCriteria");
            mSizeValue = arg.getString("sizeValue");

            mSortType = arg.getInt("sortType", 1);
        }

        mSortOrder = arg.getInt("sortOrder", 1);

        // Every missing filter becomes an empty string, or "atleast" for the size criteria, so the
        // search call never receives null for these.
        if (null == mSearchName)
            mSearchName = "";

        if (null == mSearchCategory)
            mSearchCategory = "";

        if (null == mSearchExtension)
            mSearchExtension = "";

        if (null == mSizeCriteria)
            mSizeCriteria = "atleast";

        if (null == mSizeValue)
            mSizeValue = "";

        //noinspection deprecation
        mOrigin = Account.getAppId(mFragment.getActivity());

        // Bundle.getInt returns 0 for a missing key, so a bundle without "page" loads the first
        // page.
        mPage = arg.getInt("page");
        // Clearing the list here means RESET then fetches from offset 0, because the start offset
        // is the list size; for example, 40 held items drop to 0.
        if (mPage == PAGE_CONTINUOUS_RESET)
            sContiniousData.clear();
    }

    @Override
    protected void onStartLoading() {
        // Forces a load on every start; loadInBackground then decides whether to fetch or reuse
        // cached data.
        forceLoad();

        if (mDataChangedObserver != null) {
            return;
        }

        mDataChangedObserver = new DataChangedReceiver(this);
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mDataChangedObserver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
            broadcastManager.unregisterReceiver(mDataChangedObserver);
            mDataChangedObserver = null;
        }

        releaseHelper();
    }

    /**
     * Делает загрузку данных с форматом превью видео mp4.
     * @return Список, содержащий файлы для текущего запроса.
     */
    @Override
    public List<PublicRemoteFile> loadInBackground() {

        // A detached fragment has no activity, and the load then yields null.
        final FragmentActivity context = mFragment.getActivity();
        if (null == context)
            return null;

        // If the shared list is empty, this falls through and fetches from offset 0 (-2 never
        // equals the previous page), but the items are not added to the shared list.
        if (mPage == PAGE_CONTINUOUS_GET && sContiniousData.size() > 0) {
            List<PublicRemoteFile> contniousData = new ArrayList<PublicRemoteFile>(sContiniousData);
            refreshDownloadInfo(contniousData);
            return contniousData;
        }

        final String searchUrl = context.getString(R.string.app_search_url);

        boolean retry;
        List<PublicRemoteFile> result = null;


        if ((mPage == PAGE_CONTINUOUS_RESET) || (mPage == PAGE_CONTINUOUS_GET_NEXT) || (mPage != mPrevPage)) {
            // A numbered page starts at page × ITEMS_PER_PAGE, so page 2 starts at 2 ×
            // ITEMS_PER_PAGE; a continuous fetch starts after the items already held, for example
            // at 30 when 30 are stored.
            int start = mPage >= 0 ? mPage * PublicFileListFragment.ITEMS_PER_PAGE : sContiniousData.size();
            Pinger.ping(getContext());
            // The loop repeats only when a connection exception occurs and waitToast returns true.
            do {
                retry = false;
                try {
                    final Client.SearchResult searchResult = mClient.search(searchUrl, start, mSortType, mSortOrder, mSearchName, mSearchCategory,
                            mSearchExtension, mSizeCriteria, mSizeValue, mOrigin, mVideoPreviewFormat, true);

                    result = Arrays.asList(searchResult.items);

                    refreshDownloadInfo(result);

                    sTotalPages = searchResult.totalPages;
                    sTotalFiles = searchResult.totalFiles;

                    AQuery aq = new AQuery(context);
                    for (PublicRemoteFile item : result) {

                        // The links are rewritten before caching, so AQuery caches the rewritten
                        // preview URL.
                        item.setFlashPreviewUrl(Config.getNetworkLogic(getContext()).prepareLink(getContext(), item.getFlashPreviewUrl()));

                        item.setPreviewUrl(Config.getNetworkLogic(getContext()).prepareLink(getContext(), item.getPreviewUrl()));

                        aq.cache(item.getPreviewUrl(), 0);
                    }

                    // In the append modes the caller receives a copy of the whole accumulated
                    // list, not just the new batch.
                    if ((mPage == PAGE_CONTINUOUS_RESET) || (mPage == PAGE_CONTINUOUS_GET_NEXT)) {
                        sContiniousData.addAll(result);

                        result = new ArrayList<PublicRemoteFile>(sContiniousData);
                    }

                } catch (Client.ConnectToastException ce) {
                    retry = ConnectionToast.waitToast(getContext());
                    if (!retry)
                        return null;

                } catch (Client.ClientException e) {
                    // On a search error the user sees a toast and the totals drop to zero;
                    // continuous modes return null, while a numbered page leaves the loop and
                    // returns result as it stands, which is null when search itself threw.
                    reportError(e);
                    sTotalPages = 0;
                    sTotalFiles = 0;
                    if ((mPage == PAGE_CONTINUOUS_RESET) || (mPage == PAGE_CONTINUOUS_GET_NEXT))
                        return null;
                }
            } while (retry);

        } else if (mPrevPageData != null && mPrevPageData.size() != 0) {
            // Same numbered page as last time: the cached list is reused with its download info
            // refreshed in place, so deliverResult sees the same object.
            result = mPrevPageData;

            refreshDownloadInfo(result);
        }

        return result;
    }

    /**
     * Queries Download rows whose downloadPage equals the item URL for each item, attaching the
     * first match or clearing the field so that stale info is removed. It holds
     * DatabaseHelper.lock throughout, and an IllegalStateException stops the pass, leaving the
     * remaining items unchanged.
     */
    @SuppressWarnings("deprecation")
    public void refreshDownloadInfo(Iterable<PublicRemoteFile> result) {
        // Проставляем файлам информацию о загрузке
        synchronized (DatabaseHelper.lock) {
            try {
                RuntimeExceptionDao<Download, Long> downloadDao = getHelper().getDownloadDaoRE();
                for (PublicRemoteFile item : result) {
                    List<Download> dlList = downloadDao.queryForEq("downloadPage", item.getUrl());
                    if (dlList.size() > 0) {
                        item.download = dlList.get(0);
                    } else {
                        item.download = null;
                    }
                }
            } catch (IllegalStateException e) {
                // база данных недоступна
            }
        }
    }

    @Override
    public void deliverResult(final List<PublicRemoteFile> result) {
        // The totals are copied before super.deliverResult, so a listener that reads the public
        // fields sees values matching this result.
        totalPages = sTotalPages;
        totalFiles = sTotalFiles;

        super.deliverResult(result);

        if (mPage >= 0) {
            // Reference equality with the cached page means only the download info changed, so the
            // fragment is told to redraw; a new non-null list becomes the cache for this page.
            if (result == mPrevPageData) {
                ((PublicFileListFragment) mFragment).notifyDataSetChanged();
            } else if (result != null) {
                mPrevPage = mPage;
                mPrevPageData = result;
            }
        } else {
            // After any continuous load, later reloads such as content-change broadcasts return
            // the shared list instead of fetching again.
            mPage = PAGE_CONTINUOUS_GET;
        }
    }

    /**
     * Translates the error message and shows it as a toast on the UI thread, because
     * loadInBackground runs off that thread; nothing is shown when the fragment is detached.
     */
    private void reportError(Throwable ex) {
        final FragmentActivity context = mFragment.getActivity();
        if (null != context) {
            final String message = Utils.translateMessage(context, ex.getMessage());
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The helper is obtained lazily on the first database access and is given back in onReset
     * through releaseHelper.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(getContext(), DatabaseHelper.class);
        }
        return databaseHelper;
    }

    private void releaseHelper() {
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Registers itself in its constructor for the download progress broadcast; each broadcast
     * calls onContentChanged, which makes the loader reload.
     */
    static class DataChangedReceiver extends BroadcastReceiver {
        PublicFileListLoader mLoader;

        public DataChangedReceiver(PublicFileListLoader loader) {
            mLoader = loader;

            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(loader.getContext());
            broadcastManager.registerReceiver(this, new IntentFilter(
                    "com.pribetro.SyncDownloadService.BROADCAST_PROGRESS"));
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            mLoader.onContentChanged();
        }
    }
}
