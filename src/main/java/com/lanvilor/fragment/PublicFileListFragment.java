/*
 * Shows public remote file search results in a list filled by a loader whose arguments are the
 * host activity's intent extras plus a "page" value. In continuous mode, reaching the bottom of
 * the list restarts the loader. In either mode the forward and back menu items step mPage and
 * reload. Each finished load replaces the adapter's rows, switches between the list and a
 * no-results view, and releases the scroll lock. Long-clicking a row selects it and opens an
 * action mode whose download item checks the selection for infected files before passing the files
 * to the Controller.
 */
package com.lanvilor.fragment;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.lanvilor.FileDetailsActivity;
import com.lanvilor.PublicFileListActivity;
import com.lanvilor.adapter.PublicFileListAdapter;
import com.lanvilor.app.R;
import com.lanvilor.core.Controller;
import com.lanvilor.core.EpomInterstitialActivity;
import com.lanvilor.data.Download;
import com.lanvilor.dialog.SDCardProblemDialogFragment;
import com.lanvilor.loader.PublicFileListLoader;
import com.lanvilor.service.ClientService;
import com.lanvilor.service.DownloadQueueService;
import com.pribetro.AdsHandler;
import com.pribetro.Client;
import com.pribetro.PublicRemoteFile;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The list fragment of results in the search-results activity.
 */
public class PublicFileListFragment extends SherlockListFragment implements
		LoaderManager.LoaderCallbacks<List<PublicRemoteFile>>,
		PublicFileListAdapter.Callback, AbsListView.OnScrollListener, AdapterView.OnItemLongClickListener {

    /**
     * Assigned only here, so continuous mode is always in effect. It decides whether the scroll
     * listener is attached and which starting page value the search methods send.
     */
    private ListViewMode mMode = ListViewMode.MODE_CONTINIOUS;


    protected static final String TAG = "SyncPublicListFragment";
    private static final String BUNDLE_LIST_STATE = "PublicFileListFragment.state.listState";
    public static final int ITEMS_PER_PAGE = 10;
    /**
     * Page number sent to the loader under "page". The menu shows it plus one, and the back item
     * is enabled while it is not 0.
     */
    private int mPage;
    private PublicFileListAdapter mListAdapter;
    /**
     * List scroll position taken in onPause or from the saved bundle. It is applied once, after
     * the next finished load, and then cleared so later loads do not jump back to it.
     */
    private Parcelable mSavedListState;
    private Client mClient;
    /**
     * Set when a load returns no rows or exactly PublicFileListLoader.totalFiles rows. While it is
     * true, onScroll stops requesting more.
     */
    private boolean mReachedEnd;
    /**
     * Set when a scroll-triggered load starts and cleared in onLoadFinished. Without it, every
     * onScroll call at the bottom would restart the loader again.
     */
    private boolean mScrollLock;
    /**
     * Footer row added while a scroll load is pending and removed when the load finishes. Clicks
     * and long-clicks on it are ignored.
     */
    private View mListFooterView;
    private ConnectivityManager mCM;
    private AdsHandler mAdsHandler = new AdsHandler();

    private Controller mController;

    private SelectionModeCallback mLastSelectionModeCallback;

    /**
     * True between onCreateView and onDestroyView. While it is false, isChecked answers false and
     * updateSelectionMode finishes any action mode.
     */
    private boolean mIsViewCreated;

    /**
     * Non-null only between SelectionModeCallback.onCreateActionMode and onDestroyActionMode, so
     * it marks whether selection mode is active.
     */
    private ActionMode mSelectionMode;


    /**
     * Makes onLoadFinished attach the adapter to the list only on the first load after creation.
     */
    private boolean mIsFirstLoad;
    /**
     * Static, so every instance shares it. It is true from onCreateLoader until onLoadFinished.
     */
    public static boolean inProgress = false;

    /**
     * Restored from the saved bundle and cleared when the search view closes. While it is true,
     * onLoadFinished does not reset the activity title or menu.
     */
    public boolean mSearchViewVisible;

    // Fields for no results case:
    private View mSearchResultsNoResultsView;
    private TextView mSearchResultsNoResultsKeywordInfo;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIsFirstLoad = true;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // The client is fetched here; onActivityCreated builds the list only if this client is
        // non-null.
        mController = Controller.getInstance(getActivity());
        mClient = ClientService.getClient(getActivity());


        // Restored page, which doMySearchRepeat overwrites during onActivityCreated whenever a
        // client exists.
        if (savedInstanceState != null) {
            mPage = savedInstanceState.getInt("page");
        }
        setHasOptionsMenu(true);

        mIsViewCreated = true;

        View rootView = inflater.inflate(R.layout.fragment_file_list, container, false);
        mSearchResultsNoResultsView = rootView.findViewById(R.id.widget_search_results_no_results);
        mSearchResultsNoResultsKeywordInfo = (TextView) rootView.findViewById(R.id.textViewSearchKeyword);

        return rootView;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Init Ads handler
        mAdsHandler.onCreate(getSherlockActivity());

        // Without a client, nothing below runs: no adapter, no listeners and no loader.
        if (mClient != null) {
            mListAdapter = new PublicFileListAdapter(getActivity(), new ArrayList<PublicRemoteFile>(), this);
            final ListView listView = getListView();


            listView.setItemsCanFocus(false);

            // Only continuous mode listens to scrolling, so only that mode loads more rows as the
            // user reaches the end.
            if (mMode == ListViewMode.MODE_CONTINIOUS) {
                listView.setOnScrollListener(this);
            }

            listView.setOnItemLongClickListener(this);

            // The footer is inflated against the list for its layout parameters but not attached;
            // showFooterView and hideFooterView add and remove it.
            mListFooterView = getActivity().getLayoutInflater().inflate(
                    R.layout.widget_file_list_item_footer, listView, false);

            mCM = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            // On recreation, the adapter's own saved state and the scroll position are restored.
            // The loader is then restarted, not reused, with the repeat page value.
            if (savedInstanceState != null) {
                mListAdapter.loadState(savedInstanceState);

                mSavedListState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
                mSearchViewVisible = savedInstanceState.getBoolean("searchViewVisible");

                doMySearchRepeat(getActivity().getIntent());
            } else {
                doMySearchInit(getActivity().getIntent());
            }
        }
    }

    /**
     * initLoader keeps an existing loader with id 0 if one exists; otherwise it creates one.
     * Continuous mode sends -3 as the page and page mode sends 0.
     */
    public void doMySearchInit(Intent intent) {
        Bundle editLoaderArgs = intent.getExtras();
        mPage = mMode == ListViewMode.MODE_CONTINIOUS ? -3 : 0;
        editLoaderArgs.putInt("page", mPage);
        getLoaderManager().initLoader(0, editLoaderArgs, this);
    }

    /**
     * restartLoader discards any running loader 0 and starts a new one. Continuous mode sends -2
     * here.
     */
    public void doMySearchRepeat(Intent intent) {
        Bundle editLoaderArgs = intent.getExtras();
        mPage = mMode == ListViewMode.MODE_CONTINIOUS ? -2 : 0;
        editLoaderArgs.putInt("page", mPage);
        getLoaderManager().restartLoader(0, editLoaderArgs, this);
    }

    /**
     * Same page value as doMySearchInit, but it always discards the current loader so the new
     * intent's extras take effect.
     */
    public void doMySearchRestart(Intent intent) {
        Bundle editLoaderArgs = intent.getExtras();
        mPage = mMode == ListViewMode.MODE_CONTINIOUS ? -3 : 0;
        editLoaderArgs.putInt("page", mPage);
        getLoaderManager().restartLoader(0, editLoaderArgs, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause() {
        super.onPause();

        // The position is kept so it can be reapplied once the next load finishes.
        mSavedListState = getListView().onSaveInstanceState();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroyView() {
        // The flag is cleared before updateSelectionMode so that call finishes any open action
        // mode while the view is torn down.
        mIsViewCreated = false;

        updateSelectionMode();

        super.onDestroyView();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {
        super.onStart();

        //Start Ads handler
        mAdsHandler.onStart();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStop() {
        super.onStop();

        //Stop Ads handler
        mAdsHandler.onStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // The ads handler is destroyed first, then loader 0 is released. Its onLoaderReset
        // callback clears the adapter.
        super.onDestroy();

        //Destroy Ads handler
        mAdsHandler.onDestroy();

        // At this point we can release the resources associated with 'loaderManager'.
        getLoaderManager().destroyLoader(0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The page and search view flag go into the bundle next to the adapter state and the list
        // position. onCreateView and onActivityCreated read them back.
        outState.putInt("page", mPage);
        outState.putBoolean("searchViewVisible", mSearchViewVisible);
        mListAdapter.onSaveInstanceState(outState);
        outState.putParcelable(BUNDLE_LIST_STATE, getListView().onSaveInstanceState());

    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
         // The footer row has no adapter item, so a click on it must not reach showDetails.
         if (v != mListFooterView) {
                showDetails(position);
         }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.public_file_list_menu, menu);
        SearchManager searchManager =
                (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        // The search view is configured only on Froyo and later, using the activity's searchable
        // configuration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // Associate searchable configuration with the SearchView and set a listener
            SearchView searchView = (SearchView) menu.findItem(R.id.menu_public_search)
                .getActionView();

            if (searchView != null) {
                searchView.setSearchableInfo(
                        searchManager.getSearchableInfo(getActivity().getComponentName()));
                searchView.setIconifiedByDefault(true);
                searchView.setSubmitButtonEnabled(true);
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        //newText is text entered by user to SearchView
                        return false;
                    }

                    // Submitting finishes this screen. Returning false leaves the SearchView to
                    // run its default action, which sends the query to the searchable activity.
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        //query is the entered text as query
                        getActivity().finish();
                        return false;
                    }
                });
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // Clearing the flag lets the next finished load refresh the title again.
                        mSearchViewVisible = false;

                        return false;
                    }
                });
            }
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem back = menu.findItem(R.id.menu_search_back);
        // Back is enabled for any page other than 0. The label shows mPage + 1, so page 0 reads
        // "1".
        back.setEnabled(mPage != 0);

        TextView currentPage = (TextView) menu.findItem(R.id.menu_search_page_info).getActionView();
        currentPage.setText(String.valueOf(mPage + 1));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SherlockFragmentActivity activity = getSherlockActivity();
        final int id = item.getItemId();

        //check selected menu item
        switch (id) {
            case R.id.menu_search_back: {
                    // Back reloads only from page 1 upward; page 1 goes to 0. The menu is
                    // refreshed either way.
                    if (mPage > 0) {
                        Bundle editLoaderArgs = new Bundle(activity.getIntent().getExtras());
                        editLoaderArgs.putInt("page", --mPage);
                        getLoaderManager().restartLoader(0, editLoaderArgs, this);
                    }

                    activity.invalidateOptionsMenu();
                    break;
                }

            case R.id.menu_search_forward: {
                    // Forward increments mPage with no upper limit checked here, then reloads with
                    // a copy of the intent extras.
                    Bundle editLoaderArgs = new Bundle(activity.getIntent().getExtras());
                    editLoaderArgs.putInt("page", ++mPage);
                    getLoaderManager().restartLoader(0, editLoaderArgs, this);

                    activity.supportInvalidateOptionsMenu();
                    break;
                }

        }
        // The superclass result is returned even for the two items handled above.
        return super.onOptionsItemSelected(item);
    }

    /////////////////////////////////
    // loader manager callbacks:
    /////////////////////////////////


    @Override
    public Loader<List<PublicRemoteFile>> onCreateLoader(int id, Bundle args) {
        // Every loader creation sets the shared flag and shows the activity's progress spinner.
        inProgress = true;

        getSherlockActivity().setProgressBarIndeterminateVisibility(true);
        return new PublicFileListLoader(this, mClient, args);
    }

    @Override
    public void onLoadFinished(Loader<List<PublicRemoteFile>> loader,
            List<PublicRemoteFile> results) {

        // The footer is removed on every finished load, whether or not a scroll load added it.
        inProgress = false;

        //hide footer when new data added
        hideFooterView();

        // The adapter is attached only once, after the first results arrive, not in
        // onActivityCreated.
        if (mIsFirstLoad) {
            setListAdapter(mListAdapter);
        }

        // The activity is cast to PublicFileListActivity, and the null check covers a load that
        // finishes after detaching.
        if (!mSearchViewVisible) {
            PublicFileListActivity activity = (PublicFileListActivity)getActivity();
            if (activity != null ) {
                activity.setTitle();
                activity.supportInvalidateOptionsMenu();
            }
        }

        // Null results leave the adapter, the end flag and the no-results view unchanged.
        if (results != null) {
            // With an empty result, the standard empty view is hidden and the custom no-results
            // view is shown. It names the "query" extra, or the "keyword" extra if "query" is
            // empty.
            if (results.size() == 0) {
                mReachedEnd = true;
                mListAdapter.clear();

                getActivity().findViewById(android.R.id.empty).setVisibility(View.GONE);

                PublicFileListActivity activity = (PublicFileListActivity)getActivity();
                if (activity != null) {
                    Intent intent = activity.getIntent();
                    if (intent != null) {
                        String keyword = intent.getExtras().getString("query");
                        if (TextUtils.isEmpty(keyword)) {
                            keyword = intent.getExtras().getString("keyword");
                        }

                        if (!TextUtils.isEmpty(keyword)) {
                            mSearchResultsNoResultsKeywordInfo.setText(keyword);
                        }
                    }
                }

                mSearchResultsNoResultsView.setVisibility(View.VISIBLE);

            } else {
                // The end is reached when the row count equals the loader's static total. For
                // example, with a total of 25, a 25-row result stops further scroll loads.
                mReachedEnd = results.size() == PublicFileListLoader.totalFiles;
                mSearchResultsNoResultsView.setVisibility(View.GONE);


            // Change notices are paused during the refill so the list redraws once, at the
            // explicit notify below, rather than once per added row. The adapter is cleared first,
            // so each result list replaces everything shown.
            mListAdapter.setNotifyOnChange(false);
            //add all current list items
            mListAdapter.clear();

            // addAll is used only from Honeycomb on; older platforms add the rows one at a time.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mListAdapter.addAll(results);
            } else {
                Iterator<PublicRemoteFile> iter = results.iterator();
                while (iter.hasNext()) {
                    mListAdapter.add(iter.next());
                }

            }

                mListAdapter.setNotifyOnChange(true);
                mListAdapter.notifyDataSetChanged();
            }
        }

        // The rows have changed, so the action mode is rechecked. It finishes if nothing is
        // selected.
        updateSelectionMode();

        // The saved position is applied once and then dropped so later loads keep the current
        // scroll position.
        if (mSavedListState != null) {
            getListView().onRestoreInstanceState(mSavedListState);
            mSavedListState = null;
        }


        // Releasing the lock lets the next arrival at the bottom request more rows.
        mScrollLock = false;

        mIsFirstLoad = false;

    }

    @Override
    public void onLoaderReset(Loader<List<PublicRemoteFile>> loader) {
        // Once the loader is reset its data is gone, so the rows shown are cleared too.
        mListAdapter.clear();
    }

    /**
     * The cast assumes the host is PublicFileListActivity, which shows the popup for the row's
     * view.
     */
    @Override
    public void onRequestedPopupMenu(View view) {
        ((PublicFileListActivity) getActivity()).showItemPopup(view);
    }

    /**
     * Any change in selection recomputes the action mode: it is started, its title is refreshed,
     * or it is finished.
     */
    @Override
    public void onAdapterSelectedChanged(View view, boolean newSelected, int selectedCount) {
        updateSelectionMode();
    }


    private void showDetails(int position) {
        // The file is passed under "file" as a Serializable extra to FileDetailsActivity.
        PublicRemoteFile file = mListAdapter.getItem(position);

        Bundle bundle = new Bundle();
        bundle.putSerializable("file", file);

        Intent intent = new Intent();
        intent.setClass(getActivity(), FileDetailsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);

        //show toast for failed download
        Download download = (Download) file.download;
        // If the file has a failed download, a toast shows the reason text from
        // DownloadQueueService while the details screen opens.
        if ((download != null) && (download.status == DownloadManager.STATUS_FAILED)) {
            Toast.makeText(getActivity(),
                    DownloadQueueService.getReasonDescription(getActivity(), download.reason), Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void toggleSelection(View view) {
        view.invalidate();

        mListAdapter.toggleSelected(view);
    }

    @Override
    public boolean isChecked(int pos) {
        boolean result = false;

        // A row counts as checked only when it is the list's single checked position and the view
        // still exists.
        if (isViewCreated()) {
            int position = getListView().getCheckedItemPosition();

            result = (position == pos);
        }

        return result;
    }

    private int getSelectedCount() {
        return mListAdapter.getSelectedSet().size();
    }


    public boolean isInSelectionMode() {
        return (mSelectionMode != null);
    }

    private void onDeselectAll() {
        mListAdapter.clearSelection();

        if (isInSelectionMode()) {
            finishSelectionMode();
        }
    }


    public void updateSelectionMode() {
        int numSelected = getSelectedCount();
        // An empty selection or a destroyed view ends the mode instead of starting it.
        if ((numSelected == 0) || !isViewCreated()) {
            finishSelectionMode();
            return;
        }

        // An active mode is invalidated so onPrepareActionMode rewrites the count. Otherwise a new
        // mode is started, and mSelectionMode is set only when its onCreateActionMode runs.
        if (isInSelectionMode()) {
            updateSelectionModeView();
        } else {
            mLastSelectionModeCallback = new SelectionModeCallback();
            getSherlockActivity().startActionMode(mLastSelectionModeCallback);
        }
    }

    public void finishSelectionMode() {
        if (isInSelectionMode()) {
            // The flag tells onDestroyActionMode not to deselect, since this method clears the
            // selection itself right after finishing.
            mLastSelectionModeCallback.mClosedByUser = false;
            mSelectionMode.finish();
            onDeselectAll();
        }
    }

    private boolean isViewCreated() {
        return mIsViewCreated;
    }

   private void updateSelectionModeView() {
       mSelectionMode.invalidate();
    }



    public void notifyDataSetChanged() {
        // The Handler binds to the calling thread's looper, so the refresh runs after the current
        // message rather than inside the caller's stack.
        new Handler().post(new Runnable() {

            @Override
            public void run() {
                mListAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapter, View view, int position, long id) {
        boolean isEventConsumed = false;
        // Long-clicks on a Button or the footer are not consumed. Any other row is selected if it
        // is not already selected (never deselected), and the event is consumed so no click
        // follows.
        if (!((view instanceof Button) || (view == mListFooterView))) {
            if (mListAdapter.isSelected(view) == false) {
                toggleSelection(view);
            }

            isEventConsumed = true;
        }

        return isEventConsumed;
    }


    private class SelectionModeCallback implements ActionMode.Callback {
        /**
         * True unless finishSelectionMode cleared it. While true, destroying the mode through the
         * user's close action clears the selection.
         */
        boolean mClosedByUser = true;

        /* (non-Javadoc)
         * @see com.actionbarsherlock.view.ActionMode.Callback#onCreateActionMode(com.actionbarsherlock.view.ActionMode, com.actionbarsherlock.view.Menu)
         */
        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            mSelectionMode = actionMode;

            MenuInflater menuInflater = getSherlockActivity().getSupportMenuInflater();
            menuInflater.inflate(R.menu.public_file_list_selection_menu, menu);

            return true;
        }

        /* (non-Javadoc)
         * @see com.actionbarsherlock.view.ActionMode.Callback#onPrepareActionMode(com.actionbarsherlock.view.ActionMode, com.actionbarsherlock.view.Menu)
         */
        @Override
        public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
            // Title uses the plural form for the selected count; for example, 3 selected picks the
            // quantity string for 3 with 3 filled in.
            int num = getSelectedCount();

            // Update the number-of-selected-items title of the action mode.
            mSelectionMode.setTitle(
                    getActivity().getResources().getQuantityString(
                            R.plurals.message_view_selected_message_count, num, num));

            return true;
        }

        /* (non-Javadoc)
         * @see com.actionbarsherlock.view.ActionMode.Callback#onActionItemClicked(com.actionbarsherlock.view.ActionMode, com.actionbarsherlock.view.MenuItem)
         */
        @Override
        public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
            boolean result = true;

            // The selected set holds file URLs; the helpers below match each adapter row's getUrl
            // against it.
            final Set<String> selectedItems = mListAdapter.getSelectedSet();

            // With nothing selected, no action runs and the mode stays open.
            if (!selectedItems.isEmpty()) {
                final int itemId = item.getItemId();
                if (itemId == R.id.menu_download) {
                    try {
                        // If any selected file is infected, a confirmation dialog opens and false
                        // is returned, leaving the mode open. Cancel does nothing; OK downloads
                        // and then finishes the mode.
                        if (hasInfectedItems(selectedItems)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            builder.setTitle(R.string.title_download_infected_file);
                            builder.setMessage(R.string.message_download_infected_files);
                            builder.setCancelable(false);

                            builder.setNegativeButton(android.R.string.cancel, null);
                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        downloadItems(selectedItems);
                                        finishSelectionMode();
                                    } catch (Throwable throwable) {
                                        SDCardProblemDialogFragment sdCardProblemDialog = new SDCardProblemDialogFragment();
                                        sdCardProblemDialog.show(getFragmentManager(), "sdcard_problem_dialog");
                                    }
                                }
                            });

                            builder.show();
                            return false;
                        } else {
                            downloadItems(selectedItems);
                        }
                    } catch (Throwable throwable) {
                        SDCardProblemDialogFragment sdCardProblemDialog = new SDCardProblemDialogFragment();
                        sdCardProblemDialog.show(getFragmentManager(), "sdcard_problem_dialog");
                    }

                    actionMode.finish();
                }
            }

            return result;
        }

        /**
         * Only rows still in the adapter are checked. A row counts as infected when its scan
         * result is exactly "infected".
         */
        private boolean hasInfectedItems(Set<String> selectedItems) {
            for (int i = 0; i < mListAdapter.getCount(); i++) {
                PublicRemoteFile file = mListAdapter.getItem(i);
                if (selectedItems.contains(file.getUrl())) {
                    String scanResult = file.getScanResult();
                    if (scanResult != null && scanResult.equals("infected")) {
                        return true;
                    }
                }
            }
            return false;
        }

        private void downloadItems(Set<String> selectedItems) throws Throwable{
            for (int i = 0; i < mListAdapter.getCount(); i++) {
                PublicRemoteFile file = mListAdapter.getItem(i);
                if (selectedItems.contains(file.getUrl())) {
                    // A single selection uses the dialog-based download, whose callback shows the
                    // interstitial, and returns at once. With several selections, each file uses
                    // the four-argument download with true, and the interstitial is shown once
                    // after the loop.
                    if (selectedItems.size() == 1) {
                        mController.downloadFile(file.getUrl(), file.getName(), file.getDirectLink(),
                                getActivity(), new Controller.DownloadDialogInterface() {
                            @Override
                            public void onShowEpomInterstitial() {
                                ((EpomInterstitialActivity)getActivity()).showEpomInterstitial();
                            }
                        });
                        return;
                    } else {
                        mController.downloadFile(file.getUrl(), file.getName(), file.getDirectLink(), true);
                    }
                }
            }
            ((EpomInterstitialActivity)getActivity()).showEpomInterstitial();
        }

        /* (non-Javadoc)
         * @see com.actionbarsherlock.view.ActionMode.Callback#onDestroyActionMode(com.actionbarsherlock.view.ActionMode)
         */
        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the reference makes isInSelectionMode false before any deselection runs.
            mSelectionMode = null;

            if (mClosedByUser) {
                onDeselectAll();
            }
        }
    }


    /////////////////////////////////
    // listView scroll listener:
    /////////////////////////////////

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //not used
    }

    /**
     * Loads more only when no load is pending, the end has not been reached, a network is active,
     * the list has rows and its last row is visible. For example, first 0, visible 10, total 10
     * gives 0 + 10 == 10, which triggers a load.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        //check if we reached the end of the list
        if (!mScrollLock && !mReachedEnd && !isNetworkNotAvailable()
                && (totalItemCount > 0) && //check if data exists
                (firstVisibleItem + visibleItemCount == totalItemCount)) {
            SherlockFragmentActivity activity = getSherlockActivity();
            if (activity != null) {
                //set scroll lock
                mScrollLock = true;
                Bundle editLoaderArgs = new Bundle(activity.getIntent().getExtras());
                // Scroll loads send -1 as the page and copy the intent extras so the intent's own
                // bundle is not changed.
                editLoaderArgs.putInt("page", -1);
                getLoaderManager().restartLoader(0, editLoaderArgs, this);

                showFooterView();
            }
        }
    }

    /**
     * Show footer view
     */
    private void showFooterView() {
        // The adapter is set again after adding the footer so the list wraps it with the footer.
        // The list state is saved and restored around that step to keep the scroll position.
        ListView lv = getListView();
        lv.addFooterView(mListFooterView);
        //get current state
        if (getListAdapter() != null) {
            Parcelable listState = lv.onSaveInstanceState();
            //reset state
            setListAdapter(mListAdapter);
            lv.onRestoreInstanceState(listState);
        }
    }

    /**
     * Hide footer view
     */
    private void hideFooterView() {
        ListView lv = getListView();
        lv.removeFooterView(mListFooterView);
    }

    /**
     * @return true if network not accessible
     */
    private boolean isNetworkNotAvailable() {
        // A missing connectivity manager or no active network info both count as no network.
        boolean isNetworkNotAvailable = true;

        if (mCM != null) {
            final NetworkInfo networkInfo = mCM.getActiveNetworkInfo();
            isNetworkNotAvailable = (networkInfo == null);
        }

        return isNetworkNotAvailable;
    }

    /**
     * Chooses between reloading by page number through the menu and loading more on scroll.
     */
    private enum ListViewMode {
        MODE_PAGES, MODE_CONTINIOUS;
    }

}
