/*
 * Shows play/pause, stop and a seek bar for one media Bundle and drives the playback service with
 * them. It binds when the view is attached to a window and unbinds when it is detached. Once the
 * service connects, refreshNow polls it through mHandler every REFRESH_DELAY, redraws the button
 * and progress, and derives a playback state. The controls act only when the service's current
 * track download URI equals the bundle's "item_uri". Changes to waiting or started are reported to
 * the listener, and attachToMedia may come before the connection because connecting refreshes
 * again.
 */
package com.lanvilor.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.lanvilor.app.R;
import com.lanvilor.core.PlayerUtils;
import com.lanvilor.media.IMediaPlaybackService;

/**
 * Play/pause, stop and progress of the audio item it is attached to, through the playback
 * service. Tells its listener when that item waits for its stream and when it starts playing.
 */
public class AudioPlayerView extends LinearLayout {

    /**
     * Called only when refreshNow's derived state changes, never on every poll.
     */
    public interface OnPlaybackStateListener {
        void onPlaybackWaiting();

        void onPlaybackStarted();
    }

    private static final int REFRESH = 1;
    /**
     * Gap between polls of the service, in milliseconds as Handler delays are.
     */
    private static final long REFRESH_DELAY = 500;

    /**
     * States derived by refreshNow; mState keeps the last one so the listener fires only on a
     * change.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_WAITING = 1;
    private static final int STATE_STARTED = 2;

    private ImageButton mPlayPauseButton;
    private SeekBar mProgress;

    private Bundle mMedia;
    private OnPlaybackStateListener mListener;
    private IMediaPlaybackService mService;
    private PlayerUtils.ServiceToken mToken;
    private int mState = STATE_IDLE;
    private long mDuration;

    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.widget_audio_player, this, true);

        mPlayPauseButton = (ImageButton) findViewById(R.id.audio_player_play_pause);
        mPlayPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
            }
        });
        findViewById(R.id.audio_player_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop acts only when the service holds this view's item; playback of any other
                // track is left alone.
                if (mService == null) {
                    return;
                }
                try {
                    if (isAttachedMedia()) {
                        mService.stop();
                    }
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
                refreshNow();
            }
        });
        mProgress = (SeekBar) findViewById(R.id.audio_player_progress);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek; the setProgress calls made by refreshNow also reach
                // this listener, with fromUser false.
                if (!fromUser || mService == null) {
                    return;
                }
                try {
                    if (isAttachedMedia()) {
                        // Progress is in thousandths of mDuration: with mDuration 200000 and
                        // progress 250 it seeks to 200000 * 250 / 1000 = 50000. mDuration is
                        // whatever the latest refresh read, and it is 0 when no refresh has yet
                        // seen this item attached.
                        mService.seek(mDuration * progress / 1000);
                    }
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setOnPlaybackStateListener(OnPlaybackStateListener listener) {
        mListener = listener;
    }

    /**
     * Refreshes at once; if the service is not bound yet, refreshNow returns early and
     * onServiceConnected refreshes later.
     */
    public void attachToMedia(Bundle media) {
        mMedia = media;
        refreshNow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The token is kept because unbinding needs it.
        mToken = PlayerUtils.bindToService(getContext(), mConnection);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending refreshes are dropped before unbinding so that no poll reaches the service
        // afterwards; clearing mService makes the click and seek handlers return early.
        mHandler.removeMessages(REFRESH);
        PlayerUtils.unbindFromService(mToken);
        mToken = null;
        mService = null;
        super.onDetachedFromWindow();
    }

    private final ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName classname, IBinder service) {
            // The first refresh after connecting starts the polling loop.
            mService = IMediaPlaybackService.Stub.asInterface(service);
            refreshNow();
        }

        public void onServiceDisconnected(ComponentName classname) {
            // With mService null, the next refreshNow returns before rescheduling, which ends the
            // loop.
            mService = null;
        }
    };

    /**
     * Each REFRESH message runs one refreshNow, and that call schedules the next message, so the
     * loop feeds itself.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == REFRESH) {
                refreshNow();
            }
        }
    };

    /**
     * Needs mService to be non-null, which every caller checks first; TextUtils.equals compares
     * the bundle's "item_uri" with the service's track download URI and treats two nulls as equal.
     */
    private boolean isAttachedMedia() throws RemoteException {
        return mMedia != null
                && TextUtils.equals(mMedia.getString("item_uri"), mService.getTrackDownloadUri());
    }

    private void doPauseResume() {
        if (mService == null || mMedia == null) {
            return;
        }
        try {
            // When another track or none is loaded, the bundle replaces it and playback starts;
            // otherwise the button toggles between pause and play.
            if (!isAttachedMedia()) {
                mService.openBundle(mMedia);
                mService.play();
            } else if (mService.isPlaying()) {
                mService.pause();
            } else {
                mService.play();
            }
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
        refreshNow();
    }

    private void refreshNow() {
        // Dropping the pending message first keeps exactly one refresh scheduled, however often
        // clicks, attach or connection call this method.
        mHandler.removeMessages(REFRESH);
        if (mService == null) {
            return;
        }
        boolean playing = false;
        int state = STATE_IDLE;
        long position = 0;
        // Reset on each pass, so an item that is not attached shows no progress and seeks use a
        // fresh duration.
        mDuration = 0;
        try {
            if (isAttachedMedia()) {
                playing = mService.isPlaying();
                if (mService.isPreparing()) {
                    state = STATE_WAITING;
                } else if (playing) {
                    state = STATE_STARTED;
                } else if (mState == STATE_STARTED) {
                    // paused or at its end
                    state = STATE_STARTED;
                }
                mDuration = mService.duration();
                position = mService.position();
            }
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }

        mPlayPauseButton.setImageResource(playing
                ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // Scales progress to 0..1000: position 50000 of 200000 gives 250, and a zero duration
        // shows 0 instead of dividing by zero.
        mProgress.setProgress(mDuration > 0 ? (int) (1000 * position / mDuration) : 0);

        // Trace: while preparing, the state becomes WAITING and onPlaybackWaiting fires; on the
        // next poll it is playing, so STARTED fires onPlaybackStarted; pausing keeps STARTED
        // silently; if the service moves to another track the state drops to IDLE with no
        // callback.
        if (state != mState) {
            mState = state;
            if (mListener != null) {
                if (state == STATE_WAITING) {
                    mListener.onPlaybackWaiting();
                } else if (state == STATE_STARTED) {
                    mListener.onPlaybackStarted();
                }
            }
        }
        // Reschedules the next poll; this is reached only while mService is set.
        mHandler.sendEmptyMessageDelayed(REFRESH, REFRESH_DELAY);
    }
}
