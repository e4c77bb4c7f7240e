/*
 * Lets the user browse the folder tree and confirm a destination for the action type kept in its
 * arguments. Every move, up or down, restarts loader 0 with a direction and a row position, and
 * onLoadFinished redraws the list, the name and the buttons from the TreeDirectory it gets. OK
 * hands the current folder, the action type and its extra data to the activity. close() dismisses
 * the dialog or finishes the activity, depending on how the fragment is shown.
 */
package com.lanvilor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilor.app.R;
import com.lanvilor.core.Controller;
import com.lanvilor.data.Directory;
import com.lanvilor.loader.DirectoryTreeLoader;

import java.util.ArrayList;

/**
 * Lets the user walk the folder tree and pick the destination of an action: 0 copy, 1 move,
 * 2 upload, 3 add to account. The activity, an OnDirSelectedListener, carries the action out.
 * Shown as a dialog, or put in a container as the whole screen (SendActivity).
 */
public class DirectoryTreeDialogFragment extends DialogFragment
        implements LoaderManager.LoaderCallbacks<TreeDirectory> {

    /**
     * The hosting activity must implement this interface; onAttach casts to it.
     */
    public interface OnDirSelectedListener {
        void onDirSelected(Directory dir, int actionType, Bundle actionData);

        /**
         * Called after each load with the name shown for the current folder.
         */
        void onDirChanged(String dirName);

        long getLastUsedDir();
    }

    /**
     * Argument keys, kept in the arguments so they survive recreation.
     */
    private static final String ARG_START_DIR = "startDir";
    private static final String ARG_ACTION_TYPE = "actionType";
    private static final String ARG_TITLE = "title";
    private static final String ARG_ACTION_DATA = "actionData";

    /**
     * The attached activity; it receives onDirChanged on each load and onDirSelected on OK.
     */
    private OnDirSelectedListener mListener;
    /**
     * Result of the latest load, or null; it is passed to the next loader and read by OK.
     */
    private TreeDirectory mTreeDir;
    private ArrayAdapter<Directory> mAdapter;
    private TextView mCurrentDirView;
    private Button mButtonUp;
    private Button mButtonOk;

    public DirectoryTreeDialogFragment() {
    }

    /**
     * Stores everything in the arguments, where every later read looks it up.
     */
    public DirectoryTreeDialogFragment(long startDir, int actionType, int titleRes, Bundle actionData) {
        Bundle args = new Bundle();
        args.putLong(ARG_START_DIR, startDir);
        args.putInt(ARG_ACTION_TYPE, actionType);
        args.putInt(ARG_TITLE, titleRes);
        args.putBundle(ARG_ACTION_DATA, actionData);
        setArguments(args);
    }

    public static void show(FragmentManager fm, long startDir, int actionType, int titleRes,
            Bundle actionData) {
        new DirectoryTreeDialogFragment(startDir, actionType, titleRes, actionData)
                .show(fm, "directory_tree_dialog");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the activity does not implement OnDirSelectedListener.
        mListener = (OnDirSelectedListener) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Title only applies when the fragment shows as a dialog; embedded, it gets no dialog from
        // this.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(getArguments().getInt(ARG_TITLE));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_directory_tree, container, false);
        mCurrentDirView = (TextView) view.findViewById(R.id.dialogTreeCurrentDir);

        mAdapter = new ArrayAdapter<Directory>(getActivity(), android.R.layout.simple_list_item_1,
                new ArrayList<Directory>());
        ListView listView = (ListView) view.findViewById(android.R.id.list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // position is the row in the list built from getSubDirectories of the current
                // load. Controller is asked to list that folder's items before the loader moves
                // down.
                Controller.getInstance(getActivity()).listItems(mAdapter.getItem(position).id);
                // Moves down by row position rather than by folder id.
                navigate(DirectoryTreeLoader.NavigationDirection.DOWN, position);
            }
        });

        mButtonUp = (Button) view.findViewById(R.id.dialogTreeButtonUp);
        mButtonUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigate(DirectoryTreeLoader.NavigationDirection.UP, 0);
            }
        });
        view.findViewById(R.id.dialogTreeButtonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        mButtonOk = (Button) view.findViewById(R.id.dialogTreeButtonOk);
        mButtonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = getArguments();
                mListener.onDirSelected(mTreeDir.getDir(), args.getInt(ARG_ACTION_TYPE),
                        args.getBundle(ARG_ACTION_DATA));
                close();
            }
        });
        // Both stay disabled until the first load decides them.
        mButtonUp.setEnabled(false);
        mButtonOk.setEnabled(false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader 0 starts from the start folder. On recreation initLoader reuses the existing
        // loader and its result.
        getLoaderManager().initLoader(0,
                makeLoaderArgs(DirectoryTreeLoader.NavigationDirection.START, 0), this);
    }

    private void navigate(DirectoryTreeLoader.NavigationDirection direction, int position) {
        // Same id 0, so the previous load is dropped and onCreateLoader builds a new loader with
        // the latest mTreeDir.
        getLoaderManager().restartLoader(0, makeLoaderArgs(direction, position), this);
    }

    private Bundle makeLoaderArgs(DirectoryTreeLoader.NavigationDirection direction, int position) {
        Bundle args = new Bundle();
        // The loader gets the action type under "mode".
        args.putInt("mode", getArguments().getInt(ARG_ACTION_TYPE));
        // The direction travels as its ordinal, so the loader reads it back by enum order.
        args.putInt(DirectoryTreeLoader.LOADER_ARG_NAVIGATION_DIRECTION, direction.ordinal());
        // The start folder goes in on every call; the loader gets the current position through
        // mTreeDir in onCreateLoader.
        args.putLong(DirectoryTreeLoader.LOADER_ARG_NAVIGATION_DIR, getArguments().getLong(ARG_START_DIR));
        args.putInt(DirectoryTreeLoader.LOADER_ARG_NAVIGATION_POSITION, position);
        return args;
    }

    /**
     * Dismisses when shown as a dialog; when embedded as a screen, it finishes the activity.
     */
    private void close() {
        if (getShowsDialog()) {
            dismiss();
        } else {
            getActivity().finish();
        }
    }

    @Override
    public Loader<TreeDirectory> onCreateLoader(int id, Bundle args) {
        return new DirectoryTreeLoader(getActivity(), this, mTreeDir, args);
    }

    @Override
    public void onLoadFinished(Loader<TreeDirectory> loader, TreeDirectory data) {
        // Stored before the null check, so a null result also becomes what the next loader gets.
        mTreeDir = data;
        // A load that finishes after the fragment is removed does not touch the views.
        if (data == null || !isAdded()) {
            return;
        }

        // Notifications are paused while the list is rebuilt, then sent once below.
        mAdapter.setNotifyOnChange(false);
        mAdapter.clear();
        for (Directory dir : data.getSubDirectories()) {
            mAdapter.add(dir);
        }
        mAdapter.notifyDataSetChanged();

        Directory dir = data.getDir();
        // A null folder shows the dialog's title instead of a name.
        String dirName = dir != null ? dir.toString() : getString(getArguments().getInt(ARG_TITLE));
        mCurrentDirView.setText(dirName);
        // Up is disabled at the top of the tree.
        mButtonUp.setEnabled(!data.isTop());
        // OK stays disabled while no folder is current, so only a real folder can be picked.
        mButtonOk.setEnabled(dir != null);
        mListener.onDirChanged(dirName);
    }

    @Override
    public void onLoaderReset(Loader<TreeDirectory> loader) {
    }
}
