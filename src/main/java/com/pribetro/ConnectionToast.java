/*
 * Blocks the calling thread while a connection bar is shown and reports whether the user tapped
 * it. waitToast registers a receiver for the click-message action, broadcasts the show action that
 * ConnectionToastController listens for, then polls two volatile flags. The receiver sets these
 * flags from the EXTRA value of incoming broadcasts. The controller sends EXTRA_SHOWED after
 * showing the bar and EXTRA_CLICKED when its button is tapped.
 */
package com.pribetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

public class ConnectionToast {

    public static final String CONNECTION_TOAST_CLICK_MESSAGE = "ConnectionToastClickMessage";
    /**
     * volatile because onReceive writes these flags on the receiver's thread while waitToast reads
     * them from its polling thread.
     */
    private volatile boolean mClicked = false;
    private volatile boolean mShowed = false;
    IntentFilter mConnectionToastClickMessageFilter =  new IntentFilter(CONNECTION_TOAST_CLICK_MESSAGE);
    private BroadcastReceiver onConnectionToastClickMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e("Toast", "onReceive");
            // A missing extra reads as 0, which matches neither constant, so such broadcasts
            // change nothing.
            if(intent.getIntExtra(ConnectionToastController.EXTRA, 0) == ConnectionToastController.EXTRA_CLICKED){
                mClicked  = true;
            }
            if(intent.getIntExtra(ConnectionToastController.EXTRA, 0) == ConnectionToastController.EXTRA_SHOWED){
                mShowed  = true;
            }
        }
    };

    private ConnectionToast(){
    	
    }
    
    /**
     * The handler argument is ignored; this just delegates.
     */
    public static boolean waitToast(Handler mainThreadHandler, Context context){

        return waitToast(context);
    }

    private void registerReceiver(Context context){
        try {
            // Exceptions are swallowed, so a failed registration only means no flag is set and
            // waitToast returns false.
            context.registerReceiver(onConnectionToastClickMessage, mConnectionToastClickMessageFilter);
        } catch (Exception e){

        }
    }


    private void unRegisterReceiver(Context context){
        try {
            context.unregisterReceiver(onConnectionToastClickMessage);
        } catch (Exception e){

        }
    }


    /**
     * Must run off the main thread: the receiver is registered without a handler, so onReceive
     * runs on the main thread and cannot run while that thread sleeps here.
     */
    public static boolean waitToast(Context context){

        boolean result = false;
        final ConnectionToast toast = new ConnectionToast();

        toast.mShowed = false;
        toast.mClicked = false;

        Log.e("Toast", "registerReceiver");
        toast.registerReceiver(context);
        context.sendBroadcast(new Intent(ConnectionToastController.CONNECTION_TOAST_SHOW_MESSAGE));

        // Up to 10 polls of 100 ms, about one second, for the controller to confirm the bar is
        // visible.
        for(int i=0; i<10; i++){
            try {
                // An interrupt is swallowed, clearing the interrupt flag, and polling goes on.
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
            if(toast.mShowed){
                Log.e("Toast", "toast.mShowed");
                break;
            }

        }

        if(toast.mShowed){

            Log.e("Toast", "Wating...");
            // Up to 300 polls of 100 ms, about 30 seconds, which matches the controller's 30000 ms
            // auto-hide; the first poll that sees a click returns true.
            for(int i=0; i<300; i++){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                if(toast.mClicked){
                    Log.e("Toast", "Clicked");
                    result = true;
                    toast.unRegisterReceiver(context);
                    return result;
                }
            }

            // No click within the wait: unregister and return false.
            toast.unRegisterReceiver(context);
        } else {
            Log.e("Toast", "unRegisterReceiver");
            toast.unRegisterReceiver(context);
            return false;
        }

        return result;
    }
}
