package com.lanvilor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.MediaStoreStandIn;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.fragment.FileListFragment;
import com.lanvilor.server.StandInServer;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.pribetro.Client;
import com.pribetro.app.UploadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Camera upload: switched on in the settings, the camera roll goes to the device's camera folder. */
@RunWith(AppTestRunner.class)
public class CameraUploadTest {

    /**
     * Started fresh in each setUp and stopped in tearDown; every check of what was uploaded reads
     * its folder tree.
     */
    private StandInServer mServer;
    /**
     * Root of the account on the server; uploads() looks for the camera folder among its children.
     */
    private long mRoot;
    /**
     * Built in setUp; turnOn clicks its switch and delivers the setup screen's result to it, and
     * the first test reads its preferences afterwards.
     */
    private AppPreferenceActivity mSettings;

    @Before
    public void setUp() throws Exception {
        TestApp.reset();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaStoreStandIn.install();
        // Every test class here uses the same port, so tearDown must stop it before the next test
        // starts another.
        mServer = StandInServer.start(8778);
        mRoot = mServer.addAccount("ann@example.com", "secret").rootId;
        // With Docs, My files lists one item before camera upload, which is what mainScreen(1)
        // waits for; mainScreen(2) later waits for a second item.
        mServer.addFolder("ann@example.com", mRoot, "Docs");
        TestApp.saveAccount("ann@example.com", "secret");
        // Wi-Fi matters because turnOn always picks Wi-Fi only; wifiOnlyWaitsOnMobileData switches
        // to mobile data before turning on.
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // Tests that tick upload existing expect both of these on the server; the others expect
        // only pictures taken later.
        MediaStoreStandIn.takePicture("IMG_1.jpg", "first".getBytes());
        MediaStoreStandIn.takePicture("IMG_2.jpg", "second".getBytes());
        mainScreen(1);
        mSettings = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
        OpenHelperManager.setHelper(null); // the screens' database stays open; later tests open their own
    }

    @Test
    public void turningOnUploadsTheCameraRoll() throws Exception {
        // Ticking upload existing sends IMG_1.jpg and IMG_2.jpg, and waitForUploads returns them
        // sorted by name.
        turnOn(true);
        assertEquals(Arrays.asList("IMG_1.jpg", "IMG_2.jpg"), waitForUploads(2));
        // Once camera upload is on, the switch's title is the turn-off text.
        assertEquals(mSettings.getString(R.string.settings_category_camera_upload_turn_off),
                mSettings.findPreference("camera_upload_switch").getTitle());
        assertEquals("Wi-Fi only", mSettings.findPreference("camera_upload_network_type").getSummary());
    }

    @Test
    public void aNewPictureIsUploaded() throws Exception {
        // Without upload existing, the two setUp pictures are never expected on the server.
        turnOn(false);
        MediaStoreStandIn.takePicture("IMG_3.jpg", "third".getBytes());
        // The new picture is picked up only after the delay, and the service started then uploads
        // it.
        afterUploadDelay();
        assertEquals(Arrays.asList("IMG_3.jpg"), waitForUploads(1));
    }

    @Test
    public void pausingOnTheProgressViewTurnsItOff() throws Exception {
        turnOn(false);
        FileListActivity main = mainScreen(2);
        assertEquals(View.GONE, main.findViewById(R.id.camera_upload_resume).getVisibility()); // camera upload is on
        ListView list = (ListView) main.findViewById(android.R.id.list);
        // Clicks the row whose id is not the root's first server child: if row 0 holds that child,
        // row 1 is clicked, otherwise row 0.
        int position = list.getAdapter().getItemId(0) == mServer.getChildren(mRoot).get(0).id ? 1 : 0;
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        View progress = main.findViewById(R.id.camera_upload_status);
        // Opening that folder must bring up the camera upload's progress view.
        TestApp.waitFor("the camera upload's progress", () -> progress.getVisibility() == View.VISIBLE);

        // Cancelling on the progress view hides it and turns camera upload off, which a new
        // settings screen shows as the turn-on title.
        main.findViewById(R.id.buttonCancelUpload).performClick();
        assertEquals(View.GONE, progress.getVisibility());
        AppPreferenceActivity settings = Robolectric.buildActivity(AppPreferenceActivity.class).setup().get();
        assertEquals(settings.getString(R.string.settings_category_camera_upload_turn_on),
                settings.findPreference("camera_upload_switch").getTitle());
        MediaStoreStandIn.takePicture("IMG_3.jpg", "third".getBytes());
        afterUploadDelay();
        // waitForUploads(0) returns at once because any size is at least zero. The empty list
        // shows that IMG_3.jpg was not uploaded during the delay just run.
        assertEquals(Collections.emptyList(), waitForUploads(0));
    }

    @Test
    public void progressTabShowsNoCurrentUploadOnceNoneRuns() throws Exception {
        // Opens the progress tab with the camera flag set.
        Intent click = new Intent(RuntimeEnvironment.getApplication(), UploadingFragmentActivity.class).putExtra("extra_camera", true);
        ActivityController<UploadingFragmentActivity> progress;
        // Leaving this block releases the server's monitor, so the held upload goes on only after
        // the screen is built and the space limit is zero.
        synchronized (mServer.uploadStart) { // the server holds IMG_1.jpg's upload at its start
            turnOn(true);
            progress = Robolectric.buildActivity(UploadingFragmentActivity.class, click).setup();
            View shown = progress.get().findViewById(R.id.layout_progress);
            TestApp.waitFor("IMG_1.jpg shown as the current upload", () -> shown.getVisibility() == View.VISIBLE);
            mServer.getAccount("ann@example.com").spaceLimit = 0; // both uploads fail for want of space
        }
        View current = progress.get().findViewById(R.id.layout_progress);
        // After both uploads fail, the current-upload layout must hide again.
        TestApp.waitFor("the failed uploads no longer shown as current", () -> current.getVisibility() == View.GONE);
        // Ends the screen's lifecycle before tearDown stops the server.
        progress.pause().stop().destroy();
    }

    @Test
    public void resumeOnTheMainScreenTurnsCameraUploadBackOn() throws Exception {
        // IMG_1.jpg was queued for the camera folder before camera upload went off
        long camera = mServer.addFolder("ann@example.com", mRoot, Client.getDeviceCameraUploadDirName());
        // Queues media store image id 1 into that folder while camera upload itself is still off.
        UploadManager.getInstance(RuntimeEnvironment.getApplication()).uploadMedia(
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), camera, "camera", true, false);
        FileListActivity main = mainScreen(1);
        // Refresh makes My files fetch the new camera folder, so the list reaches two items.
        shadowOf(main).clickMenuItem(R.id.menu_refresh);
        ListView list = (ListView) main.findViewById(android.R.id.list);
        TestApp.waitFor("My files to list the camera folder", () -> list.getAdapter().getCount() == 2);
        View resume = main.findViewById(R.id.camera_upload_resume);
        // A camera upload is queued but camera upload is off, so the resume bar shows.
        assertEquals(View.VISIBLE, resume.getVisibility());

        main.findViewById(R.id.buttonResumeUpload).performClick();
        assertEquals(View.GONE, resume.getVisibility());
        // Resume stores camera upload as on, and then both pictures are uploaded.
        assertTrue(AppPreferenceActivity.getCameraUploadState(main));
        assertEquals(Arrays.asList("IMG_1.jpg", "IMG_2.jpg"), waitForUploads(2));
    }

    @Test
    public void wifiOnlyWaitsOnMobileData() throws Exception {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        turnOn(true);
        // On mobile data with Wi-Fi only, the root still holds just Docs, so no camera folder was
        // made.
        assertEquals(1, mServer.getChildren(mRoot).size());
        setNetwork(ConnectivityManager.TYPE_WIFI);
        // The connectivity broadcast reports the switch to Wi-Fi. After its delay the service runs
        // and uploads both pictures.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        afterUploadDelay();
        assertEquals(Arrays.asList("IMG_1.jpg", "IMG_2.jpg"), waitForUploads(2));
    }

    /** The settings' camera upload switch, then Turn on (Wi-Fi only) on the setup screen. */
    private void turnOn(boolean uploadExisting) throws Exception {
        // The switch starts the setup screen for a result, which is read back on the next line.
        mSettings.onPreferenceTreeClick(mSettings.getPreferenceScreen(), mSettings.findPreference("camera_upload_switch"));
        Intent setup = shadowOf(mSettings).getNextStartedActivityForResult().intent;
        CameraUploadActivity activity = Robolectric.buildActivity(CameraUploadActivity.class, setup).setup().get();
        if (uploadExisting) {
            activity.findViewById(R.id.checkBoxUploadExisting).performClick();
        }
        activity.findViewById(R.id.buttonTurnOn).performClick();
        // Turn on must finish the setup screen with RESULT_OK. receiveResult then hands that
        // result to the settings by hand.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        shadowOf(mSettings).receiveResult(setup, Activity.RESULT_OK, null);
        // Runs the services the settings started on receiving the result.
        TestApp.runStartedServices();
    }

    /** The main screen, once My files lists the given number of items. */
    private static FileListActivity mainScreen(int items) throws Exception {
        // An explicit action and package make the app's own main screen handle the intent.
        Intent main = new Intent("com.lanvilor.intent.action.MAIN").setPackage(RuntimeEnvironment.getApplication().getPackageName());
        FileListActivity activity = Robolectric.buildActivity(FileListActivity.class, main).setup().get();
        FileListFragment list = (FileListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.file_list_fragment);
        TestApp.waitFor("My files to list " + items + " items", () -> list.getAdapter().getCount() == items);
        return activity;
    }

    /** What the camera content observer and the connectivity receiver wait before starting the service. */
    private static void afterUploadDelay() throws Exception {
        // Ten seconds on the main looper lets delayed posts run. The services they start are then
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        TestApp.runStartedServices();
    }

    private static void setNetwork(int type) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports a connected network of the given type, for example TYPE_MOBILE in the Wi-Fi-only
        // test.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The complete files in the device's camera folder on the server, once there are count of them. */
    private List<String> waitForUploads(int count) throws Exception {
        // Uses at least count, so extra uploads do not stall the wait; the caller's assertEquals
        // still catches them.
        TestApp.waitFor(count + " pictures in the camera folder", () -> uploads().size() >= count);
        return uploads();
    }

    private List<String> uploads() {
        List<String> names = new ArrayList<String>();
        // Only a root child with the device's camera folder name counts; if there is none, the
        // list is empty.
        for (StandInServer.Item folder : mServer.getChildren(mRoot)) {
            if (folder.name.equals(Client.getDeviceCameraUploadDirName())) {
                for (StandInServer.Item file : mServer.getChildren(folder.id)) {
                    // Files still being uploaded are left out, so a partial upload never counts.
                    if (!file.incomplete) {
                        names.add(file.name);
                    }
                }
            }
        }
        // Sorted so the checks do not depend on the order in which uploads finish.
        Collections.sort(names);
        return names;
    }
}
