/*
 * Shows one directory's name, date and size, plus a shared or plain-folder icon, all read from a
 * Bundle of extras, and adds the directory menu to the options menu. newInstance stores that
 * Bundle as the fragment arguments. onSaveInstanceState writes the arguments back under "extras",
 * and onCreateView reads that saved copy first, so a recreated fragment shows the same values.
 */
package com.lanvilor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.lanvilor.app.R;

public class DirectoryDetailsFragment extends SherlockFragment {

	public static DirectoryDetailsFragment newInstance(Bundle extras) {
		DirectoryDetailsFragment fragment = new DirectoryDetailsFragment();
		fragment.setArguments(extras);
		return fragment;
	}

	/**
	 * Returns 0 when "dirId" is absent; arguments must already be set, as newInstance does.
	 */
	public long getShownId() {
		return getArguments().getLong("dirId", 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A saved state wins over the arguments; if the chosen Bundle is null no view is created.
		Bundle extras = savedInstanceState != null ? savedInstanceState.getBundle("extras") : getArguments();
		if (extras == null) {
			return null;
		}
		
		View rootView = inflater.inflate(R.layout.fragment_directory_info, container, false);
		TextView textViewDirTitle = (TextView) rootView.findViewById(R.id.textViewDirTitle);
		TextView textViewDirDate = (TextView) rootView.findViewById(R.id.textViewDirDate);
		TextView textViewDirSize = (TextView) rootView.findViewById(R.id.textViewDirSize);
		textViewDirTitle.setText(extras.getString("dirName"));
		// String concatenation prints the date's toString, or " null" if "dirDate" is missing.
		textViewDirDate.setText(" " + extras.getSerializable("dirDate"));
		// A missing "dirSize" reads as 0 and shows as " 0".
		textViewDirSize.setText(" " + String.valueOf(extras.getLong("dirSize")));
		ImageView imageView = (ImageView) rootView.findViewById(R.id.imageView1);
        imageView.setVisibility(View.VISIBLE);
	    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    // A missing "dirShared" reads as false, giving the plain directory icon.
	    if(extras.getBoolean("dirShared")){
	    	imageView.setImageDrawable(getResources().getDrawable(R.drawable.scfile_preview_public));
	    }else{
	        imageView.setImageDrawable(getResources().getDrawable(R.drawable.scfile_preview_dir));
	    }
		return rootView;
	}
	@Override
	public void onSaveInstanceState(android.os.Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBundle("extras", getArguments());
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.directory_menu, menu);
	}
}
