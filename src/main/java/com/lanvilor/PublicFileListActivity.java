package com.lanvilor;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.SearchRecentSuggestions;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvilor.adclient.AdClientInterstitial;
import com.lanvilor.app.R;
import com.lanvilor.core.Controller;
import com.lanvilor.core.EpomInterstitial;
import com.lanvilor.core.EpomInterstitialActivity;
import com.lanvilor.data.Directory;
import com.lanvilor.dialog.DirectoryTreeDialogFragment;
import com.lanvilor.dialog.SDCardProblemDialogFragment;
import com.lanvilor.fragment.PublicFileListFragment;
import com.lanvilor.loader.PublicFileListLoader;
import com.lanvilor.provider.GlobalSearchSuggestionProvider;
import com.lanvilor.service.DownloadQueueService;
import com.pribetro.Account;
import com.pribetro.Preferences;

/**
 * The search-results activity: the searchable activity of the app (ACTION_SEARCH with "query")
 * and the target of the search form ("keyword" and the other form extras).
 */
public class PublicFileListActivity extends SherlockFragmentActivity implements
		DirectoryTreeDialogFragment.OnDirSelectedListener, EpomInterstitialActivity {

	private long mLastUsedDir = -1L;
	private EpomInterstitial mEpomInterstitial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Account account = Preferences.getPreferences(this).getAccount();
		if (account == null || !account.isPremium()) { // as AdsHandler shows the banner
			mEpomInterstitial = new AdClientInterstitial();
			mEpomInterstitial.create(this, (ViewGroup) findViewById(android.R.id.content), null);
		}

		Intent intent = getIntent();
		if (savedInstanceState != null) {
			mLastUsedDir = savedInstanceState.getLong("lastUsedDir", -1L);
		} else {
			// the folder the search started from (the form's "startDir", the search box's app data)
			Bundle appData = intent.getBundleExtra(SearchManager.APP_DATA);
			mLastUsedDir = intent.getLongExtra("startDir", appData == null ? -1L : appData.getLong("startDir", -1L));
			if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
				String query = intent.getStringExtra(SearchManager.QUERY);
				if (!TextUtils.isEmpty(query)) {
					new SearchRecentSuggestions(this, GlobalSearchSuggestionProvider.getAuthority(this),
							GlobalSearchSuggestionProvider.MODE).saveRecentQuery(query, null);
				}
			}
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, new PublicFileListFragment())
					.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("lastUsedDir", mLastUsedDir);
	}

	/**
	 * Shows the search words as the title and the number of files found as the subtitle.
	 */
	public void setTitle() {
		Bundle extras = getIntent().getExtras();
		String keyword = extras == null ? null : extras.getString("query");
		if (TextUtils.isEmpty(keyword) && extras != null) {
			keyword = extras.getString("keyword");
		}
		setTitle(TextUtils.isEmpty(keyword) ? getString(R.string.public_search_title) : keyword);
		getSupportActionBar().setSubtitle(
				getString(R.string.public_search_files_found, PublicFileListLoader.totalFiles));
	}

	/**
	 * Shows the menu of one search result: download, cancel download, wipe, add to my account.
	 * The view carries the item's url, title, direct link, download status and infection flag.
	 */
	public void showItemPopup(final View view) {
		final String url = (String) view.getTag(R.id.popup_item_url);
		final String title = (String) view.getTag(R.id.popup_item_title);
		final String directLink = (String) view.getTag(R.id.popup_item_direct_link);
		Integer downloadStatus = (Integer) view.getTag(R.id.popup_item_download_status);
		final boolean infected = Boolean.TRUE.equals(view.getTag(R.id.popup_item_infected));

		PopupMenu popup = new PopupMenu(this, view);
		popup.getMenuInflater().inflate(R.menu.file_menu, popup.getMenu());
		android.view.Menu menu = popup.getMenu();
		menu.findItem(R.id.menu_rename).setVisible(false);
		menu.findItem(R.id.menu_move).setVisible(false);
		menu.findItem(R.id.menu_copy).setVisible(false);
		menu.findItem(R.id.menu_delete).setVisible(false);
		menu.findItem(R.id.menu_share).setVisible(false);
		switch (downloadStatus == null ? 0 : downloadStatus) {
		case DownloadManager.STATUS_PENDING:
		case DownloadManager.STATUS_RUNNING:
		case DownloadManager.STATUS_PAUSED:
		case DownloadQueueService.STATUS_PREPARING:
			menu.findItem(R.id.menu_download).setVisible(false);
			menu.findItem(R.id.menu_wipe).setVisible(false);
			break;
		case DownloadManager.STATUS_SUCCESSFUL:
			menu.findItem(R.id.menu_cancel_download).setVisible(false);
			break;
		default:
			menu.findItem(R.id.menu_cancel_download).setVisible(false);
			menu.findItem(R.id.menu_wipe).setVisible(false);
			break;
		}

		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				Controller controller = Controller.getInstance(PublicFileListActivity.this);
				int itemId = item.getItemId();
				if (itemId == R.id.menu_download) {
					if (infected) {
						new AlertDialog.Builder(PublicFileListActivity.this)
								.setTitle(R.string.title_download_infected_file)
								.setMessage(getString(R.string.message_download_infected_file, title))
								.setCancelable(false)
								.setNegativeButton(android.R.string.cancel, null)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										download(url, title, directLink);
									}
								})
								.show();
					} else {
						download(url, title, directLink);
					}
				} else if (itemId == R.id.menu_cancel_download) {
					controller.cancelDownload(url);
				} else if (itemId == R.id.menu_wipe) {
					controller.wipeDownload(url, title);
				} else if (itemId == R.id.menu_add_to_account) {
					controller.launchAddToAccountDestinationScreen(getSupportFragmentManager(),
							mLastUsedDir, url);
				} else {
					return false;
				}
				return true;
			}
		});
		popup.show();
	}

	private void download(String url, String title, String directLink) {
		try {
			Controller.getInstance(this).downloadFile(url, title, directLink, this,
					new Controller.DownloadDialogInterface() {
						@Override
						public void onShowEpomInterstitial() {
							showEpomInterstitial();
						}
					});
		} catch (Throwable e) {
			new SDCardProblemDialogFragment().show(getSupportFragmentManager(), "sdcard_problem_dialog");
		}
	}

	@Override
	public void onDirSelected(Directory destDir, int actionType, Bundle actionData) {
		FileDetailsActivity.onDirSelected(this, destDir, actionType, actionData);
		mLastUsedDir = destDir.id;
	}

	@Override
	public void onDirChanged(String dirName) {
	}

	@Override
	public long getLastUsedDir() {
		return mLastUsedDir;
	}

	@Override
	public void showEpomInterstitial() {
		if (mEpomInterstitial != null) {
			mEpomInterstitial.show();
		}
	}
}
