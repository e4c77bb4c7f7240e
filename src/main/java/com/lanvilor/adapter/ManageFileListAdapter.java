/*
 * Lists uploads that are not camera uploads, not marked deleted and not successful, and lets the
 * user check rows and mark them deleted. Each row is a map from the base adapter's list, with its
 * check flag kept under the CHECKED key. Every redraw enables the activity's Delete menu item only
 * while at least one row is checked. Deleting sets the deleted column to 1 through the uploads
 * content provider instead of removing rows, then calls Refrech.
 */
package com.lanvilor.adapter;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.lanvilor.ManageFileListActivity;
import com.lanvilor.app.R;
import com.pribetro.app.UploadManager;
import com.pribetro.provider.Uploads;

import java.util.Map;

public class ManageFileListAdapter extends UploadBaseFileListAdapter implements AdapterView.OnItemClickListener {
	
	private static final String CHECKED = "CHECKED";
	
	public ManageFileListAdapter(ManageFileListActivity activity) {
		// Row filter for the base adapter: camera = '0', deleted other than '1', and the
		// provider's not-successful condition.
		super(activity, new StringBuilder("camera = '0' AND deleted<>'1' AND (")
		        .append(Uploads.Impl.SQLNotStatusSuccess).append(")").toString());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// Flips the clicked row's flag; the redraw also updates the Delete menu item.
		setChecked(position, ! isChecked(position));
		notifyDataSetChanged();
	}
	
	@Override
    public void notifyDataSetChanged()
	{
	    super.notifyDataSetChanged();
        setMenuEnabled(isOneChecked());
	}
	
    private void setMenuEnabled(boolean isOneChecked)
    {
        // The menu may not exist yet, so the item is only touched once the activity has set mMenu.
        if (((ManageFileListActivity) mActivity).mMenu != null){
            ((ManageFileListActivity) mActivity).mMenu.findItem(R.id.menu_Delete).setEnabled(isOneChecked);
        }
    }

	@Override
	protected synchronized void bindView(int position, View v) {
		super.bindView(position, v);
		
		AQuery aq = new AQuery(v);
		if(isChecked(position)) {
			aq.id(R.id.checkmark).visible().image(R.drawable.btn_check_on_normal_holo_light);
			aq.id(R.id.baseLayout).background(R.drawable.list_selected_holo);
		} else {
			aq.id(R.id.checkmark).visible().image(R.drawable.btn_check_off_normal_holo_light);
			aq.id(R.id.baseLayout).background(R.drawable.conversation_unread_selector);
		}
	}

	private void setChecked(int position, boolean isChecked) {
		Map<String, Object> item = list.get(position);
		item.put(CHECKED, isChecked);
	}
	
	private boolean isOneChecked() {
		for(Map<String, Object> map:list) {
			try {
			// A row never read by isChecked has no CHECKED entry; unboxing that null throws
			// NullPointerException, which is caught and counted as unchecked.
			if((Boolean) map.get(CHECKED))
			    return true;
			}
			catch (NullPointerException e){
				// item has no checked flag yet
			}
		}
		return false;
	}
	
	private boolean isChecked(int position) {
		Map<String, Object> item = list.get(position);
		return isChecked(item);
	}
	
	private boolean isChecked(Map<String, Object> item) {
		// A missing flag is stored as false on first read, so later reads and isOneChecked find a
		// real value.
		if(!item.containsKey(CHECKED)) {
			item.put(CHECKED, false);
		}
		return (Boolean)item.get(CHECKED);
	}

	public void Delete() {
		StringBuilder where = new StringBuilder();
		for(int i = 0; i < list.size(); i ++)
		{
			Map<String, Object> item = list.get(i);
			if (isChecked(item))
			{
				// Builds one OR clause over the checked ids, e.g. ids 4 and 9 give _id = '4' OR
				// _id = '9'.
				if(where.length() != 0) {
					where.append(" OR ");
				}
				where.append("_id").append(" = '").append((Long)item.get("_id")).append("'");
				
				// When a checked row has status 193 and another row follows it, that next row is
				// paused through UploadManager and its local status is also set to 193.
				if ( ((Long)item.get("status")).longValue() == 193L 
				        && ((i + 1) < list.size()) )
				{
				    UploadManager.getInstance(mActivity).pause((Long)list.get(i+1).get("_id"));
				    list.get(i + 1).put("status", 193L);
				}
			}
		}
		
		if(where.length() != 0) {
			StringBuilder whereTemp = new StringBuilder("_id").append(" IN ( ").append(where).append(" ) ");
			
			Log.e("", "where = "+ whereTemp.toString());
		    ContentResolver resolver = mActivity.getContentResolver();
            ContentValues values = new ContentValues();
            values.put("deleted", "1");

            // Marks matched rows deleted=1 rather than removing them, so they no longer match the
            // constructor's deleted<>'1' filter.
            resolver.update(Uploads.Impl.getContentUri(mActivity.getPackageName()), 
                   values,
                   where.toString(), new String[0]);
		    Refrech();
		    setMenuEnabled(false);
		}
		
	}

	public void DelAll() {
        ContentResolver resolver = mActivity.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("deleted", "1");

        // Marks every non-camera upload that is not successful as deleted, whatever is checked,
        // then closes the activity.
        resolver.update(Uploads.Impl.getContentUri(mActivity.getPackageName()), 
               values,
               new StringBuilder(Uploads.Impl.SQLNotStatusSuccess)
               .append(" AND ")
               .append("camera")
               .append(" = '0' ")
               .toString(), 
               new String[0]);
		Refrech();
		mActivity.finish();
	}



}
