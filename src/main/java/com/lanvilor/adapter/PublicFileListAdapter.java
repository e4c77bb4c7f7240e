/*
 * Shows a list of public remote files. Each row has an icon, name, size, a popup-menu button, a
 * scan-result mark and a download status, and rows are checked by tapping their checkmark. getView
 * tags each row with the file URL, and that URL is the key in the selection set, so selection
 * follows the file rather than the list position. Toggling goes through updateSelected, which
 * reports the new count to the Callback, while updateView redraws the checkmark and background.
 * The Callback also answers isChecked(position), which picks the arrow background and hides the
 * menu button, and on releases before Honeycomb it receives popup menu requests.
 */
package com.lanvilor.adapter;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lanvilor.app.R;
import com.lanvilor.core.Utils;
import com.lanvilor.data.Download;
import com.lanvilor.service.DownloadQueueService;
import com.pribetro.PublicRemoteFile;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PublicFileListAdapter extends ArrayAdapter<PublicRemoteFile> {

    /**
     * Bundle key for the selected URLs, shared by onSaveInstanceState and loadState.
     */
    private static final String STATE_CHECKED_ITEMS = 
            "com.lanvilor.search.SearchListAdapter.checkedItems";

    /**
     * Dim levels for infected files: the image gets 125 of 255 and the text views get 0.4 opacity.
     * The _MAX values restore full opacity for clean files.
     */
    private static final int ALPHA_INTEGER = 125;
    private static final float ALPHA_FLOAT = 0.4f;
    private static final int ALPHA_INTEGER_MAX = 255;
    private static final float ALPHA_FLOAT_MAX = 1.0f;

    /**
     * Used instead of view alpha for text below Honeycomb, where View.setAlpha is not available.
     */
    private int mTextColorBlack;
    private int mTextColorGrey;

    /**
     * URLs of selected files; final, so restored state is copied into it.
     */
    private final HashSet<String> mSelectedSet =
            new HashSet<String>();

    /**
     * getView calls isChecked without a null check, so a non-null callback is needed to draw rows.
     */
    private final Callback mCallback;

    public interface Callback {
        void onAdapterSelectedChanged(View itemView, boolean isSelected, int checkedItemsCount);
        boolean isChecked(int position);
        void onRequestedPopupMenu(View view);
    }

    public PublicFileListAdapter(Context context, List<PublicRemoteFile> objects, Callback callback) {
        super(context, 0, objects);
        mCallback = callback;

        Resources resources = context.getResources();
        // If resources are null, both colors stay 0.
        if (resources != null) {
            mTextColorBlack = resources.getColor(android.R.color.black);
            mTextColorGrey = resources.getColor(android.R.color.darker_gray);
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArray(STATE_CHECKED_ITEMS, Utils.toPrimitiveStringArray(getSelectedSet()));
    }

    /**
     * Expects a bundle holding the array from onSaveInstanceState. Its URLs replace the current
     * selection and every row is redrawn.
     */
    public void loadState(Bundle savedInstanceState) {
        Set<String> checkedset = getSelectedSet();
        checkedset.clear();
        String[] checkedItems = savedInstanceState.getStringArray(STATE_CHECKED_ITEMS);        
        Collections.addAll(checkedset, checkedItems);
        notifyDataSetChanged();
    }

    public void toggleSelected(View itemView) {
        updateSelected(itemView, !isSelected(itemView));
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

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * A row counts as selected when its URL tag is in the set; a row without a tag never does.
     */
    public boolean isSelected(View itemView) {
        return getSelectedSet().contains(itemView.getTag());
    }

    /**
     * Adds or removes the URL and reports the new count; for example, deselecting one of three
     * rows reports 2. The checkmark click handler redraws the row itself afterwards.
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

    @SuppressLint("NewApi")
    private void updateView(View itemView) {
        ImageView checkmark = (ImageView) itemView.findViewById(R.id.checkmark);

        if (isSelected(itemView)) {
            checkmark.setImageResource(R.drawable.btn_check_on_normal_holo_light);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if (itemView.isActivated()) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View itemView = convertView;
        // Rows are recycled, so every child below is reset for the new item rather than assumed
        // fresh.
        if (itemView == null) {
            itemView = LayoutInflater.from(getContext()).inflate(R.layout.widget_file_list_item, parent, false);
        }

        assert itemView != null;

        final View finalItemView = itemView;

        ImageView checkmark = (ImageView) itemView.findViewById(R.id.checkmark);
        // A new listener is set on each bind so that it captures the current row view.
        checkmark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSelected(finalItemView);
                updateView(finalItemView);
            }
        });

        ImageView image = (ImageView) itemView.findViewById(R.id.imageView1);
        TextView title = (TextView) itemView.findViewById(R.id.textView1);
        TextView subtitle = (TextView) itemView.findViewById(R.id.textView2);

        View popupFileMenuLauncher = itemView.findViewById(R.id.buttonFilePopup);

        // The button's click listener is attached here only below Honeycomb, and it forwards the
        // click to the callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            popupFileMenuLauncher.setOnClickListener(new OnClickListener() {
                public void onClick(View view) {
                    mCallback.onRequestedPopupMenu(view);
                }
            });
        }

        ProgressBar downloadProgress =
                (ProgressBar) itemView.findViewById(R.id.progressBar);

        // Hidden by default and shown again only for running, paused or preparing downloads, so a
        // recycled row does not keep another file's bar.
        downloadProgress.setVisibility(ProgressBar.GONE);

        ImageView imageViewStatus = (ImageView) itemView.findViewById(R.id.imageViewStatus);

        PublicRemoteFile file = getItem(position);

        // Set before the isSelected calls further down, which read this tag.
        itemView.setTag(file.getUrl());

        Utils.setImageResource(image, file.getName(), file.getPreviewUrl());
        title.setText(file.getName());

        subtitle.setText(file.getSize());

        popupFileMenuLauncher.setVisibility(View.VISIBLE);
        // These tags give the popup handler the file's URL, name and direct link without needing
        // the row itself.
        popupFileMenuLauncher.setTag(R.id.popup_item_url, file.getUrl());
        popupFileMenuLauncher.setTag(R.id.popup_item_title, file.getName());
        popupFileMenuLauncher.setTag(R.id.popup_item_direct_link, file.getDirectLink());

        // Runs before the download switch, so a download status icon replaces the infected shield
        // when both apply.
        updateInfectionIndicator(file.getScanResult(), popupFileMenuLauncher, imageViewStatus, image, title, subtitle);

        Download download = (Download) file.download;
        if (download != null) {
            popupFileMenuLauncher.setTag(R.id.popup_item_download_status, download.status);
            // Statuses not listed here leave the bar hidden and the status icon as
            // updateInfectionIndicator set it.
            switch (download.status) {
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_RUNNING:
                    imageViewStatus.setVisibility(View.VISIBLE);
                    imageViewStatus.setImageResource(R.drawable.download_running);
                    downloadProgress.setVisibility(ProgressBar.VISIBLE);
                    downloadProgress.setIndeterminate(false);

                    // Percent of bytes received, multiplied before dividing so that small
                    // fractions are not lost: 512 of 2048 bytes gives 100*512/2048 = 25. A total
                    // of 0 keeps progress at 0 instead of dividing by zero.
                    int progress = 0;
                    if (download.totalBytes != 0) {
                        progress = (int) (100 * download.currentBytes / download.totalBytes);
                    }

                    downloadProgress.setProgress(progress);

                    break;

                case DownloadManager.STATUS_FAILED:
                    imageViewStatus.setVisibility(View.VISIBLE);
                    imageViewStatus.setImageResource(R.drawable.download_failed);

                    // The failure reason replaces the size in the subtitle.
                    subtitle.setText(DownloadQueueService.getReasonDescription(getContext(), download.reason));

                    break;

                case DownloadManager.STATUS_PENDING:
                    imageViewStatus.setVisibility(View.VISIBLE);
                    imageViewStatus.setImageResource(R.drawable.download_pending);
                    break;

                // The service's own preparing status shows the running icon with an indeterminate
                // bar, since no percentage is computed for it.
                case DownloadQueueService.STATUS_PREPARING:
                    imageViewStatus.setVisibility(View.VISIBLE);
                    imageViewStatus.setImageResource(R.drawable.download_running);
                    downloadProgress.setVisibility(ProgressBar.VISIBLE);
                    downloadProgress.setIndeterminate(true);
                    break;
            }
        } else {
            // Rows without a download carry status 0, so the popup handler always finds an Integer
            // under this tag.
            popupFileMenuLauncher.setTag(R.id.popup_item_download_status, Integer.valueOf(0));
        }

        // Checked rows hide the menu button whether or not they are selected.
        if (mCallback.isChecked(position)) {
            popupFileMenuLauncher.setVisibility(View.INVISIBLE);
        }

        // A row that is selected and checked gets the arrow background, a row that is only
        // selected gets the plain selected background, and an unselected row gets the unread
        // selector.
        if (isSelected(itemView)) {
            checkmark.setImageResource(R.drawable.btn_check_on_normal_holo_light);

            if (mCallback.isChecked(position)) {
                itemView.setBackgroundResource(R.drawable.list_arrow_selected_holo);
                popupFileMenuLauncher.setVisibility(View.INVISIBLE);
            } else {
                itemView.setBackgroundResource(R.drawable.list_selected_holo);
            }
        } else {
            checkmark.setImageResource(R.drawable.btn_check_off_normal_holo_light);
            itemView.setBackgroundResource(R.drawable.conversation_unread_selector);
        }

        // The view's selected state mirrors the selection, so the layout's selectors can react to
        // it.
        itemView.setSelected(isSelected(itemView));

        return itemView;
    }

    private void updateInfectionIndicator(String scanResult, View popupFileMenuLauncher, ImageView imageViewStatus, ImageView image,
                                          TextView title, TextView subtitle) {
        // Only the exact string "infected" marks a file. Null or any other value counts as clean
        // and restores full opacity, which a recycled row needs after showing an infected file.
        if (scanResult != null && scanResult.equals("infected")) {
            popupFileMenuLauncher.setTag(R.id.popup_item_infected, true);
            imageViewStatus.setImageResource(R.drawable.arrow_filevir_shield);
            imageViewStatus.setVisibility(ProgressBar.VISIBLE);
            enableAlpha(image, title, subtitle);
        } else {
            popupFileMenuLauncher.setTag(R.id.popup_item_infected, false);
            imageViewStatus.setVisibility(View.INVISIBLE);
            disableAlpha(image, title, subtitle);
        }
    }

    private void enableAlpha(ImageView image, TextView title, TextView subtitle) {
        setAlpha(true, image, title, subtitle);
    }

    private void disableAlpha(ImageView image, TextView title, TextView subtitle) {
        setAlpha(false, image, title, subtitle);
    }

    /**
     * ImageView.setImageAlpha needs Jelly Bean, so older releases use setAlpha(int). Text alpha
     * needs Honeycomb, so older releases switch the text color between grey and black instead.
     */
    @SuppressLint("NewApi")
    private void setAlpha(boolean isEnabled, ImageView image, TextView title, TextView subtitle) {
        if (isEnabled) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                image.setAlpha(ALPHA_INTEGER);
            } else {
                image.setImageAlpha(ALPHA_INTEGER);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                title.setTextColor(mTextColorGrey);
                subtitle.setTextColor(mTextColorGrey);
            } else {
                title.setAlpha(ALPHA_FLOAT);
                subtitle.setAlpha(ALPHA_FLOAT);
            }
        } else {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                image.setAlpha(ALPHA_INTEGER_MAX);
            } else {
                image.setImageAlpha(ALPHA_INTEGER_MAX);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                title.setTextColor(mTextColorBlack);
                subtitle.setTextColor(mTextColorBlack);
            } else {
                title.setAlpha(ALPHA_FLOAT_MAX);
                subtitle.setAlpha(ALPHA_FLOAT_MAX);
            }
        }
    }
}
