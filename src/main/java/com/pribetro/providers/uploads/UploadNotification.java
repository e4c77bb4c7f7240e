/*
 * Builds and posts status-bar notifications for uploads from a snapshot of UploadInfo records.
 * updateNotification lets only one caller run at a time through a busy flag. It then collates
 * active uploads into at most two ongoing notifications, keyed by the camera and non-camera ids,
 * with summed byte progress. Afterwards it posts one auto-cancelling notification for each
 * completed or failed upload, keyed by that upload's db id. mNotifications is rebuilt on each
 * pass, while mFirstShown keeps the first post time for each lead upload id so the timestamp stays
 * stable. Taps and dismissals are sent as broadcasts to UploadReceiver, and one shared instance is
 * handed out by getInstance.
 */
package com.pribetro.providers.uploads;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.util.LongSparseArray;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvilor.lib.upload.R;
import com.pribetro.provider.Uploads;

import java.util.Collection;
import java.util.HashMap;

class UploadNotification {
    /**
     * Fixed notification-manager ids for the two collated active notifications; completed uploads
     * are instead posted under their own db id in notificationForCompletedUpload.
     */
    private static final long NOTIFY_CAMERA_ID = 0x10001;
    private static final long NOTIFY_NO_CAMERA_ID = 0x10002;

    /**
     * mTitles has exactly this length, so only the first title of a group is kept; the
     * second-title branch in updateActiveNotification also needs mTitles.length above 1.
     */
    private static final int COLLATE_NUMBER = 1;

    Context mContext;
    private RealSystemFacade mSystemFacade;
    /** Notification items currently being built, keyed by notification id. */
    HashMap<Long, NotificationItem> mNotifications;
    
    /**
     * Maps a group's lead upload id (NotificationItem.mId) to the time it was first posted, so
     * later passes reuse that value for setWhen instead of the current time.
     */
    private LongSparseArray<Long> mFirstShown = new LongSparseArray<Long>();

    /**
     * Polled and set by updateNotification before any work and cleared in its finally block, so
     * update passes run one after another.
     */
    private volatile Boolean mUpdateNotifyIsBusy = false;

    /**
     * Accumulator for one collated notification: addItem sums bytes and counts titles for every
     * upload mapped to the same notify id.
     */
    static class NotificationItem {
        /**
         * The db _id of the first upload collected into this item.
         */
        int mId;

        /**
         * The id of the notification in the notification manager. All uploads
         * sharing this id (camera or non-camera) are merged into one notification.
         */
        int mNotifyId;
        String mPackageName;
        String mDescription;
        long mTotalCurrent = 0;
        /**
         * Becomes -1 once any member upload has an unknown size, and then stays -1; the progress
         * bar turns indeterminate in that case.
         */
        long mTotalTotal = 0;
        int mTitleCount = 0;
        boolean mCamera = false;
        boolean mActive = false;

        /**
         * Store titles of up to COLLATE_NUMBER uploads, to be shown in the
         * notification.  Only the first COLLATE_NUMBER titles will be stored,
         * but mTitleCount can go higher.
         */
        String mTitles[] = new String[COLLATE_NUMBER];

        /**
         * Non-null if the upload is waiting and this text should be shown
         * instead of the progress.
         */
        String mPausedText = null;

        /**
         * Example: addItem("A", 50, 100) then addItem("B", 10, 0) gives mTotalCurrent 60,
         * mTotalTotal -1 (the second total is not positive), mTitleCount 2, and only "A" stored in
         * mTitles.
         */
        void addItem(String title, long currentBytes, long totalBytes) {
            mTotalCurrent += currentBytes;
            if (totalBytes <= 0 || mTotalTotal == -1) {
                mTotalTotal = -1;
            } else {
                mTotalTotal += totalBytes;
            }
            if (mTitleCount < COLLATE_NUMBER) {
                mTitles[mTitleCount] = title;
            }
            mTitleCount++;
        }
    }

    /**
     * Lazily created singleton returned by getInstance.
     */
    static UploadNotification notifications = null;

    private UploadNotification(Context context, SystemFacade systemFacade) {
        mContext = context;
        mSystemFacade = (RealSystemFacade) systemFacade;
        mNotifications = new HashMap<Long, NotificationItem>();
    }


    /**
     * Double-checked creation under the class lock. The context and facade are replaced on every
     * call, so the most recent caller's values are used; the cast fails with ClassCastException
     * unless a RealSystemFacade is passed.
     */
    public static UploadNotification getInstance(Context context, SystemFacade systemFacade) {
        if(notifications == null){
            synchronized (UploadNotification.class){
                if(notifications == null) {
                    notifications = new UploadNotification(context, systemFacade);
                }
            }
        }
        notifications.mContext = context;
        notifications.mSystemFacade = (RealSystemFacade) systemFacade;
        return notifications;
    }

    /**
     * Cancels both collated active notifications and ignores any exception raised while doing so;
     * per-upload completed notifications are left in place.
     */
    public void dropActiveNotifications() {
        try{
            mSystemFacade.cancelNotification(NOTIFY_CAMERA_ID);
            mSystemFacade.cancelNotification(NOTIFY_NO_CAMERA_ID);
        }catch (Exception e){}
    }

    /**
     * Update the notification ui.
     */
    public void updateNotification(Collection<UploadInfo> uploads) {
       // Spins until this caller is the one that flips the busy flag from false to true, sleeping
       // 50 ms between tries; an interrupt is only printed and the wait continues.
       for(;;){
           if(!mUpdateNotifyIsBusy) {
               synchronized (mUpdateNotifyIsBusy) {
                   if(!mUpdateNotifyIsBusy){
                       mUpdateNotifyIsBusy = true;
                       break;
                   }
               }
           }
           try {
               Thread.sleep(50);
           } catch (InterruptedException e) {
               e.printStackTrace();  
           }
       }

        // Active notifications are handled before completed ones. The finally block clears the
        // flag even if building throws, so later callers do not wait forever.
        try {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
                updateActiveNotification(uploads);
            } else {
                updateActiveNotificationCompat(uploads);
            }           
            updateCompletedNotification(uploads);
        } finally {
            mUpdateNotifyIsBusy = false;
        }
    }

    /**
     * Updates the UI for active upload.
     */
    private void updateActiveNotification(Collection<UploadInfo> uploads) {
        // Rebuilt from nothing on each pass, so totals and titles reflect only the uploads in this
        // snapshot.
        mNotifications.clear(); // no incremental progress
        
        for (final UploadInfo item : uploads) {
            if (isActiveAndVisible(item) ){
                final String packageName = item.mPackage;

                // Collate uploads for the same camera flag into a single
                // item
                long max = item.mTotalBytes;
                long progress = item.mCurrentBytes;
                long id = item.mId;
                // The camera flag alone picks the group, so all camera uploads share one
                // notification and all other uploads share the other.
                long notifyId = item.mCamera ? NOTIFY_CAMERA_ID : NOTIFY_NO_CAMERA_ID;
                String title = item.mTitle;
                if (title == null || title.length() == 0){
                    title = mContext.getResources().getString(R.string.upload_unknown_title);
                }

                NotificationItem notification;
                // The first upload of a group supplies mId, package and description; later uploads
                // only add bytes and a title.
                if (mNotifications.containsKey(notifyId)) {
                    notification = mNotifications.get(notifyId);
                    notification.addItem(title, progress, max);
                } else {
                    notification = new NotificationItem();
                    notification.mId = (int) id;
                    notification.mNotifyId = (int) notifyId;
                    notification.mPackageName = packageName;
                    notification.mDescription = item.mDescription;
                    notification.addItem(title, progress, max);
                    mNotifications.put(notifyId, notification);
                }
                
                notification.mCamera = item.mCamera;
                // OR-accumulated, so one upload with a running thread and a connection is enough
                // to make the whole group active.
                notification.mActive |= item.mHasActiveThread && item.mConnected;
                // Status 196: the upload waits for a Wi-Fi connection
                final boolean needWifi = item.mStatus == 196;
                // The first upload waiting for Wi-Fi sets the paused text, which then replaces the
                // progress bar for the whole group.
                if (needWifi && notification.mPausedText == null) {
                    notification.mPausedText = mContext.getResources().getString(
                            R.string.notification_need_wifi_for_size);
                }
            }
        }

        for (final NotificationItem item : mNotifications.values()) {
            // Build the notification object
            final Notification.Builder builder = new Notification.Builder(
                    mContext);
            
            final boolean hasPausedText = item.mPausedText != null;
            int iconResource = android.R.drawable.stat_sys_upload;
            if (hasPausedText) {
                iconResource = android.R.drawable.stat_sys_warning;
            }
            builder.setSmallIcon(iconResource);
            
            builder.setOngoing(true);
            
            // -1 is the default returned when this lead id has never been shown.
            long firstShown = mFirstShown.get(item.mId, -1l);
            
            if (firstShown == -1) {
                firstShown = System.currentTimeMillis();
                mFirstShown.put(item.mId, Long.valueOf(firstShown));
            }
            builder.setWhen(firstShown);

            // Collate the notification
            boolean useText = false;
            // mTitles[0] is always set, because a group is only created after addItem stored its
            // first title.
            StringBuilder title = new StringBuilder(item.mTitles[0]);
            
            if (item.mTitleCount > 1 && item.mTitles.length > 1) {
                title.append(mContext.getString(R.string.notification_filename_separator));
                title.append(item.mTitles[1]);
                if (item.mTitleCount > 2)
                    title.append(mContext.getString(R.string.notification_filename_extras,
                            Integer.valueOf(item.mTitleCount - 2)));
            } else if (!TextUtils.isEmpty(item.mDescription)) {
                builder.setContentText(item.mDescription);
                useText = true;
            }

            builder.setContentTitle(title);
            
            if (item.mPausedText != null) {
                builder.setContentText(item.mPausedText);
            } else {
                // Example: 30 of 120 bytes gives 30*100/120 = 25. With an unknown total of -1,
                // Math.max makes the divisor 1, and the indeterminate flag is true.
                builder.setProgress(100, (int) (item.mTotalCurrent * 100 / Math.max(item.mTotalTotal, 1)), item.mTotalTotal == -1);
                if (useText) {
                    // buildPercentageLabel returns null when the total is not positive, so no
                    // content info is shown for unknown sizes.
                    builder.setContentInfo(buildPercentageLabel(mContext, item.mTotalTotal,
                                        item.mTotalCurrent));
                }
            }
            
            // Posted only while bytes remain and some member is actively connected; otherwise the
            // group's notification is cancelled.
            if (item.mTotalTotal != item.mTotalCurrent && item.mActive){
                final Uri contentUri = ContentUris.withAppendedId(
                       Uploads.Impl.getContentUri(mContext.getPackageName()),
                       item.mId);
                // A tap sends UPLOAD_LIST to UploadReceiver, carrying the lead upload's content
                // uri and the group's camera flag.
                final Intent intent = new Intent("android.intent.action.UPLOAD_LIST");
                intent.setClassName(mContext,
                        UploadReceiver.class.getName());
                intent.putExtra("extra_camera", item.mCamera);
                intent.setData(contentUri);
                builder.setContentIntent(PendingIntent.getBroadcast(mContext, 0, intent, 0));

                // Notification.Builder.build() exists only from API 16, so older versions use
                // getNotification().
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    mSystemFacade.postNotification(item.mNotifyId, builder.build());
                } else {
                    mSystemFacade.postNotification(item.mNotifyId, builder.getNotification());
                }
            } else {
                mSystemFacade.cancelNotification(item.mNotifyId);
            }
        }
    }

    /**
     * Pre-ICS variant of updateActiveNotification: it collates in the same way but builds the
     * notification by hand with a RemoteViews progress layout.
     */
    private void updateActiveNotificationCompat(Collection<UploadInfo> uploads) {
        mNotifications.clear(); // no incremental progress

        for (final UploadInfo item : uploads) {
            if (isActiveAndVisible(item) && !item.mDeleted) {
                final String packageName = item.mPackage;
                // Collate uploads for the same camera flag into a single
                // item
                long max = item.mTotalBytes;
                long progress = item.mCurrentBytes;
                long notifyId = item.mCamera ? NOTIFY_CAMERA_ID : NOTIFY_NO_CAMERA_ID;
                String title = item.mTitle;
                if (title == null || title.length() == 0){
                    title = mContext.getResources().getString(R.string.upload_unknown_title);
                }
                
                NotificationItem notification = mNotifications.get(notifyId);
                if (notification == null) {
                    notification = new NotificationItem();
                    notification.mId = (int) item.mId;
                    notification.mNotifyId = (int) notifyId;
                    notification.mPackageName = packageName;
                    notification.mDescription = item.mDescription;
                    // Set once at creation here; it matches every later member, because the camera
                    // flag chose the notify id.
                    notification.mCamera = item.mCamera;
                    mNotifications.put(notifyId, notification);
                }
                notification.mActive |= item.mHasActiveThread && item.mConnected;
                notification.addItem(title, progress, max);

                // Status 196: the upload waits for a Wi-Fi connection
                final boolean needWifi = item.mStatus == 196;
                if (needWifi && notification.mPausedText == null) {
                    notification.mPausedText = mContext.getResources().getString(
                            R.string.notification_need_wifi_for_size);
                }
            }
        }

        for (final NotificationItem item : mNotifications.values()) {
            final Notification notification = new Notification();

            final boolean hasPausedText = item.mPausedText != null;
            int iconResource = android.R.drawable.stat_sys_upload;
            if (hasPausedText) {
                iconResource = android.R.drawable.stat_sys_warning;
            }

            notification.icon = iconResource;
            notification.flags |= Notification.FLAG_ONGOING_EVENT;
            
            final RemoteViews expandedView = new RemoteViews(
                    mContext.getPackageName(),
                    R.layout.status_bar_ongoing_event_progress_bar);
            
            // Only the first stored title is shown in this layout, with no separator or count of
            // extra titles.
            StringBuilder title = new StringBuilder(item.mTitles[0]);
            
            expandedView.setTextViewText(R.id.title, title);

            // The paused text and the progress bar are mutually exclusive: whichever is not used
            // is set to GONE.
            if (item.mPausedText != null) {
                expandedView.setViewVisibility(R.id.progress_bar, View.GONE);
                expandedView.setTextViewText(R.id.paused_text,
                        item.mPausedText);
            } else {
                expandedView.setViewVisibility(R.id.paused_text, View.GONE);
                expandedView.setProgressBar(R.id.progress_bar,
                        100, (int) (item.mTotalCurrent * 100 / Math.max(item.mTotalTotal, 1)),
                        item.mTotalTotal == -1);
            }
            
            if (item.mTotalTotal != item.mTotalCurrent && item.mActive){ 
                // getUploadingText returns an empty string when the total is unknown, so no
                // percentage appears in that case.
                expandedView.setTextViewText(R.id.progress_text,
                        getUploadingText(item.mTotalTotal,
                                item.mTotalCurrent));
                expandedView.setImageViewResource(R.id.appIcon, iconResource);
    
                notification.contentView = expandedView;
    
                final Intent intent = new Intent("android.intent.action.UPLOAD_LIST");
                intent.setClassName(mContext,
                        UploadReceiver.class.getName());
                intent.putExtra("extra_camera", item.mCamera);
                intent.setData(ContentUris.withAppendedId(
                        Uploads.Impl.getContentUri(mContext.getPackageName()), item.mId));
                notification.contentIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
    
                mSystemFacade.postNotification(item.mNotifyId, notification);
            } else {
                mSystemFacade.cancelNotification(item.mNotifyId);
            }
        }
    }

    /**
     * Updates the UI for uploads which have recently completed or failed.
     */
    private void updateCompletedNotification(Collection<UploadInfo> uploads) {
        // Picks uploads that isCompleteAndVisible accepts, or any error status on a row not marked
        // deleted, whatever its visibility.
        for (final UploadInfo item : uploads) {
            if (isCompleteAndVisible(item) || (Uploads.Impl.isStatusError(item.mStatus) && !item.mDeleted)) {
                notificationForCompletedUpload(item.mId,
                        item.mTitle, item.mStatus, item.mLastRead, item.mCamera);
            }
        }
    }

    /**
     * Shows a completed upload notification, given its details.
     */
    private void notificationForCompletedUpload(long id, String title, int status, long timeStamp, 
            boolean camera) {
        
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        builder.setAutoCancel(true);
        builder.setSmallIcon(android.R.drawable.stat_sys_upload_done);
        
        CharSequence caption;
        
        // An empty or null title falls back to the localized unknown-title string, as in the
        // active paths.
        if(title == null || title.length() == 0){
            title = mContext.getResources().getString(R.string.upload_unknown_title);
        }

        final String packageName = mContext.getPackageName();
        
        final Intent intent;
        final Uri contentUri = ContentUris.withAppendedId(Uploads.Impl.getContentUri(packageName), id);
        
        if(Uploads.Impl.isStatusError(status)){
            // Known error statuses map to specific captions; any other error status gets the
            // generic upload-failed text.
            switch(status){
                case 498: caption = mContext.getString(R.string.upload_service_error_free_space); break;
                case 487:
                case 496:
                case 495: caption = mContext.getString(R.string.upload_service_error_file_transfer); break;
                case 499: caption = "External storage device not found"; break;
                case 486: caption = "Account not configured."; break;
                case 492: caption = mContext.getString(R.string.upload_service_error_file_not_found); break;
                case 488: caption = mContext.getString(R.string.upload_service_error_file_size); break;
                default : caption = mContext.getString(R.string.notification_upload_failed); break;
            }
            
            // The action differs between failure and success so that UploadReceiver can tell them
            // apart when the notification is tapped.
            intent = new Intent("android.intent.action.UPLOAD_OPEN_FAILED");
        } else {
            caption = mContext.getResources().getString(R.string.notification_upload_complete);
            intent = new Intent("android.intent.action.UPLOAD_OPEN");
        }

        intent.setClassName(packageName, UploadReceiver.class.getName());
        intent.setData(contentUri);
        intent.putExtra("extra_camera", camera);
        
        builder.setWhen(timeStamp);
        builder.setContentTitle(title);
        builder.setContentText(caption);
        builder.setContentIntent(PendingIntent.getBroadcast(mContext, 0, intent, 0));
        
        final Intent hideIntent = new Intent("android.intent.action.UPLOAD_HIDE");
        hideIntent.setClassName(packageName, UploadReceiver.class.getName());
        hideIntent.setData(contentUri);
        // A swipe-dismiss sends UPLOAD_HIDE, which makes UploadReceiver cancel the notification
        // and, for finished rows, mark them hidden and deleted.
        builder.setDeleteIntent(PendingIntent.getBroadcast(mContext, 0, hideIntent, 0));

        // Keyed by the upload id, so posting again for the same upload replaces its earlier
        // completed notification.
        mSystemFacade.postNotification(id, builder.getNotification());
    }

    /**
     * Active means a status in [100, 200), visibility other than 2, and not deleted.
     */
    private boolean isActiveAndVisible(UploadInfo item) {
        return 100 <= item.mStatus && item.mStatus < 200
                && item.mVisibility != 2
                && !item.mDeleted;
    }

    /**
     * Status 197 counts as complete regardless of visibility or the deleted flag; other statuses
     * need to be at least 200, with visibility 1 and not deleted.
     */
    private boolean isCompleteAndVisible(UploadInfo item) {
        return (item.mStatus >= 200
                && item.mVisibility == 1 
                && !item.mDeleted) || item.mStatus == 197;
    }

    /**
     * Example: 512 of 2048 bytes gives 512*100/2048 = 25, returned as "25%".
     */
    private String getUploadingText(long totalBytes, long currentBytes) {
        if (totalBytes <= 0) {
            return "";
        }
        long progress = currentBytes * 100 / totalBytes;
        return String.valueOf(progress) + "%";
    }

    /**
     * Returns null for an unknown total; otherwise the integer percent is formatted through the
     * upload_percent string resource.
     */
    private static String buildPercentageLabel(Context context, long totalBytes,
            long currentBytes) {
        if (totalBytes <= 0) {
            return null;
        }
        final int percent = (int) ((currentBytes * 100) / totalBytes);

        return context.getString(R.string.upload_percent, Integer.valueOf(percent));
    }
}
