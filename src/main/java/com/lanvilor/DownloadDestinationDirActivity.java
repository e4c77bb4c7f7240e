/*
 * Lets the user browse directories on external storage, create new ones, and return the chosen
 * directory's path as a result extra. The current directory lives in mCurrentDir. Each move
 * restarts loader 0 with that directory's path, and FileSystemLoader lists its visible entries in
 * the background into the adapter, directories first and then by name. Back climbs one level until
 * the external storage root is reached, and the OK menu item returns the current path. The
 * directory and the list's scroll position survive recreation through the instance-state bundle,
 * and the saved scroll state is applied once, after the next load finishes.
 */
package com.lanvilor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.lanvilor.app.R;
import com.lanvilor.core.Utils;
import com.lanvilor.dialog.DownloadDestinationNewDirDialogFragment;
import com.pribetro.ConnectionToastController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.comparator.CompositeFileComparator;
import org.apache.commons.io.comparator.DirectoryFileComparator;
import org.apache.commons.io.comparator.NameFileComparator;
import org.apache.commons.io.filefilter.HiddenFileFilter;

public class DownloadDestinationDirActivity extends SherlockFragmentActivity 
	implements LoaderManager.LoaderCallbacks<List<File>>, AdapterView.OnItemClickListener,
		DownloadDestinationNewDirDialogFragment.OnNewDirNameInputListener, View.OnClickListener {
	private static final String ARG_START_DIR = "startDir";
	private static final String BUNDLE_LIST_STATE = "listState";
    private static final String BUNDLE_CURRENT_DIR_STATE = "currentDir";
    
	/**
	 * Callers read the chosen directory from the result intent under this key.
	 */
	public static final String RESULT_EXTRA_PATH = "path";
	
	private ConnectionToastController mConnectionToastController;
	private ListView mListView;
	private MyAdapter mListAdapter;
	private File mCurrentDir;
	private TextView mCurrentDirView;
	private Button mButtonAddNewDir;
	
	/**
	 * Scroll position waiting to be applied; onLoadFinished consumes and clears it, so it is
	 * restored only once per save.
	 */
	private Parcelable mSavedListState;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// if external storage can't be read - finish activity.
		if (!Utils.mediaReadable(this)) {
			finish();
			return;
		}
		
		// setContentView triggers onContentChanged, which assigns mListView; the list setup below
		// depends on this call coming first.
		setContentView(R.layout.activity_download_destination);
		mConnectionToastController = new ConnectionToastController(this);
		
		mListView.setHeaderDividersEnabled(true);
		mListView.setOnItemClickListener(this);
		mListAdapter = new MyAdapter(this, R.layout.widget_download_destination_list_item, 
				R.id.textViewFileTitle, new ArrayList<File>());
		mListView.setAdapter(mListAdapter);
		mCurrentDirView = (TextView) findViewById(R.id.textViewCurrentDir);
		mCurrentDirView.setSingleLine();
		mButtonAddNewDir = (Button) findViewById(R.id.buttonAddNewDir);
		mButtonAddNewDir.setOnClickListener(this);
		

		// A restored bundle supplies both the directory and the scroll state; a fresh start opens
		// at the external storage root with no scroll state.
		if (savedInstanceState != null) {
			mCurrentDir = (File) savedInstanceState.getSerializable(BUNDLE_CURRENT_DIR_STATE);
			mSavedListState = savedInstanceState.getParcelable(BUNDLE_LIST_STATE);
		} else {
			mCurrentDir = Environment.getExternalStorageDirectory();
		}
		// The title is cleared; the current path is shown in mCurrentDirView instead.
		setTitle(null);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		updateCurrentDirIndicator();
		
		Bundle args = new Bundle();
		args.putString(ARG_START_DIR, mCurrentDir.getPath());
		// initLoader reuses an existing loader 0 after a configuration change, so these args are
		// used only when no loader exists yet.
		getSupportLoaderManager().initLoader(0, args, this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mConnectionToastController.registerReceiver(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		mConnectionToastController.unRegisterReceiver(this);
		
		// Capturing the scroll position on pause lets onLoadFinished reapply it when the loader
		// delivers again after the activity returns.
		mSavedListState = mListView.onSaveInstanceState();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// File is Serializable, so the current directory is stored directly and cast back in
		// onCreate.
		outState.putSerializable(BUNDLE_CURRENT_DIR_STATE, mCurrentDir);
		outState.putParcelable(BUNDLE_LIST_STATE, mListView.onSaveInstanceState());
	}
	
	@Override
	public void onContentChanged() {
		// The framework calls this whenever the content view is set; it binds mListView to
		// android.R.id.list, throws if the layout lacks it, and attaches the optional empty view.
		super.onContentChanged();

        View emptyView = findViewById(android.R.id.empty);
        mListView = (ListView)findViewById(android.R.id.list);
        if (mListView == null) {
            throw new RuntimeException(
                    "Your content must have a ListView whose id attribute is " +
                    "'android.R.id.list'");
        }
        if (emptyView != null) {
        	mListView.setEmptyView(emptyView);
        } 	
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Taps on plain files do nothing; only directories are entered.
		File file = mListAdapter.getItem(position);
		if (file.isDirectory()) {
			navigateDown(file);
		}
	}	
	
	private static class MyAdapter extends ArrayAdapter<File> {

		public MyAdapter(Context context, int resource, int textViewResourceId,
				List<File> objects) {
			super(context, resource, textViewResourceId, objects);
		}
		
		static class ViewHolder {
			ImageView icon;
			TextView textView;
		}

		/**
		 * Inflates a row only when no recycled view is offered, caching its icon and title in a
		 * ViewHolder under the tag_viewholder key. Directories get the folder icon. Otherwise the
		 * extension is looked up in lower case, so "Photo.JPG" is looked up as "jpg". No
		 * extension, or an extension missing from the map, falls back to the unknown-file icon.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {			
				LayoutInflater layoutInflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
				convertView = layoutInflater.inflate(R.layout.widget_download_destination_list_item, parent, false);
				assert convertView != null;
				
				viewHolder = new ViewHolder();				
				viewHolder.icon = (ImageView)convertView.findViewById(R.id.imageViewFileType);
				viewHolder.textView = (TextView)convertView.findViewById(R.id.textViewFileTitle);				
				convertView.setTag(R.id.tag_viewholder, viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag(R.id.tag_viewholder);
			}
			assert viewHolder != null;
			File file = getItem(position);
			if (file.isDirectory()) {
				viewHolder.icon.setImageResource(R.drawable.scfile_dir);
			} else {
				String fileExtension = Utils.fileGetExtension(file.getName());
				if (fileExtension != null) {
					Integer resId = Utils.fileExtToResId(false).get(fileExtension.toLowerCase()); 				
					viewHolder.icon.setImageResource(resId != null ? resId : R.drawable.scfile_unk);
				} else {
					viewHolder.icon.setImageResource(R.drawable.scfile_unk);			
				}
			}
			viewHolder.textView.setText(file.getName());
			return convertView;
		}
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.download_destination_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		// Home and cancel both close the screen, but only cancel sets RESULT_CANCELED explicitly;
		// returning false passes unknown items on to other handlers.
		if (itemId == android.R.id.home) {
			finish();
		} else if (itemId == R.id.menu_ok) {
			setResult(Activity.RESULT_OK, new Intent().putExtra(RESULT_EXTRA_PATH, mCurrentDir.getPath()));
			finish();
		} else if (itemId == R.id.menu_cancel) {
			setResult(Activity.RESULT_CANCELED);
			finish();
		} else {
			result = false;
		}
		return result;
	}
	
	@Override
	public void onBackPressed() {
		// File.equals compares paths; at the external storage root back leaves the activity,
		// anywhere else it moves up one level instead.
		if (mCurrentDir.equals(Environment.getExternalStorageDirectory())) {
			super.onBackPressed();
		} else {
			navigateUpwards();
		}
	}
	
	private void navigateUpwards() {
		// The loader is restarted with the parent path before mCurrentDir and the path indicator
		// are updated to match.
		File parentDir = mCurrentDir.getParentFile();
		Bundle args = new Bundle();
		args.putString(ARG_START_DIR, parentDir.getPath());
		getSupportLoaderManager().restartLoader(0, args, this);
		mCurrentDir = parentDir;
		updateCurrentDirIndicator();
	}
	
	@Override
	public Loader<List<File>> onCreateLoader(int loaderId, Bundle args) {
		String startDir = args.getString(ARG_START_DIR);
		return new FileSystemLoader(this, startDir);
	}

	@Override
	public void onLoadFinished(Loader<List<File>> loader,	List<File> files) {
		// Notifications are suspended during the clear and refill so the list redraws once, at
		// notifyDataSetChanged. addAll exists only from Honeycomb, so older versions add items one
		// at a time. A null result leaves the list empty.
		mListAdapter.setNotifyOnChange(false);
		mListAdapter.clear();
		if (files != null) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mListAdapter.addAll(files);
			} else {
				for (File file : files) {
					mListAdapter.add(file);
				}
			}
		}
		mListAdapter.setNotifyOnChange(true);
		mListAdapter.notifyDataSetChanged();
		
		// Restore the saved list state once, after the first load.
		if (mSavedListState != null) {
			mListView.onRestoreInstanceState(mSavedListState);

			mSavedListState = null;
		}
	}

	@Override
	public void onLoaderReset(Loader<List<File>> loader) {
		// Clearing on reset drops the adapter's references to the loader's old list.
		mListAdapter.clear();
	}
	
	private void updateCurrentDirIndicator() {
		mCurrentDirView.setText(mCurrentDir.getPath());
	}
	
	public static class FileSystemLoader extends AsyncTaskLoader<List<File>> {
		/**
		 * Path whose entries are listed; fixed for this loader instance, since each navigation
		 * restarts the loader with new args.
		 */
		String mStartDir;
		
		public FileSystemLoader(Context context, String startDir) {
			super(context);
			mStartDir = startDir;
		}

		/**
         * Always reloads the directory contents when loading starts.
         */
		@Override
		protected void onStartLoading() {
			forceLoad();
			super.onStartLoading();
		}

        /**
         * Handles a request to completely reset the Loader.
         */
		@Override
		protected void onReset() {
			onStopLoading();
			super.onReset();
		}
		
		/**
         * Called in a background thread; lists the visible entries of the
         * start directory, directories first, then by name.
         */
		@Override
		public List<File> loadInBackground() {
			// Directories sort before files, and ties are broken by case-sensitive name. For
			// example, folder "music" comes first, then "Zeta.txt" before "alpha.txt", because
			// upper-case letters order before lower-case. HiddenFileFilter.VISIBLE keeps only
			// entries that are not hidden.
			CompositeFileComparator comparator = new CompositeFileComparator(DirectoryFileComparator.DIRECTORY_COMPARATOR,
					NameFileComparator.NAME_COMPARATOR);
			return Utils.directoryContents(mStartDir, comparator, HiddenFileFilter.VISIBLE);
		}
		
		/**
         * Called when there is new data to deliver to the client.
         */
		@Override
		public void deliverResult(List<File> data) {
			// Passes data straight to the base class; nothing is cached, consistent with
			// onStartLoading forcing a fresh load every time.
			super.deliverResult(data);
		}
		
	}

	@Override
	public void onNewDirNameInputed(String inputText) {
		// The new path is the current directory's absolute path, a separator, and the typed name.
		// An existing name or a failed mkdir leaves mCurrentDir unchanged. After a successful
		// mkdir, navigateDown moves into the new directory first. Either way the restart below
		// loads whatever mCurrentDir then holds.
		File path = new File(mCurrentDir.getAbsolutePath() + File.separator + inputText);
		if (!path.exists()) {
			if (path.mkdir()) {
				navigateDown(path);
			}
		}
		Bundle args = new Bundle();
		args.putString(ARG_START_DIR, mCurrentDir.getPath());
		getSupportLoaderManager().restartLoader(0, args, this);
	}

	@Override
	public void onClick(View v) {
		// One listener serves the whole activity; only the add-directory button opens the name
		// dialog.
		if (v == mButtonAddNewDir) {
			DownloadDestinationNewDirDialogFragment dialog = new DownloadDestinationNewDirDialogFragment();
			dialog.show(getSupportFragmentManager(), "download_destination_new_dir_dialog");
		}		
	}

	/**
	 * Restarts the loader on the new path, then updates mCurrentDir and its indicator, and
	 * invalidates the options menu so it is rebuilt.
	 */
	private void navigateDown(File newDir) {
		Bundle args = new Bundle();
		args.putString(ARG_START_DIR, newDir.getPath());
		getSupportLoaderManager().restartLoader(0, args, this);
		mCurrentDir = newDir;
		updateCurrentDirIndicator();
		invalidateOptionsMenu();
	}
	
}
