/*
 * Lists one directory at a time, subdirectories first and then files, and runs navigation,
 * multi-selection, row popup menus and the detail pane around that list. Each navigation step sets
 * mLoaderLock and starts or restarts the directory loader. onLoadDirectoryFinished then stores the
 * result in mDirInfo, rebuilds the breadcrumb list mParentList that backs the action-bar spinner,
 * swaps the adapter data and clears the lock. A second loader counts new notifications for a badge
 * in the action bar. In two-pane layouts, file and directory details go into a fragment in the
 * details container rather than a new activity.
 */
package com.lanvilor.fragment;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.app.SherlockListFragment;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.lanvilor.AppPreferenceActivity;
import com.lanvilor.FileCollectionActivity;
import com.lanvilor.FileDetailsActivity;
import com.lanvilor.FileListActivity;
import com.lanvilor.PublicFileListActivity;
import com.lanvilor.SearchParamsActivity;
import com.lanvilor.UploadingFragmentActivity;
import com.lanvilor.activities.CloudNotificationActivity;
import com.lanvilor.adapter.FileListAdapter;
import com.lanvilor.app.R;
import com.lanvilor.core.Controller;
import com.lanvilor.core.DirectoryInfo;
import com.lanvilor.core.Utils;
import com.lanvilor.data.Directory;
import com.lanvilor.data.File;
import com.lanvilor.data.FileUtils;
import com.lanvilor.dialog.ConfirmDeleteDialogFragment;
import com.lanvilor.dialog.DirectoryTreeDialogFragment;
import com.lanvilor.dialog.ItemNameChangeDialogFragment;
import com.lanvilor.dialog.ItemNameNewDirDialogFragment;
import com.lanvilor.dialog.SDCardProblemDialogFragment;
import com.lanvilor.dialog.SortOrderDialogFragment;
import com.lanvilor.dialog.UploadMediaTypeChooserDialogFragment;
import com.lanvilor.loader.DirectoryLoader;
import com.lanvilor.provider.CloudContract;
import com.lanvilor.service.DownloadQueueService;
import com.pribetro.AdsHandler;
import com.pribetro.SharedWithMeItem;
import com.pribetro.app.UploadManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

/**
 * The adapter callback lets FileListAdapter ask which row is checked, report selection changes and
 * request popup menus. The loader callbacks are raw because one set serves both the DirectoryInfo
 * loader and the Cursor loader, which are told apart by loader id.
 */
public class FileListFragment extends SherlockListFragment implements LoaderManager.LoaderCallbacks, FileListAdapter.Callback {
	/**
	 * Loader ids dispatched in onCreateLoader, onLoadFinished and onLoaderReset; onDestroy
	 * destroys only the directory loader.
	 */
	private static final int LOADER_DIRECTORY = 0;
	private static final int LOADER_NOTIFICATIONS = 1;
	/**
	 * Set once in onActivityCreated from whether the activity layout has a visible details
	 * container. It decides between replacing a details fragment and launching an activity.
	 */
	public boolean mDualPane = false;
	/**
	 * Only records the id; the row is highlighted the next time highlightSelectedFile runs, for
	 * example after a directory load in dual pane.
	 */
	public void setCheckedItem(long item) {
		mCheckedFileId = item;
	}
	public FileListAdapter getAdapter() {
		return mListAdapter;
	}
	/**
	 * Scroll state captured in onPause or read from the saved bundle. It is applied once, after
	 * the next directory load finishes, and then cleared.
	 */
	private Parcelable mSavedListState;
	private Handler mHandler;
	private boolean mStopped;
	private static final String BUNDLE_LIST_STATE = "SyncListFragment.state.listState"; 
    @Override
    public void onPause(){
        // Captured here so the scroll position survives until the next directory result is
        // delivered.
        mSavedListState = getListView().onSaveInstanceState();
        mStopped = true;
        super.onPause();
    }
    @Override
    public void onResume(){
    	mStopped = false;
    	mHandler = new Handler(getActivity().getMainLooper());
        setProgressBarVisibility();
        super.onResume();
    }
    private void setProgressBarVisibility() {
		if (!mStopped) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 500);
		}
	}
	private final AdsHandler mAdsHandler = new AdsHandler();
	private static final String STATE_KEY_CHECKED_FILE_ID = "syncListFragment.state.listState.selected_file_id";
	private static final String STATE_KEY_PARENT_LIST = "syncListFragment.state.listState.parent_list";
	/**
	 * The directory currently shown. It is null before the first load, after a root is picked in
	 * the navigation spinner, and after a loader reset. Several actions fall back to mDirRootType
	 * or do nothing while it is null.
	 */
	private DirectoryInfo mDirInfo;
	private Controller mController;
	private short mDirRootType = Directory.TOP_CATEGORY_MY_FILES; // 0 = my files, 1 = shared with me
	private final ArrayList<Integer> mClientCallStack = new ArrayList<Integer>();
	private ActionMode mSelectionMode;
	private SelectionModeCallback mLastSelectionModeCallback;
	private FileListAdapter mListAdapter;
	private boolean mIsViewCreated;
	/**
	 * Set whenever this fragment starts a directory load and cleared only in
	 * onLoadDirectoryFinished. While it is set, list clicks, back presses and spinner selections
	 * are ignored, and showDetails(String) waits on a background thread.
	 */
	private volatile boolean mLoaderLock;
	private SyncNavigationAdapter mSpinnerAdapter;
	private final SyncNavigationListener mNavigationCallback = new SyncNavigationListener();
	/**
	 * Breadcrumb stack with the newest entry at index 0, so spinner position 0 is always the
	 * current directory. The root entries use id -1 for shared with me and 0 for my files;
	 * onNavigationItemSelected maps these ids back to root types.
	 */
	private ArrayList<ParentListItem> mParentList = new ArrayList<ParentListItem>();
	/**
	 * Set from the launch intent for a new account and cleared once a loaded directory has
	 * subdirectories. While it is set, invalidateEmptyView shows the greeting instead of the
	 * empty-list image.
	 */
	private boolean mShowGreeting = false;
	/**
	 * Set in onSaveInstanceState. showDirectoryDetailsAsync checks it so no fragment transaction
	 * is committed after state is saved, which the support FragmentManager rejects with an
	 * exception.
	 */
	private boolean mInstanceStateSaved;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mController = Controller.getInstance(getActivity());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		setHasOptionsMenu(true);
		mIsViewCreated = true;
		return inflater.inflate(R.layout.fragment_file_list, container, false);
	}
	
	private View mNotificationsCountBadge;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		final FragmentActivity activity = getActivity();
		mAdsHandler.onCreate(activity);
		
		mListAdapter = new FileListAdapter(activity, new ArrayList<Directory>(), new ArrayList<File>(), this);

		setListAdapter(mListAdapter);
		
		View detailsFrame = activity.findViewById(R.id.details);
        // Dual pane requires the details container to exist and to be visible, not merely present
        // in the layout.
        mDualPane = detailsFrame != null && detailsFrame.getVisibility() == View.VISIBLE;
        
        Bundle args = null;
        
        // Restore path: the keys read here mirror those written in onSaveInstanceState. A saved
        // directory id of 0 means no directory had loaded, so the loader starts without a load_dir
        // argument.
        if (savedInstanceState != null) {
        	mParentList = (ArrayList<ParentListItem>) savedInstanceState.getSerializable(STATE_KEY_PARENT_LIST);
			mCheckedFileId = savedInstanceState.getLong(STATE_KEY_CHECKED_FILE_ID);
			long curDirId = savedInstanceState.getLong("savedDir");
			if (curDirId != 0L) {
				args = new Bundle();
				args.putLong("load_dir", curDirId);
			}
			mListAdapter.loadState(savedInstanceState);
			mSavedListState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
			mShowGreeting = savedInstanceState.getBoolean("show_greeting");
			mDirRootType = savedInstanceState.getShort("rootType");
			mNewNotificationsCount = savedInstanceState.getInt(STATE_NEW_NOTIFICATIONS_COUNT);
			// initLoader reconnects to a loader that survived recreation and ignores args in that
			// case.
			getLoaderManager().initLoader(LOADER_DIRECTORY, args, this);
		} else {
			// Fresh start: the launch intent can flag a new account, ask for the directory of an
			// upload, or come from the music player. In the music case positionToPlayingMedia
			// starts the directory loader itself, so the default initLoader is skipped.
			boolean initDirLoader = true;
			Intent intent = activity.getIntent();
			if (intent != null) {
				if (intent.getBooleanExtra("com.lanvilor.intent.extra.ACCOUNT_IS_NEW", false)) {
					mShowGreeting = true;
				}
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("com.lanvilor.FileListActivity.ACTION_VIEW_UPLOAD")) {
						Uri uploadUri = intent.getData();
						long dirId = intent.getLongExtra("com.lanvilor.intent.extra.UPLOAD_DIR", -1);
						// Both the upload URI and the directory extra are needed; otherwise the
						// loader opens its default directory.
						if (uploadUri != null && dirId != -1){
							args = new Bundle();
							args.putLong("load_dir", dirId);
						}
					} else if (action.equals("com.lanvilor.music.PLAYBACK_VIEWER")) {
						if (intent.getExtras() != null) {
							positionToPlayingMedia(intent.getExtras());
						}
						initDirLoader = false;
					}
				}
			}
			if (initDirLoader) {
				getLoaderManager().initLoader(LOADER_DIRECTORY, args, this);
			}
		}
		getLoaderManager().initLoader(LOADER_NOTIFICATIONS, null, this);
        
        ListView listView = getListView();
        listView.setItemsCanFocus(false);
        
        // Single-choice mode lets the checked row mark the file shown in the details pane.
        if (Utils.isInTwoPanelsMode(getResources().getConfiguration())) {
        	listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {
				// Returning false for a Button leaves the long press unconsumed; any other row is
				// consumed.
				if (v instanceof Button)   // Ignore
					return false;
				// A long press only adds a row to the selection and never removes one.
				if (!mListAdapter.isSelected(v)) {
					toggleSelection(v);
				}
				return true;
			}
		});
        
		mSpinnerAdapter = new SyncNavigationAdapter(getActivity(), R.layout.sherlock_spinner_dropdown_item);
		// Breadcrumb changes are announced explicitly through notifyNavigationDataChanged, because
		// the adapter reads mParentList directly.
		mSpinnerAdapter.setNotifyOnChange(false);
		ActionBar bar = getSherlockActivity().getSupportActionBar();
		bar.setListNavigationCallbacks(mSpinnerAdapter, mNavigationCallback);
		bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_CUSTOM);
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View badgeView = inflater.inflate(R.layout.notifications_badge, null);
		assert badgeView != null;
		// The notification badge sits at the right end of the action bar as its custom view.
		ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		bar.setCustomView(badgeView, lp);
		
		View notificationsCountButton = badgeView.findViewById(R.id.buttonNotificationCount);
		mNotificationsCountTextView = (TextView) badgeView.findViewById(R.id.textViewNotificationsCount);
		mNotificationsCountBadge = badgeView.findViewById(R.id.viewNotificationsCountBadge);

		if (notificationsCountButton != null)
			notificationsCountButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getSherlockActivity(), CloudNotificationActivity.class);
					startActivity(intent);
				}
			});
		
		// Shows a count restored from saved state before the notifications loader delivers a fresh
		// one.
		updateNotificationsCountView();
		
		// On first creation the breadcrumb holds only the two roots. Shared with me is pushed
		// first, so my files ends at index 0 and is the selected spinner entry.
		if (mParentList.isEmpty()) {
			pushParentList(-1L, getString(R.string.shared_with_me_folder_title));
			pushParentList(0L, getString(R.string.files_title, getString(R.string.app_base_name)));
		}
		invalidateEmptyView();
		// The camera upload status view starts hidden; it is shown again only when a
		// camera-category directory loads.
		hideCameraUploadView();
	}
	

	@Override
	public void onDestroyView() {
		// Clearing the flag first makes updateSelectionMode treat the view as gone and end any
		// open action mode.
		mIsViewCreated = false;
		updateSelectionMode();
		super.onDestroyView();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		mAdsHandler.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		mAdsHandler.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mAdsHandler.onDestroy();
		getLoaderManager().destroyLoader(LOADER_DIRECTORY);
	}
	
	/**
	 * Passed as load_index by onBackPressed. A list tap passes the non-negative row position
	 * instead.
	 */
	private static final int LOAD_INDEX_CURRENT = -1;
	
	private static final String STATE_NEW_NOTIFICATIONS_COUNT = "state_notifications_count";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The directory id is written only after a directory has loaded. Otherwise the restore
		// path reads 0 and loads without load_dir.
		if (mDirInfo != null) {
			outState.putLong("savedDir", mDirInfo.id);
		}
		outState.putLong(STATE_KEY_CHECKED_FILE_ID, mCheckedFileId);
		outState.putSerializable(STATE_KEY_PARENT_LIST, mParentList);
		mInstanceStateSaved = true;

		outState.putBoolean("show_greeting", mShowGreeting);
		mListAdapter.onSaveInstanceState(outState);
		
		outState.putParcelable(BUNDLE_LIST_STATE, getListView().onSaveInstanceState());
		outState.putShort("rootType", mDirRootType);
		outState.putInt(STATE_NEW_NOTIFICATIONS_COUNT, mNewNotificationsCount);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Orientation or panel mode can change whether the camera upload status belongs on screen.
		if (mDirInfo != null && mDirInfo.category == Directory.DIRECTORY_DEVICE_CAMERA) {
			updateCameraUploadViewVisibility(newConfig);
		}
		updateSelectionModeView();
		getSherlockActivity().invalidateOptionsMenu();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, final int position, long id) {
		// Taps are dropped while a load is pending, because rows and mDirInfo may not match yet.
		if (mLoaderLock)
			return;
		
		// Rows hold directories first and then files, so any position below the directory count is
		// a directory. Example: with 3 directories, position 2 is the third directory and position
		// 5 is fileList[2].
		if (position < mDirInfo.dirList.size()) {
			if (!isInSelectionMode()) {
				Directory dir = mDirInfo.dirList.get(position);

				// Outside selection mode a tap enters the directory. It is pushed onto the
				// breadcrumb, checks and the lock are reset, and the loader is asked for the child
				// by its row position.
				pushParentList(dir.id, dir.name);
				prepareToNavigate();
				Bundle args = new Bundle();
				args.putInt("load_index", position);
				getLoaderManager().restartLoader(LOADER_DIRECTORY, args, this);
			} else {
				// In selection mode a directory tap does not navigate. The row is unchecked and,
				// in dual pane, the current directory's details are shown.
				l.setItemChecked(position, false);
				showDirectoryDetails();
			}
		} else {
			// A file tap opens details unless selection mode is active; in two-panel mode it opens
			// details even during selection.
			if (!isInSelectionMode() || Utils.isInTwoPanelsMode(getResources().getConfiguration())) {
				l.setItemChecked(position, true);
				showDetails(position);
			}
		}
	}


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.file_list_menu, menu);
		MenuItem searchMenuItem = menu.findItem(R.id.menu_public_search);
		if (searchMenuItem != null) {
			SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
			if (searchManager != null) {
				// On API 8 and later the search action view uses PublicFileListActivity's
				// searchable configuration. Collapsing it tells the hosting FileListActivity to
				// hide its search view, and the activity is cast to that type.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					MenuItem.OnActionExpandListener onActionExpandListener = new MenuItem.OnActionExpandListener() {
	
						@Override
						public boolean onMenuItemActionExpand(MenuItem item) {
							return true;
						}
	
						@Override
						public boolean onMenuItemActionCollapse(MenuItem item) {
							FragmentActivity activity = getActivity();
							if (activity != null) {
								FileListActivity fileListActivity = (FileListActivity) getActivity();
								fileListActivity.setSearchViewVisible(false);
							}
							return true;
						}
					};
					searchMenuItem.setOnActionExpandListener(onActionExpandListener);
						SearchView searchView = (SearchView) searchMenuItem.getActionView();
						if (searchView != null) {
						Context context = getSherlockActivity().getSupportActionBar().getThemedContext();
						searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(context, PublicFileListActivity.class)));
						searchView.setIconifiedByDefault(true);
						searchView.setSubmitButtonEnabled(true);
					}
				}
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		MenuItem cancelAllUploadsMenuItem = menu.findItem(R.id.menu_cancel_all_uploads);
		// The cancel-all items appear only while DirectoryLoader reports active uploads or
		// downloads.
		if (cancelAllUploadsMenuItem != null)
			cancelAllUploadsMenuItem.setVisible(DirectoryLoader.getActiveUploadsCount() > 0);
		
		MenuItem cancelAllDownloadsMenuItem = menu.findItem(R.id.menu_cancel_all_downloads);
		if (cancelAllDownloadsMenuItem != null)
			cancelAllDownloadsMenuItem.setVisible(DirectoryLoader.getActiveDownloadsCount() > 0);
		
		if (mDirInfo != null) {
			// Upload and new-directory actions are hidden at the shared-with-me top directory.
			boolean writable = mDirInfo.id != Directory.TOP_CATEGORY_SHARED_WITH_ME_ID;
			menu.findItem(R.id.menu_upload).setVisible(writable);
			menu.findItem(R.id.menu_add_dir).setVisible(writable);
		}
		MenuItem item = menu.findItem(R.id.menu_public_search);
		if (item != null) {
			// Search stays disabled until a directory has loaded.
			item.setEnabled(mDirInfo == null ? false : true);
		}
	}

	 @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		final SherlockFragmentActivity activity = getSherlockActivity();
		int itemId = item.getItemId();
		
		if (itemId == android.R.id.home) {
			// The result of onBackPressed is ignored, so the home tap counts as handled even at a
			// root.
			onBackPressed();
		} else if (itemId == R.id.menu_add_dir) {
			if (mDirInfo != null)
				ItemNameNewDirDialogFragment.show(getFragmentManager(), mDirInfo.id, makeNewDirName());
			else
				handled = super.onOptionsItemSelected(item);
		} else if (itemId == R.id.menu_uploading_form) {
			Intent intent = new Intent(getActivity(), UploadingFragmentActivity.class);
			getActivity().startActivity(intent);
		} else if (itemId == R.id.menu_upload) {
			if (mDirInfo != null) {
				try {
					// The upload chooser opens only when Utils.mediaReadable allows it. A
					// ClassCastException is rethrown with a message naming the activity.
					if(Utils.mediaReadable(activity))
					    UploadMediaTypeChooserDialogFragment.show(getFragmentManager(), mDirInfo.id);
				} catch (ClassCastException e) {
					throw new ClassCastException(activity.getLocalClassName() + " must implement OnDirSelectedListener");
				}
			}
			handled = super.onOptionsItemSelected(item);
		} else if (itemId == R.id.menu_sort_order) {
			if (mDirInfo != null)
				SortOrderDialogFragment.show(getFragmentManager());
			else
				handled = super.onOptionsItemSelected(item);
		} else if (itemId == R.id.menu_refresh) {
			// Refresh shows the indeterminate progress bar, then asks the controller to list and
			// media-scan the current directory. Before any directory has loaded, it lists the root
			// type and scans with -1.
			activity.setSupportProgressBarIndeterminateVisibility(true);
			if (mDirInfo != null) {
				mController.listItems(mDirInfo.id);
				mController.startMediaServerScan(mDirInfo.id);
			} else {
				mController.listItems(mDirRootType);
				mController.startMediaServerScan(-1L);
			}
		} else if (itemId == R.id.menu_cancel_all_uploads) {
			cancelUploadsAsync(activity.getApplicationContext());
		} else if (itemId == R.id.menu_cancel_all_downloads) {
			mController.cancelDownloads();
		} else if (itemId == R.id.menu_public_search) {
			if(mDirInfo != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					final MenuItem searchMenuItem = item;
					final SearchView searchView = (SearchView) searchMenuItem.getActionView();
					Bundle appSearchData = new Bundle();
					// The current directory id travels as startDir in the app search data, so the
					// search can start from it.
					appSearchData.putLong("startDir", getCurrentDir());
					searchView.setAppSearchData(appSearchData);
	
					SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
	
						@Override
						public boolean onQueryTextSubmit(String text) {
							// Submitting collapses the view; returning false lets the SearchView
							// carry on with its default submit handling.
							searchMenuItem.collapseActionView();
							return false;
						}
	
						@Override
						public boolean onQueryTextChange(String newText) {
							return false;
						}
					};
					searchView.setOnQueryTextListener(queryTextListener);
				} else {
					activity.onSearchRequested();
				}
			}
			// The hosting activity marks its search view visible on API 8 and later, even when no
			// directory has loaded.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && activity != null) {
				FileListActivity fileListActivity = (FileListActivity) getActivity();
				fileListActivity.setSearchViewVisible(true);
			}
			handled = super.onOptionsItemSelected(item);
		} else if (itemId == R.id.menu_public_search_advanced) {
			if(mDirInfo != null) {
				activity.startActivity(new Intent(activity, SearchParamsActivity.class).putExtra("currentDir", mDirInfo.id));
			}
		} else 	if (itemId == R.id.menu_preferences) {
			activity.startActivityForResult(new Intent(activity, AppPreferenceActivity.class), 10);
			handled = super.onOptionsItemSelected(item);
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	 }
	 
	/**
	 * Fills a directory's popup menu from tags the adapter set on the row view: upload status,
	 * download status, presence on the device, and shared-with-me status. Each tag is cast and
	 * unboxed, so every one must be present.
	 */
	public void prepareDirectoryMenu(View v, android.view.Menu menu) {
		int uploadStatus = FileUtils.getPrimaryUploadsStatusImpl((Integer)v.getTag(R.id.popup_item_upload_status));
		int downloadStatus = (Integer)v.getTag(R.id.popup_item_download_status);
		boolean existsOnMedia = (Boolean) v.getTag(R.id.popup_item_exists_on_media);
		
		android.view.MenuItem cancelUploadMenuItem = menu.findItem(R.id.menu_cancel_upload);
		android.view.MenuItem downloadMenuItem = menu.findItem(R.id.menu_download);
		android.view.MenuItem cancelDownloadMenuItem = menu.findItem(R.id.menu_cancel_download);
		android.view.MenuItem wipeMenuItem = menu.findItem(R.id.menu_wipe);

		assert cancelUploadMenuItem != null;
		assert downloadMenuItem != null; 
		assert cancelUploadMenuItem != null;
		assert wipeMenuItem != null;
		assert cancelDownloadMenuItem != null;

		// Cancel upload is offered only while the primary upload status is pending or running.
		switch (uploadStatus) {
		case UploadManager.STATUS_PENDING:
		case UploadManager.STATUS_RUNNING:
			cancelUploadMenuItem.setVisible(true);
			break;
		default:
			cancelUploadMenuItem.setVisible(false);
			break;
		}

		// The download status is first combined with presence on the device. While pending,
		// running or paused, only cancel shows. After success, download and wipe both show. In any
		// other state, only download shows.
		int primaryDownloadStatus = FileUtils.getPrimaryDownloadStatus(downloadStatus, existsOnMedia);
		switch (primaryDownloadStatus) {
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:
		case DownloadManager.STATUS_PAUSED:
			downloadMenuItem.setVisible(false);
			cancelDownloadMenuItem.setVisible(true);
			wipeMenuItem.setVisible(false);
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			downloadMenuItem.setVisible(true);
			cancelDownloadMenuItem.setVisible(false);
			wipeMenuItem.setVisible(true);
			break;
		default:
			downloadMenuItem.setVisible(true);
			cancelDownloadMenuItem.setVisible(false);
			wipeMenuItem.setVisible(false);
			break;
		}

		android.view.MenuItem uninviteMenuItem = menu.findItem(R.id.menu_uninvite);
		if (uninviteMenuItem != null) {
			// Uninvite shows only when the shared-with-me status tag equals the ordinal of
			// ACCEPTED.
			uninviteMenuItem.setVisible((Integer)v.getTag(R.id.popup_item_shared_with_me_status) == SharedWithMeItem.Status.ACCEPTED.ordinal());
		}
		
		// Delete, move and rename are hidden inside the shared-with-me top directory. They stay as
		// inflated when no directory has loaded.
		boolean writable = true;
		if (mDirInfo != null) {
			writable =  mDirInfo.id != Directory.TOP_CATEGORY_SHARED_WITH_ME_ID;
			android.view.MenuItem deleteMenuItem = menu.findItem(R.id.menu_delete);
			android.view.MenuItem moveMenuItem = menu.findItem(R.id.menu_move);
			android.view.MenuItem renameMenuItem = menu.findItem(R.id.menu_rename);
			assert deleteMenuItem != null;
			assert moveMenuItem != null;
			assert renameMenuItem != null;
			deleteMenuItem.setVisible(writable);
			moveMenuItem.setVisible(writable);
			renameMenuItem.setVisible(writable);
		}
	}

	/**
	 * Unlike the directory menu, this uses the file's raw download status. The local preparing
	 * state also counts as in progress, and a successful download hides the download item. Add to
	 * account is always hidden here.
	 */
	public void prepareFileMenu(View v, android.view.Menu menu) {
		int downloadStatus = (Integer)v.getTag(R.id.popup_item_download_status);
		
		android.view.MenuItem downloadMenuItem = menu.findItem(R.id.menu_download);
		android.view.MenuItem cancelDownloadMenuItem = menu.findItem(R.id.menu_cancel_download);
		android.view.MenuItem wipeMenuItem = menu.findItem(R.id.menu_wipe);

		assert downloadMenuItem != null;
		assert wipeMenuItem != null;
		assert cancelDownloadMenuItem != null;
		
		switch (downloadStatus) {
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:
		case DownloadManager.STATUS_PAUSED:
		case DownloadQueueService.STATUS_PREPARING:
			downloadMenuItem.setVisible(false);
			cancelDownloadMenuItem.setVisible(true);
			wipeMenuItem.setVisible(false);
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			downloadMenuItem.setVisible(false);
			cancelDownloadMenuItem.setVisible(false);
			wipeMenuItem.setVisible(true);
			break;
		default:
			downloadMenuItem.setVisible(true);
			cancelDownloadMenuItem.setVisible(false);
			wipeMenuItem.setVisible(false);
			break;
		}

		android.view.MenuItem addToAccountItem = menu.findItem(R.id.menu_add_to_account);
		if (addToAccountItem != null) {
			addToAccountItem.setVisible(false);
		}
	}

	/**
	 * Runs one popup action for a single directory, whose id and name come from row tags. Actions
	 * that take several items receive a one-element list. Returns false only for items it does not
	 * recognise.
	 */
	public boolean onDirectoryMenuItemClick(View view, android.view.MenuItem item) {
		final FileListActivity activity = (FileListActivity)getSherlockActivity();
		int itemId = item.getItemId();
		long dirId = (Long) view.getTag(R.id.popup_item_id);
		String title = (String) view.getTag(R.id.popup_item_name);
		boolean handled;
		if (itemId == R.id.menu_delete) {
			activity.setSupportProgressBarIndeterminateVisibility(true);
			ArrayList<Long> dirs = new ArrayList<Long>(1);
			dirs.add(dirId);
			// The directory list is passed with null for files, so the dialog deletes directories
			// only.
			ConfirmDeleteDialogFragment.showDialog(getFragmentManager(), title, dirs, null);
			handled = true;
		} else if (itemId == R.id.menu_copy) {
			ArrayList<Long> dirs = new ArrayList<Long>(1);
			dirs.add(dirId);
			Bundle actionData = new Bundle();
			actionData.putSerializable("dirs", dirs);
			// Copy and move both open the directory tree at the activity's last used directory and
			// carry the ids in actionData. Mode 0 goes with the copy title and mode 1 with the
			// move title.
			DirectoryTreeDialogFragment.show(getFragmentManager(), activity.getLastUsedDir(), 0, R.string.copy_item_title, actionData);
			handled = true;
		} else if (itemId == R.id.menu_move) {
			ArrayList<Long> dirs = new ArrayList<Long>(1);
			dirs.add(dirId);
			Bundle actionData = new Bundle();
			actionData.putSerializable("dirs", dirs);
			DirectoryTreeDialogFragment.show(getFragmentManager(), activity.getLastUsedDir(), 1, R.string.move_item_title, actionData);
			handled = true;
		} else if (itemId == R.id.menu_rename) {
			ItemNameChangeDialogFragment.show(getFragmentManager(), true, dirId, title);
			handled = true;
		} else if (itemId == R.id.menu_download) {
			activity.setSupportProgressBarIndeterminateVisibility(true);
			ArrayList<Long> dirs = new ArrayList<Long>(1);
			dirs.add(dirId);
			// Any Throwable from starting the download is reported through
			// SDCardProblemDialogFragment. The activity's interstitial call still runs afterwards.
			try {
				mController.downloadItems(dirs, null, true);
			} catch (Throwable t) {
				SDCardProblemDialogFragment dialog = new SDCardProblemDialogFragment();
				dialog.show(getFragmentManager(), "sdcard_problem_dialog");
			}
			activity.showEpomInterstitial();
			handled = true;
		} else if (itemId == R.id.menu_cancel_upload) {
			ArrayList<Long> dirs = new ArrayList<Long>(1);
			dirs.add(dirId);
			mController.cancelUploads(dirs);
			handled = true;
		} else if (itemId == R.id.menu_cancel_download) {
			ArrayList<Long> dirs = new ArrayList<Long>(1);
			dirs.add(dirId);
			mController.cancelDownloads(dirs, null);
			handled = true;
		} else if (itemId == R.id.menu_wipe) {
			// Wiping a directory goes through the media service rather than a per-file wipe.
			mController.startMediaServiceWipe(dirId);
			handled = true;
		} else if (itemId == R.id.menu_upload) {
			try {
				if(Utils.mediaReadable(activity))
				    UploadMediaTypeChooserDialogFragment.show(getFragmentManager(), dirId);
			} catch (ClassCastException e) {
				throw new ClassCastException(activity.getLocalClassName() + " must implement OnDirSelectedListener");
			}
			handled = true;
		} else if (itemId == R.id.menu_uninvite) {
			mController.uninviteDirectory(dirId);
			handled = true;
		} else {
			handled = false;
		}
		return handled;
	}

	/**
	 * File counterpart of onDirectoryMenuItemClick: copy, move, rename, download, cancel and wipe
	 * for one file id are delegated to the controller. Share sends the row's page URL tag to
	 * Utils.shareLink and, unlike the other handled items, returns false.
	 */
	public boolean onFileMenuItemClick(View v, android.view.MenuItem item) {
		final FileListActivity activity = (FileListActivity)getSherlockActivity();
		long fileId = (Long) v.getTag(R.id.popup_item_id);
		String fileName = (String) v.getTag(R.id.popup_item_name);
		
		int itemId = item.getItemId();
		if (itemId == R.id.menu_share) {
			String pageUrl = (String) v.getTag(R.id.popup_item_url);
			Utils.shareLink(activity, "", pageUrl, null, true);
			return false;
		} else if (itemId == R.id.menu_delete) {
			activity.setSupportProgressBarIndeterminateVisibility(true);
			ArrayList<Long> files = new ArrayList<Long>(1);
			files.add(fileId);
			ConfirmDeleteDialogFragment.showDialog(getFragmentManager(), fileName, null, files);
			return true;
		} else if (itemId == R.id.menu_copy) {
			mController.launchCopyDestinationScreen(getFragmentManager(), fileId, activity.getLastUsedDir());
			return true;
		} else if (itemId == R.id.menu_move) {
			mController.launchMoveDestinationScreen(getFragmentManager(), fileId, activity.getLastUsedDir());
			return true;
		} else if (itemId == R.id.menu_rename) {
			String name = (String) v.getTag(R.id.popup_item_name);
			mController.launchRenameFileScreen(getFragmentManager(), fileId, name);
			return true;
		} else if (itemId == R.id.menu_download) {
			activity.setSupportProgressBarIndeterminateVisibility(true);
			try {
				mController.downloadFile(fileId, true);
			} catch (Throwable t) {
				SDCardProblemDialogFragment dialog = new SDCardProblemDialogFragment();
				dialog.show(getFragmentManager(), "sdcard_problem_dialog");
			}
			activity.showEpomInterstitial();
			return true;
		} else if (itemId == R.id.menu_cancel_download) {
			mController.cancelDownload(fileId);
			return true;
		} else if (itemId == R.id.menu_wipe) {
			mController.wipeDownload(fileId);
			return true;
		} else {
			return false;
		}
	}
	
    @Override
	public Loader onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader loader = null;
		switch (id) {
		case LOADER_DIRECTORY:
			loader = new DirectoryLoader(this, mDirInfo == null ? -1L : mDirInfo.id, args);
			break;
		case LOADER_NOTIFICATIONS:
			Context context = getActivity();
			if (context != null) {
				String[] projection = new String[] { "_id" };
				String[] selectionArgs = new String[] { "new" };
				loader = new CursorLoader(context, CloudContract.Notifications.CONTENT_URI(context), projection, "status=?",
						selectionArgs, null);
			}
			break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader loader, Object data) {
		switch (loader.getId()) {
		case LOADER_DIRECTORY:
			onLoadDirectoryFinished((DirectoryInfo) data);
			break;
		case LOADER_NOTIFICATIONS:
			onLoadNotificationsFinished((Cursor) data);
		}
	}

	/**
	 * Completion step for every navigation. It picks a scroll target, requests server listings or
	 * media scans when needed, replaces mDirInfo, rebuilds the breadcrumb and adapter data,
	 * restores the highlight and details, and finally releases mLoaderLock.
	 */
	private void onLoadDirectoryFinished(DirectoryInfo dir) {
		hideCameraUploadView();
		
		int scrollPosForParent = 0;
		// The new result is compared with the directory still in mDirInfo. Going up means the new
		// id equals the old parentId; going down means the new parentId equals the old id. A
		// parentId of 0 marks a root and never matches.
		boolean navigatedToParentDir = dir != null && mDirInfo != null && mDirInfo.parentId != 0 && dir.id == mDirInfo.parentId;
		boolean navigateToSubDir = dir != null && dir.parentId != 0 && mDirInfo != null && dir.parentId == mDirInfo.id;
		if (navigatedToParentDir) {
			// When going up, the scroll target is the index of the directory just left among the
			// parent's subdirectories. Example: leaving directory 7, which is third in the parent
			// list, gives position 2. If it is not found, the count ends at the list size.
			for (Directory d : dir.dirList) {
				if (d.id == mDirInfo.id)
					break;
				++scrollPosForParent;
			}
		} else if (navigateToSubDir)
			scrollPosForParent = 0;
		// A null result with nothing loaded asks the controller to list the current root from the
		// server.
		if (mDirInfo == null && dir == null)
			mController.listItems(mDirRootType);
		if (dir != null && !dir.dirList.isEmpty())
			mShowGreeting = false;
		invalidateEmptyView();
		if (dir != null) {
			// A media scan starts on the first load, when the same directory returns with a
			// different file count, or when moving directly between a directory and its parent or
			// child.
			if (mDirInfo == null || 
					(mDirInfo.id == dir.id && mDirInfo.fileList.size() != dir.fileList.size())
						|| mDirInfo.parentId == dir.id || mDirInfo.id == dir.parentId) {
				mController.startMediaServerScan(dir.id);
			}
			mDirInfo = dir;
			// In dual pane, a checked row's id replaces mCheckedFileId. The highlight is posted so
			// it runs after swapData below has put the new rows in place.
			if (mDualPane && isViewCreated()) {
				long checkedItemIds[] = getListView().getCheckedItemIds();
				if (checkedItemIds.length != 0) {
					long checkedItemId = checkedItemIds[0];
					if (mCheckedFileId != checkedItemId) {
						mCheckedFileId = checkedItemId;
						highlightSelectedFileAsync();
					}
				} else {
					highlightSelectedFileAsync();
				}
			}
			// A null syncDate means this directory has not yet been listed from the server, so a
			// listing is requested.
			if (dir.syncDate == null) {
				if (mDirInfo != null) {
					mController.listItems(mDirInfo.id);
				} else {
					mController.listItems(mDirRootType);
				}
			}
			updateNavigationBar();
			// The up arrow shows only below a root, where parentId is non-zero.
			setDisplayHomeAsUpEnabled(dir.parentId != 0);
			if (dir.category == Directory.DIRECTORY_DEVICE_CAMERA) {
				updateCameraUploadViewVisibility(getResources().getConfiguration());
			}
			mListAdapter.swapData(dir.dirList, dir.fileList);
		}
		if (navigatedToParentDir) {
			getListView().setSelection(scrollPosForParent);
		} else {
			if (navigateToSubDir) {
				getListView().setSelection(0);
			}
		}
		
		// With no file to highlight in dual pane, the directory's own details are shown on a later
		// message pass.
		if (mDualPane && dir != null) {
			if (mCheckedFileId == -1) {
				showDirectoryDetailsAsync();
			}
		}
		mLoaderLock = false;
		updateSelectionMode();
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			FileListActivity fileListActivity = (FileListActivity)activity;
			// The options menu is rebuilt only while the search view is hidden, so an open search
			// is left alone. A NullPointerException during the rebuild is swallowed.
			if (!fileListActivity.isSearchViewVisible()) {
				try {
					activity.invalidateOptionsMenu();
				} catch (NullPointerException e) {
					// ignore
				}
			}
		}
		
		// Restored here rather than in onResume because the rows must exist before the scroll
		// state can apply.
		if (mSavedListState != null) {
	        getListView().onRestoreInstanceState(mSavedListState);
	        mSavedListState = null;
	    }
		if ((activity != null) && mController.isReadyToShowRatingPopup()) {
			mController.showRatingPopup(activity);
		}
	}
	
	private int mNewNotificationsCount;
	
	private TextView mNotificationsCountTextView;
	
	/**
	 * The badge count is the number of rows returned; a null cursor leaves the previous count.
	 */
	private void onLoadNotificationsFinished(Cursor cursor) {
		if (cursor != null) {
			mNewNotificationsCount = cursor.getCount();
			updateNotificationsCountView();
		}
	}
	
	/**
	 * Zero hides the badge and the number; any other count shows both. Nothing happens until
	 * onActivityCreated has found the text view.
	 */
	private void updateNotificationsCountView() {
		if (mNotificationsCountTextView != null) {
			if (mNewNotificationsCount == 0) {
				mNotificationsCountBadge.setVisibility(View.GONE);
				mNotificationsCountTextView.setVisibility(View.GONE);
			} else {
				mNotificationsCountBadge.setVisibility(View.VISIBLE);
				mNotificationsCountTextView.setVisibility(View.VISIBLE);
				mNotificationsCountTextView.setText(String.valueOf(mNewNotificationsCount));
			}
		}
	}
	
	/**
	 * Runs for camera-category directories on load and on configuration change.
	 * hideCameraUploadView runs at the start of every load, so other directories never show the
	 * view.
	 */
	private void updateCameraUploadViewVisibility(Configuration config) {
		Activity activity = getActivity();
		if (activity != null) {
			View cameraUploadStatus = activity.findViewById(R.id.camera_upload_status);
			if (cameraUploadStatus != null) {
				// Shown in portrait or in two-panel mode only
				if ((config.orientation == Configuration.ORIENTATION_PORTRAIT) || Utils.isInTwoPanelsMode(config))
					cameraUploadStatus.setVisibility(View.VISIBLE);
				else
					cameraUploadStatus.setVisibility(View.GONE);
			}
		}
	}
	
	private void hideCameraUploadView() {
		Activity activity = getActivity();
		if (activity != null) {
			View cameraUploadStatus = activity.findViewById(R.id.camera_upload_status);
			if (cameraUploadStatus != null) {
				cameraUploadStatus.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	public void onLoaderReset(Loader loader) {
		switch (loader.getId()) {
		case LOADER_DIRECTORY:
			// Dropping the data here keeps the adapter from holding rows of a loader that no
			// longer exists.
			mDirInfo = null;
			((FileListAdapter) getListAdapter()).swapData(null, null);
			break;
		}
	}

	@Override
	public void onAdapterSelectedChanged(View itemView, boolean newSelected, int selectedCount) {
		updateSelectionMode();
	}

	@Override
	public boolean isChecked(int position) {
		if (mIsViewCreated) {
			int pos = getListView().getCheckedItemPosition();
			return pos == position;
		} else {
			return false;
		}
	}

	@Override
	public void onRequestedPopupMenu(View view) {
		((FileListActivity)getActivity()).showItemPopup(view);
		
	}
	
	/**
	 * Opens details for a file given by a slash-separated path once any pending load has finished.
	 * A background thread polls mLoaderLock every second, then posts the lookup to the main
	 * thread. Only the last segment is matched against file names: for a/b/song.mp3 it compares
	 * song.mp3, and the row is the directory count plus the file index. mLockedSel is cleared for
	 * any non-empty name, matched or not.
	 */
	public void showDetails(final String filename) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				while (mLoaderLock) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// the details are looked up and shown on the main thread, where the folder changes
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (!StringUtils.isEmpty(filename)) {
							StringTokenizer st = new StringTokenizer(filename, "/");
							String shortName = "";
							while (st.hasMoreTokens())
								shortName = st.nextToken();
							for (int i = 0; mDirInfo != null && i < mDirInfo.fileList.size(); i++) {
								File file = mDirInfo.fileList.get(i);
								Log.e("", file.name + " = " + shortName);
								if (shortName.equals(file.name)) {
									showDetails(mDirInfo.dirList.size() + i);
									mLockedSel = false;
									return;
								}
							}
							mLockedSel = false;
						}
					}
				});
			}
		}).start();

	}
	
	/**
	 * Takes a row position, not a file index. Positions in the directory part do nothing, and a
	 * missing directory or an empty file list clears the details container.
	 */
	private void showDetails(int index) {
		if (mDirInfo == null) {
			resetDetails();
			return;
		}
		final int dirsCount = mDirInfo.dirList.size();
		final int filesCount = mDirInfo.fileList.size();
		if (filesCount == 0)  {
			resetDetails();
			return;
		}
		if (index >= dirsCount) {
			File file = mDirInfo.fileList.get(index - dirsCount);
			mCheckedFileId = file.id;
			Fragment details;
			Bundle args;
			
			args = new Bundle();
			args.putSerializable("file", file);
			details = getFragmentManager().findFragmentById(R.id.details);
			
			// In dual pane a new FileDetailsFragment replaces the container unless it already
			// shows this file id. In single pane an activity opens: the collection viewer when the
			// file has a thumbnail URL, plain details otherwise.
			if (mDualPane) {
				if (details == null) {
					details = FileDetailsFragment.newInstance(args);
				} else if (!details.getClass().equals(FileDetailsFragment.class)
						|| details.getClass().equals(FileDetailsFragment.class) && ((FileDetailsFragment) details).getFileId() != file.id) {
					details = FileDetailsFragment.newInstance(args);
				} else {
					details = null;
				}
				
				if (details != null) {
					FragmentTransaction ft = getFragmentManager().beginTransaction();
					ft.replace(R.id.details, details);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commit();
				}
		    } else {
				if (TextUtils.isEmpty(file.thumbnailUrl)) {
					FileDetailsActivity.launch(getActivity(), file);
				} else {
					FileCollectionActivity.launchFileCollectionActivity(getActivity(), 13, file);
				}
			}
			// A failed download also shows its reason as a toast, whatever pane mode is in use.
			if (file.download != null && file.download.status == DownloadManager.STATUS_FAILED) {
				String reason = DownloadQueueService.getReasonDescription(getActivity(), file.download.reason);
				Toast.makeText(getActivity(), reason, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Shows details of the current directory, not of a tapped one, and only in dual pane. The
	 * fragment is replaced unless a DirectoryDetailsFragment already shows the same id.
	 */
	private void showDirectoryDetails() {
		if (mDirInfo == null || !mDualPane)
			return;
		
		Fragment details = getFragmentManager().findFragmentById(R.id.details);
		Bundle args = null;
		if (details == null ||
			!details.getClass().equals(DirectoryDetailsFragment.class) || 
			(details.getClass().equals(DirectoryDetailsFragment.class)
			       && (((DirectoryDetailsFragment) details).getShownId() != mDirInfo.id))) {
			args = new Bundle();
			args.putLong("dirId", mDirInfo.id);
			args.putString("dirName", mDirInfo.name);
			// The shared flag is passed only when parentId is non-negative and the directory is
			// marked shared.
			args.putBoolean("dirShared", mDirInfo.parentId >= 0 && mDirInfo.shared);
			args.putSerializable("dirDate", mDirInfo.modified);
			args.putLong("dirSize", mDirInfo.size);
		    details = DirectoryDetailsFragment.newInstance(args);
		} else {
			details = null;
		}
		if (details != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.replace(R.id.details, details);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}

	/**
	 * Empties the details container with the same fade used when replacing it.
	 */
	private void resetDetails() {
		Fragment f = getFragmentManager().findFragmentById(R.id.details);
		if (f != null) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(f);
			ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
			ft.commit();
		}
	}
	
	private void showDirectoryDetailsAsync() {
		// Posted so it runs on a later pass of the message loop
        new Handler().post(new Runnable() {
            @Override
            public void run() {
            	// Skipped when the view is gone or state has been saved, since the posted run can
            	// come after either.
            	if (getView() != null && !mInstanceStateSaved)
            		showDirectoryDetails();
            }
        });
    }
	
	private void toggleSelection(View itemView) {
		// Invalidating first redraws the row with its new selected look.
		itemView.invalidate();
		mListAdapter.toggleSelected(itemView);
	}

	/**
	 * Drops selected entries that are missing from dir, using the adapter's encoding: directory
	 * ids as they are, file ids negated. Example: file 42 is kept only if -42 is in the set.
	 * retainAll works on the set that getSelectedSet returns.
	 */
	public void retainSelection(DirectoryInfo dir) {
		if (isInSelectionMode()) {
			Set<Long> selectedSet = ((FileListAdapter)getListAdapter()).getSelectedSet();
			Set<Long> retainedItems = new HashSet<Long>();
			for (Directory d : dir.dirList)
				retainedItems.add(Long.valueOf(d.id));
			for (File f : dir.fileList)
				retainedItems.add(Long.valueOf(-f.id));
			selectedSet.retainAll(retainedItems);
			updateSelectionMode();
		}
	}

	private int getSelectedCount() {
		return mListAdapter.getSelectedSet().size();
	}
	
	boolean isInSelectionMode() {
		return mSelectionMode != null;
	}

	/**
	 * An action mode exists exactly while at least one item is selected and the view exists. An
	 * existing mode is only invalidated so its title and items refresh.
	 */
	void updateSelectionMode() {
		int numSelected = getSelectedCount();
		if (numSelected == 0 || !isViewCreated()) {
			finishSelectionMode();
		} else {
			if (isInSelectionMode()) {
				updateSelectionModeView();
			} else {
				// A fresh callback each time resets mClosedByUser to true; onCreateActionMode
				// stores the mode in mSelectionMode.
				mLastSelectionModeCallback = new SelectionModeCallback();
				SherlockFragmentActivity activity = getSherlockActivity();
				activity.startActionMode(mLastSelectionModeCallback);
			}
		}
	}

	void finishSelectionMode() {
		if (isInSelectionMode()) {
			// Clearing the flag stops onDestroyActionMode from clearing the selection;
			// onDeselectAll below clears it instead.
			mLastSelectionModeCallback.mClosedByUser= false;
			mSelectionMode.finish();
			onDeselectAll();
		}
	}

	private void updateSelectionModeView() {
		if (mSelectionMode != null) {
			mSelectionMode.invalidate();
		}
	}

	
	/**
	 * Id of the file to highlight and show in details; -1 means none, in which case directory
	 * details are shown. It is compared with list item ids, so it must be in the adapter's id
	 * space.
	 */
	private long mCheckedFileId = -1;
	
	/**
	 * Finds the row whose item id matches mCheckedFileId, then checks it, scrolls to it and shows
	 * its details. If no row matches, the id is reset to -1 and directory details are shown.
	 */
	void highlightSelectedFile() {
		if (isViewCreated()) {
			ListView lv = getListView();
			if (mCheckedFileId != -1) {
				boolean highlighted = false;
				int count = lv.getCount();
				for (int i = 0; i < count; ++i) {
					if (lv.getItemIdAtPosition(i) == mCheckedFileId) {
						highlighted = true;
						lv.setSelection(i);
						lv.setItemChecked(i, true);
						listViewSmoothScrollToPosition(getActivity(), lv, i);
						showDetails(i);
						break;
					}
				}
				if (!highlighted) {
					mCheckedFileId = -1;
					showDirectoryDetails();
				}
			} else {
				lv.clearChoices();
				showDirectoryDetails();
			}
		}
	}
	
	void highlightSelectedFileAsync() {
		// Posted so it runs on a later pass of the message loop
        new Handler().post(new Runnable() {
            @Override
            public void run() {
            	highlightSelectedFile();
            }
        });
    }

    /**
     * The smooth scroll is posted so it runs after the current layout pass, and it is skipped if
     * the activity is finishing by then.
     */
    private void listViewSmoothScrollToPosition(final Activity activity, final ListView listView, final int position) {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
            	if (!activity.isFinishing()) {
            		listView.smoothScrollToPosition(position);
            	}
            }
        });
    }  
	/**
	 * Set by positionDirectory and cleared after showDetails(String) handles a non-empty name.
	 * While it is set, spinner selections are ignored.
	 */
	private volatile boolean mLockedSel = false;
	private class SelectionModeCallback implements ActionMode.Callback {
		/**
		 * True unless finishSelectionMode ends the mode, so a user dismissal clears the selection
		 * in onDestroyActionMode.
		 */
		boolean mClosedByUser = true;
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mSelectionMode = mode;
			final SherlockFragmentActivity activity = getSherlockActivity();
			MenuInflater inflater = activity.getSupportMenuInflater();
			inflater.inflate(R.menu.file_list_selection_menu, menu);
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			int num = getSelectedCount();
			// Title is the pluralised selection count, refreshed on each invalidate.
			mSelectionMode.setTitle(getActivity().getResources().getQuantityString(R.plurals.message_view_selected_message_count, num, num));
			if (mDirInfo != null) {
				boolean writable = mDirInfo.id != Directory.TOP_CATEGORY_SHARED_WITH_ME_ID;
				MenuItem deleteMenuItem = menu.findItem(R.id.menu_delete);
				MenuItem moveMenuItem = menu.findItem(R.id.menu_move);
				assert deleteMenuItem != null;
				assert moveMenuItem != null;
				deleteMenuItem.setVisible(writable);
				moveMenuItem.setVisible(writable);
			}
			return true;
		}

		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			Set<Long> selectedItems = mListAdapter.getSelectedSet();
			if (!selectedItems.isEmpty()) {
				ArrayList<Long> dirs = new ArrayList<Long>();
				ArrayList<Long> files = new ArrayList<Long>();
				for (Long selectedItem : selectedItems) {
					// Positive values are directory ids; any other value is a negated file id.
					// Example: -42 becomes file 42. A value of 0 would land in files as 0.
					if (selectedItem > 0) {
						dirs.add(selectedItem);
					} else {
						files.add(-selectedItem);
					}
				}
				
				int itemId = item.getItemId();
				final FileListActivity activity = (FileListActivity)getActivity();
				
				// Copy, move, delete and download each end the mode after acting. Any other item
				// leaves it open.
				if (itemId == R.id.menu_copy) {
					mController.launchCopyDestinationScreen(getFragmentManager(), dirs, files, activity.getLastUsedDir());
					mode.finish();
				} else if (itemId == R.id.menu_move) {
					mController.launchMoveDestinationScreen(getFragmentManager(), dirs, files, activity.getLastUsedDir());
					mode.finish();
				} else if (itemId == R.id.menu_delete) {
					int num = getSelectedCount();
					String title = getResources().getQuantityString(R.plurals.confirm_delete_count, num, num);
					ConfirmDeleteDialogFragment.showDialog(getFragmentManager(), title, dirs, files);
					mode.finish();
				} else if (itemId == R.id.menu_download) {
					try {
						mController.downloadItems(dirs, files, true);
					} catch (Throwable t) {
						SDCardProblemDialogFragment dialog = new SDCardProblemDialogFragment();
						dialog.show(getFragmentManager(), "sdcard_problem_dialog");
					}
					mode.finish();
					activity.showEpomInterstitial();
				}
			}
			return true;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			mSelectionMode = null;
			if (mClosedByUser) {
				onDeselectAll();
			}
		}
	}

	/**
	 * Ends the action mode only if one is still active, so calling this from the mode's own
	 * teardown does not recurse.
	 */
	private void onDeselectAll() {
		mListAdapter.clearSelection();
		if (isInSelectionMode())
			finishSelectionMode();
	}

	private class SyncNavigationListener implements ActionBar.OnNavigationListener {
		@Override
		public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
			// Position 0 is the current directory, so picking it does nothing. Picks are also
			// ignored during a load or while mLockedSel is set. Returning true marks each pick as
			// handled.
			if (itemPosition == 0 || mLoaderLock)
				return true;
			if (mLockedSel)
				return true;
			boolean dataChanged = false;
			// Removes itemPosition - 1 entries from the front, leaving the chosen ancestor at
			// index 1 until updateNavigationBar rebuilds the list after the load. Example:
			// choosing position 3 removes two entries.
			for (int i = 0; i < itemPosition - 1; ++i) {
				mParentList.remove(0);
				dataChanged = true;
			}
			if (dataChanged) {
				notifyNavigationDataChanged();
			}

			Bundle args = new Bundle();
			// Ids -1 and 0 are the root entries. They clear mDirInfo and load by root_type; any
			// other id loads that directory.
			if (itemId == -1L) {
				mDirInfo = null;
				mDirRootType = Directory.TOP_CATEGORY_SHARED_WITH_ME;
				args.putShort("root_type", Directory.TOP_CATEGORY_SHARED_WITH_ME);
			} else if (itemId == 0L) {
				mDirInfo = null;
				mDirRootType = Directory.TOP_CATEGORY_MY_FILES;
				args.putShort("root_type", Directory.TOP_CATEGORY_MY_FILES);
			} else {
				args.putLong("load_dir", itemId);
			}

			getLoaderManager().restartLoader(LOADER_DIRECTORY, args, FileListFragment.this);
			prepareToNavigate();
			return true;
		}
	}
	
	/**
	 * One breadcrumb entry; it is Serializable so mParentList can go into the saved-state bundle.
	 */
	private static class ParentListItem implements Serializable {
		private static final long serialVersionUID = 1;
		final long id;
		final String title;
	
		public ParentListItem(long id, String title) {
			this.id = id;
			this.title = title;
		}
	}
	
	/**
	 * Presents mParentList directly to the navigation spinner and holds no items of its own, so it
	 * must be notified after every change to the list.
	 */
	private class SyncNavigationAdapter extends ArrayAdapter<String> {

		private boolean mAdjustedWidthForParentSpinner = false;
		
		public SyncNavigationAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
		}

		@Override
		public int getCount() {
			return mParentList.size();
		}
		
		@Override
		public String getItem(int position) {
			return mParentList.get(position).title;
		}
		
		@Override
		public long getItemId(int position) {
			return mParentList.get(position).id;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Sets the width of the enclosing navigation spinner layout once
			if (!mAdjustedWidthForParentSpinner) {
				float density = getContext().getResources().getDisplayMetrics().density;
				// 170 dp converted to pixels; at density 2.0 this is 340 px.
				int width = (int) (170f * density);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
				parent.setLayoutParams(params);
				mAdjustedWidthForParentSpinner = true;
			}
			
			return super.getView(position, convertView, parent);
		}
		
		@Nullable
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return super.getDropDownView(position, convertView, parent);
		}
	}
	
	/**
	 * Starts over at a root. The breadcrumb is emptied here and rebuilt by updateNavigationBar
	 * once the load finishes. restartLoader makes the new args take effect when a directory loader
	 * exists; initLoader creates one otherwise.
	 */
	public void openRoot(short rootType) {
		mParentList.clear();
		notifyNavigationDataChanged();
		mDirRootType = rootType;
		Bundle args = new Bundle();
		args.putShort("root_type", rootType);

		LoaderManager lm = getLoaderManager();
		Loader<?> loader = lm.getLoader(LOADER_DIRECTORY);
		if (loader != null)
			lm.restartLoader(LOADER_DIRECTORY, args, this);
		else
			lm.initLoader(LOADER_DIRECTORY, args, this);
		prepareToNavigate();
	}
	
    /**
     * Loads a shared-with-me directory by name. Until the load finishes and the list is rebuilt,
     * the breadcrumb holds one entry with that name.
     */
    public void openSharedDirByName(String name) {
    	mDirRootType = Directory.TOP_CATEGORY_SHARED_WITH_ME;
		Bundle args = new Bundle();
		args.putString("load_shared_dir", name);

		LoaderManager lm = getLoaderManager();
		Loader<?> loader = lm.getLoader(LOADER_DIRECTORY);
		if (loader != null)
			lm.restartLoader(LOADER_DIRECTORY, args, this);
		else
			lm.initLoader(LOADER_DIRECTORY, args, this);
		mLoaderLock = true;
		mParentList.clear();
		pushParentList(666L, name);
	}

	/**
	 * Rebuilds the breadcrumb after each load. The root matching mDirRootType is inserted last, so
	 * it sits at index 0 with the other root below it.
	 */
	private void updateNavigationBar() {
		mParentList.clear();
		switch (mDirRootType) {
		case Directory.TOP_CATEGORY_SHARED_WITH_ME:
			mParentList.add(0, new ParentListItem(0L, getString(R.string.files_title, getString(R.string.app_base_name))));
			mParentList.add(0, new ParentListItem(-1L, getString(R.string.shared_with_me_folder_title)));
			break;
		default:
			mParentList.add(0, new ParentListItem(-1L, getString(R.string.shared_with_me_folder_title)));
			mParentList.add(0, new ParentListItem(0L, getString(R.string.files_title, getString(R.string.app_base_name))));
			break;
		}


		// For a non-root directory, ancestor ids come from the separator-split hier and names from
		// the split path. Path entry i pairs with hier entry i + 1, so hier needs one more element
		// than path. Example: 3 path parts and 4 hier parts pair path[1] with hier[2] and path[2]
		// with hier[3]. The current directory goes on top last.
		if (mDirInfo != null && mDirInfo.parentId != 0L) {
			String[] parentHierList = Controller.mFileSeparatorPattern.split(mDirInfo.hier);
			String[] parentPathList = Controller.mFileSeparatorPattern.split(mDirInfo.path);
			if (!(parentPathList.length <= 1 || parentHierList.length <= 2)) {

				for (int i = 1; i < parentPathList.length; ++i) {
					long parentId = Long.parseLong(parentHierList[i + 1]);
					String parentName = parentPathList[i];
					mParentList.add(0, new ParentListItem(parentId, parentName));
				}
			}
			mParentList.add(0, new ParentListItem(mDirInfo.id, mDirInfo.name));
		}
		getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(0);
		notifyNavigationDataChanged();
		updateSelectionModeView();
	}

	private void notifyNavigationDataChanged() {
		if (mSpinnerAdapter != null)
			mSpinnerAdapter.notifyDataSetChanged();
	}

	/**
	 * Jumps straight to a directory by id. It clears checks and selection mode and sets both
	 * locks, so spinner picks are ignored until the load finishes and showDetails(String) clears
	 * mLockedSel.
	 */
	public void positionDirectory(long dirId) {
		mLockedSel = true;
		mLoaderLock = true;
		getListView().clearChoices();
		finishSelectionMode();
		Bundle args = new Bundle();
		args.putLong("load_dir", dirId);
		getLoaderManager().restartLoader(LOADER_DIRECTORY, args, this);
		ActionBar bar = getSherlockActivity().getSupportActionBar();
		bar.setSelectedNavigationItem(0);
		
	}

	/**
	 * Common reset before any load: no checked file, no checked rows, progress shown, and the lock
	 * set until onLoadDirectoryFinished.
	 */
	private void prepareToNavigate() {
		mCheckedFileId = -1;
		mClientCallStack.clear();
		getListView().clearChoices();
		SherlockFragmentActivity activity = getSherlockActivity();
		if (activity != null) {
			activity.setProgressBarIndeterminateVisibility(true);
		}
		mLoaderLock = true;
	}
	
	/**
	 * Pushing at index 0 and reselecting position 0 keeps the spinner on the newest entry.
	 */
	private void pushParentList(long id, String title) {
		ActionBar bar = getSherlockActivity().getSupportActionBar();
		mParentList.add(0, new ParentListItem(id, title));
		bar.setSelectedNavigationItem(0);
		notifyNavigationDataChanged();
	}
	
	/**
	 * Always leaves at least one entry, so the spinner never becomes empty.
	 */
	private void popParentList() {
		if (mParentList.size() > 1) {
			ActionBar bar = getSherlockActivity().getSupportActionBar();
			mParentList.remove(0);
			bar.setSelectedNavigationItem(0);
			notifyNavigationDataChanged();
		}
	}
	
	public long getCurrentDir() {
		return mDirInfo != null ? mDirInfo.id : -1L;
	}
	
	/**
	 * Tries the first template name, then numbered names, until no subdirectory matches ignoring
	 * case. Example: if the first name and number 1 both exist, the result is number 2. Any change
	 * restarts the full pass, so a name matched earlier in the list is checked again.
	 */
	private String makeNewDirName() {
		String newDirName = getString(R.string.new_playlist_name_template_first);
		if (mDirInfo != null) {
			int num = 0;
			boolean done = false;
			while (!done) {
				done = true;
				for (Directory dir : mDirInfo.dirList) {
					if (dir.name.compareToIgnoreCase(newDirName) == 0) {
						newDirName = getString(R.string.new_playlist_name_template, ++num);
						done = false;
					}
				}
			}
		}
		return newDirName;
	}

	/**
	 * A name equal to an existing subdirectory, ignoring case, only shows a toast. Nothing is
	 * created while no directory has loaded.
	 */
	public void onNewDirNameInputed(String dirName, long parentDirId, String message) {
		Context context = getActivity();
		if (context != null) {
			if (mDirInfo != null) {
				for (Directory dir : mDirInfo.dirList) {
					if (dir.name.compareToIgnoreCase(dirName) == 0) {
						Toast.makeText(context, context.getString(R.string.message_dir_already_exists, dirName), Toast.LENGTH_LONG).show();
						return;
					}
				}
				mController.createDirectory(parentDirId, dirName, message);
			}
		}
	}

	/**
	 * Reloads the current directory with the chosen order, stored as a long under sort_order, and
	 * locks navigation until the load finishes.
	 */
	public void onSortOrderChanged(int selected) {
		Bundle args = new Bundle();
		args.putLong("sort_order", selected);
		getLoaderManager().restartLoader(LOADER_DIRECTORY, args, this);
		mLoaderLock = true;
	}

	/**
	 * Switches between the greeting and the empty-list image according to mShowGreeting. The views
	 * are looked up in the activity each time.
	 */
	private void invalidateEmptyView() {
		Activity activity = getActivity();
		if (activity != null) {
			View greetingLayout = activity.findViewById(R.id.greetingLayout);
			TextView greetingText = (TextView)activity.findViewById(R.id.textViewGreeting);
			View listEmptyImage = activity.findViewById(R.id.listEmptyImage);
			assert greetingLayout != null;
			assert greetingText != null;
			assert listEmptyImage != null;
			if (mShowGreeting) {
				greetingLayout.setVisibility(View.VISIBLE);
				greetingText.setVisibility(View.VISIBLE);
				greetingText.setText(getString(R.string.welcome, getString(R.string.app_name)));
				listEmptyImage.setVisibility(View.GONE);
			} else {
				greetingLayout.setVisibility(View.GONE);
				greetingText.setVisibility(View.GONE);
				listEmptyImage.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Runs off the main thread: it switches camera upload off and then cancels the uploads that
	 * cancelNoCamera covers.
	 */
	private void cancelUploadsAsync(final Context context) {
		final UploadManager uploadManager = UploadManager.getInstance(context);
		new Thread(new Runnable() {
			@Override
			public void run() {
				Controller.getInstance(context).cameraUploadSwitchOff(context);
				uploadManager.cancelNoCamera();
			}
		}).start();
	}
	
	/**
	 * Opens the directory that holds the playing file, using load_file_dir with the file id, and
	 * marks that file for highlighting.
	 */
	public void positionToPlayingMedia(final Bundle bundle) {
		getListView().clearChoices();
		finishSelectionMode();

		long fileId = bundle.getLong("item_id");
		String path = bundle.getString("item_account_path");
		if (!TextUtils.isEmpty(path)) {
			final String sharedWithMePrefix = "Shared With Me";
			assert path != null;
			// A path starting with the shared-with-me prefix selects that root; any other
			// non-empty path selects my files.
			mDirRootType = path.startsWith(sharedWithMePrefix) ? Directory.TOP_CATEGORY_SHARED_WITH_ME : Directory.TOP_CATEGORY_MY_FILES;
		}

		mCheckedFileId = fileId;
		Bundle args = new Bundle();
		args.putLong("load_file_dir", fileId);
		LoaderManager lm = getLoaderManager();
		Loader<?> loader = lm.getLoader(LOADER_DIRECTORY);
		if (loader != null)
			lm.restartLoader(LOADER_DIRECTORY, args, this);
		else
			lm.initLoader(LOADER_DIRECTORY, args, this);
		mLoaderLock = true;

		try {
			final File file = (File) bundle.getSerializable("file");
			assert file != null;
			mParentList.clear();
			// The breadcrumb gets one entry, the name of the path's parent folder: for a/b/c.mp3
			// it is b. In single pane the file's details open on the main thread.
			pushParentList(file.parent.id, FilenameUtils.getName(FilenameUtils.getFullPathNoEndSeparator(path)));
			if (!mDualPane) {
			    new Handler(Looper.getMainLooper()).post(new Runnable() {
				    @Override
			        public void run() {
                        if (TextUtils.isEmpty(file.thumbnailUrl))
                        {
                            FileDetailsActivity.launch(FileListFragment.this.getActivity(), file);
                        } else {
                            FileCollectionActivity.launchFileCollectionActivity(FileListFragment.this.getActivity(), 13, file);
                        }
		            }
                });
			}
		} catch (ClassCastException e) {
		    // If the bundle's file entry is not a File, the whole bundle is passed to
		    // FileDetailsActivity as extras.
		    new Handler(Looper.getMainLooper()).post(new Runnable() {
	            @Override
	            public void run() {
					startActivity(new Intent(getActivity(), FileDetailsActivity.class).putExtras(bundle));
	            }
	        });
		}
	}
	
	/**
	 * Returns true while a load is pending, so the press is swallowed. Returns false at a root,
	 * leaving the press to the activity. Otherwise it pops the breadcrumb and reloads the parent
	 * through LOAD_INDEX_CURRENT.
	 */
	public boolean onBackPressed() {
		if (mLoaderLock)
			return true;
		if (mDirInfo == null || mDirInfo.parentId == 0L)
			return false;
		popParentList();
		prepareToNavigate();
		Bundle args = new Bundle();
		args.putInt("load_index", LOAD_INDEX_CURRENT);
		getLoaderManager().restartLoader(LOADER_DIRECTORY, args, this);
		
		return true;
	}
	
	private void setDisplayHomeAsUpEnabled(boolean enabled) {
		ActionBar actionBar = getSherlockActivity().getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(enabled);
	}
	boolean isViewCreated() {
		return mIsViewCreated;
	}

	
	
}
