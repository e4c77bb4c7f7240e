/*
 * Lists non-camera uploads as rows, each drawing its own status, progress and pause/resume button.
 * Each bound row view and its button are tagged with its item map. The click listener and the
 * swipe gesture read that tag to know which upload to pause, resume or remove through
 * UploadManager. setProgress keeps a single file name and byte pair in adapter fields and posts a
 * redraw. bindView then shows those numbers on any row currently in status 192.
 */
package com.lanvilor.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.lanvilor.app.R;
import com.pribetro.app.UploadManager;
import com.pribetro.provider.Uploads;

import java.util.Map;

public class UploadingFileListAdapter extends UploadBaseFileListAdapter implements AdapterView.OnItemClickListener {

    /**
     * Set during bindView to the last row found paused, running, user-paused or matching the
     * progress file. It is used only to decide whether a pending row shows the connecting text.
     */
    private int loadingPosition = -1;
    /**
     * A single progress pair shared by the adapter, so every row bound in status 192 shows these
     * same numbers.
     */
    private long bytessofar;
    private long allbytes;
    private String filename;
    boolean uploadPaused = false;

    private View.OnClickListener pauseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            try {
                // the row's own upload, tagged on its button in bindView
                Map<String, Object> item = (Map<String, Object>) v.getTag();
                if (item != null) {
                    // Control 1 means the user paused it, so the button resumes; otherwise it
                    // pauses, and uploadPaused records which was done for bindView.
                    if ((Long) item.get("control") == 1L) {
                        UploadManager.getInstance(mActivity).resume((Long) item.get("_id"));
                        uploadPaused = false;
                    } else {
                        UploadManager.getInstance(mActivity).pause((Long) item.get("_id"));
                        uploadPaused = true;
                    }
                    Refrech();
                }
            } catch (IndexOutOfBoundsException ex) {
            }
        }
    };

    // swiping an item to the right by more than 75px removes it, unless it is uploading
    View.OnTouchListener gestureListener = new View.OnTouchListener() {
        private int padding = 0;
        private int initialx = 0;
        private int currentx = 0;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Tracks horizontal drag distance: DOWN sets the start x, MOVE updates the offset,
            // UP/CANCEL reset it. Negative offsets are clamped to 0, so only rightward drags move
            // the row.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                padding = 0;
                initialx = (int) event.getX();
                currentx = (int) event.getX();
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                currentx = (int) event.getX();
                padding = currentx - initialx;
            }
            if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                padding = 0;
                initialx = 0;
                currentx = 0;
            }
            if (padding < 0)
                padding = 0;
            if (v != null) {
                // For example, down at x=10 and move to x=90 gives 80 > 75. The offset snaps back
                // to 0 and the item is cleaned, except a running (192) upload, which is kept. An
                // item with no status is cleaned.
                if (padding > 75) {
                    padding = 0;
                    Map<String, Object> item = (Map<String, Object>) v.getTag();
                	if (item!=null) {
                		Object ostatus = item.get("status");
                		if (ostatus!=null) {
                		    long status = (Long) ostatus;
	                		switch ((int) status) {
	                		case 192:
	                			break;
	                		default:
	                			Object _id = item.get("_id");
	                            if (_id!=null)
	                                UploadManager.getInstance(mActivity).cleanForId((Long) _id);
	                            break;
	                		}
                		} else {
                			Object _id = item.get("_id");
                            if (_id!=null)
                                UploadManager.getInstance(mActivity).cleanForId((Long) _id);
                		}
                	}
                }
                // Indents the row by the drag offset so it follows the finger.
                v.setPadding(padding, 0, 0, 0);
            }
            // Returning true consumes every touch on the row.
            return true;
        }
    };

    public UploadingFileListAdapter(Activity activity) {
        // Selection for the base adapter: non-camera rows that are not deleted, combined with the
        // Uploads.Impl clause excluding successful ones.
        super(activity, "camera" + " = '0' AND " + "deleted" + "<>'1' AND (" + Uploads.Impl.SQLNotStatusSuccess + ")");
    }

    @Override
    public void setProgress(final String filename, final long bytessofar, final long allbytes) {
        for (Map<String, Object> map : list) {
            if (map.get("_data").equals(filename)) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        UploadingFileListAdapter.this.filename = filename;
                        UploadingFileListAdapter.this.bytessofar = bytessofar;
                        UploadingFileListAdapter.this.allbytes = allbytes;
                        notifyDataSetChanged();
                    }
                });
                break;
            }
        }
    }

    @Override
    protected synchronized void bindView(int position, View v) {
        // Base binding runs first. This method then overrides the status area, tags the row and
        // button for the listeners, and attaches the swipe handler.
        super.bindView(position, v);
        v.setOnTouchListener(gestureListener);
        AQuery aq = new AQuery(v);
        Map<String, Object> item = list.get(position);
        v.setTag(item);
        aq.id(R.id.imageView2).tag(item);

        aq.id(R.id.imageView2).enabled(true);

        // && binds before ||, so a row qualifies if it matches the non-empty progress file name or
        // is paused (193).
        if (!TextUtils.isEmpty(filename) && item.get("_data").equals(filename) || (Long) item.get("status") == 193L) {
            loadingPosition = position;
        }

        // Default text is the item's total size, replaced below for most states.
        aq.id(R.id.textView2).text(Formatter.formatShortFileSize(mActivity, (Long) item.get("total_bytes")));

        if ((Long) item.get("control") == 1L) {
            loadingPosition = position;
            aq.id(R.id.imageView2).image(R.drawable.button_reload).visible()
                    .clicked(pauseClickListener);
            aq.id(R.id.textView2).text(R.string.upploading_Pause);
        } else {
            long status = (Long) item.get("status");
            switch ((int) status) {
                case 192:
                    if (uploadPaused) {
                        UploadManager.getInstance(mActivity).pause((Long) item.get("_id"));
                        notifyDataSetChanged();
                    }
                    loadingPosition = position;
                    aq.id(R.id.imageView2).image(R.drawable.button_pause).visible()
                            .clicked(pauseClickListener);
                    aq.id(R.id.textView2).text(Formatter.formatShortFileSize(mActivity, bytessofar).concat("/").concat(Formatter.formatShortFileSize(mActivity, allbytes)));

                    if (allbytes != 0) {
                        // Clamped to 100, e.g. 2100 of 2000 bytes gives 210000 / 2000 = 105, shown
                        // as 100%. A zero total skips the percent.
                        int percent = (int) ((bytessofar * 100) / allbytes);
                        if (percent > 100)
                            percent = 100;
                        aq.id(R.id.textViewProgress).text(String.valueOf(percent).concat("%")).visible();
                        aq.id(R.id.progressBar1)
                                .visible()
                                .getProgressBar()
                                .setProgress(percent);
                    }
                    break;

                case 193:
                    loadingPosition = position;
                    aq.id(R.id.imageView2).image(R.drawable.button_reload).visible().clicked(pauseClickListener);
                    aq.id(R.id.textView2).text(R.string.upploading_Pause);
                    break;

                case Uploads.Impl.STATUS_SUCCESS:
                    aq.id(R.id.textView2).text(R.string.uploading_upload_complete);
                    break;

                case 400:
                    aq.id(R.id.baseLayout).backgroundColor(0xFFFFDDDD);
                    aq.id(R.id.textView2).text(R.string.uploading_bad_reqest);
                    setDeleteButtonVisible(position, aq);
                    break;

                case 489:
                case 490:
                    aq.id(R.id.baseLayout).backgroundColor(0xFFFFDDDD);
                    aq.id(R.id.textView2).text(R.string.uploading_canceled);
                    setDeleteButtonVisible(position, aq);
                    break;

                case 491:
                    aq.id(R.id.baseLayout).backgroundColor(0xFFFFDDDD);
                    aq.id(R.id.textView2).text(R.string.uploading_networkerror);
                    setDeleteButtonVisible(position, aq);
                    break;

                case 492:
                    aq.id(R.id.baseLayout).backgroundColor(0xFFFFDDDD);
                    aq.id(R.id.textView2).text(R.string.uploading_fileerror);
                    setDeleteButtonVisible(position, aq);
                    break;

                case 495:
                case 496:
                    aq.id(R.id.baseLayout).backgroundColor(0xFFFFDDDD);
                    aq.id(R.id.textView2).text(R.string.uploading_networkerror);
                    setDeleteButtonVisible(position, aq);
                    break;


                case Uploads.Impl.STATUS_PENDING:
                    // Only the row recorded as loading shows the connecting text. Other pending
                    // rows keep the total size.
                    if (loadingPosition == position)
                        aq.id(R.id.textView2).text(R.string.upploading_Connection);
                    break;

                case 195:
                    aq.id(R.id.textView2).text(R.string.uploading_connection);
                    break;

                case 196:
                    aq.id(R.id.textView2).text(R.string.uploading_Wifi);
                    break;

                case 498:
                    aq.id(R.id.baseLayout).backgroundColor(0xFFFFDDDD);
                    aq.id(R.id.textView2).text(R.string.upload_service_error_free_space);
                    setDeleteButtonVisible(position, aq);
                    break;
            }
        }
    }

    private void setDeleteButtonVisible(int position, AQuery aq) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
    }
}
