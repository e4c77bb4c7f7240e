/*
 * Shows the camera uploads' progress panel: which upload is running, and its status, bytes and
 * percent, with pause/resume and skip buttons. The grid rows show thumbnails only. Every setupGrid
 * call scans the base class's shared list for the first item in status 192 or 193. That item is
 * remembered in mLoadingItem and drawn into the panel view given through setView. setProgress
 * writes byte counts into the matching item's map, and bindState reads them on the next refresh.
 * Button clicks call UploadManager and then Refrech, which redraws the panel on the UI thread.
 */
package com.lanvilor.adapter;

import android.app.Activity;
import android.text.format.Formatter;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.lanvilor.AppPreferenceActivity;
import com.lanvilor.app.R;
import com.pribetro.app.UploadManager;
import com.pribetro.provider.Uploads;

import java.util.Map;

/**
 * Grid adapter whose progress panel lives in a separate view (mView) rather than in the rows, so
 * the panel is only drawn when setView has supplied one.
 */
public class UploadingCameraGridAdapter extends UploadBaseFileListAdapter {
    private View mView;
    /**
     * The upload shown in the panel. setProgress, setupGrid and the click listeners all reassign
     * or read this, so it always points at whichever item was chosen last.
     */
    private Map<String, Object> mLoadingItem = null;
    /**
     * Map keys under which setProgress stores byte counts inside a list item, so they travel with
     * that item until bindState reads them.
     */
    private static final String ALL_BYTES = "allBytes";
    private static final String BYTES_SO_FAR ="bytesSoFar";


    public UploadingCameraGridAdapter(Activity activity) {
        // Selection handed to the base adapter: camera rows that are not deleted and whose status
        // compares below '200' or above '300' as quoted strings.
        super(activity, "camera" + " = '1' " + " AND " + "deleted" + "<>'1' AND (" + "status" + "<'200' OR " + "status"
                + ">'300')");
        // Draws the panel immediately, but getView() is mView, which still holds its initial null
        // here unless setView has already run.
        setupGrid();
    }

    @Override
    public void setProgress(String filename, long bytessofar, long allbytes) {
        mLoadingItem = null;
        for (Map<String, Object> map : list) {
            if (map.get("_data").equals(filename)) {
                mLoadingItem = map;
                break;
            }
        }

        if (mLoadingItem != null) {
            mLoadingItem.put(BYTES_SO_FAR, bytessofar);
            mLoadingItem.put(ALL_BYTES, allbytes);
        }
    }

    @Override
    protected void Refrech() {
        if (AppPreferenceActivity.getCameraUploadState(mActivity)) {
            super.Refrech();
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupGrid();

                }
            });
        }
    }

    private void setupGrid() {
        // Without a panel view nothing is drawn.
        if (getView() != null) {
            AQuery aq = new AQuery(getView());
            // An empty list hides the panel.
            if(!(list.size() > 0)){
                aq.id(R.id.layout_progress).gone();
            }else{
                // pick the item that is currently uploading (192) or paused (193)
                mLoadingItem = null;
                for (Map<String, Object> map : list) {
                    if ((Long) map.get("status") == 192L
                            || (Long) map.get("status") == 193L){
                        mLoadingItem = map;
                        break;
                    }
                }
                if (mLoadingItem!=null){
                    aq.id(R.id.layout_progress).visible();
                    aq.id(R.id.textView1).text((String) mLoadingItem.get("title"));
                    // Status text is cleared and the bar hidden before bindState, so states that
                    // set neither leave them blank.
                    aq.id(R.id.textView2).text("");
                    aq.id(R.id.progressBar1).gone();
                    aq.id(R.id.imageView1).image(getPreview(mLoadingItem));
                    bindState(mLoadingItem);
                }
                else{
                    aq.id(R.id.layout_progress).gone();
                }
            }
        }
    }

    /**
     * Converts the dp size to pixels with rounding, e.g. 100 dp at density 2.0 gives (int)(200.0 +
     * 0.5) = 200, and 63 dp at 1.5 gives (int)(94.5 + 0.5) = 95.
     */
    protected int getImageWidthPx() {
        float scale = mActivity.getResources().getDisplayMetrics().density;
        return (int) (getImageWidthDp() * scale + 0.5);
    }

    protected int getImageHeightPx() {
        float scale = mActivity.getResources().getDisplayMetrics().density;
        return (int) (getImageHeightDp() * scale + 0.5);
    }

    protected int getImageWidthDp() {
        return 100;
    }

    protected int getImageHeightDp() {
        return 63;
    }

    /**
     * Set by the pause button and read by bindState. While true, an item still reported as running
     * (192) is paused again on the next bind.
     */
    boolean uploadPaused = false;
	private View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (mLoadingItem != null) {
                    // A control value of 1 means the item is already paused by the user, so the
                    // same button resumes it; any other value pauses it.
                    if ((Long) mLoadingItem.get("control") == 1L) {
                        UploadManager.getInstance(mActivity).resume((Long) mLoadingItem.get("_id"));
                        uploadPaused = false;
                    } else {
                        UploadManager.getInstance(mActivity).pause((Long) mLoadingItem.get("_id"));
                        uploadPaused = true;
                    }
                    Refrech();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                if (mLoadingItem != null) {
                    // Skips the current upload by removing it through UploadManager, then
                    // refreshes so the next 192/193 item takes the panel.
                    UploadManager.getInstance(mActivity).cleanForId((Long) mLoadingItem.get("_id"));
                    Refrech();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

	private void bindState(Map<String, Object> item) {
	    // Byte counts default to 0 when setProgress has not yet recorded any for this item, so the
	    // text reads zero over zero and the percent is skipped.
	    long bytessofar = 0L;
	    long allbytes = 0L;
	    try {
    	    if (item.containsKey(BYTES_SO_FAR)) {
    	        bytessofar = (Long) item.get(BYTES_SO_FAR);
    	    }
    	    if (item.containsKey(ALL_BYTES)) {
    	        allbytes = (Long) item.get(ALL_BYTES);
    	    }
    
    	    AQuery aq = new AQuery(getView());
    	    long status = (Long) item.get("status");
    	    // A user pause (control 1) overrides the status. The panel shows reload and skip
    	    // buttons and the paused text whatever the status is.
    	    if ((Long) mLoadingItem.get("control") == 1L) {
    	        aq.id(R.id.imageView3).image(R.drawable.button_reload).visible()
    	                .clicked(pauseClickListener);
    	        aq.id(R.id.imageView2).image(R.drawable.button_next).visible()
    	                .clicked(nextClickListener);
    	        aq.id(R.id.textView2).text(R.string.upploading_Pause);
    	    } else {
    	        switch ((int) status) {
    	            case 192:
    	                if (uploadPaused) {
    	                    // Re-issues the pause when the user paused but the status still reads
    	                    // running, then asks the adapter to redraw.
    	                    UploadManager.getInstance(mActivity).pause((Long) mLoadingItem.get("_id"));
    	                    notifyDataSetChanged();
    	                }
    	
    	                aq.id(R.id.imageView3).image(R.drawable.button_pause).visible()
    	                        .clicked(pauseClickListener);
    	                aq.id(R.id.imageView2).image(R.drawable.button_next).visible()
    	                        .clicked(nextClickListener);
    
    	                aq.id(R.id.textView2).text(
    	                        Formatter.formatShortFileSize(mActivity, bytessofar).concat("/").concat(Formatter.formatShortFileSize(mActivity, allbytes)));
    
    	                // Percent is integer math on longs, e.g. 512 of 2048 bytes gives 51200 /
    	                // 2048 = 25, shown as "25%". The check keeps a zero total from dividing.
    	                if (allbytes != 0) {
    	                    aq.id(R.id.textViewProgress).text(String.valueOf((int) ((bytessofar * 100) / allbytes)).concat("%")).visible();
    	                    aq.id(R.id.progressBar1).visible().getProgressBar().setProgress((int) ((bytessofar * 100) / allbytes));
    	                    // UPDATE PROGRESS BAR
    	                }
    	                break;
    	
    	            case 193:
    	                aq.id(R.id.imageView3).image(R.drawable.button_reload).visible()
    	                        .clicked(pauseClickListener);
    	                aq.id(R.id.imageView2).image(R.drawable.button_next).visible()
    	                        .clicked(nextClickListener);
    	                aq.id(R.id.textView2).text(R.string.upploading_Pause);
    	                break;
    	
    	            case Uploads.Impl.STATUS_SUCCESS:
    	                aq.id(R.id.textView2).text(R.string.uploading_upload_complete);
    	                break;
    	
    	            case 400:
    	                // Error statuses below tint the panel background and show a matching
    	                // message string, without changing the buttons.
    	                aq.id(R.id.baseLayout).backgroundColor(0xFFFFDDDD);
    	                aq.id(R.id.textView2).text(R.string.uploading_bad_reqest);
    	                break;
    	
    	            case 498:
    	                aq.id(R.id.baseLayout).backgroundColor(0xFFFFDDDD);
    	                aq.id(R.id.textView2).text(R.string.upload_service_error_free_space);
    	                break;
    	
    	            case 489:
    	            case 490:
    	                aq.id(R.id.baseLayout).backgroundColor(0xFFFFDDDD);
    	                aq.id(R.id.textView2).text(R.string.uploading_canceled);
    	                break;
    	
    	            case 491:
    	                aq.id(R.id.baseLayout).backgroundColor(0xFFFFDDDD);
    	                aq.id(R.id.textView2).text(R.string.uploading_networkerror);
    	                break;
    	
    	            case 492:
    	                aq.id(R.id.baseLayout).backgroundColor(0xFFFFDDDD);
    	                aq.id(R.id.textView2).text(R.string.uploading_fileerror);
    	                break;
    	
    	            case 495:
    	            case 496:
    	                aq.id(R.id.baseLayout).backgroundColor(0xFFFFDDDD);
    	                aq.id(R.id.textView2).text(R.string.uploading_networkerror);
    	                break;
    	
    	            case Uploads.Impl.STATUS_PENDING:
    	                aq.id(R.id.textView2).text(R.string.upploading_Connection);
    	                break;
    	
    	            case 195:
    	                aq.id(R.id.textView2).text(R.string.uploading_connection);
    	                break;
    	
    	            case 196:
    	                aq.id(R.id.textView2).text(R.string.uploading_Wifi);
    	                break;
    	        }
    	    }
	    } catch (NullPointerException ex) {
	        
	    }
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // Reuses the recycled row when given one, inflating the grid cell layout only the first
        // time.
        if (convertView == null) {
            v = mInflater.inflate(R.layout.widget_upload_picture_list_item, parent, false);
        } else {
            v = convertView;
        }

        // Positions past the end of the list return the view unbound, leaving the recycled row's
        // old content.
        if (position < list.size()) {
            bindView(position, v);
        }
		return v;
	}

    @Override
    protected synchronized void bindView(int position, View v) {
        Map<String, Object> item = list.get(position);

        AQuery aq = new AQuery(v);
        boolean isImage = false;
        // IS_IMAGE, from the base adapter, defaults to false, so items without the flag get the
        // video overlay.
        if (item.containsKey(IS_IMAGE)) {
            isImage = (Boolean) item.get(IS_IMAGE);
        }

        aq.id(R.id.imageView1).image(getPreview(item));

        if (isImage) {
            aq.id(R.id.video_thumb_left).visibility(View.INVISIBLE);
            aq.id(R.id.video_thumb_right).visibility(View.INVISIBLE);
        } else {
            aq.id(R.id.video_thumb_left).visibility(View.VISIBLE);
            aq.id(R.id.video_thumb_right).visibility(View.VISIBLE);
        }

        aq.id(R.id.background).visibility(View.INVISIBLE);
    }

    /**
     * Panel view used by setupGrid and bindState, separate from the per-position getView above.
     */
    public View getView() {
        return mView;
    }

    public void setView(View view) {
        this.mView = view;
    }

}
