package com.lanvilor.media;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.pribetro.HttpClientUtils;

import java.io.IOException;

/**
 * Plays one audio item at a time, opened from the bundle that Controller.createMediaInfo makes:
 * the downloaded copy ("item_absolute_path") when there is one, else the stream
 * ("item_stream_uri", or the item's own link "item_uri") after its redirects are resolved.
 */
public class MediaPlaybackService extends Service {

    private static final String TAG = "MediaPlaybackService";

    /**
     * Binder methods run on the calling thread; before the player is prepared, duration and
     * position return 0 and seek leaves the player alone.
     */
    private final IBinder mBinder = new IMediaPlaybackService.Stub() {
        public void openBundle(Bundle media) {
            MediaPlaybackService.this.openBundle(media);
        }

        public boolean isPlaying() {
            return MediaPlaybackService.this.isPlaying();
        }

        public boolean isPreparing() {
            return mPreparing;
        }

        public void stop() {
            MediaPlaybackService.this.stop();
        }

        public void pause() {
            MediaPlaybackService.this.pause();
        }

        public void play() {
            MediaPlaybackService.this.play();
        }

        public long duration() {
            return mPrepared ? mPlayer.getDuration() : 0;
        }

        public long position() {
            return mPrepared ? mPlayer.getCurrentPosition() : 0;
        }

        public long seek(long pos) {
            if (mPrepared) {
                mPlayer.seekTo((int) pos);
            }
            return position();
        }

        public String getTrackDownloadUri() {
            // Always the item's own link, even when playback used the stream URI or the local
            // copy.
            return mMedia == null ? null : mMedia.getString("item_uri");
        }
    };

    private final Handler mHandler = new Handler();

    private MediaPlayer mPlayer;
    private Bundle mMedia;
    private boolean mPrepared;
    private boolean mPreparing;
    // counts opened sources, so that a link resolved for an older one is dropped
    private int mOpenCount;
    private boolean mServiceInUse;
    /**
     * Last start id from onStartCommand, passed to stopSelf; it stays -1 until onStartCommand has
     * run.
     */
    private int mServiceStartId = -1;

    @Override
    public void onCreate() {
        super.onCreate();
        mPlayer = new MediaPlayer();
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPreparing = false;
                mPrepared = true;
                // Playback starts as soon as preparation ends, so a single play() call both
                // prepares and starts.
                mp.start();
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The player is not reset here, so mPrepared stays true and a later play() starts
                // the same source again.
                stopIfIdle();
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.w(TAG, "playback error " + what + " " + extra);
                stop();
                // Returning true marks the error as handled, so MediaPlayer does not also call the
                // completion listener.
                return true;
            }
        });
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        mServiceStartId = startId;
        // The service is not recreated after being killed, and playback state is not restored.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        mServiceInUse = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        mServiceInUse = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mServiceInUse = false;
        stopIfIdle();
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public void onDestroy() {
        // Bumping the counter makes a link that is still being resolved get dropped instead of
        // reaching the released player.
        mOpenCount++;
        mPlayer.release();
        super.onDestroy();
    }

    private void stopIfIdle() {
        if (!mServiceInUse && !mPreparing && !mPlayer.isPlaying()) {
            // stopSelf with a start id stops the service only if no newer start request has
            // arrived.
            stopSelf(mServiceStartId);
        }
    }

    private void openBundle(Bundle media) {
        // stop resets the player to its idle state, which setDataSource needs before a new source;
        // the new media is not played until play() is called.
        stop();
        mMedia = media;
    }

    private void play() {
        if (mPrepared) {
            mPlayer.start();
            return;
        }
        // A second play() while preparing is ignored, so only one source is set per attempt.
        if (mMedia == null || mPreparing) {
            return;
        }
        mPreparing = true;
        // The attempt takes the next counter value, for example 3. A stop() or another open before
        // the link resolves raises it to 4, and the resolved URL is then dropped.
        final int openCount = ++mOpenCount;
        final String path = mMedia.getString("item_absolute_path");
        // A local copy is opened at once on the caller's thread, with no redirect lookup.
        if (path != null) {
            setDataSource(path);
            return;
        }
        String stream = mMedia.getString("item_stream_uri");
        final String link = TextUtils.isEmpty(stream) ? mMedia.getString("item_uri") : stream;
        // Redirects are resolved on a background thread, and the result is posted back to
        // mHandler's thread before the player is touched.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String url = HttpClientUtils.getRedirectedUrl(MediaPlaybackService.this, link);
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (openCount == mOpenCount) {
                            setDataSource(url);
                        }
                    }
                });
            }
        }).start();
    }

    private void setDataSource(String source) {
        try {
            mPlayer.setDataSource(source);
            // prepareAsync returns at once; onPrepared then sets the flags and starts playback.
            mPlayer.prepareAsync();
        } catch (IOException e) {
            Log.w(TAG, "cannot open " + source, e);
            stop();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "cannot open " + source, e);
            stop();
        }
    }

    private void pause() {
        if (isPlaying()) {
            mPlayer.pause();
        }
    }

    private void stop() {
        mOpenCount++;
        mPlayer.reset();
        mPrepared = false;
        mPreparing = false;
        stopIfIdle();
    }

    private boolean isPlaying() {
        // Returns false until the player is prepared, so the player is not asked after a reset.
        return mPrepared && mPlayer.isPlaying();
    }
}
