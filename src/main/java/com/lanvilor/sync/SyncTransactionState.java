/*
 * Keeps the state of the current paged notification load in private SharedPreferences and pushes
 * each change to registered listeners. SyncService calls setTransactionStarted before it queues a
 * load, and setTransactionFinished with a result code when the load ends. Screens register a
 * listener together with their own Handler and can read the last state through
 * getTransactionState. One instance is shared across the whole process.
 */
package com.lanvilor.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * Helps to track the network transaction state.
 */
public class SyncTransactionState {

    public interface SyncTransactionStateListener {
        void onTransactionStarted();

        void onTransactionFinished(int result, String message);
    }

    private static final String PREFERENCES_NAME = "notifications_transaction";

    /**
     * Created on first use; the context of the first caller opens the preferences.
     */
    private static SyncTransactionState sSyncTransaction;

    private SharedPreferences mPreferences;
    /**
     * Each listener maps to the Handler its callbacks are posted to, so UI listeners receive them
     * on their own thread; adding the same listener again replaces its Handler.
     */
    private Map<SyncTransactionStateListener, Handler> mListeners = new HashMap<>();

    public static final String TRANSACTION = "state_transaction";
    public static final String TRANSACTION_RESULT = "state_transaction_result";
    public static final String TRANSACTION_RESULT_TEXT = "state_transaction_result_text";

    public static SyncTransactionState getSyncTransaction(Context context) {
        if (sSyncTransaction == null) {
            sSyncTransaction = new SyncTransactionState(context);
        }

        return sSyncTransaction;
    }

    private SyncTransactionState(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Clearing on creation drops any state left by an earlier process, so a new process starts
        // with no transaction, result 0 and empty text.
        mPreferences.edit().clear().commit();
    }

    public void addListener(SyncTransactionStateListener listener, Handler handler) {
        mListeners.put(listener, handler);
    }

    public void removeListener(SyncTransactionStateListener listener) {
        mListeners.remove(listener);
    }

    public Bundle getTransactionState() {
        Bundle bundle = new Bundle();
        // Defaults apply when nothing is stored: not in a transaction, result 0 and empty text.
        bundle.putBoolean(TRANSACTION, mPreferences.getBoolean(TRANSACTION, false));
        bundle.putInt(TRANSACTION_RESULT, mPreferences.getInt(TRANSACTION_RESULT, 0));
        bundle.putString(TRANSACTION_RESULT_TEXT, mPreferences.getString(TRANSACTION_RESULT_TEXT, ""));

        return bundle;
    }

    void setTransactionStarted() {
        SharedPreferences.Editor editor = mPreferences.edit();
        // Clearing before writing removes the previous result, so while a transaction runs the
        // stored result reads back as 0 and its text as empty.
        editor.clear();
        editor.putBoolean(TRANSACTION, true);
        editor.commit();

        // Notify listeners
        for (final SyncTransactionStateListener listener : mListeners.keySet()) {
            Handler handler = mListeners.get(listener);
            // Callbacks are posted rather than called directly, so they run later on each
            // listener's Handler thread; a listener removed after this loop may still receive this
            // call.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onTransactionStarted();
                }
            });
        }
    }

    void setTransactionFinished(final int result, final String message) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.clear();
        editor.putBoolean(TRANSACTION, false);
        editor.putInt(TRANSACTION_RESULT, result);
        editor.putString(TRANSACTION_RESULT_TEXT, message);
        editor.commit();

        // Notify listeners
        for (final SyncTransactionStateListener listener : mListeners.keySet()) {
            Handler handler = mListeners.get(listener);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // result and message are captured as finals, so every listener receives the
                    // values passed to this call.
                    listener.onTransactionFinished(result, message);
                }
            });
        }
    }
}
