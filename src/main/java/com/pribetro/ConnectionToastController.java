/*
 * Drives a connection bar view inside an Activity. It shows the bar when the show-message
 * broadcast arrives and hides it on a button tap or after 30 seconds. Each step is reported back
 * as a click-message broadcast that ConnectionToast waits on. The constructor looks up the bar and
 * hides it at once; registerReceiver must be called before show broadcasts are handled, and
 * unRegisterReceiver undoes it. Show and hide share one Handler and Runnable for the timeout and
 * one ViewPropertyAnimator for fading.
 */
package com.pribetro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewPropertyAnimator;

import com.lanvilor.libclient.R;

public class ConnectionToastController {

    public static final String CONNECTION_TOAST_SHOW_MESSAGE = "ConnectionToastShowMessage";
    private Activity mActivity;
    private View mBarView;
    private Handler mHideHandler;
    private ViewPropertyAnimator mBarAnimator;
    IntentFilter mConnectionToastShowMessageFilter = new IntentFilter(CONNECTION_TOAST_SHOW_MESSAGE);
    private BroadcastReceiver onConnectionToastShowMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast always shows the bar with a fade.
            showUndoBar(false, getCurrentView());
        }
    };
    /**
     * Carried on the click-message action; an absent extra reads as 0, which is neither value.
     */
    public static final String EXTRA = "ConnectionToastShowMessage_Extra";
    public static final int EXTRA_CLICKED = 1;
    public static final int EXTRA_SHOWED = 2;
    /**
     * Set on every show or hide request before the null-view check, so it reflects the last
     * request even when the bar view is missing.
     */
    public boolean mActive = false;

    public ConnectionToastController(Activity activity) {
        // new Handler() binds to the constructing thread's Looper, so the constructor needs a
        // thread with a Looper, normally the UI thread.
        mHideHandler = new Handler();
        mActivity = activity;
        mBarView = setup(R.id.tost_no_connection);
        // The bar starts hidden, with no fade.
        hideUndoBar(true, mBarView);
    }

    private View setup(int resid) {
        View view = mActivity.findViewById(resid);
        if (view == null) {
            // Without the bar, no button listeners are set up, including the one in
            // widget_no_connection.
            return null;
        }
        // An animator exists only above HONEYCOMB_MR1; below that, show and hide switch visibility
        // at once.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
            mBarAnimator = view.animate();
        } else {
            mBarAnimator = null;
        }
        // A tap both notifies a waiting ConnectionToast and hides the bar immediately.
        view.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent  = new Intent(ConnectionToast.CONNECTION_TOAST_CLICK_MESSAGE);
                intent.putExtra(EXTRA, EXTRA_CLICKED);
                mActivity.sendBroadcast(intent);
                hideUndoBar(true, getCurrentView());
            }
        });
        
        // An optional second button does the same and also hides the main bar, not the widget.
        View barWidget = mActivity.findViewById(R.id.widget_no_connection);
        if (barWidget != null) {
        	barWidget.findViewById(R.id.undobar_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent  = new Intent(ConnectionToast.CONNECTION_TOAST_CLICK_MESSAGE);
                    intent.putExtra(EXTRA, EXTRA_CLICKED);
                    mActivity.sendBroadcast(intent);
                    hideUndoBar(true, getCurrentView());
                }
            });
        }
        return view;
    }

    private View getCurrentView() {
        return mBarView;
    }

    public void registerReceiver(Activity activity){
        try {
            activity.registerReceiver(onConnectionToastShowMessage, mConnectionToastShowMessageFilter);
        } catch (Exception e){

        }
    }

    public void unRegisterReceiver(Activity activity){
        try {
            activity.unregisterReceiver(onConnectionToastShowMessage);
        } catch (Exception e){

        }
    }
    
    private void showUndoBar(boolean immediate, View view) {
        mActive = true;

        // With no view this returns before the broadcast, so a waiting ConnectionToast never sees
        // EXTRA_SHOWED and returns false after its one-second check.
        if (view == null) {
            return;
        }

        // Remove any pending callbacks to hide the undo bar.
        mHideHandler.removeCallbacks(mHideRunnable);

        // Automatically hide it after a 30 second delay.
        mHideHandler.postDelayed(mHideRunnable, 30000);

        // Made visible before the fade; after a hide the alpha is 0, so it rises to 1 over
        // config_shortAnimTime.
        view.setVisibility(View.VISIBLE);
        // Fade it in.
        if (immediate || mBarAnimator == null) {
        	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
				view.setAlpha(1);
			}
        }
        else {
        	// Clearing the fade-out listener before cancel keeps a pending onAnimationEnd from
        	// setting the bar to GONE after it has been shown.
        	mBarAnimator.setListener(null).cancel();
            mBarAnimator.alpha(1)
                    .setDuration(view.getResources()
                            .getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(null);
        }
        
        // Sent on every show, even of an already visible bar, and this is what ends the first wait
        // loop in ConnectionToast.
        Intent intent  = new Intent(ConnectionToast.CONNECTION_TOAST_CLICK_MESSAGE);
        intent.putExtra(EXTRA, EXTRA_SHOWED);
        mActivity.sendBroadcast(intent);
    }

    public void setVisibility(boolean visible){
        if (visible) {
            // Showing this way also restarts the 30-second timer and broadcasts EXTRA_SHOWED.
            showUndoBar(false, getCurrentView());
        } else {
            hideUndoBar(false, getCurrentView());
        }
    }

    private void hideUndoBar(boolean immediate, final View view) {
        mActive = false;

        if (view == null) {
            return;
        }

        // Cancel any pending callbacks to hide the undo bar.
        mHideHandler.removeCallbacks(mHideRunnable);

        // GONE at once, with alpha reset to 0 where setAlpha exists, so the next fade-in starts
        // from transparent.
        if (immediate || mBarAnimator == null) {
            view.setVisibility(View.GONE);

            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
                view.setAlpha(0);
			}
        }
        else {
            // Fade the bar out.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				mBarAnimator.cancel();
			}
            // GONE is set only when the fade ends; a show in the meantime clears this listener in
            // its own path.
            mBarAnimator.alpha(0)
                    .setDuration(view.getResources()
                            .getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            view.setVisibility(View.GONE);
                        }
                    });
        }
    }

    /**
     * Posted 30000 ms after each show; it fades the bar out.
     */
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideUndoBar(false, getCurrentView());
        }
    };
}
