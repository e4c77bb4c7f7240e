/*
 * Shows the details screen for one file, which arrives as a serialized argument holding either an
 * account file (com.lanvilor.data.File) or a PublicRemoteFile. onCreateView works out which kind
 * it got and picks one of three display modes from the file name. updateContentView then fills the
 * title, the info rows and an icon, a preview image or an audio player, and the public no-argument
 * overload lets outside code refresh that same view. Download status decides which menu items are
 * visible, and every action is handed to the shared Controller. Public downloads first pass an
 * infected-file warning and a check on the download destination.
 */
package com.lanvilor.fragment;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.androidquery.AQuery;
import com.lanvilor.app.R;
import com.lanvilor.core.Controller;
import com.lanvilor.core.EpomCustomParams;
import com.lanvilor.core.EpomInterstitialActivity;
import com.lanvilor.core.Utils;
import com.lanvilor.data.DatabaseHelper;
import com.lanvilor.data.Download;
import com.lanvilor.data.FileUtils;
import com.lanvilor.dialog.ConfirmDeleteDialogFragment;
import com.lanvilor.dialog.DirectoryTreeDialogFragment;
import com.lanvilor.dialog.DownloadDestinationDialogFragment;
import com.lanvilor.dialog.DownloadProgressDialogFragment;
import com.lanvilor.dialog.SDCardProblemDialogFragment;
import com.lanvilor.loader.FileDetailsLoader;
import com.lanvilor.service.DownloadQueueService;
import com.lanvilor.view.AudioPlayerView;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pribetro.AdsHandler;
import com.pribetro.CommonUtils;
import com.pribetro.Config;
import com.pribetro.PublicRemoteFile;

import java.io.File;
import java.util.ArrayList;

public class FileDetailsFragment extends SherlockFragment implements LoaderManager.LoaderCallbacks<Object> {

    /**
     * Key under which callers store the Serializable file. Its runtime type decides whether mFile
     * or mPublicFile gets set.
     */
    public static final String ARG_FILE = "file";

    /**
     * How the file is shown: a type icon, a remote preview image, or an audio player. The mode is
     * chosen once in onCreateView from the file name.
     */
    private enum FileVisualisationMode {
        VISUALIZATION_ICON,
        VISUALIZATION_PREVIEW,
        VISUALIZATION_AUDIO_PLAYER
    }

    /**
     * Gets the fragment's create, start, stop and destroy calls so that ad handling follows this
     * fragment's lifecycle.
     */
    private AdsHandler mAdsHandler = new AdsHandler();

    /**
     * After onCreateView returns normally, exactly one of mFile and mPublicFile is non-null. Most
     * methods branch on which one is set, and several dereference the other one without checking.
     */
    private com.lanvilor.data.File mFile;
    private PublicRemoteFile mPublicFile;

    /**
     * Obtained in onCreate. File actions, playback, downloads and the rating popup all go through
     * it.
     */
    private Controller mController;

    /**
     * Stays at the icon default until onCreateView chooses the real mode.
     */
    private FileVisualisationMode mMode = FileVisualisationMode.VISUALIZATION_ICON;

    /**
     * Opened lazily by getHelper and released by releaseHelper in onDestroy.
     */
    private DatabaseHelper databaseHelper;

    /**
     * Stores args as the fragment's arguments so they are available again when the fragment is
     * recreated. args must hold ARG_FILE.
     */
    public static FileDetailsFragment newInstance(Bundle args) {
        FileDetailsFragment f = new FileDetailsFragment();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A failed cast to the account-file class means the argument is a public file, so the
        // catch reads it again as that type. If the argument is missing, the cast just yields
        // null, and the null checks below throw.
        try {
            mFile = (com.lanvilor.data.File) getArguments().getSerializable(ARG_FILE);
        } catch (ClassCastException e) {
            mPublicFile = (PublicRemoteFile) getArguments().getSerializable(ARG_FILE);
        }
        String itemName;
        if (mFile != null) {
            itemName = mFile.name;
        } else if (mPublicFile != null) {
            itemName = mPublicFile.getName();
        } else {
            // Neither kind of file was supplied, so there is nothing to show.
            throw new IllegalArgumentException();
        }

        // Without this call, the options-menu callbacks below are never invoked for this fragment.
        setHasOptionsMenu(true);

        View view;

        // The order of the checks matters. The preview test runs first, so a previewable name gets
        // the preview layout even if it ends in .mp3. Example: "Song.MP3" lowercases to "song.mp3"
        // and gets the audio player only when it is not previewable.
        if (CommonUtils.itemMightHavePreview(itemName)) {
            mMode = FileVisualisationMode.VISUALIZATION_PREVIEW;
            view = inflater.inflate(R.layout.fragment_file_info, null);
        } else if (itemName.toLowerCase().endsWith(".mp3")) {
            mMode = FileVisualisationMode.VISUALIZATION_AUDIO_PLAYER;
            view = inflater.inflate(R.layout.fragment_audio_file_info, null);
        } else {
            mMode = FileVisualisationMode.VISUALIZATION_ICON;
            view = inflater.inflate(R.layout.fragment_file_info, null);
        }

        // The view is filled before it is returned, while getView() is still null, which is why
        // the View is passed in explicitly.
        updateContentView(view);

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mController = Controller.getInstance(getActivity());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started here because the hosting activity is now available.
        mAdsHandler.onCreate(getSherlockActivity());

        // Loader id 0 is the same id that onDestroy destroys. onCreateLoader builds the loader
        // from whichever file is set.
        getLoaderManager().initLoader(0, null, this);

        // An account file in preview mode with no small image link asks the controller to fetch it
        // by id. Until then, updateContentView shows the thumbnail or a progress bar.
        if (mMode == FileVisualisationMode.VISUALIZATION_PREVIEW && mFile != null && mFile.smallImageLink == null) {
            mController.getSmallImageLink(mFile.id);
        }

        // Only public files set the activity title here.
        if (mPublicFile != null) {
            getActivity().setTitle(mPublicFile.getName());
        }

        // Auto-play happens only on first creation. When savedInstanceState is non-null
        // (recreation), playback is not started again.
        if (savedInstanceState == null && mMode == FileVisualisationMode.VISUALIZATION_AUDIO_PLAYER) {
            Bundle mediaInfo = null;
            if (mFile != null) {
                mediaInfo = mController.createMediaInfo(mFile);
            } else if (mPublicFile != null) {
                mediaInfo = mController.createMediaInfo(mPublicFile);
            }
            if (mediaInfo != null) {
                mController.play(mediaInfo, false);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        mAdsHandler.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mAdsHandler.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdsHandler.onDestroy();
        // Drops loader 0, then releases the database helper if getHelper opened one.
        getLoaderManager().destroyLoader(0);
        releaseHelper();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Rename, move, copy and delete are shown only for account files, because their handlers
        // read mFile.id and mFile.name.
        inflater.inflate(R.menu.file_menu, menu);

        MenuItem menuRename = menu.findItem(R.id.menu_rename);
        MenuItem menuMove = menu.findItem(R.id.menu_move);
        MenuItem menuCopy = menu.findItem(R.id.menu_copy);
        MenuItem menuDelete = menu.findItem(R.id.menu_delete);
        boolean visible = mFile != null;
        menuRename.setVisible(visible);
        menuMove.setVisible(visible);
        menuCopy.setVisible(visible);
        menuDelete.setVisible(visible);

        MenuItem itemShare = menu.findItem(R.id.menu_share);

        ShareActionProvider actionProvider = new ShareActionProvider(getActivity());

        // The share text is the file's page URL (getUrl for a public file, downloadPage for an
        // account file). It is passed through Config.useSecureProtocol and carried as plain text.
        String pageUrl = mFile == null ? mPublicFile.getUrl() : mFile.downloadPage;
        String fileUri = Config.useSecureProtocol(getActivity(), pageUrl);

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        // The subject is left empty; only EXTRA_TEXT carries the link.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        shareIntent.putExtra(Intent.EXTRA_TEXT, fileUri);
        actionProvider.setShareIntent(shareIntent);
        itemShare.setActionProvider(actionProvider);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuDownload = menu.findItem(R.id.menu_download);
        MenuItem menuCancelDownload = menu.findItem(R.id.menu_cancel_download);
        MenuItem menuWipe = menu.findItem(R.id.menu_wipe);

        // 0 means no download record. It falls into the default branch: download shown, cancel and
        // wipe hidden.
        int downloadStatus = 0;
        if (mFile != null && mFile.download != null) {
            downloadStatus = mFile.download.status;
        } else if (mPublicFile != null && mPublicFile.download != null) {
            // The public file's download field is cast to Download to read its status.
            downloadStatus = ((Download) mPublicFile.download).status;
        }
        // Examples: STATUS_RUNNING shows only cancel. STATUS_SUCCESSFUL on an account file hides
        // download and shows wipe. On a public file it shows download again and hides wipe.
        switch (downloadStatus) {
            case DownloadManager.STATUS_PENDING:
            case DownloadManager.STATUS_RUNNING:
            case DownloadManager.STATUS_PAUSED:
            // The queue service's own preparing state is treated like an active download, so it
            // can be cancelled.
            case DownloadQueueService.STATUS_PREPARING:
                menuDownload.setVisible(false);
                menuCancelDownload.setVisible(true);
                menuWipe.setVisible(false);
                break;

            case DownloadManager.STATUS_SUCCESSFUL:
                menuDownload.setVisible(mPublicFile != null);
                menuCancelDownload.setVisible(false);
                menuWipe.setVisible(mPublicFile == null);
                break;

            default:
                menuDownload.setVisible(true);
                menuCancelDownload.setVisible(false);
                menuWipe.setVisible(false);
                break;
        }

        MenuItem addToAccountMenu = menu.findItem(R.id.menu_add_to_account);
        // Adding to the account applies only to public files.
        addToAccountMenu.setVisible(mPublicFile != null);

        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        SherlockFragmentActivity activity = getSherlockActivity();
        // The host activity must implement OnDirSelectedListener, because this cast runs on every
        // menu selection before the item is checked.
        DirectoryTreeDialogFragment.OnDirSelectedListener dirSelectedListener =
                (DirectoryTreeDialogFragment.OnDirSelectedListener) activity;
        final int itemId = item.getItemId();
        if (itemId == R.id.menu_rename) {
            // Reached only for account files, since onCreateOptionsMenu hides this item otherwise.
            mController.launchRenameFileScreen(
                    getFragmentManager(),
                    mFile.id,
                    mFile.name);
            return true;

        } else if (itemId == R.id.menu_move) {
            // The last directory used is offered as the starting destination. Copy below does the
            // same.
            mController.launchMoveDestinationScreen(
                    getFragmentManager(),
                    mFile.id,
                    dirSelectedListener.getLastUsedDir());
            return true;

        } else if (itemId == R.id.menu_copy) {
            mController.launchCopyDestinationScreen(
                    getFragmentManager(),
                    mFile.id,
                    dirSelectedListener.getLastUsedDir());
            return true;

        } else if (itemId == R.id.menu_add_to_account) {
            // Uses the activity's support fragment manager, where the other screens use this
            // fragment's manager.
            mController.launchAddToAccountDestinationScreen(
                    activity.getSupportFragmentManager(),
                    dirSelectedListener.getLastUsedDir(),
                    mPublicFile.getUrl());
            return true;

        } else if (itemId == R.id.menu_delete) {
            // The delete dialog takes a list of ids, so this file's id goes into a one-element
            // list.
            ArrayList<Long> files = new ArrayList<>(1);
            files.add(mFile.id);
            ConfirmDeleteDialogFragment.showDialog(
                    getFragmentManager(),
                    mFile.name,
                    null,
                    files);
            return true;

        } else if (itemId == R.id.menu_download) {
            if (mFile != null) {
                try {
                    // Any failure of the download call is reported to the user as a storage
                    // problem through the SD card dialog.
                    mController.downloadFile(mFile.id, true);
                } catch (Throwable e) {
                    SDCardProblemDialogFragment fragment = new SDCardProblemDialogFragment();
                    fragment.show(getFragmentManager(), "sdcard_problem_dialog");   
                }
                
            } else if (mPublicFile != null) {
                // false means the file is not opened after download. It still goes through the
                // infected-file check.
                downloadPublicFileIfNotInfected(false);
            }
            ((EpomInterstitialActivity) activity).showEpomInterstitial();
            return true;

        } else if (itemId == R.id.menu_cancel_download) {
            // Account downloads are cancelled by id and public ones by URL. If neither file is
            // set, control falls through to super.
            if (mFile != null) {
                mController.cancelDownload(mFile.id);
                return true;
            } else if (mPublicFile != null) {
                mController.cancelDownload(mPublicFile.getUrl());
                return true;
            }

        } else if (itemId == R.id.menu_wipe) {
            if (mFile != null) {
                // Account files are wiped by id; public files by URL plus name.
                mController.wipeDownload(mFile.id);
                return true;
            } else if (mPublicFile != null) {
                mController.wipeDownload(mPublicFile.getUrl(), mPublicFile.getName());
                return true;
            }
        }
        // Items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public Loader<Object> onCreateLoader(int id, Bundle args) {
        // The loader gets this fragment plus whichever file is set. The null branch is reached
        // only if neither is set, which onCreateView already rejects.
        if (mFile != null) {
            return new FileDetailsLoader(this, mFile);
        } else if (mPublicFile != null) {
            return new FileDetailsLoader(this, mPublicFile);
        } else {
            return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Object> loader, Object data) {
    }

    @Override
    public void onLoaderReset(Loader<Object> loader) {
    }

    /**
     * Returns 0 for public files, which have no account id.
     */
    public long getFileId() {
        return mFile != null ? mFile.id : 0;
    }

    /**
     * Tapping the image opens an account file that has finished downloading, using a local path
     * built from its parent directory and name. An account file not yet downloaded is queued and a
     * progress dialog is shown. A public file streams its flash preview URL if it has one,
     * otherwise it is downloaded and then opened.
     */
    private View.OnClickListener mOnImageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mFile != null) {
                if (mFile.download != null && mFile.download.status == DownloadManager.STATUS_SUCCESSFUL) {
                    Utils.showFile(getActivity(),
                            new java.io.File(
                                    FileUtils.getLocalPath(
                                            getActivity(),
                                            getHelper().getDirectoryDaoRE(),
                                            mFile.parent,
                                            mFile.name)));
                } else {
                    // downloadItems takes a list, so only this file's id is put in it.
                    ArrayList<Long> files = new ArrayList<>();
                    files.add(mFile.id);
                    try {
                        mController.downloadItems(null, files, false);
                        // The progress dialog is shown only if queueing did not throw.
                        DialogFragment downloadProgressFragment =
                                DownloadProgressDialogFragment.newInstance(mFile);
                        downloadProgressFragment.show(getFragmentManager(), "download_progress_dialog");
                    } catch (Throwable e) {
                        SDCardProblemDialogFragment fragment = new SDCardProblemDialogFragment();
                        fragment.show(getFragmentManager(), "sdcard_problem_dialog");
                    } 
                    
                }
            } else if (mPublicFile != null) {
                // TextUtils.isEmpty treats both null and "" as having no preview URL.
                if (!TextUtils.isEmpty(mPublicFile.getFlashPreviewUrl())) {
                    streamMediaFile(mPublicFile.getFlashPreviewUrl());
                } else {
                    downloadPublicFileIfNotInfected(true);
                }
            }
        }
    };

    /**
     * Fills the view for the current mode. It returns early when the view is null, which happens
     * when the public overload runs while the fragment has no view.
     */
    private void updateContentView(View view) {
        if (view == null) {
            return;
        }

        final FragmentActivity activity = getActivity();

        // Depends on exactly one file being set, since the other one is dereferenced unchecked.
        final String fileName = mFile == null ? mPublicFile.getName() : mFile.name;
        {
            TextView tvTitle = (TextView) view.findViewById(R.id.textView0);
            tvTitle.setText(fileName);
            // Only a public file whose scan result is "infected" gets a colored title, plus the
            // caution view if the layout has one.
            if (mPublicFile != null && mPublicFile.getScanResult() != null
                    && mPublicFile.getScanResult().equals("infected")) {
                tvTitle.setTextColor(getResources().getColor(R.color.infected_file_color));
                View infectedCautionView = view.findViewById(R.id.textViewInfectedFile);
                if (infectedCautionView != null) {
                    infectedCautionView.setVisibility(View.VISIBLE);
                }
            }
            showFileInfo(view);
        }

        // Icon mode picks a drawable from the extension and makes the image clickable.
        if (mMode == FileVisualisationMode.VISUALIZATION_ICON) {
            ImageView ivItem = (ImageView) view.findViewById(R.id.imageView1);
            ivItem.setVisibility(View.VISIBLE);
            ivItem.setOnClickListener(mOnImageClickListener);
            ivItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ivItem.setImageResource(getResourceForFileName(fileName));

        } else if (mMode == FileVisualisationMode.VISUALIZATION_PREVIEW) {
            ImageView ivItem = (ImageView) view.findViewById(R.id.imageView1);
            ivItem.setVisibility(View.VISIBLE);
            ivItem.setOnClickListener(mOnImageClickListener);
            // AQuery is bound to the image view so the calls below load into it.
            AQuery aq = new AQuery(ivItem).id(ivItem);
            if (mFile != null) {
                // Account-file preview order: the cached small image; otherwise load the small
                // image; otherwise the thumbnail URL; otherwise keep the progress bar while the
                // link is being fetched.
                if (mFile.smallImageLink != null) {
                    View progressBar = view.findViewById(R.id.progressBar1);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                    // A small image already in the AQuery cache is shown directly, with no load
                    // and no progress bar.
                    Bitmap cachedSmallImageLink = aq.getCachedImage(mFile.smallImageLink);
                    if (cachedSmallImageLink != null) {
                        aq.image(cachedSmallImageLink);
                    } else {
                        // A cached thumbnail serves as the preset image while the small image
                        // loads, so the progress bar is attached only when no thumbnail is cached.
                        Bitmap cachedImage = aq.getCachedImage(mFile.thumbnailUrl);
                        if (cachedImage == null) {
                            aq.progress(progressBar);
                        }
                        // Memory and file caching are on, no target width is given, and the type
                        // icon is the fallback if the load fails.
                        aq.image(mFile.smallImageLink,
                                true, true, 0, getResourceForFileName(fileName), cachedImage, 0);
                    }

                } else if (mFile.thumbnailUrl != null) {
                    aq.progress(R.id.progressBar1).image(mFile.thumbnailUrl,
                            true, true, 0, getResourceForFileName(fileName), null, 0);

                } else {
                    // Neither link is known yet, so the progress bar stays visible while the
                    // small-link request from onActivityCreated is pending.
                    View progressBar = view.findViewById(R.id.progressBar1);
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

            } else if (mPublicFile != null) {
                // Public files load their preview URL with the progress bar and the type-icon
                // fallback.
                aq.progress(R.id.progressBar1).image(mPublicFile.getPreviewUrl(),
                        true, true, 0, getResourceForFileName(fileName), null, 0);
            }

        } else if (mMode == FileVisualisationMode.VISUALIZATION_AUDIO_PLAYER) {
            if (mPublicFile != null) {
                // Show ringtones button
                final String[] stringArray = getResources().getStringArray(R.array.ringtone_country_list);
                if (stringArray.length > 0) {
                    TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                    String country = null;
                    if (tm != null) {
                        // CDMA and no-phone devices use the SIM country; GSM and every other type
                        // use the network country. Matching ignores case, so "us" matches "US".
                        int phoneType = tm.getPhoneType();
                        switch (phoneType) {
                        case TelephonyManager.PHONE_TYPE_CDMA:
                        case TelephonyManager.PHONE_TYPE_NONE:
                            country = tm.getSimCountryIso();
                            break;
                        case TelephonyManager.PHONE_TYPE_GSM:
                        default:
                            country = tm.getNetworkCountryIso();
                            break;
                        }
                    }
                    boolean showRingtone = false;
                    // A null country, such as when there is no telephony service, leaves the
                    // button hidden.
                    if (country != null) {
                        for (String countryCode : stringArray) {
                            if (countryCode.equalsIgnoreCase(country)) {
                                showRingtone = true;
                                break;
                            }
                        }
                    }
                    if (showRingtone) {
                        Button buttonRingtone = (Button) view.findViewById(R.id.buttonRingtone);
                        if (buttonRingtone != null) {
                            buttonRingtone.setVisibility(View.VISIBLE);
                            buttonRingtone.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent i = new Intent(Intent.ACTION_VIEW);
                                    // The link comes from a string resource formatted with the
                                    // file name and is opened with ACTION_VIEW.
                                    i.setData(Uri.parse(getString(R.string.app_ringtone_url,
                                            mPublicFile.getName())));
                                    startActivity(i);
                                }
                            });
                        }
                    }
                }
            }

            // Cover music
            ImageView ivItem = (ImageView) view.findViewById(R.id.imageView1);
            if (ivItem != null) {
                ivItem.setVisibility(View.VISIBLE);
                ivItem.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // The old bitmap is cleared before the cover is set. If loading the drawable runs
                // out of memory, the image is left empty instead of failing.
                ivItem.setImageBitmap(null);
                try {
                    ivItem.setImageResource(getResourceForFileName(fileName));
                } catch (OutOfMemoryError e) {
                    ivItem.setImageBitmap(null);
                }
            }

            AudioPlayerView apw = (AudioPlayerView) view.findViewById(R.id.widget_audio_player);
            Bundle mediaInfo = null;
            // A downloaded account file, and any public file, is shown as started at once. An
            // account file not yet downloaded waits for the player's listener to switch between
            // progress bar and cover.
            if (mFile != null) {
                mediaInfo = mController.createMediaInfo(mFile);
                if (mFile.download != null && mFile.download.status == DownloadManager.STATUS_SUCCESSFUL) {
                    playbackStarted(view);
                } else {
                    apw.setOnPlaybackStateListener(new AudioPlayerView.OnPlaybackStateListener() {
                        @Override
                        public void onPlaybackWaiting() {
                            playbackWaiting(view);
                        }

                        @Override
                        public void onPlaybackStarted() {
                            playbackStarted(view);
                        }
                    });
                }

            } else if (mPublicFile != null) {
                mediaInfo = mController.createMediaInfo(mPublicFile);
                playbackStarted(view);
            }
            apw.attachToMedia(mediaInfo);
            // While this activity is shown, the hardware volume keys control the music stream.
            activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

            // Rating stuff
            if (mController.isReadyToShowRatingPopup()) {
                mController.showRatingPopup(activity);
            }
        }

        // The ad view gets custom parameters built from the file name, or null when there is no
        // name.
        Utils.updateAdClientViewParams(activity, view, fileName == null ? null :
                new EpomCustomParams(fileName));

        view.invalidate();
    }

    /**
     * While waiting, the progress bar is shown and the cover hidden. Like playbackStarted, it
     * advances the rating-popup countdown.
     */
    private void playbackWaiting(View view) {
        View progressBar = view.findViewById(R.id.progressBar1);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        View imageView = view.findViewById(R.id.imageView1);
        if (imageView != null) {
            imageView.setVisibility(View.GONE);
        }
        mController.ratingPopupCountDown();
    }

    /**
     * The reverse of playbackWaiting: progress hidden, cover shown, countdown advanced.
     */
    private void playbackStarted(View view) {
        View progressBar = view.findViewById(R.id.progressBar1);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        View imageView = view.findViewById(R.id.imageView1);
        if (imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        }
        mController.ratingPopupCountDown();
    }

    /**
     * Refreshes the fragment's current view. It does nothing when getView() is null.
     */
    public void updateContentView() {
        updateContentView(getView());
    }

    /**
     * The download-count row shows only for account files and the owner row only for public files.
     * The size row always shows. Each value is prefixed with a space.
     */
    private void showFileInfo(View view) {
        // File views
        if (mFile == null) {
            view.findViewById(R.id.fileDownloadCountLayout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.fileDownloadCountLayout).setVisibility(View.VISIBLE);
            TextView tvDownloads = (TextView) view.findViewById(R.id.textView4);
            tvDownloads.setText(" " + mFile.downloadCount);
            tvDownloads.setVisibility(View.VISIBLE);
        }

        // File author
        if (mPublicFile == null) {
            view.findViewById(R.id.fileOwnerLayout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.fileOwnerLayout).setVisibility(View.VISIBLE);
            TextView tvUser = (TextView) view.findViewById(R.id.textView8);
            tvUser.setText(" " + mPublicFile.getUser());
            tvUser.setVisibility(View.VISIBLE);
        }

        // File size
        String size = mFile == null ? mPublicFile.getSize() : Utils.formatFileSize(mFile.size);
        view.findViewById(R.id.fileSizeLayout).setVisibility(View.VISIBLE);
        TextView tvSize = (TextView) view.findViewById(R.id.textView6);
        tvSize.setText(" " + size);
        tvSize.setVisibility(View.VISIBLE);
    }

    /**
     * A scan result of "infected" first asks for confirmation. OK there calls downloadPublicFile
     * with the same flag; any other result downloads directly.
     */
    private void downloadPublicFileIfNotInfected(final boolean openAfterDownload) {
        final FragmentActivity context = getActivity();
        String scanResult = mPublicFile.getScanResult();
        if (scanResult != null && mPublicFile.getScanResult().equals("infected")) {
            // Warn about infected file to download
            showInfectedFileAlert(context, openAfterDownload);

        } else {
            // Download
            downloadPublicFile(openAfterDownload);
        }
    }

    /**
     * If the user has turned off the destination prompt, the download starts immediately.
     * Otherwise the SD card is checked and a destination dialog is shown with the URL, name and
     * direct link.
     */
    private void downloadPublicFile(final boolean openAfterDownload) {
        FragmentActivity context = getActivity();
        try {
            if (isDownloadsDirConfigured(context)) {
                // The fourth argument is the inverse of openAfterDownload, so the menu's download
                // (false) passes true.
                mController.downloadFile(mPublicFile.getUrl(), mPublicFile.getName(),
                        mPublicFile.getDirectLink(), !openAfterDownload);
                if (openAfterDownload) {
                    DialogFragment downloadProgressFragment =
                            DownloadProgressDialogFragment.newInstance(mPublicFile);
                    downloadProgressFragment.show(getFragmentManager(), "download_progress_dialog");
                }

            } else {
                // If checkSDCard throws, the catch below shows the SD card problem dialog.
                Controller.getInstance(context).checkSDCard();
                DownloadDestinationDialogFragment dialog = new DownloadDestinationDialogFragment();
                dialog.setListener(new DownloadDestinationDialogFragment.Listener() {
                    @Override
                    public void onDownloadDestinationDialogResultOk() {
                        if (openAfterDownload) {
                            DialogFragment downloadProgressFragment =
                                    DownloadProgressDialogFragment.newInstance(mPublicFile);
                            downloadProgressFragment.show(getFragmentManager(), "download_progress_dialog");
                        }

                    }
                });
                Bundle args = new Bundle();
                args.putString(DownloadDestinationDialogFragment.ARG_FILE_URL, mPublicFile.getUrl());
                args.putString(DownloadDestinationDialogFragment.ARG_FILE_TITLE, mPublicFile.getName());
                args.putString(DownloadDestinationDialogFragment.ARG_FILE_DIRECT_LINK, mPublicFile.getDirectLink());
                dialog.setArguments(args);
                dialog.show(context.getSupportFragmentManager(), "download_destination_dialog");
            }
        } catch (Throwable e) {
            try {
                SDCardProblemDialogFragment fragment = new SDCardProblemDialogFragment();
                fragment.show(getFragmentManager(), "sdcard_problem_dialog");   
            } catch (IllegalStateException exep) {
                
            } 
        }
    }

    /**
     * The alert cannot be dismissed without a choice. Cancel does nothing; OK starts the download
     * with the same flag.
     */
    private void showInfectedFileAlert(Context context, final boolean openAfterDownload) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_download_infected_file);
        builder.setMessage(getString(R.string.message_download_infected_file, mPublicFile.getName()));
        builder.setCancelable(false);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                downloadPublicFile(openAfterDownload);
            }
        });
        builder.show();
    }

    /**
     * The "download_dir_ask" preference defaults to true, so the destination counts as configured
     * only once the user has set it to false.
     */
    private static boolean isDownloadsDirConfigured(Context context) {
        return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("download_dir_ask", true);
    }

    /**
     * The extension after the last dot is lowercased and looked up in Utils' map, with an
     * unknown-file drawable as fallback. Examples: "Report.PDF" gives "pdf"; "README" and
     * "archive." both give "", which normally finds no entry.
     */
    private int getResourceForFileName(String fileName) {
        String fileExt;
        if (fileName.lastIndexOf(".") == -1) {
            fileExt = "";
        } else {
            fileExt = fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
        }
        Integer resource = Utils.fileExtToResId(true).get(fileExt.toLowerCase());
        return resource != null ? resource : R.drawable.scfile_preview_unk;
    }

    /**
     * The MIME type is derived from the lowercased URI string. If no app handles the ACTION_VIEW
     * intent, an alert titled with the file name is shown instead.
     */
    private void streamMediaFile(final String streamUri) {
        Uri fileUri = Uri.parse(streamUri);
        final String fileMIMEType = Utils.getFileMimeType(fileUri.toString().toLowerCase());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(fileUri, fileMIMEType);

        try {
            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            final String fileName = mFile == null ? mPublicFile.getName() : mFile.name;
            new AlertDialog.Builder(getActivity())
                    .setTitle(fileName)
                    .setMessage(R.string.file_view_failed)
                    .setPositiveButton(R.string.button_close, null)
                    .show();
        }
    }

    /**
     * OpenHelperManager reference-counts helpers, so each helper created here is balanced by the
     * single release in releaseHelper.
     */
    private DatabaseHelper getHelper() {
        if (databaseHelper == null) {
            databaseHelper =
                    OpenHelperManager.getHelper(getActivity(), DatabaseHelper.class);
        }
        return databaseHelper;
    }

    /**
     * Clearing the field after release keeps a second call from releasing again.
     */
    private void releaseHelper() {
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }
}
