/*
 * Receives files shared from other apps through ACTION_SEND or ACTION_SEND_MULTIPLE and uploads
 * them to a directory the user picks. On a fresh start, handleIntentAction collects the shared
 * URIs into a bundle and shows a DirectoryTreeDialogFragment with that bundle. The dialog calls
 * back through the listener methods here: onDirSelected queues the upload with UploadManager,
 * onDirChanged retitles the window, and getLastUsedDir reports the last destination. If no account
 * is configured, the share is forwarded to the Welcome activity instead.
 */
package com.lanvilor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.lanvilor.app.R;
import com.lanvilor.core.Controller;
import com.lanvilor.data.Directory;
import com.lanvilor.dialog.DirectoryTreeDialogFragment;
import com.pribetro.Account;
import com.pribetro.ConnectionToastController;
import com.pribetro.Preferences;
import com.pribetro.account.Welcome;
import com.pribetro.app.UploadManager;

import java.util.ArrayList;
import java.util.Collection;

public class SendActivity
        extends SherlockFragmentActivity
        implements DirectoryTreeDialogFragment.OnDirSelectedListener
{
    /**
     * Registered in onResume and unregistered in onPause, so connection toasts are only handled
     * while this activity is in the foreground.
     */
    private ConnectionToastController mConnectionToastController;
    /**
     * Id of the directory the last upload went to, or -1 until onDirSelected runs; kept across
     * recreation under the "lastUsedDir" bundle key.
     */
    private long                      mLastUsedDir = -1L;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setContentView(R.layout.activity_send);

        mConnectionToastController = new ConnectionToastController(this);

        // Set titlebar icon
        getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.icon);

        // The intent is handled only on a fresh start; after recreation the dialog fragment added
        // earlier is brought back by the fragment manager, and handling the intent again would add
        // a second one.
        if (savedInstanceState == null)
        {
            // Handle received intent, if any
            Intent intent = getIntent();
            String action;

            // The action is assigned inside the condition; an intent without an action is ignored
            // and the activity shows only its layout.
            if (intent != null && (action = intent.getAction()) != null)
            {
                handleIntentAction(intent, action);
            }
        }
    }

    @Override
    protected void onPause()
    {
        mConnectionToastController.unRegisterReceiver(this);
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        mConnectionToastController.registerReceiver(this);
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The framework only calls this with a non-null bundle, and the same key written in
        // onSaveInstanceState is read back here.
        mLastUsedDir = savedInstanceState.getLong("lastUsedDir");
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong("lastUsedDir", mLastUsedDir);
    }
    
    @Override
    public void onDirSelected(
            Directory destDir,
            int actionType,
            Bundle actionData)
    {
        // The "files" entry is the ArrayList<Uri> that handleIntentAction put into the bundle
        // given to the dialog, which hands that bundle back here; the unchecked cast depends on
        // it.
        UploadManager uploadManager = UploadManager.getInstance(this);
        @SuppressWarnings("unchecked")
        Collection<Uri> files = (Collection<Uri>) actionData.getSerializable("files");
        uploadManager.uploadMediaList(files, destDir.id,
                getString(R.string.app_name), false, false);
        // Recorded after the upload is queued, so getLastUsedDir reports the destination of the
        // most recent upload.
        mLastUsedDir = destDir.id;
    }

    @Override
    public void onDirChanged(String dirName)
    {
        setTitle(dirName);
    }

    /**
     * Returns -1 if no upload has been started since this activity was created or restored.
     */
    @Override
    public long getLastUsedDir()
    {
        return mLastUsedDir;
    }
    
    private void handleIntentAction(Intent intent, String action)
    {
        // Callers already check both values; this guard rejects null input outright instead of
        // failing later.
        if (intent == null || action == null)
        {
            throw new IllegalArgumentException();
        }

        boolean actionSend = action.equals(Intent.ACTION_SEND);
        boolean actionSendMultiple = action.equals(Intent.ACTION_SEND_MULTIPLE);

        if (actionSend || actionSendMultiple)
        {
            Preferences preferences = Preferences.getPreferences(this);
            Account account = preferences.getAccount();
            
            // Without an account, this activity closes and a copy of the incoming intent, with its
            // action and extras, is started against the Welcome activity so the share can continue
            // there.
            if (account == null)
            {
                // Start Welcome activity
                finish();
                Intent send = new Intent(intent);
                send.setClass(this, Welcome.class);
                startActivity(send);
            }
            else
            {
                // Accept stream or list of streams (depending on which of above
                // actions was received via intent) and save it in the bundle
                Bundle actionData = new Bundle();
                
                // Both branches store an ArrayList<Uri> under "files" so onDirSelected reads one
                // shape; for example, a single shared image becomes a one-element list. A share
                // with no stream closes the activity before any dialog is shown.
                if (actionSend)
                {
                    Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    
                    if (stream != null)
                    {
                        ArrayList<Uri> files = new ArrayList<Uri>(1);
                        files.add(stream);
                        actionData.putSerializable("files", files);
                    }
                    else
                    {
                        finish();
                        return;
                    }
                }
                else if (actionSendMultiple)
                {
                    ArrayList<Uri> streamList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                    // An empty list is treated the same as a missing one, so the dialog never
                    // opens with nothing to upload.
                    if (streamList != null && !streamList.isEmpty())
                    {
                        actionData.putSerializable("files", streamList);
                    }
                    else
                    {
                        finish();
                        return;
                    }
                }
                
                // Show directory tree dialog fragment
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                // The actionData bundle travels with the dialog and returns in onDirSelected,
                // carrying the file list to the upload step.
                DirectoryTreeDialogFragment treeDialog =
                        new DirectoryTreeDialogFragment(
                                0L,
                                2,
                                R.string.upload_item_title,
                                actionData);
                ft.add(R.id.fragment_container, treeDialog);
                ft.commit();
                
                // Load content if logged into account
                boolean accountExists = intent.getBooleanExtra("login", false);
                
                // The "login" extra defaults to false, so only intents that set it trigger listing
                // of both top categories through the Controller.
                if (accountExists)
                {
                    Controller.getInstance(this).listItems(Directory.TOP_CATEGORY_MY_FILES);
                    Controller.getInstance(this).listItems(Directory.TOP_CATEGORY_SHARED_WITH_ME);
                }
            }
        }
    }
}
