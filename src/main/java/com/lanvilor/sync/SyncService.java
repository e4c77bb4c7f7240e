/*
 * Runs notification sync work for the current account on one background HandlerThread.
 * onStartCommand turns each incoming intent action into a message, and SyncHandler handles the
 * messages one at a time under a partial wake lock by calling the fetch, send, mark-seen or
 * GCM-unsubscribe routine. Those routines get an OAuth token through NetworkUtilities, call the
 * server, write the results through NotificationProcessor and then refresh the status-bar
 * notification. Errors from the routines reach handleMessage, which logs them, may show a toast on
 * the main thread and reports them to the tracker; some HTTP statuses instead invalidate the token
 * or queue a clock refresh. Paged loads also report their start and finish to the shared
 * SyncTransactionState so that listeners can follow them.
 */
package com.lanvilor.sync;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.widget.Toast;

import com.lanvilor.client.CloudNotification;
import com.lanvilor.client.CloudNotificationsStatus;
import com.lanvilor.client.NetworkUtilities;
import com.lanvilor.core.Utils;
import com.lanvilor.lib.account.R;
import com.lanvilor.platform.BatchOperation;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;
import com.pribetro.Account;
import com.pribetro.Analytics;
import com.pribetro.Preferences;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.ResourceAccessException;

public class SyncService extends Service {

    private static final String TAG = "SyncService";

    /**
     * Message codes for SyncHandler. MESSAGE_GET_SERVER_TIMESTAMP is not mapped from any intent
     * action; handleMessage queues it itself after an HTTP 400.
     */
    private static final int MESSAGE_GET_SERVER_TIMESTAMP = 0;
    private static final int MESSAGE_GCM_UNREGISTER = 1;
    private static final int MESSAGE_GET_NEW_NOTIFICATIONS_FROM_SERVER = 2;
    private static final int MESSAGE_GET_NEXT_NOTIFICATIONS_FROM_SERVER = 3;
    private static final int MESSAGE_SYNC_NOTIFICATIONS_TO_SERVER = 4;
    private static final int MESSAGE_MARK_SEEN_NOTIFICATIONS = 5;

    public static final String ACTION_ALARM_MANAGER = "com.lanvilor.action.ALARM_MANAGER";

    public static final String ACTION_NOTIFICATIONS_GET_NEW = "com.lanvilor.action.NOTIFICATIONS_GET_NEW";
    public static final String ACTION_NOTIFICATIONS_GET_NEXT = "com.lanvilor.action.NOTIFICATIONS_GET_NEXT";
    public static final String ACTION_NOTIFICATIONS_SYNC_TO_SERVER = "com.lanvilor.action.NOTIFICATION_ACTION";
    public static final String ACTION_NOTIFICATIONS_MARK_SEEN = "com.lanvilor.action.NOTIFICATIONS_MARK_SEEN";
    public static final String ACTION_GCM_UNREGISTER = "com.lanvilor.action.GCM_UNREGISTER";

    /**
     * These extras are copied into the message Bundle. EXTRA_START_FROM_ID carries the local
     * notification id as a string, which handleMessage parses with Long.valueOf.
     */
    public static final String EXTRA_START_FROM_ID = "start_from_id";
    public static final String EXTRA_REG_ID = "regid";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD = "password";

    /**
     * Broadcast actions sent after a notification action succeeds, so that lists of shared-with-me
     * items or root items can reload.
     */
    public static final String BROADCAST_RELOAD_SHARED_WITH_ME_ITEMS = "com.lanvilor.intent.action.RELOAD_SHARED_WITH_ME_ITEMS";
    public static final String BROADCAST_RELOAD_ROOT_ITEMS = "com.lanvilor.intent.action.RELOAD_ROOT_ITEMS";

    public static final String LOG_MESSAGE_EXCEPTION = "Exception.";

    /**
     * Page size for notification requests. getNewNotificationsFromServer raises it to the
     * new-notification count when that count is larger.
     */
    private static final int NOTIFICATION_PAGE_LIMIT = 30;

    /**
     * The handler, looper and thread form a single worker: every message runs in order on
     * SyncThread, so the routines below never run at the same time as each other.
     */
    private SyncHandler mSyncHandler;
    private Looper mSyncLooper;
    /**
     * Process-wide instance from SyncTransactionState.getSyncTransaction, which listeners outside
     * this service also read.
     */
    private SyncTransactionState mTransactionState;
    private HandlerThread mSyncThread = new HandlerThread("SyncThread");

    private SystemNotification mSystemNotification;
    /**
     * Partial wake lock held for the whole of each handleMessage call, so the CPU stays on during
     * network work.
     */
    private PowerManager.WakeLock mWakeLock;

    private Tracker mTracker;

    public void onCreate() {
        super.onCreate();

        // May be null; trackerSendFatalException checks for that before it sends anything.
        mTracker = EasyTracker.getTracker();

        // The thread must be started before getLooper is called, because getLooper waits for a
        // running thread's looper to be ready.
        mSyncThread.start();
        mSyncLooper = mSyncThread.getLooper();
        mSyncHandler = new SyncHandler(mSyncLooper);

        mSystemNotification = new SystemNotification(this);
        mTransactionState = SyncTransactionState.getSyncTransaction(this);

        PowerManager powerMgr = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
    }

    @Override
    public void onDestroy() {
        // Quitting the looper ends SyncThread, and any messages still queued are dropped.
        mSyncLooper.quit();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The framework may pass a null intent when it restarts the service, so nothing is queued
        // in that case; unknown or missing actions are ignored as well.
        if (intent != null) {
            String action = intent.getAction();

            if (action != null) {
                if (action.equals(ACTION_NOTIFICATIONS_GET_NEW)) {
                    mSyncHandler.sendEmptyMessage(MESSAGE_GET_NEW_NOTIFICATIONS_FROM_SERVER);
                } else if (action.equals(ACTION_NOTIFICATIONS_GET_NEXT)) {
                    mTransactionState.setTransactionStarted(); // Notify listeners before the request runs.
                    mSyncHandler.sendEmptyMessage(MESSAGE_GET_NEXT_NOTIFICATIONS_FROM_SERVER);
                } else if (action.equals(ACTION_NOTIFICATIONS_SYNC_TO_SERVER)) {
                    mSyncHandler.sendEmptyMessage(MESSAGE_SYNC_NOTIFICATIONS_TO_SERVER);
                } else if (action.equals(ACTION_NOTIFICATIONS_MARK_SEEN)) {
                    // The extras travel in the message Bundle because the handler runs later on
                    // another thread and never sees the intent.
                    Message message = new Message();
                    message.what = MESSAGE_MARK_SEEN_NOTIFICATIONS;
                    message.setData(intent.getExtras());
                    mSyncHandler.sendMessage(message);
                } else if (action.equals(ACTION_GCM_UNREGISTER)) {
                    Message message = new Message();
                    message.what = MESSAGE_GCM_UNREGISTER;
                    message.setData(intent.getExtras());
                    mSyncHandler.sendMessage(message);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started; binding is not supported.
        return null;
    }

    /**
     * Runs on SyncThread. For each message it re-reads the account, holds the wake lock,
     * dispatches on msg.what, and turns exceptions into log entries, toasts, tracker reports or
     * token invalidation.
     */
    private class SyncHandler extends Handler {

        /**
         * Re-read from Preferences on every message, so a sign-in or sign-out between messages
         * takes effect with the next message.
         */
        private Account mAccount;

        private SyncHandler(Looper looper) {
            super(looper);
        }

        public void handleMessage(Message msg) {
            mAccount = Preferences.getPreferences(SyncService.this).getAccount();
            // Acquired before the try so that the release in finally pairs with it on every exit
            // path, including the early returns inside the switch and inside the catch blocks.
            mWakeLock.acquire();

            try {
                switch (msg.what) {
                    case MESSAGE_GET_SERVER_TIMESTAMP:
                        NetworkUtilities.cacheTimestampDiff(SyncService.this);

                        return;

                    case MESSAGE_GCM_UNREGISTER:
                        // data is declared in this case and reused by the mark-seen case, because
                        // all cases of one switch share a single scope.
                        Bundle data = msg.getData(); assert data != null;
                        String username = data.getString(EXTRA_USERNAME);
                        String password = data.getString(EXTRA_PASSWORD);
                        String regId = data.getString(EXTRA_REG_ID);

                        // false selects unsubscribe. A null username or password makes
                        // pushGcmSubscription throw AuthenticatorException, which the first catch
                        // ignores.
                        pushGcmSubscription(username, password, false, regId);

                        return;

                    case MESSAGE_GET_NEW_NOTIFICATIONS_FROM_SERVER:
                        if (mAccount == null) {
                            return;
                        }

                        getNewNotificationsFromServer(mAccount);

                        return;

                    case MESSAGE_GET_NEXT_NOTIFICATIONS_FROM_SERVER:
                        if (mAccount == null) {
                            // Even with no account, the paged load reports finished with result 6,
                            // so listeners that saw setTransactionStarted in onStartCommand still
                            // get a finish.
                            mTransactionState.setTransactionFinished(6, "");
                            return;
                        }

                        getNextNotificationsFromServer(mAccount);

                        return;

                    case MESSAGE_SYNC_NOTIFICATIONS_TO_SERVER:
                        if (mAccount == null) {
                            return;
                        }

                        sendNotificationsToServer(mAccount);

                        return;

                    case MESSAGE_MARK_SEEN_NOTIFICATIONS:
                        if (mAccount == null) {
                            return;
                        }

                        data = msg.getData(); assert data != null;
                        // If the extra is missing, Long.valueOf throws NumberFormatException; that
                        // reaches the IllegalArgumentException branch, which shows a toast.
                        String notificationId = data.getString(EXTRA_START_FROM_ID);

                        markSeenNotifications(mAccount, Long.valueOf(notificationId));

                        return;

                    default:
                        return;
                }

            } catch (AuthenticatorException | OperationCanceledException e) {
                // Ignored.

            } catch (SSLHandshakeException e) {
                // Walks the cause chain looking for a cause whose class is exactly
                // CertificateException (equals rejects subclasses) and that wraps the Bouncy
                // Castle path-validation exception. If that exception's message mentions
                // validation time, the message_device_wrong_date string is shown. Every handshake
                // failure is reported to the tracker, whether or not the toast appears.
                Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);

                Throwable cause = e.getCause();
                if (cause != null) {
                    if (cause.getClass().equals(CertificateException.class)) {
                        cause = cause.getCause();
                        if (cause != null) {
                            if (cause.getClass().getCanonicalName()
                                    .equals("org.bouncycastle.jce.exception.ExtCertPathValidatorException")) {
                                String message = cause.getMessage();
                                if (message != null) {
                                    if (message.contains("validation time")) {
                                        showToast(getString(R.string.message_device_wrong_date));
                                    }
                                }
                            }
                        }
                    }
                }

                trackerSendFatalException(e.getMessage());

            } catch (HttpClientErrorException e) {
                Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);

                // For 4xx responses: 400 queues a timestamp refresh, 401 invalidates the OAuth
                // token with no toast and no report, and any other status shows a toast and is
                // reported.
                switch (e.getStatusCode().value()) {
                    case 400: // Bad Request.
                        // Queued behind the current message on this same thread, so the timestamp
                        // call runs only after this request has finished.
                        mSyncHandler.sendEmptyMessage(MESSAGE_GET_SERVER_TIMESTAMP);
                        break;

                    case 401: // Unauthorized.
                        NetworkUtilities.invalidateOAuthToken(SyncService.this);
                        return;

                    default:
                        showToast(Utils.getStatusCodeExceptionMessage(SyncService.this, e));
                        trackerSendFatalException(e.getMessage());

                        break;
                }

            } catch (HttpServerErrorException e) {
                // If the cause is an IOException whose text is exactly "No authentication
                // challenges found", the error is treated like a 401 and the token is invalidated.
                // Any other IOException cause is reported without a toast, and every remaining
                // case shows a toast and is reported.
                Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);

                Throwable cause = e.getCause();
                if (cause != null) {
                    if (cause instanceof IOException) {
                        String message = cause.getMessage();
                        if (message != null) {
                            if (message.equals("No authentication challenges found")) {
                                NetworkUtilities.invalidateOAuthToken(SyncService.this);
                                return;
                            }
                        }

                        trackerSendFatalException(e.getMessage());

                        return;
                    }
                }

                showToast(Utils.getStatusCodeExceptionMessage(SyncService.this, e));
                trackerSendFatalException(e.getMessage());

            } catch (IOException e) {
                Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);

                // Plain I/O failures are reported only while a network is active, so failures on
                // an offline device go unreported; no toast is shown in either case.
                if (Utils.getActiveNetworkType(SyncService.this) != null) {
                    trackerSendFatalException(e.getMessage());
                }

            } catch (HttpMessageConversionException e) {
                // This branch and the following ones log the error, show its message as a toast
                // and report it as fatal.
                Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);

                showToast(e.getMessage());
                trackerSendFatalException(e.getMessage());

            } catch (ResourceAccessException e) {
                Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);

                showToast(e.getMessage());
                trackerSendFatalException(e.getMessage());

            } catch (IllegalArgumentException e) {
                // Also catches the NumberFormatException that the mark-seen case throws when its
                // id is missing or not a number.
                Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);

                showToast(e.getMessage());
                trackerSendFatalException(e.getMessage());

            } catch (RuntimeException e) {
                // Must come last, because the Spring exceptions and IllegalArgumentException
                // caught above are all subclasses of RuntimeException.
                Log.e(TAG, LOG_MESSAGE_EXCEPTION, e);

                showToast(e.getMessage());
                trackerSendFatalException(e.getMessage());

            } finally {
                // Balances the acquire at the top of handleMessage on every path.
                mWakeLock.release();
            }
        }
    }

    /**
     * Replaces the stored notification list with the newest items from the server, then refreshes
     * the status-bar notification.
     */
    private void getNewNotificationsFromServer(Account account)
            throws AuthenticatorException,
            OperationCanceledException,
            IOException {
        // handleMessage already returns early on a null account; if this were reached, the
        // AuthenticatorException would end in the ignored branch.
        if (account == null) {
            throw new AuthenticatorException();
        }

        String oauthToken = NetworkUtilities.getOAuthToken(this, account.getLogin(),
                account.getPassword());
        CloudNotificationsStatus status = NetworkUtilities.getNotificationsStatus(this, oauthToken);
        assert status != null;
        // The count sets the request limit: 45 new notifications gives a request for 45 items,
        // while 10 new gives the usual page of 30.
        long count = status.getNewNotificationsCount();

        // Load at least one page, or all new notifications if there are more.
        CloudNotification[] items = NetworkUtilities.getNotifications(this, oauthToken, 0,
                (count > NOTIFICATION_PAGE_LIMIT) ? (int) count : NOTIFICATION_PAGE_LIMIT);

        // The purge runs only after both network calls have succeeded, so a failed request leaves
        // the stored list untouched; the fetched items, read from offset 0, then become the whole
        // list.
        NotificationProcessor.purgeNotifications(this);
        NotificationProcessor.insertNotifications(this, account.getLogin(), items);
        updateSystemNotification(this);
    }

    /**
     * Appends the next page after the notifications already stored and reports a result code to
     * SyncTransactionState: 0 when items were added, 1 when the server returned none, 2 for I/O
     * errors, 3 for 4xx, 4 for 5xx, 5 for resource-access failures, 6 for no account and 7 for
     * conversion failures.
     */
    private void getNextNotificationsFromServer(Account account)
            throws AuthenticatorException,
            OperationCanceledException,
            IOException {
        if (account == null) {
            mTransactionState.setTransactionFinished(6, "");

            throw new AuthenticatorException();
        }

        try {
            String oauthToken = NetworkUtilities.getOAuthToken(this, account.getLogin(),
                    account.getPassword());
            // The stored count serves as the server offset: with 30 stored, the request asks for
            // up to 30 items starting at position 30.
            int offset = NotificationProcessor
                    .getNotificationsCount(this);
            CloudNotification[] items = NetworkUtilities.getNotifications(this, oauthToken,
                    offset, NOTIFICATION_PAGE_LIMIT);
            if (items.length > 0) {
                NotificationProcessor.insertNotifications(this, account.getLogin(), items);

                mTransactionState.setTransactionFinished(0, "");
            } else {
                mTransactionState.setTransactionFinished(1, "");
            }

        } catch (IOException e) {
            // Each catch records its result code and rethrows, so handleMessage still logs the
            // error, shows a toast or invalidates the token as it would for any other message.
            mTransactionState.setTransactionFinished(2, e.getLocalizedMessage());

            throw e;

        } catch (HttpClientErrorException e) {
            mTransactionState.setTransactionFinished(3,
                    e.getLocalizedMessage());

            throw e;

        } catch (HttpServerErrorException e) {
            mTransactionState.setTransactionFinished(4,
                    e.getLocalizedMessage());

            throw e;

        } catch (ResourceAccessException e) {
            mTransactionState.setTransactionFinished(5,
                    e.getLocalizedMessage());

            throw e;

        } catch (HttpMessageConversionException e) {
            mTransactionState.setTransactionFinished(7,
                    e.getLocalizedMessage());

            throw e;
        }
    }

    /**
     * Sends pending local actions to the server. It takes the dirty notifications, performs the
     * action for each one in sync state 2, and queues each item's outcome in one BatchOperation
     * that runs at the end.
     */
    private void sendNotificationsToServer(Account account)
            throws AuthenticatorException,
            OperationCanceledException,
            IOException {
        if (account == null) {
            throw new AuthenticatorException();
        }

        // The dirty list is read before the token is requested, so that a token failure can mark
        // each of these items as failed.
        List<CloudNotification> list = NotificationProcessor.getDirtyNotifications(this, account);
        BatchOperation batch = new BatchOperation(this, getContentResolver());

        String oauthToken;
        try {
            oauthToken = NetworkUtilities.getOAuthToken(this, account.getLogin(),
                    account.getPassword());

        } catch (IOException e) {
            // A token failure marks every dirty item as failed and executes the batch before
            // rethrowing, because the execute at the end of the method would not be reached.
            for (CloudNotification item : list) {
                NotificationProcessor.setTransactionFailed(this, item.getId(), batch);
            }
            batch.execute();

            throw e;

        } catch (HttpClientErrorException e) {
            for (CloudNotification item : list) {
                NotificationProcessor.setTransactionFailed(this, item.getId(), batch);
            }
            batch.execute();

            throw e;
        }

        // Only items in sync state 2 are sent; items in any other state fall to default and are
        // left unchanged.
        for (CloudNotification item : list) {
            final long id = item.getId();
            final int syncState = item.getSyncState();

            switch (syncState) {
                case 2:
                    try {
                        CloudNotification updatedItem = NetworkUtilities.notificationAction(this,
                                oauthToken, item.getSourceId());
                        // A successful action cancels the retry alarm set by
                        // SyncServiceHelper.setRestartNetworkTransactionAlarm.
                        SyncServiceHelper.cancelRestartNetworkTransactionAlarm(this);

                        // setTransactionSucceeded takes code 0 with empty text on success, 1 with
                        // the message of a 4xx error and 2 with the message of a 5xx error;
                        // resource-access and conversion errors call setTransactionFailed instead.
                        NotificationProcessor.setTransactionSucceeded(this, id,
                                0, "", batch);
                        NotificationProcessor.updateNotification(this, getContentResolver(),
                                updatedItem, false, true, id, batch);

                        // The returned item's type decides which list reloads: folderShared
                        // reloads shared-with-me items, the three file or background types reload
                        // root items, and any other type sends nothing.
                        final String type = updatedItem.getType();
                        if (type != null) {
                            if (type.equals("folderShared")) {
                                final Intent intent = new Intent(BROADCAST_RELOAD_SHARED_WITH_ME_ITEMS);
                                sendBroadcast(intent);

                            } else if (type.equals("fileShared")
                                    || type.equals("backgroundFileCreated")
                                    || type.equals("backgroundImportFinished")) {
                                final Intent intent = new Intent(BROADCAST_RELOAD_ROOT_ITEMS);
                                sendBroadcast(intent);
                            }
                        }

                    } catch (HttpClientErrorException e) {
                        if (e.getStatusCode().value() == 403) {
                            // Action forbidden: refresh the notification from the server instead.
                            try {
                                // Unlike the success path, this update goes through the
                                // updateNotification overload that takes no batch, and
                                // shared-with-me items are always reloaded afterwards.
                                CloudNotification updatedItem = NetworkUtilities.getNotification(this,
                                        oauthToken, item.getSourceId());

                                NotificationProcessor.setTransactionSucceeded(this, id,
                                        0, "", batch);
                                NotificationProcessor.updateNotification(this, account.getLogin(), updatedItem);

                                final Intent intent = new Intent(BROADCAST_RELOAD_SHARED_WITH_ME_ITEMS);
                                sendBroadcast(intent);

                            } catch (HttpClientErrorException e1) {
                                // If this refresh also fails, its error is recorded with the same
                                // codes the direct action uses.
                                NotificationProcessor.setTransactionSucceeded(this, id,
                                        1, e1.getLocalizedMessage(), batch);

                            } catch (HttpServerErrorException e1) {
                                NotificationProcessor.setTransactionSucceeded(this, id,
                                        2, e1.getLocalizedMessage(), batch);

                            } catch (ResourceAccessException | HttpMessageConversionException e1) {
                                NotificationProcessor.setTransactionFailed(this, id, batch);
                            }
                        } else {
                            NotificationProcessor.setTransactionSucceeded(this, id,
                                    1, e.getLocalizedMessage(), batch);
                        }

                    } catch (HttpServerErrorException e) {
                        NotificationProcessor.setTransactionSucceeded(this, id,
                                2, e.getLocalizedMessage(), batch);

                    } catch (ResourceAccessException | HttpMessageConversionException e) {
                        NotificationProcessor.setTransactionFailed(this, id, batch);
                    }
                    break;

                default:
                    break;
            }
        }

        // One execute applies every outcome queued above; the status-bar notification is then
        // rebuilt from the updated data.
        batch.execute();
        updateSystemNotification(this);
    }

    /**
     * Mark as seen all notifications until SyncService#EXTRA_START_FROM_ID.
     */
    private void markSeenNotifications(Account account, long startFromId)
            throws AuthenticatorException,
            OperationCanceledException,
            IOException {
        if (account == null) {
            throw new AuthenticatorException();
        }

        // startFromId is a local row id. If no such row exists, nothing is sent and the status bar
        // is left as it is.
        CloudNotification item = NotificationProcessor.getNotification(this, startFromId);
        if (item != null) {
            String oauthToken = NetworkUtilities.getOAuthToken(this, account.getLogin(),
                    account.getPassword());
            // The server gets the item's source id. When it returns updated items, those are
            // stored; an empty reply falls back to marking every local notification seen for this
            // login.
            CloudNotification[] updatedItems = NetworkUtilities.markSeenNotifications(this, oauthToken, item.getSourceId());
            if (updatedItems.length > 0) {
                NotificationProcessor.updateNotifications(this, account.getLogin(), updatedItems);

            } else {
                NotificationProcessor.markSeenAllNotifications(this, account.getLogin());
            }

            // Cleared whenever a matching local item was found, whether or not the server returned
            // any items.
            mSystemNotification.clearNotifications();
        }
    }

    /**
     * Registers or unregisters the GCM registration id with the given credentials, then sends an
     * analytics event. In this class it is only called with isRegister false, from the unregister
     * message.
     */
    private void pushGcmSubscription(String username, String password, boolean isRegister, String regId)
            throws AuthenticatorException, IOException {
        // The credentials come from intent extras rather than from the stored account, so they are
        // checked here.
        if (username == null || password == null) {
            throw new AuthenticatorException();
        }

        String oauthToken = NetworkUtilities.getOAuthToken(this, username, password);
        NetworkUtilities.pushGcmSubscription(this, oauthToken, isRegister,
                "ANDROID", regId);

        Analytics.sendEvent("notifications", isRegister ? "subscribe" : "unsubscribe",
                null, null);
    }

    /**
     * Shows the new notifications only when there are some and system notifications are enabled;
     * in every other case any shown notification is cleared.
     */
    private void updateSystemNotification(Context context) {
        final List<CloudNotification> newItems = NotificationProcessor.getStatusNewNotifications(context);
        if (newItems.size() > 0) {
            if (Utils.systemNotificationsEnabled(context)) {
                mSystemNotification.updateNotification(newItems);
            } else {
                mSystemNotification.clearNotifications();
            }

        } else {
            mSystemNotification.clearNotifications();
        }
    }

    /**
     * handleMessage runs on SyncThread, so the toast is posted to the main looper and shown there.
     */
    private void showToast(final String message) {
        Handler handler = new Handler(getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                Toast.makeText(SyncService.this, message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void trackerSendFatalException(String message) {
        if (mTracker != null) {
            // true marks the exception as fatal in the report.
            mTracker.sendException(message, true);
        }
    }
}
