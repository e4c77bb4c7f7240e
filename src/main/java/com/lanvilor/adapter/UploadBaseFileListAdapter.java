/*
 * Keeps a list of upload rows from the app's uploads content provider in step with a ListView by
 * querying it again every 500 ms while active. setActive starts a Timer whose task calls Refrech,
 * which queries on a worker thread and rebuilds the rows on the UI thread, keeping one row per
 * title and reusing row maps by _id. Each row is a map of provider columns plus a cached icon
 * bitmap. bindView fills a generic row layout from that map, and getPreview queues image and movie
 * rows to PreviosFactory, whose single background thread swaps the icon for a MediaStore thumbnail
 * in the same shared map.
 */
package com.lanvilor.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.androidquery.AQuery;
import com.lanvilor.app.R;
import com.lanvilor.core.Utils;
import com.pribetro.provider.Uploads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("rawtypes")
public class UploadBaseFileListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	/**
	 * Map key that createBitmap sets to true for an image match and false for a video match.
	 */
	protected static final String IS_IMAGE = "is image";
	/**
	 * Rows shown by the adapter, in _id order; each refresh replaces them on the UI thread, and
	 * getView, bindView and subclasses read them.
	 */
	protected List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

	protected LayoutInflater mInflater;
	private String mFilter;
	private volatile Timer timer = null;
	/**
	 * Provider columns copied into each row map as strings; a missing column makes
	 * getColumnIndexOrThrow throw during the rebuild.
	 */
	protected static final String[] ColumnsString = { "_data", "title",
			"description"};
	/**
	 * Provider columns copied into each row map as Long values, which is why readers cast them
	 * with (Long).
	 */
	protected static final String[] ColumnsLong = { "_id", "file_id",
		"total_bytes", "visibility",
		"allowed_network_types", "allow_roaming",
		"control", "parent", "status"};
	/**
	 * Map key holding the row's bitmap, first a file-type icon and later possibly a MediaStore
	 * thumbnail.
	 */
	private static final String DRAWABLE = "DRAWABLE";
	protected Activity mActivity;

	public UploadBaseFileListAdapter(Activity context, String filter) {
		this.mFilter = filter;
		this.mActivity = context;
		mInflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Starts or stops the periodic refresh of the list.
	 *
	 * @param active
	 */
	public void setActive(boolean active) {
		Log.e(this.getClass().getSimpleName(), "setActive "+ active);
		// Stopping cancels the Timer and drops it, so the next activation creates a new one, since
		// a cancelled Timer cannot schedule again.
		if (!active) {

			if (timer != null) {
				synchronized (timer) {
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
				}
			}

		} else {
			if (timer == null)
				timer = new Timer();

			// The task runs at once and then every 500 ms; each call with true adds another such
			// task to the current Timer.
			synchronized (timer) {
				if (timer != null)
					timer.schedule(new TimerTask() {
						@Override
						public void run() {
							Refrech();
						}
					}, 0, 500);
			}
		}

	}

	public void setProgress(String filename, long bytessofar, long allbytes) {
		
		
	}

	@Override
	protected void finalize() throws Throwable {
		try{
			timer.cancel();
			clearList();
		}catch (Exception e) {
		}
		super.finalize();
	}

	/**
	 * Stops refreshing and empties both the rows and their maps, so the list shows nothing until a
	 * later refresh.
	 */
	public void cancel() {
		setActive(false);
		clearList();
	}
	
	/**
	 * Empties each row map before dropping it, which also drops any cached bitmap the map holds.
	 */
	private void clearList(){
		for (Map<String, Object> map : list)
			map.clear();
		list.clear();
	}

	/**
	 * Set while a rebuild runs on the UI thread, and a rebuild that finds it set is skipped; it is
	 * static, so every instance of this adapter and its subclasses shares it.
	 */
	private static volatile boolean isRunActive = false;

	/**
	 * Queries the provider off the UI thread with the constructor's filter, sorted by _id, and
	 * then hands the cursor to the UI thread so that list is changed only there.
	 */
	protected void Refrech() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					Uri uri = Uploads.Impl.getContentUri(mActivity.getPackageName());
					final Cursor cursor = mActivity.getContentResolver().query(uri, null, mFilter,null,"_id");
					
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isRunActive) {
								isRunActive = true;
								try {
									int i ;
									ArrayList<Map<String, Object>> tempList=new ArrayList<Map<String,Object>>();
									{
										HashMap<String, Integer> columnIndex = new HashMap<String, Integer>();
										for (String column : ColumnsString)
											columnIndex.put(column,
													cursor.getColumnIndexOrThrow(column));
										for (String column : ColumnsLong)
											columnIndex.put(column,
													cursor.getColumnIndexOrThrow(column));
		
										// Walks rows in ascending _id order, so when several rows
										// share a title, the one with the lowest _id is kept.
										cursor.moveToFirst();
										while (!cursor.isAfterLast()) {
											Map<String, Object> item = null;
											long _id = cursor.getLong(columnIndex
													.get("_id"));
											
											String title = cursor.getString(columnIndex
													.get("title"));
											Iterator<Map<String, Object>> mi = tempList
													.iterator();
											{//если условия удовлетворены то избегаем
												boolean contains = false;
												while (mi.hasNext()&&!contains) 
													contains=TextUtils.equals((String) mi.next().get("title"), title);
												if (contains){
													cursor.moveToNext();
													continue ;
												}
											}
											
											// Finds the old map with the same _id and takes it out
											// of list, so the later clearList does not wipe it and
											// its cached bitmap survives the refresh.
											for (i = list.size()-1; i >=0 ; i--) {
												Map<String, Object> map = list.get(i);
												if ((map != null)&&//если таже запись тогда
														(((Long)map.get("_id"))==_id)){
													list.remove(i);
													item=map;
													break;
												}
											}
											// Rows that are new since the last refresh get a fresh
											// map.
											if (item==null)
												item = new HashMap<String, Object>();
											for (String column : ColumnsString)
												item.put(column, cursor.getString(columnIndex
														.get(column)));
											for (String column : ColumnsLong)
												item.put(column, cursor.getLong(columnIndex
														.get(column)));
											tempList.add(item);
											cursor.moveToNext();
										}
									}
									// Clears the maps still in list, which belong to rows no
									// longer returned, and then installs the new rows.
									clearList();
									list.addAll(tempList);
									tempList.clear();
								    	notifyDataSetChanged();
									cursor.close();
								} finally {
									isRunActive = false;
								}
							}
						}

					});
				} catch (IllegalArgumentException ex) {
					// These failures only log, and the list keeps its previous rows until the next
					// timer tick.
					Log.e("", mFilter);
					ex.printStackTrace();
				} catch (SQLiteException e) {
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, not provider _id values.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_filelist, parent, false);
		}
		// The list can shrink between getCount and this call because refreshes replace it, so an
		// out-of-range position gets an empty View instead of a bound row.
		if (list.size() <= position) {
			convertView=new View(mActivity);
		}else bindView(position, convertView);
		
		return convertView;
	}

	
	/**
	 * Resets every widget that a subclass may change, because recycled rows keep the state of
	 * their previous item.
	 */
	protected synchronized void bindView(int position, View v ) {

		AQuery aq=new AQuery(v);

		Map<String, Object> item = list.get(position);
		aq.id(R.id.textViewProgress).invisible();
		aq.id(R.id.baseLayout).
			backgroundColor(Color.WHITE);
		aq.id(R.id.textView1).text(((String)item.get("title")));
		aq.id(R.id.textView2).text("");
		aq.id(R.id.progressBar1).gone();
		aq.id(R.id.imageView2).gone();
		aq.id(R.id.checkmark).gone();
		aq.id(R.id.imageDeleteFile).invisible();
		aq.id(R.id.imageView1).image(getPreview(item));

	}

	/**
	 * Returns the cached bitmap if there is one. Otherwise it picks an icon by the lower-cased
	 * file extension of the title, falls back to scfile_unk, caches the icon, and queues image or
	 * movie rows for a thumbnail.
	 */
	protected Bitmap getPreview(Map<String, Object> item) {
		Bitmap bitmap=null;
		if (item.containsKey(DRAWABLE))
			bitmap=(Bitmap) item.get(DRAWABLE);
		else {
			String fileExtension=Utils.fileGetExtension((String)item.get("title"));
			String sfileExt=null;
			if (fileExtension!=null){
				sfileExt=fileExtension.toLowerCase();
			}
				
			Integer fileExtToResId = Utils.fileExtToResId(false).get(sfileExt);
			if (fileExtToResId==null)
				fileExtToResId=R.drawable.scfile_unk;
			bitmap = BitmapFactory.decodeResource(mActivity.getResources(), fileExtToResId);
			item.put(DRAWABLE, bitmap);
			if ((fileExtToResId==R.drawable.scfile_image)||
					(fileExtToResId==R.drawable.scfile_movie)){
				UploadBaseFileListAdapter.PreviosFactory.Add(item,mActivity);
			}
			// Reads the map again, so a thumbnail the worker thread has already stored is returned
			// instead of the icon.
			bitmap=(Bitmap)item.get(DRAWABLE);
		}
		return bitmap;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {

	}

	/**
	 * Static queue shared by all adapters: Add appends a row map and starts the worker if none is
	 * running.
	 */
	static class PreviosFactory {
		private static volatile List<Map<String, Object>> aList = new ArrayList<Map<String, Object>>();
		/**
		 * True while no worker thread runs; the worker clears it on start and sets it back once
		 * the queue is empty.
		 */
		private static volatile boolean createBitmapThreadNotActived = true;

		public static void Add(Map<String, Object> item,
				Activity activity) {
			synchronized (aList) {
				aList.add(item);
			}
			createBitmapThread(activity);

		}

		private static void createBitmapThread(final Activity activity) {
			if (createBitmapThreadNotActived) {
				createBitmapThreadNotActived = false;
				new Thread(new Runnable() {
					public void run() {
						// Moves queued maps into a private list under the lock, so Add never waits
						// while thumbnails load.
						List<Map<String, Object>> pending = new ArrayList<Map<String, Object>>();

						synchronized (aList) {
							pending.addAll(aList);
							aList.clear();
						}
						while (pending.size() > 0) {
							Map<String, Object> map = pending.get(0);
							// Locks the row map while its entries are written.
							synchronized (map) {
								// On OutOfMemoryError the rest of this batch is dropped, but maps
								// queued afterwards are still processed.
								if (!createBitmap(map, activity))
									pending.clear();
							}
							pending.remove(0);
							// Picks up maps added while this one was loading, so the loop ends
							// only when the queue is empty.
							synchronized (aList) {
								pending.addAll(aList);
								aList.clear();
							}
						}
						createBitmapThreadNotActived = true;

					}
				}).start();
			}

		}

		/**
		 * Looks up the row's _data path in MediaStore images, then in videos, and stores the first
		 * match's micro thumbnail under DRAWABLE. It returns false only on OutOfMemoryError; other
		 * exceptions are logged and count as done.
		 */
		private static boolean createBitmap(Map<String, Object> item,
				Activity activity) {
			try {
				String[] proj = { MediaStore.Images.Media._ID };
				Cursor thumbCursor;
				Bitmap bitmap=null;
				// The path goes in as a selection argument, so quotes in it need no escaping.
				String[] selectionArgs = { String.valueOf((String) item.get("_data")) };
				
				thumbCursor = activity.managedQuery(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI, proj,
						"\"" + MediaStore.Images.Media.DATA + "\" = ?", selectionArgs, null);
				if (thumbCursor.getCount() > 0) {
					thumbCursor.moveToFirst();
					bitmap = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(),
							 thumbCursor.getLong(thumbCursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)),
							MediaStore.Images.Thumbnails.MICRO_KIND, null);
					item.put(IS_IMAGE, true);
				} else {
					 thumbCursor = activity.managedQuery(
							MediaStore.Video.Media.EXTERNAL_CONTENT_URI, proj,
							"\"" + MediaStore.Images.Media.DATA + "\" = ?", selectionArgs, null);
					if (thumbCursor.getCount() > 0) {
						thumbCursor.moveToFirst();
						bitmap = MediaStore.Video.Thumbnails.getThumbnail(activity.getContentResolver(),
								thumbCursor.getLong(thumbCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)),
								MediaStore.Video.Thumbnails.MICRO_KIND, null);
						item.put(IS_IMAGE, false);
					}
				}
				if (bitmap != null) {
					Log.e("", "createScaledBitmap != null");
					item.put(DRAWABLE, bitmap);
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}catch (OutOfMemoryError err) {
				err.printStackTrace();
				return false;
			}

			return true;
		}

		/**
		 * Quotes a string as an SQL literal by doubling single quotes; for example, it's becomes
		 * 'it''s'.
		 */
		private String sqlString(String str) {
			str = str.replaceAll("'", "''");
			return ("'").concat(str).concat("'");
		}
	};
}
