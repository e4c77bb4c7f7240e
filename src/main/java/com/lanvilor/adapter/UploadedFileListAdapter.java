/*
 * Lists finished uploads by passing the base adapter a provider filter. It adds each row's file
 * date and size, opens an upload's file list on click, and can mark all listed uploads as deleted.
 */
package com.lanvilor.adapter;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.text.format.Formatter;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.lanvilor.FileListActivity;
import com.lanvilor.app.R;
import com.pribetro.provider.Uploads;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Map;

public class UploadedFileListAdapter extends UploadBaseFileListAdapter implements android.widget.AdapterView.OnItemClickListener{
	/**
	 * Filter: not deleted, successful, and control either not '1' or NULL; ClearAll reuses it, so
	 * it updates the same rows the list is built from.
	 */
	private static final String SQLThisCondition=new StringBuilder(Uploads.Impl.SQLNotDeleted)
		.append(" AND ").append(Uploads.Impl.SQLStatusSuccess)
		.append(" AND (").append("control").append("<>'")
		.append("1").append("' OR ").append("control")
		.append(" IS NULL )")
		.toString();
	
	public UploadedFileListAdapter(Activity context) {
		super(context,SQLThisCondition);
	}


	@Override
	protected synchronized void bindView(int position, View v) {
		super.bindView(position, v);
		AQuery aq=new AQuery(v);
		Map<String, Object> item = list.get(position);
		File f = new File((String)item.get("_data"));
		// The date is set only when the file still exists; otherwise the base class's empty text
		// stays.
		if (f.exists()) {
			SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy.MM.dd");
			String date= dateFormat.format(f.lastModified());
			aq.id(R.id.textView2).text(date);
		} 

		// The base refresh stores total_bytes as a Long, hence the cast.
		aq.id(R.id.textViewProgress).
			text(Formatter.formatShortFileSize(mActivity, 
					(Long)item.get("total_bytes"))).visible();

	}
	/**
	 * Opens FileListActivity for the clicked upload, passing its provider URI, parent and path,
	 * and then closes this activity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		String packageName=mActivity.getPackageName();
		Map<String, Object> item = list.get(position);
		long _id=(Long)item.get("_id");
		long _parent=(Long)item.get("parent");
		
		Intent intent;
		try{
			intent = new Intent(mActivity, FileListActivity.class)
			.setAction("com.lanvilor.FileListActivity.ACTION_VIEW_UPLOAD")
			.setData(ContentUris.withAppendedId(Uploads.Impl.getContentUri(packageName), _id))
			.putExtra("com.lanvilor.intent.extra.UPLOAD_DIR", _parent)
			.putExtra("com.lanvilor.intent.extra.FILE_INFO", (String)item.get("_data"))
			;
			
			
		}catch (Exception e) {
			// If building the first intent throws, the same intent is built again with
			// FLAG_ACTIVITY_NEW_TASK.
			intent = new Intent(mActivity, FileListActivity.class)
			.setAction("com.lanvilor.FileListActivity.ACTION_VIEW_UPLOAD")
			.setData(ContentUris.withAppendedId(Uploads.Impl.getContentUri(packageName), _id))
			.putExtra("com.lanvilor.intent.extra.UPLOAD_DIR", _parent)
			.putExtra("com.lanvilor.intent.extra.FILE_INFO", (String)item.get("_data"))
			.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mActivity.startActivity(intent);
		mActivity.finish();

	}

	/**
	 * Marks every row matching the filter as deleted, with no selection arguments, and then
	 * refreshes the list.
	 */
	public void ClearAll() {
		ContentResolver cr = mActivity.getContentResolver();
		ContentValues values = new ContentValues();
		values.put("deleted", "1");
		cr.update(Uploads.Impl.getContentUri(mActivity.getPackageName()),
				values, SQLThisCondition, new String[]{});
		Refrech();
		
	}
}
