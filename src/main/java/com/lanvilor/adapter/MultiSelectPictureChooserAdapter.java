/*
 * Binds a cursor of media rows to grid cells that show a thumbnail, left and right video strips
 * for non-pictures, and a checkmark with an overlay for selected rows. Each cell's root view is
 * tagged with the row's data path, and that path is the key held in the selection set. Clicks on
 * the image or the checkmark reach the root view through their own tag, toggle its path and redraw
 * the marks. Thumbnails come from a shared LruCache keyed by media kind and id. On a miss, a
 * placeholder icon is shown and a BitmapWorkerTask fetches the MediaStore mini thumbnail, caches
 * it and sets it if the view still shows the same key. The column indices used while binding are
 * read only in changeCursor.
 */
package com.lanvilor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.lanvilor.app.R;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.RejectedExecutionException;

public class MultiSelectPictureChooserAdapter extends SimpleCursorAdapter
        implements OnClickListener, OnLongClickListener {

    private static final int BACKGROUND_COLOR_UNCHECKED = 0xFFFFFF;
    private static final int BACKGROUND_COLOR_CHECKED = 0x33ADD6;

    /**
     * May be null; its single use in updateSelected is guarded.
     */
    private final Callback mCallback;
    /**
     * Column positions in the current cursor, set by getColumnIndices; they keep their old values
     * when changeCursor gets a null cursor.
     */
    private int mIdIdx;
    private int mDataIdx;
    private int mIsPictureIdx;

    /**
     * Read on the UI thread in loadBitmap and written from the worker thread after each successful
     * fetch.
     */
    LruCache<String, Bitmap> mMemoryCache;

    private static final String STATE_CHECKED_ITEMS =
            "checkedItems";

    /**
     * Holds data paths of selected rows rather than positions, so a selection stays with a file
     * across cursor changes. It is final, so restored state is copied into it instead of replacing
     * it.
     */
    private final HashSet<String> mSelectedSet =
            new HashSet<String>();

    /**
     * Path of the row last passed to setActivated; it is read only by isActivated.
     */
    private String mActivatedItem;

    /**
     * Called after every toggle with the row's root view, its new state and the size of the
     * selection after the change.
     */
    public interface Callback {
        void onAdapterSelectedChanged(View itemView, boolean isSelected, int checkedItemsCount);
    }

    public MultiSelectPictureChooserAdapter(Context context, int layout, Cursor c, String[] from,
            int[] to, int flags, Callback callback, LruCache<String, Bitmap> memoryCache) {
        super(context, layout, c, from, to, flags);
        mCallback = callback;
        mMemoryCache = memoryCache;
    }

    @Override
    public void bindView(View itemView, Context context, Cursor cursor) {
        // super fills the from/to mapped views first; the tags, listeners and marks below are set
        // on top of that.
        super.bindView(itemView, context, cursor);

        // The row's data path is the key that isChecked, isActivated and the selection set all
        // use.
        itemView.setTag(cursor.getString(mDataIdx));

        ImageView imageView = (ImageView) itemView.findViewById(R.id.imageView1);
        // The image and the checkmark carry the root view as their tag, so onClick and onLongClick
        // can reach the row from whichever child was touched.
        imageView.setTag(itemView);
        imageView.setOnClickListener(this);
        imageView.setOnLongClickListener(this);

        boolean isPicture = cursor.getShort(mIsPictureIdx) == 1;
        String key = getImageKey(cursor.getLong(mIdIdx), isPicture);

        // Stored under its own id so it does not clash with the root-view tag. A recycled view
        // gets the new key here, which is how a task still running for the old row sees that the
        // view has been reused.
        imageView.setTag(R.id.tag_picture_chooser_image_key, key);

        loadBitmap(cursor.getLong(mIdIdx), imageView, isPicture);

        ImageView imgLeft = (ImageView) itemView.findViewById(R.id.video_thumb_left);
        ImageView imgRight = (ImageView) itemView.findViewById(R.id.video_thumb_right);
        // Rows whose image column is not 1 are treated as videos and show the video strips.
        if (isPicture) {
            imgLeft.setVisibility(View.INVISIBLE);
            imgRight.setVisibility(View.INVISIBLE);
        } else {
            imgLeft.setVisibility(View.VISIBLE);
            imgRight.setVisibility(View.VISIBLE);
        }

        ImageView checkmark = (ImageView) itemView.findViewById(R.id.checkmark);
        checkmark.setTag(itemView);
        checkmark.setOnClickListener(this);
        checkmark.setOnLongClickListener(this);

        View darkOverlay = itemView.findViewById(R.id.background);
        darkOverlay.setTag(key);

        if (isChecked(itemView)) {
            checkmark.setVisibility(View.VISIBLE);
            darkOverlay.setVisibility(View.VISIBLE);
        } else {
            checkmark.setVisibility(View.INVISIBLE);
            darkOverlay.setVisibility(View.INVISIBLE);
        }

        // The view's selected state mirrors the checked state, so selectors in the layout can
        // react to it.
        itemView.setSelected(isChecked(itemView));
    }

    @Override
    public void changeCursor(Cursor cursor) {
        super.changeCursor(cursor);
        // Indices must come from the new cursor after super swaps it in. A cursor lacking _id,
        // _data or image makes getColumnIndexOrThrow throw.
        getColumnIndices(cursor);
    }

    public void onClick(View v) {
        View itemView = (View) v.getTag();
        toggleSelected(itemView);
        updateView(itemView);
    }

    /**
     * Same toggle as onClick; returning true consumes the long press so no normal click follows
     * it.
     */
    public boolean onLongClick(View v) {
        View itemView = (View) v.getTag();
        toggleSelected(itemView);
        updateView(itemView);
        return true;
    }

    private void getColumnIndices(Cursor cursor) {
        if (cursor != null) {
            mIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            mDataIdx = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);

            // "image" is not a MediaStore column, so the cursor must supply it, with 1 marking a
            // picture row.
            mIsPictureIdx = cursor.getColumnIndexOrThrow("image");
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_CHECKED_ITEMS, (Serializable)getSelectedSet());
    }


    /**
     * Requires a bundle holding the set written by onSaveInstanceState. The entries are copied
     * into the existing set, then every row is redrawn.
     */
    public void loadState(Bundle savedInstanceState) {
        Set<String> checkedset = getSelectedSet();
        checkedset.clear();
        for(String item : (HashSet<String>) savedInstanceState.getSerializable(STATE_CHECKED_ITEMS)) {
            checkedset.add(item);
        }
        notifyDataSetChanged();
    }

    public void toggleSelected(View itemView) {
        updateSelected(itemView, !isChecked(itemView));
    }

    /**
     * Only the path tag is kept, so the activated row is tracked by file rather than by view,
     * which can be recycled.
     */
    public void setActivated(View itemView) {
        mActivatedItem = (String) itemView.getTag();
    }

    public Set<String> getSelectedSet() {
        return mSelectedSet;
    }

    public void clearSelection() {
        Set<String> checkedset = getSelectedSet();
        if (checkedset.size() > 0) {
            checkedset.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Drops every selected path not found in collection. It does not notify the adapter, so
     * visible checkmarks change only when their rows are bound again.
     */
    public void retainSelection(Collection<String> collection) {
        Set<String> checkedset = getSelectedSet();
        if (checkedset.size() > 0) {
            checkedset.retainAll(collection);
        }
    }

    /**
     * A view without a tag is never checked.
     */
    public boolean isChecked(View itemView) {
        return getSelectedSet().contains(itemView.getTag());
    }

    public boolean isActivated(View itemView) {
        // The view must carry a non-null path tag, or equals is called on null.
        return itemView.getTag().equals(mActivatedItem);
    }

    /**
     * Adds or removes the path and reports the new count; for example, selecting a third row
     * reports 3. onClick and onLongClick redraw the row themselves after toggling.
     */
    private void updateSelected(View itemView, boolean selected) {
        if (selected) {
            mSelectedSet.add((String) itemView.getTag());
            updateView(itemView);
        } else {
            mSelectedSet.remove(itemView.getTag());
        }

        if (mCallback != null) {
            mCallback.onAdapterSelectedChanged(itemView, selected, mSelectedSet.size());
        }
    }

    /**
     * Uses the same visibility rule as the end of bindView, so a toggled row looks the same as a
     * freshly bound one.
     */
    private void updateView(View itemView) {
        ImageView checkmark = (ImageView) itemView.findViewById(R.id.checkmark);
        View darkOverlay = itemView.findViewById(R.id.background);

        if (isChecked(itemView)) {
            checkmark.setVisibility(View.VISIBLE);
            darkOverlay.setVisibility(View.VISIBLE);
        } else {
            checkmark.setVisibility(View.INVISIBLE);
            darkOverlay.setVisibility(View.INVISIBLE);
        }
    }

    private void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored under a key is kept; a later one for the same key is not put.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    private Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    private void loadBitmap(long id, ImageView imageView, boolean isPicture) {
        Log.e(getClass().getCanonicalName(), "loadBitmap");

        // Same key that bindView stored on the view, so the worker's reuse check compares like
        // with like.
        String key = getImageKey(id, isPicture);

        final Bitmap bitmap = getBitmapFromMemCache(key);
        if (bitmap != null) {
            Log.e(getClass().getCanonicalName(), "bitmap != null");
            imageView.setImageBitmap(bitmap);
            imageView.setScaleType(ScaleType.CENTER_CROP);
        } else {
            Log.e(getClass().getCanonicalName(), "bitmap == null");
            // Placeholder chosen by kind and fit-centered until the worker delivers a thumbnail.
            int resId = isPicture ? R.drawable.scfile_image : R.drawable.scfile_movie;
            imageView.setImageResource(resId);
            imageView.setScaleType(ScaleType.FIT_CENTER);

            BitmapWorkerTask task = new BitmapWorkerTask(imageView, isPicture);
            try {
                // If the executor refuses the task, the exception is swallowed and the placeholder
                // stays until the row is bound again.
                task.execute(id);
            } catch (RejectedExecutionException e) {
            }
        }
    }

    /**
     * For example, id 42 gives "image42" for a picture and "video42" for a video, so a picture and
     * a video with the same id get separate cache entries.
     */
    private String getImageKey(long id, boolean isPicture) {
        return new StringBuilder()
                .append(isPicture ? "image" : "video")
                .append(String.valueOf(id))
                .toString();
    }
    /**
     * Started once per cache miss; it loads a mini thumbnail off the UI thread and hands it to
     * onPostExecute.
     */
    class BitmapWorkerTask extends AsyncTask<Long, Void, Bitmap> {
        private ImageView mImageView;
        private boolean mIsImage;

        public BitmapWorkerTask(ImageView imageView, boolean isImage) {
            mImageView = imageView;
            mIsImage = isImage;
        }

        @Override
        protected Bitmap doInBackground(Long... ids) {
            String key = getImageKey(ids[0], mIsImage);

            Bitmap bitmap = null;

            // Checked before the fetch, so a view already bound to another row skips the work.
            if (isImageViewReused(key)) {
                return null;
            }

            // An OutOfMemoryError while decoding leaves bitmap null, so nothing is cached and the
            // placeholder stays.
            try {
                if (mIsImage) {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                            mContext.getContentResolver(),
                            ids[0], MediaStore.Images.Thumbnails.MINI_KIND, null);
                } else {
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(
                            mContext.getContentResolver(),
                            ids[0], MediaStore.Video.Thumbnails.MINI_KIND, null);
                }
            }
            catch (OutOfMemoryError error) {
            }

            // Checked again because the view can be rebound during the fetch; a stale bitmap is
            // then neither cached nor shown.
            if (isImageViewReused(key)) {
                return null;
            }

            if (bitmap != null) {
                addBitmapToMemoryCache(key, bitmap);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result means the view was reused or the fetch failed, and the placeholder
            // from loadBitmap is kept.
            if (bitmap != null) {
                mImageView.setImageBitmap(bitmap);
                mImageView.setScaleType(ScaleType.CENTER_CROP);
            }
        }

        // The view may have been recycled for another item while the thumbnail was loading
        private boolean isImageViewReused(String key) {
            // A missing key tag counts as reused.
            return mImageView.getTag(R.id.tag_picture_chooser_image_key) == null ||
                !mImageView.getTag(R.id.tag_picture_chooser_image_key).equals(key);
        }
    }
}
