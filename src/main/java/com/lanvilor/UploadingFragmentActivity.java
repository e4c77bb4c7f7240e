package com.lanvilor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvilor.adapter.UploadBaseFileListAdapter;
import com.lanvilor.adapter.UploadedFileListAdapter;
import com.lanvilor.adapter.UploadingCameraGridAdapter;
import com.lanvilor.adapter.UploadingFileListAdapter;
import com.lanvilor.app.R;
import com.lanvilor.core.Controller;
import com.lanvilor.fragment.FlieProgressListFragment;
import com.lanvilor.fragment.ImageProgressGridFragment;

/**
 * The upload progress screen: a tab with the uploads of files, a tab with the camera uploads
 * (shown first when started with "extra_camera") and a tab with the files uploaded.
 */
public class UploadingFragmentActivity extends SherlockFragmentActivity {

	private static final String TAG_FILES = "files";
	private static final String TAG_CAMERA = "camera";
	private static final String TAG_DONE = "done";

	private UploadingFileListAdapter mFilesAdapter;
	private UploadingCameraGridAdapter mCameraAdapter;
	private UploadedFileListAdapter mDoneAdapter;
	private boolean mResumed;

	/** Opens the camera upload setup; turns camera upload on when it returns OK. */
	public final View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			startActivityForResult(new Intent(UploadingFragmentActivity.this, CameraUploadActivity.class),
					CameraUploadActivity.REQUEST_CODE_CAMERA_UPLOAD);
		}
	};

	private final BroadcastReceiver mProgressReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String filename = intent.getStringExtra("extra_filename");
			long bytesSoFar = intent.getLongExtra("EXTRA_BYTES_SO_FAR", 0L);
			long fileSize = intent.getLongExtra("EXTRA_FILESIZE", 0L);
			if (mFilesAdapter != null) {
				mFilesAdapter.setProgress(filename, bytesSoFar, fileSize);
			}
			if (mCameraAdapter != null) {
				mCameraAdapter.setProgress(filename, bytesSoFar, fileSize);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		actionBar.addTab(actionBar.newTab().setText(R.string.uploading_tab_files)
				.setTabListener(new TabListener(TAG_FILES)));
		actionBar.addTab(actionBar.newTab().setText(R.string.camera_upload_screen)
				.setTabListener(new TabListener(TAG_CAMERA)));
		actionBar.addTab(actionBar.newTab().setText(R.string.uploading_upload_complete)
				.setTabListener(new TabListener(TAG_DONE)));

		int tab = getIntent().getBooleanExtra("extra_camera", false) ? 1 : 0;
		if (savedInstanceState != null) {
			tab = savedInstanceState.getInt("tab", tab);
		}
		actionBar.setSelectedNavigationItem(tab);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mProgressReceiver, new IntentFilter("com.pribetro.intent.action.REPORT_PROGRESS"));
		mResumed = true;
		if (mCameraAdapter != null) {
			mCameraAdapter.setActive(true);
		}
	}

	@Override
	protected void onPause() {
		unregisterReceiver(mProgressReceiver);
		mResumed = false;
		if (mFilesAdapter != null) {
			mFilesAdapter.setActive(false);
		}
		if (mDoneAdapter != null) {
			mDoneAdapter.setActive(false);
		}
		if (mCameraAdapter != null) {
			mCameraAdapter.setActive(false);
		}
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CameraUploadActivity.REQUEST_CODE_CAMERA_UPLOAD && resultCode == Activity.RESULT_OK) {
			Controller.getInstance(this).cameraUploadSwitchOn(this);
			// show the camera tab again, now with camera upload on
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_CAMERA);
			if (fragment != null) {
				getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
			}
		}
	}

	UploadBaseFileListAdapter getProgressAdapter(BaseProgressListFragment fragment) {
		if (fragment instanceof ImageProgressGridFragment) {
			if (mCameraAdapter == null) {
				mCameraAdapter = new UploadingCameraGridAdapter(this);
				mCameraAdapter.setActive(mResumed);
			}
			return mCameraAdapter;
		}
		if (TAG_DONE.equals(fragment.getTag())) {
			if (mDoneAdapter == null) {
				mDoneAdapter = new UploadedFileListAdapter(this);
			}
			return mDoneAdapter;
		}
		if (mFilesAdapter == null) {
			mFilesAdapter = new UploadingFileListAdapter(this);
		}
		return mFilesAdapter;
	}

	private class TabListener implements ActionBar.TabListener {
		private final String mTag;

		TabListener(String tag) {
			mTag = tag;
		}

		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(mTag);
			if (fragment == null) {
				fragment = TAG_CAMERA.equals(mTag)
						? ImageProgressGridFragment.newInstance()
						: FlieProgressListFragment.newInstance(); // files in progress, or done
				ft.add(android.R.id.content, fragment, mTag);
			} else {
				ft.attach(fragment);
			}
		}

		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(mTag);
			if (fragment != null) {
				ft.detach(fragment);
			}
			// the files lists turn their refresh on each time they resume
			if (fragment != null && !TAG_CAMERA.equals(mTag)) {
				((BaseProgressListFragment) fragment).getAdapter().setActive(false);
			}
		}

		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		}
	}

	/**
	 * The base of the upload progress fragments: holds the activity's adapter for its kind
	 * of uploads and the folder that new uploads go to.
	 */
	public static class BaseProgressListFragment extends SherlockFragment {

		protected UploadBaseFileListAdapter mAdapter;
		protected long mDirId;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			mAdapter = ((UploadingFragmentActivity) activity).getProgressAdapter(this);
		}

		public UploadBaseFileListAdapter getAdapter() {
			return mAdapter;
		}

		public void setupAdapter(View v) {
		}
	}
}
