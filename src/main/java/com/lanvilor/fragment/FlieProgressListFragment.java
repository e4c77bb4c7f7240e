/*
 * Lists uploads in progress using the adapter held by the base class. The view binds that adapter
 * to the list, sets an empty view and wires a start button that opens the media-type chooser for
 * the base class's mDirId. Each resume refreshes the adapter, marks it active, rebinds it and
 * hides the start button.
 */
package com.lanvilor.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.lanvilor.UploadingFragmentActivity;
import com.lanvilor.app.R;
import com.lanvilor.dialog.UploadMediaTypeChooserDialogFragment;

public class FlieProgressListFragment extends UploadingFragmentActivity.BaseProgressListFragment {

	public static FlieProgressListFragment newInstance() {
		return new FlieProgressListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e(getClass().getSimpleName(), "onCreateView");
		View v = inflater.inflate(R.layout.fragment_uploading_files_list, null);
		AQuery aq = new AQuery(v);
		// The same adapter serves as item-click handler; the empty view appears whenever it has no
		// rows.
		aq.id(R.id.listView1).adapter(getAdapter()).itemClicked(getAdapter())
				.getListView()
				.setEmptyView(aq.id(R.id.UpploadingEmptyView).getView());
		aq.id(R.id.FragmrntUploadingStartUploadButton).clicked(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Any exception from showing the dialog is caught, so the tap then does
						// nothing.
						try {
							UploadMediaTypeChooserDialogFragment.show(
									getFragmentManager(), mDirId);
						} catch (Exception e) {
						}
					}
				});
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Resume can run without a view; adapter calls are also skipped while it is null.
		if (getView() != null) {
			if (getAdapter() != null) {
				getAdapter().notifyDataSetChanged();
				getAdapter().setActive(true);
			}
			AQuery aq = new AQuery(getView());
			aq.id(R.id.listView1).adapter(getAdapter());
			Log.e("", "____________________  "+ mDirId);
			
			// Runs on every resume.
			aq.id(R.id.FragmrntUploadingStartUploadButton).gone();
				
		}
	}

}
