/*
 * Binds a cursor of audio files to rows with a checkmark and keeps a multi-selection keyed by each
 * row's file path. bindView sets the path as the row's tag. Clicking the checkmark, whose tag is
 * the row view, toggles that path in the selection set, redraws the row and reports the new count
 * to the Callback. changeCursor looks up the path and size column indices for each new cursor, and
 * the selection can be saved to and restored from a Bundle.
 */
package com.lanvilor.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilor.app.R;
import com.lanvilor.core.Utils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class MultiSelectMusicChooserAdapter extends SimpleCursorAdapter implements View.OnClickListener
{
    /**
     * Key for the serialized HashSet of selected paths.
     */
    private static final String STATE_CHECKED_ITEMS = "checkedItems";

    private final Callback mCallback;
    /**
     * Holds file paths from the DATA column, not cursor positions, so a selection follows the file
     * rather than its row.
     */
    private final HashSet<String> mSelectedSet = new HashSet<String>();

    private String mActivatedItem;

    /**
     * Indices of the DATA and SIZE columns, set by getColumnIndices whenever changeCursor gets a
     * non-null cursor; bindView reads both.
     */
    private int mDataIdx;

    private int mSizeIdx;

    public interface Callback
    {
        public void onAdapterSelectedChanged(View itemView, boolean isChecked, int checkedCount);

        public boolean isChecked(int position);
    }

    public MultiSelectMusicChooserAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags,
                    Callback callback)
    {
        super(context, layout, c, from, to, flags);
        mCallback = callback;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor)
    {
        super.bindView(view, context, cursor);

        // isChecked looks up this path tag, so it must be set before the checks below.
        view.setTag(cursor.getString(mDataIdx));

        final TextView sizeText = (TextView) view.findViewById(R.id.textViewSize);

        String sizeStr = cursor.getString(mSizeIdx);

        // Sizes that parse as a number go through Utils.formatFileSize. Anything else is shown
        // raw, including null, since Long.parseLong throws NumberFormatException for it.
        try
        {
            sizeStr = Utils.formatFileSize(Long.parseLong(sizeStr));
            sizeText.setText(sizeStr);
        }
        catch (NumberFormatException e)
        {
            sizeText.setText(sizeStr);
        }

        final ImageView checkmark = (ImageView) view.findViewById(R.id.checkmark);
        // The checkmark carries its row so the single onClick handler can find which row was
        // tapped.
        checkmark.setTag(view);
        if (isChecked(view))
        {
            // Here the arrow background follows the Callback's per-position check, while
            // updateView uses the View's activated state.
            checkmark.setImageResource(R.drawable.btn_check_on_normal_holo_light);
            // Directly change background of list items
            if (mCallback.isChecked(cursor.getPosition()))
            {
                view.setBackgroundResource(R.drawable.list_arrow_selected_holo);
            }
            else
            {
                view.setBackgroundResource(R.drawable.list_selected_holo);
            }
        }
        else
        {
            checkmark.setImageResource(R.drawable.btn_check_off_normal_holo_light);
            // Directly change background of list items
            view.setBackgroundResource(R.drawable.conversation_unread_selector);
        }
        checkmark.setOnClickListener(this);
        view.setSelected(isChecked(view));
    }

    @Override
    public void changeCursor(Cursor c)
    {
        super.changeCursor(c);
        // Re-reads column indices for the new cursor; a null cursor leaves the previous indices in
        // place.
        getColumnIndices(c);
    }

    @Override
    public void onClick(View v)
    {
        // v is a checkmark whose tag is its row, set in bindView.
        View itemView = (View) v.getTag();
        toggleSelected(itemView);
        updateView(itemView);
    }

    private void getColumnIndices(Cursor cursor)
    {
        if (cursor != null)
        {
            mSizeIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
            mDataIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        }
    }

    public void onSaveInstanceState(Bundle outState)
    {
        // Stores the set itself; HashSet is Serializable, so the paths are saved as they are.
        outState.putSerializable(STATE_CHECKED_ITEMS, (Serializable) getSelectedSet());
    }

    public void loadState(Bundle savedInstanceState)
    {
        // Expects a Bundle written by onSaveInstanceState; the stored paths replace the current
        // selection and every row is redrawn.
        final Set<String> checkedset = getSelectedSet();
        checkedset.clear();
        for (final String path : (HashSet<String>) savedInstanceState.getSerializable(STATE_CHECKED_ITEMS))
        {
            checkedset.add(path);
        }
        notifyDataSetChanged();
    }

    /**
     * Toggle selected state of given {@link View}.
     */
    public void toggleSelected(View itemView)
    {
        updateSelected(itemView, !isChecked(itemView));
    }

    /**
     * Set activated state of given {@link View}.
     */
    public void setActivated(View itemView)
    {
        mActivatedItem = (String) itemView.getTag();
    }

    /**
     * Return set of currently selected target IDs.
     */
    public Set<String> getSelectedSet()
    {
        // Returns the live set, not a copy, so callers' changes alter the selection directly.
        return mSelectedSet;
    }

    /**
     * Clear any active selections.
     */
    public void clearSelection()
    {
        final Set<String> checkedset = getSelectedSet();
        if (checkedset.size() > 0)
        {
            checkedset.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Retain only selections that are contained in the given {@link Collection} of file paths.
     */
    public void retainSelection(Collection<String> retainedItems)
    {
        final Set<String> checkedset = getSelectedSet();
        if (checkedset.size() > 0)
        {
            // No redraw here, unlike clearSelection.
            checkedset.retainAll(retainedItems);
        }

    }

    public boolean isChecked(View itemView)
    {
        return getSelectedSet().contains(itemView.getTag());
    }

    public boolean isActivated(View itemView)
    {
        // Compares with the path last given to setActivated; this is unrelated to
        // View.isActivated, which updateView uses.
        return itemView.getTag().equals(mActivatedItem);
    }

    /**
     * Update the given {@link View} to reflect its current selected state.
     */
    private void updateSelected(View itemView, boolean newSelected)
    {
        if (newSelected)
        {
            mSelectedSet.add((String) itemView.getTag());
            // Only the selecting path redraws here; onClick calls updateView afterwards in both
            // directions.
            updateView(itemView);
        }
        else
        {
            mSelectedSet.remove(itemView.getTag());
        }

        if (mCallback != null)
        {
            mCallback.onAdapterSelectedChanged(itemView, newSelected, mSelectedSet.size());
        }
    }

    private void updateView(View itemView)
    {
        final ImageView checkmark = (ImageView) itemView.findViewById(R.id.checkmark);
        // Before Honeycomb the View has no activated state, so a selected row always gets the
        // plain selected background there.
        if (isChecked(itemView))
        {
            checkmark.setImageResource(R.drawable.btn_check_on_normal_holo_light);
            // Directly change background of list items
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            {
                if (itemView.isActivated())
                {
                    itemView.setBackgroundResource(R.drawable.list_arrow_selected_holo);
                }
                else
                {
                    itemView.setBackgroundResource(R.drawable.list_selected_holo);
                }
            }
            else
            {
                itemView.setBackgroundResource(R.drawable.list_selected_holo);
            }
        }
        else
        {
            checkmark.setImageResource(R.drawable.btn_check_off_normal_holo_light);
            // Directly change background of list items
            itemView.setBackgroundResource(R.drawable.conversation_unread_selector);
        }
    }

}
