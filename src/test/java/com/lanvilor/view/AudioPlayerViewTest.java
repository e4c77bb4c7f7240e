/*
 * Opens an mp3 from the main file list into its details screen and checks the playback service it
 * drives. setUp registers each file's download link with ShadowMediaPlayer so that playback can
 * prepare, binds the playback service through TestApp to hold its interface, and waits for the
 * main list to show both files. openDetails clicks a row and builds the details activity from the
 * intent that click started. The tests then step the main looper in 100 ms slices while they poll
 * the service or the progress bar.
 */
package com.lanvilor.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lanvilor.FileDetailsActivity;
import com.lanvilor.FileListActivity;
import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.fragment.FileListFragment;
import com.lanvilor.media.IMediaPlaybackService;
import com.lanvilor.media.MediaPlaybackService;
import com.lanvilor.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** An mp3's details play the stream of its server link in the playback service. */
@RunWith(AppTestRunner.class)
public class AudioPlayerViewTest {

    /**
     * Server root that the download links are built from, and it must match the port passed to
     * StandInServer.start.
     */
    private static final String BASE = "http://127.0.0.1:8778";
    private StandInServer mServer;
    private long mA;
    private long mC;
    private IMediaPlaybackService mService;
    private FileListActivity mMain;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        mServer = StandInServer.start(8778);
        long root = mServer.addAccount("ann@example.com", "secret").rootId;
        mA = mServer.addFile("ann@example.com", root, "a.mp3", new byte[64]);
        mC = mServer.addFile("ann@example.com", root, "c.mp3", new byte[64]);
        TestApp.saveAccount("ann@example.com", "secret");
        // the files' download links, which the player's shadow plays (1 s to prepare)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "/download/" + mA), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BASE + "/download/" + mC), new ShadowMediaPlayer.MediaInfo(60000, 1000));
        // Robolectric binds no service by itself: bindService hands out the playback service's binder
        Application app = RuntimeEnvironment.getApplication();
        mService = IMediaPlaybackService.Stub.asInterface(TestApp.bind(MediaPlaybackService.class));

        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(app.getPackageName());
        mMain = Robolectric.buildActivity(FileListActivity.class, main).setup().get();
        FileListFragment fragment = (FileListFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.file_list_fragment);
        // The list loads asynchronously, so setUp waits until both files are listed before a test
        // clicks a row.
        TestApp.waitFor("the main list", () -> fragment.getAdapter() != null && fragment.getAdapter().getCount() == 2);
    }

    @After
    public void tearDown() throws Exception {
        mServer.stop();
        TestApp.reset(); // no database helper of this test left to the next
    }

    @Test
    public void playsStreamOfFileWaitingThenStarted() throws Exception {
        Activity details = openDetails(0);
        View progress = details.findViewById(R.id.progressBar1);
        List<String> states = new ArrayList<String>();
        TestApp.waitFor("the player to start", () -> {
            // Advances the main looper's clock 100 ms per poll, so the 1 s preparation delay
            // passes in about ten polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            String state = progress.getVisibility() == View.VISIBLE ? "waiting" : "started";
            // Recording starts only at the first waiting state and adds a state only when it
            // changes, so the list reads [waiting, started] when the bar shows and then hides. A
            // player that started with no bar would leave the list empty, and the wait would not
            // end.
            if (!states.isEmpty() || state.equals("waiting")) {
                if (states.isEmpty() || !states.get(states.size() - 1).equals(state)) {
                    states.add(state);
                }
            }
            return states.contains("started");
        });
        assertEquals("[waiting, started]", states.toString());
        assertTrue(mService.isPlaying());
        assertEquals(BASE + "/download/" + mA, mService.getTrackDownloadUri());
    }

    @Test
    public void anotherMp3SwitchesTrack() throws Exception {
        openDetails(0);
        waitPlaying();
        // Opening the second listed file, c.mp3, must switch the service's track to its link.
        openDetails(1);
        waitPlaying();
        assertEquals(BASE + "/download/" + mC, mService.getTrackDownloadUri());
    }

    @Test
    public void pausesAndStops() throws Exception {
        Activity details = openDetails(0);
        waitPlaying();
        // The same button toggles: the first click pauses and the second resumes.
        details.findViewById(R.id.audio_player_play_pause).performClick();
        assertFalse(mService.isPlaying());
        details.findViewById(R.id.audio_player_play_pause).performClick();
        assertTrue(mService.isPlaying());
        details.findViewById(R.id.audio_player_stop).performClick();
        assertFalse(mService.isPlaying());
        // Stop also rewinds, so the position reads 0 afterwards.
        assertEquals(0, mService.position());
    }

    /** Clicks the file at the position in the main list and opens the details it asks for. */
    private Activity openDetails(int position) throws Exception {
        ListView list = (ListView) mMain.findViewById(android.R.id.list);
        FileListFragment fragment = (FileListFragment) mMain.getSupportFragmentManager().findFragmentById(R.id.file_list_fragment);
        // Passes the row view, the position and the adapter id as a real tap would, so the
        // fragment's click handler opens the file.
        list.performItemClick(fragment.getAdapter().getView(position, null, list), position, fragment.getAdapter().getItemId(position));
        // The click only starts an intent that Robolectric does not launch, so the details
        // activity is built from that intent by hand.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return Robolectric.buildActivity(FileDetailsActivity.class, intent).setup().get();
    }

    private void waitPlaying() throws Exception {
        TestApp.waitFor("the player to play", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return mService.isPlaying();
        });
    }
}
