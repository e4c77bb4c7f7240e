/*
 * Shows a directory listing of File objects, with a checkmark on each row for multiple selection.
 * The selection is a set of File objects rather than positions, so it survives reordering. Each
 * row view carries its File as its plain tag and its ViewHolder under R.id.tag_viewholder, and the
 * checkmark carries the row view. A checkmark click runs through onClick to toggleSelected and
 * updateView, and the Callback is told the new count; the selected set can be saved to a Bundle
 * and restored from it.
 */
package com.lanvilor.adapter;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvilor.app.R;
import com.lanvilor.core.Utils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class UploadFilesListAdapter extends ArrayAdapter<File> implements View.OnClickListener {
    /**
     * Bundle key for the selected set.
     */
    private static final String STATE_CHECKED_ITEMS = "com.lanvilor.UploadListAdapter.checkedItems";

    /**
     * Implemented by the host: it receives each selection change with the new selected count, and
     * answers whether a position is checked, which getView uses to choose the arrow background.
     */
    public interface Callback {
        void onAdapterSelectedChanged(View itemView, boolean checked, int numSelected);

        boolean isChecked(int position);
    }

    private final Callback mCallback;
    /**
     * Selected files, compared by File.equals (that is, by path) and saved to a Bundle as a
     * Serializable HashSet.
     */
    private final HashSet<File> mSelectedSet = new HashSet<File>();
    /**
     * Set by setActivated and compared by isActivated; the drawing code here does not use it.
     */
    private File mActivatedItem;

    public UploadFilesListAdapter(Context context, int resource, ArrayList<File> objects, Callback callback) {
        super(context, resource, objects);
        mCallback = callback;
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(STATE_CHECKED_ITEMS, (Serializable) getSelectedSet());
    }

    @SuppressWarnings("unchecked")
    public void loadState(Bundle savedInstanceState) {
        final Set<File> checkedset = getSelectedSet();
        checkedset.clear();
        for (File file : (HashSet<File>) savedInstanceState.getSerializable(STATE_CHECKED_ITEMS))
            checkedset.add(file);

        notifyDataSetChanged();
    }

    public void toggleSelected(View itemView) {
        updateSelected(itemView, !isChecked(itemView));
    }

    /**
     * itemView must be a row from getView, whose tag is its File.
     */
    public void setActivated(View itemView) {
        mActivatedItem = (File) itemView.getTag();
    }

    public Set<File> getSelectedSet() {
        return mSelectedSet;
    }

    public void clearSelection() {
        final Set<File> checkedset = getSelectedSet();
        if(checkedset.size() > 0) {
            checkedset.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Drops selected files not in retainedItems, for example after a reload in which some files
     * disappeared; it does not call notifyDataSetChanged.
     */
    public void retainSelection(Collection<File> retainedItems) {
        final Set<File> selectedSet = getSelectedSet();
        if(selectedSet.size() > 0) {
            selectedSet.retainAll(retainedItems);
        }
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Works only on row views from getView, whose tag is the row's File.
     */
    public boolean isChecked(View itemView) {
        return getSelectedSet().contains(itemView.getTag());
    }

    public boolean isActivated(View itemView) {
        return itemView.getTag().equals(mActivatedItem);
    }

    /**
     * Only selecting redraws the row here; onClick redraws it after either change.
     */
    private void updateSelected(View itemView, boolean newSelected) {
        if(newSelected) {
            mSelectedSet.add((File) itemView.getTag());
            updateView(itemView);
        } else {
            mSelectedSet.remove(itemView.getTag());
        }
        if(mCallback != null) {
            mCallback.onAdapterSelectedChanged(itemView, newSelected, mSelectedSet.size());
        }
    }

    /**
     * Redraws the checkmark and background from the current selection; on API 11 and above, an
     * activated row gets the arrow background.
     */
    private void updateView(View itemView) {
        final ImageView checkmark = (ImageView) itemView.findViewById(R.id.checkmark);
        if(isChecked(itemView)) {
            checkmark.setImageResource(R.drawable.btn_check_on_normal_holo_light);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if(itemView.isActivated()) {
                    itemView.setBackgroundResource(R.drawable.list_arrow_selected_holo);
                } else {
                    itemView.setBackgroundResource(R.drawable.list_selected_holo);
                }
            } else {
                itemView.setBackgroundResource(R.drawable.list_selected_holo);
            }
        } else {
            checkmark.setImageResource(R.drawable.btn_check_off_normal_holo_light);
            itemView.setBackgroundResource(R.drawable.conversation_unread_selector);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Cached child views of one row, stored on the row under a separate tag key.
     */
    static class ViewHolder {
        int position;
        ImageView checkmark;
        ImageView icon;
        TextView textView;
        public TextView tvFileSize;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        File file = getItem(position);
        ViewHolder viewHolder;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.widget_upload_filesystem_list_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.position = position;
            viewHolder.checkmark = (ImageView) convertView.findViewById(R.id.checkmark);
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.imageView1);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.textView1);
            viewHolder.tvFileSize = (TextView) convertView.findViewById(R.id.textView2);

            // The keyed tag keeps the holder apart from the plain tag, which getView sets to the
            // File on every bind.
            convertView.setTag(R.id.tag_viewholder, viewHolder);
            // Lets onClick find the row from the clicked checkmark.
            viewHolder.checkmark.setTag(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(R.id.tag_viewholder);
        }

        // Set on every bind because a recycled view may have shown another file.
        convertView.setTag(file);

        if(isChecked(convertView)) {
            viewHolder.checkmark.setImageResource(R.drawable.btn_check_on_normal_holo_light);

            // Requires a non-null Callback here.
            if(mCallback.isChecked(position)) {
                convertView.setBackgroundResource(R.drawable.list_arrow_selected_holo);
            } else {
                convertView.setBackgroundResource(R.drawable.list_selected_holo);
            }

        } else {
            viewHolder.checkmark.setImageResource(R.drawable.btn_check_off_normal_holo_light);
            convertView.setBackgroundResource(R.drawable.conversation_unread_selector);
        }

        viewHolder.checkmark.setOnClickListener(this);
        convertView.setSelected(isChecked(convertView));

        // Directories get the folder icon; files get an icon by lower-cased extension, or
        // scfile_unk when there is no extension or no mapping.
        if(file.isDirectory()) {
            viewHolder.icon.setImageResource(R.drawable.scfile_dir);

        } else {
            String fileExtension = Utils.fileGetExtension(file.getName());
            Integer resId = null;
            if(fileExtension != null) {
                resId = Utils.fileExtToResId(false).get(fileExtension.toLowerCase());
            }
            viewHolder.icon.setImageResource((resId != null) ? resId : R.drawable.scfile_unk);
        }

        final File externalStorageDirectory = Environment.getExternalStorageDirectory();
        // The external storage root shows a fixed title instead of its folder name.
        if(file.equals(externalStorageDirectory)) {
            viewHolder.textView.setText(R.string.upload_path_internal_storage_title);
        } else {
            viewHolder.textView.setText(file.getName());
        }

        // Directories hide the size field, because a recycled row may have shown a file's size.
        if(file.isDirectory()) {
            viewHolder.tvFileSize.setVisibility(View.GONE);
        } else {
            viewHolder.tvFileSize.setText(Utils.formatFileSize(file.length()));
            viewHolder.tvFileSize.setVisibility(View.VISIBLE);
        }

        return convertView;
    }

    @Override
    public void onClick(View view) {
        // The checkmark's tag is its row view, set in getView.
        final View parent = (View) view.getTag();
        toggleSelected(parent);
        updateView(parent);
    }
}
