/*
 * Collects file-search criteria from a form and starts PublicFileListActivity with them as intent
 * extras. onCreate takes the parent folder id from saved state or from the launching intent, then
 * wires the category spinner and the search button to this activity. Picking a category rebuilds
 * the extension spinner from that category's string array. onClick reads every field into the
 * intent. The folder id survives recreation through onSaveInstanceState under the same
 * "currentDir" key.
 */
package com.lanvilor;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvilor.app.R;

public class SearchFormActivity extends SherlockFragmentActivity implements AdapterView.OnItemSelectedListener,
		View.OnClickListener {

	//value are resource ids of string array to be used for files extenions in different categories
	int [] mExtensions = {	R.array.public_search_category_any_extensions,
							R.array.public_search_category_android_extensions,
							R.array.public_search_category_audio_extensions,
							R.array.public_search_category_video_extensions,
							R.array.public_search_category_graphic_extensions,
							R.array.public_search_category_compressed_extensions,
							R.array.public_search_category_text_office_extensions,
							R.array.public_search_category_program_extensions,
							R.array.public_search_category_web_extensions,
							};

	//Values:  "atleast" - at least so x MBytes or "atmost" - at most so x MBytes
	String [] mSizeLimits = {"atleast", "atmost"};  
						
	Spinner mCategorySpinner;
	Spinner mExtensionSpinner;
	Button mSearchButton; 
	
	/**
	 * Stays -1 when neither saved state nor the launching intent supplies it.
	 */
	private long mCurrentDir; //file id of parent folder

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		updateExtensionSpinner(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// do nothing
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_form);
		this.setTitle(getString(R.string.public_search_title));
		
		// Saved state is checked first, so after recreation the stored value is used instead of
		// the original intent's.
		if (savedInstanceState != null) {
			mCurrentDir = savedInstanceState.getLong("currentDir", -1L);
		} else {
			mCurrentDir = getIntent().getLongExtra("currentDir", -1L);
		}
		
		mCategorySpinner = (Spinner) findViewById(R.id.search_category);
		mCategorySpinner.setOnItemSelectedListener(this);
		mExtensionSpinner = (Spinner) findViewById(R.id.search_extension);
		mSearchButton = (Button) findViewById(R.id.execute_public_search);
		mSearchButton.setOnClickListener(this);
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mCategorySpinner.setOnItemSelectedListener(null);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("currentDir", mCurrentDir);
		super.onSaveInstanceState(outState);
	}

	protected void updateExtensionSpinner (int selection) {
		// Position 0 hides the extension label and spinner; for example, position 2 loads the
		// audio extensions array and shows both.
		if (selection > 0) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
					mExtensions[selection], android.R.layout.simple_spinner_item);
			// Specify the layout to use when the list of choices appears
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			// Apply the adapter to the spinner
			mExtensionSpinner.setAdapter(adapter);
			findViewById(R.id.search_file_extension).setVisibility(View.VISIBLE);
			mExtensionSpinner.setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.search_file_extension).setVisibility(View.GONE);
			mExtensionSpinner.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if(v == mSearchButton) {
			Intent intent = new Intent(SearchFormActivity.this, PublicFileListActivity.class)
				.putExtra("startDir", mCurrentDir);

			intent.putExtra("keyword", 
					((EditText)findViewById(R.id.search_keyword)).getText().toString());

			// The category id comes from a second array indexed by the same position, and it is
			// sent only when a category other than the first is chosen.
			if (mCategorySpinner.getSelectedItemPosition()>0) {
				String [] categories = getResources().getStringArray(R.array.public_search_category_id);
				intent.putExtra("searchCategory", 
						categories[mCategorySpinner.getSelectedItemPosition()]);
			}
			// The extension is sent only if its spinner is shown and not on its first entry;
			// otherwise an empty string is sent, so the extra is always present.
			if(mExtensionSpinner.getVisibility() == View.VISIBLE && mExtensionSpinner.getSelectedItemPosition()>0) {
				intent.putExtra("searchExtention", (String)mExtensionSpinner.getSelectedItem());
			} else {
				intent.putExtra("searchExtention", "");
			}
			
			Spinner sizeLimitsSpinner = (Spinner) findViewById(R.id.search_size_limits);						
			intent.putExtra("sizeCriteria", 
					mSizeLimits[sizeLimitsSpinner.getSelectedItemPosition()]);
			EditText sizeLimit = (EditText)findViewById(R.id.search_size_limit);
			try { 
				
				// The typed text is passed only if it parses to a positive int: "20" gives "20",
				// while "0", "-5", blank or "abc" give "".
				intent.putExtra("sizeValue", Integer.parseInt(sizeLimit.getText().toString()) > 0 ? sizeLimit.getText().toString() : "");
			} catch (NumberFormatException e) {
				intent.putExtra("sizeValue", "");
			}
			intent.putExtra("sortOrder", 
					((RadioButton)findViewById(R.id.search_sort_order_desc)).isChecked() ? 1:-1);
			intent.putExtra("sortType", 
					(((Spinner)findViewById(R.id.search_sort_type)).getSelectedItemPosition()+1));
			startActivity(intent);
		}
	}
	
}
