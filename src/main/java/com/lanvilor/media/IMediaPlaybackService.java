/*
 * Declares the playback calls a client makes on MediaPlaybackService through its binder. Stub
 * registers itself under a fixed descriptor, and asInterface returns that same object when the
 * binder is local. There is no proxy, so a binder from another process yields null.
 */
package com.lanvilor.media;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of {@link MediaPlaybackService}. The service runs in the app's own process,
 * so {@link Stub#asInterface} hands back the service's local binder object.
 */
public interface IMediaPlaybackService extends IInterface {

    void openBundle(Bundle media) throws RemoteException;

    boolean isPlaying() throws RemoteException;

    boolean isPreparing() throws RemoteException;

    void stop() throws RemoteException;

    void pause() throws RemoteException;

    void play() throws RemoteException;

    long duration() throws RemoteException;

    long position() throws RemoteException;

    long seek(long pos) throws RemoteException;

    String getTrackDownloadUri() throws RemoteException;

    public static abstract class Stub extends Binder implements IMediaPlaybackService {

        private static final String DESCRIPTOR = "com.lanvilor.media.IMediaPlaybackService";

        public Stub() {
            // Attaching under DESCRIPTOR is what lets queryLocalInterface in asInterface find this
            // object.
            attachInterface(this, DESCRIPTOR);
        }

        public static IMediaPlaybackService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMediaPlaybackService) {
                return (IMediaPlaybackService) iin;
            }
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
