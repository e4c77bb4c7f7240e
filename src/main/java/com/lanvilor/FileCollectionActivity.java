package com.lanvilor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.j256.ormlite.dao.CloseableIterator;
import com.lanvilor.adclient.AdClientInterstitial;
import com.lanvilor.app.R;
import com.lanvilor.core.EpomInterstitial;
import com.lanvilor.core.EpomInterstitialActivity;
import com.lanvilor.data.Directory;
import com.lanvilor.data.File;
import com.lanvilor.dialog.DirectoryTreeDialogFragment;
import com.lanvilor.fragment.FileDetailsFragment;
import com.lanvilor.loader.DirectoryLoader;
import com.lanvilor.loader.FileCollectionLoader;
import com.pribetro.Account;
import com.pribetro.Preferences;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Pages through the details of the files with a thumbnail in one folder, starting at the file
 * it was opened for.
 */
public class FileCollectionActivity extends SherlockFragmentActivity implements
		LoaderManager.LoaderCallbacks<CloseableIterator<File>>,
		DirectoryTreeDialogFragment.OnDirSelectedListener, EpomInterstitialActivity {

	private static final String EXTRA_FILE = "file";

	private File mFile;
	private final List<File> mFiles = new ArrayList<File>();
	private ViewPager mViewPager;
	private CollectionPagerAdapter mPagerAdapter;
	private long mLastUsedDir = -1L;
	private EpomInterstitial mEpomInterstitial;

	public static void launchFileCollectionActivity(Activity activity, int requestCode, File file) {
		activity.startActivityForResult(new Intent(activity, FileCollectionActivity.class)
				.putExtra(EXTRA_FILE, file), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_collection);
		Account account = Preferences.getPreferences(this).getAccount();
		if (account == null || !account.isPremium()) { // as AdsHandler shows the banner
			mEpomInterstitial = new AdClientInterstitial();
			mEpomInterstitial.create(this, (ViewGroup) findViewById(android.R.id.content), null);
		}

		mFile = (File) getIntent().getSerializableExtra(EXTRA_FILE);
		if (savedInstanceState != null) {
			mFile = (File) savedInstanceState.getSerializable(EXTRA_FILE);
			mLastUsedDir = savedInstanceState.getLong("lastUsedDir", -1L);
		}
		setTitle(mFile.name);

		mPagerAdapter = new CollectionPagerAdapter();
		mViewPager = (ViewPager) findViewById(R.id.viewPager);
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				mFile = mFiles.get(position);
				setTitle(mFile.name);
			}
		});

		getSupportLoaderManager().initLoader(0, null, this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable(EXTRA_FILE, mFile);
		outState.putLong("lastUsedDir", mLastUsedDir);
	}

	@Override
	public Loader<CloseableIterator<File>> onCreateLoader(int id, Bundle args) {
		int sortOrder = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt(DirectoryLoader.ARG_SORT_ORDER, 0);
		return new FileCollectionLoader(this, mFile.parent.id, sortOrder);
	}

	@Override
	public void onLoadFinished(Loader<CloseableIterator<File>> loader, CloseableIterator<File> data) {
		mFiles.clear();
		int current = -1;
		if (data != null) {
			try {
				// first()/nextThrow() rewind and do not close: the loader hands the same iterator
				// again after a configuration change
				for (File file = data.first(); file != null; file = data.nextThrow()) {
					if (file.id == mFile.id) {
						current = mFiles.size();
					}
					mFiles.add(file);
				}
			} catch (SQLException e) {
			}
		}
		if (current == -1) {
			// the file is gone from the folder: show it alone
			mFiles.clear();
			mFiles.add(mFile);
			current = 0;
		}
		mPagerAdapter.notifyDataSetChanged();
		mViewPager.setCurrentItem(current, false);
	}

	@Override
	public void onLoaderReset(Loader<CloseableIterator<File>> loader) {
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

	private class CollectionPagerAdapter extends FragmentStatePagerAdapter {

		CollectionPagerAdapter() {
			super(getSupportFragmentManager());
		}

		@Override
		public Fragment getItem(int position) {
			Bundle args = new Bundle();
			args.putSerializable(FileDetailsFragment.ARG_FILE, mFiles.get(position));
			return FileDetailsFragment.newInstance(args);
		}

		@Override
		public int getCount() {
			return mFiles.size();
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
