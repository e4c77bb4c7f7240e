/*
 * Starts and binds MediaPlaybackService and returns a token that pairs the binding context with
 * its connection, so unbindFromService can undo that exact binding.
 */
package com.lanvilor.core;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;

import com.lanvilor.media.MediaPlaybackService;

/**
 * Binds to the playback service. The service is started as well, so that it keeps playing
 * after its clients unbind.
 */
public class PlayerUtils {

    /**
     * unbindService must be called on the same context with the same connection that bound, so
     * both are kept here.
     */
    public static class ServiceToken {
        private final Context mContext;
        private final ServiceConnection mConnection;

        ServiceToken(Context context, ServiceConnection connection) {
            mContext = context;
            mConnection = connection;
        }
    }

    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        Intent intent = new Intent(context, MediaPlaybackService.class);
        // bindService below uses flags 0, without BIND_AUTO_CREATE, so this call is what creates
        // the service.
        context.startService(intent);
        // On failure the result is null, which unbindFromService accepts and ignores.
        if (context.bindService(intent, callback, 0)) {
            return new ServiceToken(context, callback);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        token.mContext.unbindService(token.mConnection);
    }
}
