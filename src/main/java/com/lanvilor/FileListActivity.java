package com.lanvilor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Window;
import com.lanvilor.adclient.AdClientInterstitial;
import com.lanvilor.app.R;
import com.lanvilor.core.Controller;
import com.lanvilor.core.EpomInterstitial;
import com.lanvilor.core.EpomInterstitialActivity;
import com.lanvilor.data.Directory;
import com.lanvilor.dialog.DirectoryTreeDialogFragment;
import com.lanvilor.fragment.FileListFragment;
import com.pribetro.Account;
import com.pribetro.ConnectionToastController;
import com.pribetro.Preferences;
import com.pribetro.account.Welcome;
import com.pribetro.app.UploadManager;

import java.util.Collection;

/**
 * The main screen (action com.lanvilor.intent.action.MAIN): My files and Shared with me in
 * FileListFragment.
 */
public class FileListActivity extends SherlockFragmentActivity
        implements DirectoryTreeDialogFragment.OnDirSelectedListener, EpomInterstitialActivity {

    public static final String ACTION_OPEN_ROOT = "com.lanvilor.FileListActivity.ACTION_OPEN_ROOT";

    private long mLastUsedDir = -1L;
    private boolean mSearchViewVisible;
    private EpomInterstitial mEpomInterstitial;
    private ConnectionToastController mConnectionToastController;

    private final BroadcastReceiver mClientResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setSupportProgressBarIndeterminateVisibility(false);
            if ("com.pribetro.syncclientservice.LOGOUT".equals(intent.getStringExtra("action"))) {
                startActivity(new Intent(FileListActivity.this, Welcome.class));
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // FileListFragment fills the action bar's list with the folders that lead to the open one
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        setContentView(R.layout.activity_file_list);
        mConnectionToastController = new ConnectionToastController(this);
        setSupportProgressBarIndeterminateVisibility(false);
        if (savedInstanceState != null) {
            mLastUsedDir = savedInstanceState.getLong("lastUsedDir", -1L);
        }
        registerReceiver(mClientResultReceiver, new IntentFilter("com.pribetro.CLIENT_RESULT"));
        Account account = Preferences.getPreferences(this).getAccount();
        if (account == null || !account.isPremium()) { // as AdsHandler shows the banner
            mEpomInterstitial = new AdClientInterstitial();
            mEpomInterstitial.create(this, (ViewGroup) findViewById(android.R.id.content), null);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (savedInstanceState == null) {
            openRootIfAsked(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        openRootIfAsked(intent);
    }

    private void openRootIfAsked(Intent intent) {
        if (ACTION_OPEN_ROOT.equals(intent.getAction())) {
            getFileListFragment().openRoot(intent.getShortExtra("com.lanvilor.intent.extra.ROOT_TYPE", Directory.TOP_CATEGORY_MY_FILES));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mConnectionToastController.registerReceiver(this);
    }

    @Override
    protected void onPause() {
        mConnectionToastController.unRegisterReceiver(this);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the settings screen (request 10) ends so when the user removes the account from the device
        if (requestCode == 10 && resultCode == AppPreferenceActivity.RESULT_EXIT_ACCOUNT) {
            Controller.getInstance(this).logout();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("lastUsedDir", mLastUsedDir);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mClientResultReceiver);
        if (mEpomInterstitial != null) {
            mEpomInterstitial.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // back goes up a folder first (as the action bar's home does)
        if (!getFileListFragment().onBackPressed()) {
            super.onBackPressed();
        }
    }

    private FileListFragment getFileListFragment() {
        return (FileListFragment) getSupportFragmentManager().findFragmentById(R.id.file_list_fragment);
    }

    public void setSearchViewVisible(boolean visible) {
        mSearchViewVisible = visible;
    }

    public boolean isSearchViewVisible() {
        return mSearchViewVisible;
    }

    /**
     * The list items' popup buttons call this (android:onClick in widget_file_list_item).
     */
    public void showItemPopup(final View view) {
        final FileListFragment fragment = getFileListFragment();
        final boolean isDir = (Boolean) view.getTag(R.id.popup_item_is_dir);
        PopupMenu popup = new PopupMenu(this, view);
        popup.inflate(isDir ? R.menu.directory_menu : R.menu.file_menu);
        if (isDir) {
            fragment.prepareDirectoryMenu(view, popup.getMenu());
        } else {
            fragment.prepareFileMenu(view, popup.getMenu());
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(android.view.MenuItem item) {
                return isDir ? fragment.onDirectoryMenuItemClick(view, item)
                        : fragment.onFileMenuItemClick(view, item);
            }
        });
        popup.show();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDirSelected(Directory destDir, int actionType, Bundle actionData) {
        if (actionType == 2) {
            UploadManager.getInstance(this).uploadMediaList(
                    (Collection<Uri>) actionData.getSerializable("files"), destDir.id,
                    getString(R.string.app_name), false, false);
        } else {
            FileDetailsActivity.onDirSelected(this, destDir, actionType, actionData);
        }
        mLastUsedDir = destDir.id;
    }

    @Override
    public void onDirChanged(String dirName) {
        setTitle(dirName);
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
