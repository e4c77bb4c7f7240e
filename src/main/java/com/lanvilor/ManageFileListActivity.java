package com.lanvilor;

import android.os.Bundle;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvilor.adapter.ManageFileListAdapter;
import com.lanvilor.app.R;

/**
 * Lets the user check uploads that are not finished and remove them, or remove them all.
 */
public class ManageFileListActivity extends SherlockActivity {

	public Menu mMenu;
	private ManageFileListAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_manage_file_list);
		mAdapter = new ManageFileListAdapter(this);
		ListView listView = (ListView) findViewById(R.id.listView1);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(mAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mAdapter.setActive(true);
	}

	@Override
	protected void onPause() {
		mAdapter.setActive(false);
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.manage_file_list_menu, menu);
		mMenu = menu;
		mAdapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.menu_Delete) {
			mAdapter.Delete();
			return true;
		} else if (itemId == R.id.menu_delete_all) {
			mAdapter.DelAll();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
