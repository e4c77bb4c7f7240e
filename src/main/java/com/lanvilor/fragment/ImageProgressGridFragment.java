/*
 * Shows camera image uploads in a grid backed by the base class's mAdapter. setupAdapter binds the
 * adapter, hides the progress layout and passes the root view to the adapter. It runs when the
 * view is created and again on each resume. It does nothing until both view and adapter exist.
 */
package com.lanvilor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.lanvilor.AppPreferenceActivity;
import com.lanvilor.UploadingFragmentActivity;
import com.lanvilor.adapter.UploadingCameraGridAdapter;
import com.lanvilor.app.R;

public class ImageProgressGridFragment  extends  UploadingFragmentActivity.BaseProgressListFragment{

	public static ImageProgressGridFragment newInstance() {
		return new ImageProgressGridFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_uploading_images_grid, null);
		setupAdapter(v);
	    // With camera upload on, the empty text reports everything uploaded and the button is
	    // hidden. Otherwise the button uses the host activity's listener, so the host must be an
	    // UploadingFragmentActivity.
	    if (AppPreferenceActivity.getCameraUploadState(getActivity())) {
	    	AQuery q = new AQuery(v);
	    	q.id(R.id.emptyTextView).text(R.string.already_uploaded);
	    	q.id(R.id.button1).gone();
	    } else {
	    	new AQuery(v).id(R.id.button1).visible().enabled(true).clicked(((UploadingFragmentActivity)getActivity()).listener);
	    }
	    
		return v;
	}

	@Override
	public void setupAdapter(View v) {
		// Skipped when either is null, leaving the progress layout shown.
		if (v != null && this.mAdapter != null) {
			AQuery aq = new AQuery(v);
			aq.id(R.id.layout_progress).gone();
			aq.id(R.id.gridView1).adapter(mAdapter).getGridView()
					.setEmptyView(aq.id(R.id.UpploadingEmptyView).getView());
			((UploadingCameraGridAdapter) mAdapter).setView(v);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Binds again in case the adapter was set after the view was created.
		setupAdapter(getView());
	}
}
