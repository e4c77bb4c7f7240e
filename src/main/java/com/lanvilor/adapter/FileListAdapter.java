/*
 * Backs a list that shows directories first and files after them, each row built from one layout
 * with an icon, title, subtitle, checkmark, popup menu launchers and upload/download status icons.
 * getView tags each row with an id key. Tapping the checkmark toggles that key in a selection set.
 * The set drives the row's checkmark image and background, and the new selected count goes to the
 * Callback. The set can be saved to and restored from a Bundle, and swapData replaces both lists
 * and redraws. The Callback's own per-position isChecked picks the arrow-style background and
 * hides the file popup launcher.
 */
package com.lanvilor.adapter;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvilor.app.R;
import com.lanvilor.core.Utils;
import com.lanvilor.data.Directory;
import com.lanvilor.data.File;
import com.lanvilor.data.FileUtils;
import com.lanvilor.service.DownloadQueueService;
import com.pribetro.app.UploadManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class FileListAdapter extends BaseAdapter
{
    /**
     * Values returned by getItemViewType: positions below the directory count are VIEW_TYPE_DIR,
     * all others VIEW_TYPE_FILE.
     */
    static final int VIEW_TYPE_DIR = 0;
    static final int VIEW_TYPE_FILE = 1;

    /**
     * Bundle key under which onSaveInstanceState stores the selected tags as a long array and
     * loadState reads them back.
     */
    private static final String STATE_CHECKED_ITEMS = "com.lanvilor.SyncAdapter.checkedItems";

    private Context mContext;
    private final Callback mCallback;
    /**
     * Directories come first in row order, so positions 0 to mDirList.size()-1 map to this list
     * and the rest to mFileList; the constructor and swapData never leave either list null.
     */
    ArrayList<Directory> mDirList = new ArrayList<Directory>();
    ArrayList<File> mFileList = new ArrayList<File>();
    /**
     * Holds row tags, not positions: directory ids as they are and file ids negated, so a
     * selection follows the item rather than its row index.
     */
    private final HashSet<Long> mSelectedSet = new HashSet<Long>();


    /**
     * Tag of the row last passed to setActivated; only isActivated compares against it.
     */
    private Long mActivatedItem;

    /**
     * Host hooks: selection changes with the new selected count, popup launcher clicks before
     * Honeycomb, and a per-position checked state that is separate from the selection set.
     */
    public interface Callback
    {
        public void onAdapterSelectedChanged(View itemView, boolean isChecked, int checkedCount);

        public void onRequestedPopupMenu(View v);

        public boolean isChecked(int position);
    }

    /**
     * Null lists become empty lists so getCount and getView can index without null checks;
     * updateSelected tolerates a null callback, but getView calls mCallback.isChecked for every
     * row, so rendering needs one.
     */
    public FileListAdapter(Context context, ArrayList<Directory> dirList, ArrayList<File> fileList, Callback callback)
    {
        mContext = context;
        mDirList = (dirList == null) ? new ArrayList<Directory>() : dirList;
        mFileList = (fileList == null) ? new ArrayList<File>() : fileList;

        mCallback = callback;
    }

    public void onSaveInstanceState(Bundle outState)
    {
        // The set is flattened through Utils.toPrimitiveLongArray; for example tags {7, -12} are
        // stored as a two-element long array.
        outState.putLongArray(STATE_CHECKED_ITEMS, Utils.toPrimitiveLongArray(getSelectedSet()));
    }

    public void loadState(Bundle savedInstanceState)
    {
        // Expects a Bundle written by onSaveInstanceState, since it iterates the long array under
        // STATE_CHECKED_ITEMS; the stored tags replace the current selection rather than merging
        // with it, and all rows are redrawn.
        final Set<Long> checkedset = getSelectedSet();
        checkedset.clear();
        for (final long id : savedInstanceState.getLongArray(STATE_CHECKED_ITEMS))
        {
            checkedset.add(id);
        }
        notifyDataSetChanged();
    }

    /**
     * Toggle selected state of given {@link View}.
     */
    public void toggleSelected(View itemView)
    {
        updateSelected(itemView, !isSelected(itemView));
    }

    /**
     * Set activated state of given {@link View}.
     */
    public void setActivated(View itemView)
    {
        // The tag must be the Long that getView set, or the cast fails.
        mActivatedItem = (Long) itemView.getTag();
    }

    /**
     * Return set of currently selected target IDs.
     */
    public Set<Long> getSelectedSet()
    {
        // Returns the live set, not a copy, so changes made by callers alter the adapter's
        // selection directly.
        return mSelectedSet;
    }

    /**
     * Clear any active selections.
     */
    public void clearSelection()
    {
        final Set<Long> checkedset = getSelectedSet();
        // Skips the redraw when nothing was selected.
        if (checkedset.size() > 0)
        {
            checkedset.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Retain only selections that are contained in the given {@link Collection} of {@link Long} targetId values.
     */
    public void retainSelection(Collection<Long> retainedItems)
    {
        final Set<Long> checkedset = getSelectedSet();
        if (checkedset.size() > 0)
        {
            // Unlike clearSelection, this does not call notifyDataSetChanged, so visible rows keep
            // their current checkmarks until the next redraw.
            checkedset.retainAll(retainedItems);
        }

    }

    @Override
    public boolean hasStableIds()
    {
        // getItemId takes ids from Directory.id and File.id, so the same item keeps its id across
        // swapData.
        return true;
    }

    public boolean isSelected(View itemView)
    {
        // Looks up the row's tag; a view with no tag yet gives contains(null), which is false.
        return getSelectedSet().contains(itemView.getTag());
    }

    public boolean isActivated(View itemView)
    {
        return itemView.getTag().equals(mActivatedItem);
    }

    /**
     * Update the given {@link View} to reflect its current selected state.
     */
    private void updateSelected(View itemView, boolean newSelected)
    {
        // Only the selecting path redraws the row here; the checkmark listener in getView calls
        // updateView afterwards in both directions.
        if (newSelected)
        {
            mSelectedSet.add((Long) itemView.getTag());
            updateView(itemView);

        }
        else
        {
            mSelectedSet.remove(itemView.getTag());
        }

        if (mCallback != null)
        {
            // Reports the count after the change, e.g. selecting a third row passes 3.
            mCallback.onAdapterSelectedChanged(itemView, newSelected, mSelectedSet.size());
        }
    }

    @SuppressLint("NewApi")
    private void updateView(View itemView)
    {
        final ImageView checkmark = (ImageView) itemView.findViewById(R.id.checkmark);
        // On Honeycomb and later the background depends on the View's own activated state
        // (View.isActivated), not on mActivatedItem; earlier versions lack that state and always
        // get the plain selected background.
        if (isSelected(itemView))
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

    public void swapData(ArrayList<Directory> dirList, ArrayList<File> fileList)
    {
        // Keeps the given lists themselves rather than copies, so the caller's lists become the
        // adapter's data.
        mDirList = (dirList == null) ? new ArrayList<Directory>() : dirList;
        mFileList = (fileList == null) ? new ArrayList<File>() : fileList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return mDirList.size() + mFileList.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Returns the position itself, not the Directory or File; callers needing the item use
        // getItemId or the lists.
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        final int dirListSize = mDirList.size();
        final int fileListSize = mFileList.size();

        // Out-of-range positions yield 0 instead of throwing. With 2 directories and 3 files,
        // position 1 gives the second directory's id, position 3 gives mFileList.get(1).id and
        // position 5 gives 0. The file id here is not negated, unlike the row tag.
        if (position >= dirListSize + fileListSize)
        {
            return 0;
        }
        else if (position < dirListSize)
        {
            Directory dir = mDirList.get(position);
            return dir.id;
        }
        else
        {
            File file = mFileList.get(position - dirListSize);
            return file.id;
        }
    }

    @Override
    public int getItemViewType(int position)
    {
        final int dirsSize = mDirList.size();

        if (position < dirsSize)
            return VIEW_TYPE_DIR;
        else
            return VIEW_TYPE_FILE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View itemView;

        // A recycled convertView still holds the last row's state, so everything below sets or
        // resets each part it shows.
        if (convertView == null)
        {
            itemView = LayoutInflater.from(mContext).inflate(R.layout.widget_file_list_item, parent, false);
        }
        else
        {
            itemView = convertView;
        }

        final View finalItemView = itemView;
        final ImageView checkmark = (ImageView) itemView.findViewById(R.id.checkmark);
        // The listener is replaced on each bind so it captures the row being bound now; it toggles
        // the selection and then redraws that row in both directions.
        checkmark.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                toggleSelected(finalItemView);
                updateView(finalItemView);
            }
        });

        final ImageView image = (ImageView) itemView.findViewById(R.id.imageView1);
        final TextView title = (TextView) itemView.findViewById(R.id.textView1);
        final TextView subtitle = (TextView) itemView.findViewById(R.id.textView2);
        final View popupDirectoryMenuLauncher = itemView.findViewById(R.id.buttonDirectoryPopup);
        final View popupFileMenuLauncher = itemView.findViewById(R.id.buttonFilePopup);

        // Only before Honeycomb do the launchers get click listeners here, passing the clicked
        // launcher, whose tags describe the item, to the Callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            // this is a contextual menu; fake it
            popupDirectoryMenuLauncher.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mCallback.onRequestedPopupMenu(v);
                }
            });

            popupFileMenuLauncher.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mCallback.onRequestedPopupMenu(v);
                }
            });
        }

        final ProgressBar downloadProgress = (ProgressBar) itemView.findViewById(R.id.progressBar);
        final ImageView imageViewStatus = (ImageView) itemView.findViewById(R.id.imageViewStatus);
        final ImageView ivUploadStatus = (ImageView) itemView.findViewById(R.id.imageViewUploadStatus);

        // Hide progress initially
        downloadProgress.setVisibility(View.GONE);
        // Both start hidden because a recycled row may still show the last item's progress or
        // upload icon; imageViewStatus needs no reset since every switch branch below sets its
        // visibility.
        ivUploadStatus.setVisibility(View.GONE);

        final int dirsSize = mDirList.size();
        if (position < dirsSize)
        {
            final Directory dir = mDirList.get(position);
            // Directory rows are tagged with the plain id.
            itemView.setTag(dir.id);
            Utils.setImageResource(image, dir.shared ? R.drawable.scfile_dir_public : R.drawable.scfile_dir);
            title.setText(dir.name);

            // The directory size is shown as a bare number, not through formatFileSize.
            subtitle.setText(String.valueOf(dir.size));

            popupFileMenuLauncher.setVisibility(View.GONE);
            popupDirectoryMenuLauncher.setVisibility(View.VISIBLE);
            // These tags carry what the popup menu handler needs about the directory, keyed by
            // resource ids so several values fit on one view.
            popupDirectoryMenuLauncher.setTag(R.id.popup_item_is_dir, true);
            popupDirectoryMenuLauncher.setTag(R.id.popup_item_id, dir.id);
            popupDirectoryMenuLauncher.setTag(R.id.popup_item_name, dir.name);
            popupDirectoryMenuLauncher.setTag(R.id.popup_item_upload_status, dir.uploadStatus);
            popupDirectoryMenuLauncher.setTag(R.id.popup_item_download_status, dir.downloadStatus);
            popupDirectoryMenuLauncher.setTag(R.id.popup_item_exists_on_media, dir.existsOnMedia);
            popupDirectoryMenuLauncher.setTag(R.id.popup_item_shared_with_me_status, dir.swm_status);

            // Clears any compound drawables that a recycled row may have left on the title.
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

            // calculate directory upload and download status by primary status
            switch (FileUtils.getPrimaryUploadsStatusImpl(dir.uploadStatus))
            {
                case UploadManager.STATUS_PENDING:
                    // Show that upload is pending
                    ivUploadStatus.setVisibility(View.VISIBLE);
                    ivUploadStatus.setImageResource(R.drawable.upload_pending);
                    break;
                case UploadManager.STATUS_RUNNING:
                    // Show that upload is running
                    ivUploadStatus.setVisibility(View.VISIBLE);
                    ivUploadStatus.setImageResource(R.drawable.upload_running);
                    break;
                // Any other primary upload status hides the upload icon and frees its space.
                default:
                    ivUploadStatus.setVisibility(View.GONE);
            }

            // FileUtils reduces the directory's download state to one primary status, also
            // weighing whether it exists on media; unmatched statuses make the icon INVISIBLE, so
            // it still keeps its space in the layout.
            switch (FileUtils.getPrimaryDownloadStatus(dir.downloadStatus, dir.existsOnMedia))
            {
                case DownloadManager.STATUS_PENDING:
                    // Show that download is pending
                    imageViewStatus.setVisibility(View.VISIBLE);
                    imageViewStatus.setImageResource(R.drawable.download_pending);
                    break;
                case DownloadManager.STATUS_RUNNING:
                    // Show that download is running
                    imageViewStatus.setVisibility(View.VISIBLE);
                    imageViewStatus.setImageResource(R.drawable.download_running);
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    // Show that download is finished
                    imageViewStatus.setVisibility(View.VISIBLE);
                    imageViewStatus.setImageResource(R.drawable.download_finished);
                    break;
                default:
                    imageViewStatus.setVisibility(View.INVISIBLE);
            }
        }
        else
        {
            final File file = mFileList.get(position - dirsSize);
            // File rows are tagged with the negated id, so a file and a directory with the same
            // non-zero id get distinct keys in mSelectedSet; e.g. file 12 gets tag -12.
            itemView.setTag(0L-file.id);
            Utils.setImageResource(image, file.name, file.thumbnailUrl);
            title.setText(file.name);
            subtitle.setText(Utils.formatFileSize(file.size));

            popupDirectoryMenuLauncher.setVisibility(View.GONE);
            popupFileMenuLauncher.setVisibility(View.VISIBLE);
            popupFileMenuLauncher.setTag(R.id.popup_item_is_dir, false);
            popupFileMenuLauncher.setTag(R.id.popup_item_id, file.id);
            popupFileMenuLauncher.setTag(R.id.popup_item_name, file.name);
            // Files without a download record use status 0, both in this tag and in the switch
            // below.
            popupFileMenuLauncher.setTag(R.id.popup_item_download_status, (file.download == null ? 0 : file.download.status));
            popupFileMenuLauncher.setTag(R.id.popup_item_url, file.downloadPage);

            switch ((file.download == null ? 0 : file.download.status))
            {
                case DownloadManager.STATUS_PENDING:
                    // Show that download is pending
                    imageViewStatus.setVisibility(View.VISIBLE);
                    imageViewStatus.setImageResource(R.drawable.download_pending);
                    break;

                // Paused downloads are drawn like running ones, with the same icon and a
                // determinate bar.
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_RUNNING:
                {
                    // Show that download is running with determinate progress
                    imageViewStatus.setVisibility(View.VISIBLE);
                    imageViewStatus.setImageResource(R.drawable.download_running);

                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadProgress.setIndeterminate(false);
                    // Percent done, computed in long so 100 * currentBytes cannot overflow an int;
                    // e.g. 500 of 2000 bytes gives 25. A zero size shows 0 instead of dividing by
                    // zero.
                    int progress = file.size != 0 ? (int) (100L * file.download.currentBytes / file.size) : 0;
                    downloadProgress.setProgress(progress);
                    break;
                }

                case DownloadManager.STATUS_FAILED:
                {
                    // Show that download failed
                    imageViewStatus.setVisibility(View.VISIBLE);
                    imageViewStatus.setImageResource(R.drawable.download_failed);
                    // On failure the subtitle shows the reason text from DownloadQueueService in
                    // place of the file size.
                    final String message = DownloadQueueService.getReasonDescription(mContext, file.download.reason);
                    subtitle.setText(message);
                    break;
                }

                case DownloadManager.STATUS_SUCCESSFUL:
                    // Show that download is finished
                    imageViewStatus.setVisibility(View.VISIBLE);
                    imageViewStatus.setImageResource(R.drawable.download_finished);
                    break;

                // A preparing download has no byte progress to show, so the bar is indeterminate.
                case DownloadQueueService.STATUS_PREPARING:
                {
                    // Show that download is running with indeterminate progress
                    imageViewStatus.setVisibility(View.VISIBLE);
                    imageViewStatus.setImageResource(R.drawable.download_running);
                    downloadProgress.setVisibility(View.VISIBLE);
                    downloadProgress.setIndeterminate(true);
                    break;
                }

                default:
                    // Hide download icon if it is not started
                    imageViewStatus.setVisibility(View.INVISIBLE);
            }
        }
        // This per-position check comes from the Callback, not from the selection set; when true,
        // the file popup launcher is hidden but keeps its space.
        if (mCallback.isChecked(position))
        {
            popupFileMenuLauncher.setVisibility(View.INVISIBLE);
        }

        // Need this for listview
        if (isSelected(itemView))
        {
            // Mirrors updateView, but here the arrow-style background follows Callback.isChecked
            // instead of View.isActivated, on every version.
            checkmark.setImageResource(R.drawable.btn_check_on_normal_holo_light);
            if (mCallback.isChecked(position))
            {
                itemView.setBackgroundResource(R.drawable.list_arrow_selected_holo);
                popupFileMenuLauncher.setVisibility(View.INVISIBLE);
            }
            else
            {
                itemView.setBackgroundResource(R.drawable.list_selected_holo);
            }
        }
        else
        {
            checkmark.setImageResource(R.drawable.btn_check_off_normal_holo_light);
            itemView.setBackgroundResource(R.drawable.conversation_unread_selector);
        }
        // Keeps the View's own selected state in step with the selection set.
        itemView.setSelected(isSelected(itemView));

        return itemView;
    }

}
