package com.lanvilor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import java.util.ArrayList;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvilor.adclient.AdClientInterstitial;
import com.lanvilor.core.Controller;
import com.lanvilor.core.EpomInterstitial;
import com.lanvilor.core.EpomInterstitialActivity;
import com.lanvilor.data.Directory;
import com.lanvilor.data.File;
import com.lanvilor.dialog.DirectoryTreeDialogFragment;
import com.lanvilor.fragment.FileDetailsFragment;
import com.pribetro.Account;
import com.pribetro.Preferences;

/**
 * Shows the details of a file of the account or of a public file (extra "file"); folder details
 * show in the main screen's two-pane layout.
 */
public class FileDetailsActivity extends SherlockFragmentActivity implements
		DirectoryTreeDialogFragment.OnDirSelectedListener, EpomInterstitialActivity {

	private long mLastUsedDir = -1L;
	private EpomInterstitial mEpomInterstitial;

	public static void launch(Activity activity, File file) {
		activity.startActivity(new Intent(activity, FileDetailsActivity.class)
				.putExtra(FileDetailsFragment.ARG_FILE, file));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Account account = Preferences.getPreferences(this).getAccount();
		if (account == null || !account.isPremium()) { // as AdsHandler shows the banner
			mEpomInterstitial = new AdClientInterstitial();
			mEpomInterstitial.create(this, (ViewGroup) findViewById(android.R.id.content), null);
		}

		Bundle extras = getIntent().getExtras();
		if (savedInstanceState != null) {
			mLastUsedDir = savedInstanceState.getLong("lastUsedDir", -1L);
		} else if (extras != null) {
			Object file = extras.getSerializable(FileDetailsFragment.ARG_FILE);
			if (file instanceof File) {
				setTitle(((File) file).name);
			}
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, FileDetailsFragment.newInstance(extras))
					.commit();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong("lastUsedDir", mLastUsedDir);
	}

	@Override
	public void onDirSelected(Directory destDir, int actionType, Bundle actionData) {
		onDirSelected(this, destDir, actionType, actionData);
		mLastUsedDir = destDir.id;
	}

	/**
	 * Runs the copy (0), move (1) or add-to-account (3) that the folder tree dialog was opened for.
	 */
	@SuppressWarnings("unchecked")
	static void onDirSelected(Activity activity, Directory destDir, int actionType, Bundle actionData) {
		Controller controller = Controller.getInstance(activity);
		switch (actionType) {
		case 0:
			controller.copyFile((ArrayList<Long>) actionData.getSerializable("dirs"),
					(ArrayList<Long>) actionData.getSerializable("files"), destDir.id);
			break;
		case 1:
			controller.moveFile((ArrayList<Long>) actionData.getSerializable("dirs"),
					(ArrayList<Long>) actionData.getSerializable("files"), destDir.id);
			break;
		case 3:
			controller.addToAccount(destDir, actionData.getString("url"));
			break;
		}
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
