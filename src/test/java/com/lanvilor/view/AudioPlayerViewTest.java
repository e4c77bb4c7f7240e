package com.lanvilor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.core.PlayerUtils;
import com.lanvilor.media.IMediaPlaybackService;
import com.lanvilor.media.MediaPlaybackService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(AppTestRunner.class)
public class AudioPlayerViewTest {

    private ServerSocket mServer;
    private String mBase;
    private IMediaPlaybackService mService;
    private final List<String> mEvents = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // the stream link of a public file answers with a redirect to the audio itself
        mServer = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        mBase = "http://127.0.0.1:" + mServer.getLocalPort();
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        Socket s = mServer.accept();
                        InputStream in = s.getInputStream();
                        in.read(new byte[4096]);
                        OutputStream out = s.getOutputStream();
                        out.write(("HTTP/1.1 302 Found\r\nLocation: " + mBase + "/direct/b.mp3\r\n"
                                + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes("US-ASCII"));
                        s.close();
                    }
                } catch (Exception e) {
                    // closed by tearDown
                }
            }
        });
        t.setDaemon(true);
        t.start();

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mBase + "/direct/b.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 1000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/a.mp3"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));

        Application app = RuntimeEnvironment.getApplication();
        IBinder binder = Robolectric.buildService(MediaPlaybackService.class).create().get()
                .onBind(new Intent(app, MediaPlaybackService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlaybackService.class), binder);
        mService = IMediaPlaybackService.Stub.asInterface(binder);
    }

    @After
    public void tearDown() throws Exception {
        mServer.close();
    }

    @Test
    public void playsAttachedItemSwitchesTrackAndStops() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AudioPlayerView view = new AudioPlayerView(activity, null);
        view.setOnPlaybackStateListener(new AudioPlayerView.OnPlaybackStateListener() {
            public void onPlaybackWaiting() {
                mEvents.add("waiting");
            }

            public void onPlaybackStarted() {
                mEvents.add("started");
            }
        });
        // public file B as Controller.createMediaInfo(PublicRemoteFile) makes it
        Bundle publicFile = new Bundle();
        publicFile.putString("item_name", "b.mp3");
        publicFile.putString("item_uri", mBase + "/file/b");
        publicFile.putString("item_stream_uri", mBase + "/preview/b.mp3");
        view.attachToMedia(publicFile);
        activity.setContentView(view);

        playLikeController(publicFile);
        idleUntil(2);
        assertEquals("[waiting, started]", mEvents.toString());
        assertTrue(mService.isPlaying());

        // another track: a downloaded file of my own
        Bundle myFile = new Bundle();
        myFile.putLong("item_id", 7);
        myFile.putString("item_name", "a.mp3");
        myFile.putString("item_uri", mBase + "/file/a");
        myFile.putString("item_absolute_path", "/sdcard/Music/a.mp3");
        myFile.putString("item_account_path", "/Music");
        playLikeController(myFile);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(mService.isPlaying());
        assertEquals(mBase + "/file/a", mService.getTrackDownloadUri());

        // the view's play button takes its own item back
        view.findViewById(R.id.audio_player_play_pause).performClick();
        idleUntil(4);
        assertEquals("[waiting, started, waiting, started]", mEvents.toString());
        assertEquals(mBase + "/file/b", mService.getTrackDownloadUri());

        view.findViewById(R.id.audio_player_stop).performClick();
        assertFalse(mService.isPlaying());
    }

    private void playLikeController(final Bundle media) {
        final PlayerUtils.ServiceToken[] token = new PlayerUtils.ServiceToken[1];
        token[0] = PlayerUtils.bindToService(RuntimeEnvironment.getApplication(), new ServiceConnection() {
            public void onServiceConnected(ComponentName classname, IBinder obj) {
                IMediaPlaybackService service = IMediaPlaybackService.Stub.asInterface(obj);
                try {
                    service.stop();
                    service.openBundle(media);
                    service.play();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
                PlayerUtils.unbindFromService(token[0]);
            }

            public void onServiceDisconnected(ComponentName classname) {
            }
        });
    }

    private void idleUntil(int events) throws InterruptedException {
        for (int i = 0; i < 200 && mEvents.size() < events; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }
}
