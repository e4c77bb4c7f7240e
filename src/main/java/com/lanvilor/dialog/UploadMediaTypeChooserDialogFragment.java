/*
 * Lists the three upload sources in its own ListView and starts the matching chooser activity for
 * a result. When a chooser returns OK with a file list, the files are handed to UploadManager for
 * the folder id from the arguments. The dialog then closes, whatever the result.
 */
package com.lanvilor.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lanvilor.UploadFilesChooserActivity;
import com.lanvilor.UploadMusicChooserActivity;
import com.lanvilor.UploadPicturesChooserActivity;
import com.lanvilor.app.R;
import com.pribetro.app.UploadManager;

import java.io.File;
import java.util.ArrayList;

/**
 * Offers the files, music and pictures choosers; the files chosen there are uploaded into the
 * folder. The dialog stays until the chooser answers, so that the answer comes back to it.
 */
public class UploadMediaTypeChooserDialogFragment extends DialogFragment {

    private static final String ARG_DIR = "dir";
    private static final String EXTRA_FILE_LIST = "com.lanvilor.intent.extra.FILE_LIST";

    /**
     * Indexed by list position, so the order of R.array.dialog_upload_media_types must match:
     * position 0 is files, 1 is music and 2 is pictures.
     */
    private static final Class<?>[] CHOOSERS = {
            UploadFilesChooserActivity.class,
            UploadMusicChooserActivity.class,
            UploadPicturesChooserActivity.class
    };

    public static void show(FragmentManager fm, long dirId) {
        UploadMediaTypeChooserDialogFragment dialog = new UploadMediaTypeChooserDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_DIR, dirId);
        dialog.setArguments(args);
        dialog.show(fm, "upload_media_type_chooser_dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Own list: AlertDialog's item list would dismiss the dialog before the chooser answers.
        ListView listView = new ListView(getActivity());
        listView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.dialog_upload_media_types)));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position doubles as the request code; onActivityResult does not look at it,
                // since every chooser answers the same way.
                startActivityForResult(new Intent(getActivity(), CHOOSERS[position]), position);
            }
        });

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_upload_media_type_title)
                .setView(listView)
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            // The chooser is expected to put an ArrayList of java.io.File under EXTRA_FILE_LIST;
            // the cast is unchecked.
            ArrayList<File> files = (ArrayList<File>) data.getSerializableExtra(EXTRA_FILE_LIST);
            if (files != null) {
                UploadManager.getInstance(getActivity()).uploadFileList(files,
                        getArguments().getLong(ARG_DIR), getString(R.string.app_name));
            }
        }
        // Runs for cancelled results too; allowing state loss lets the dismiss go through when the
        // result is delivered after the activity's state was saved.
        dismissAllowingStateLoss();
    }
}
