package com.lanvilor.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lanvilor.data.DatabaseHelper;
import com.pribetro.Account;
import com.pribetro.Preferences;
import com.pribetro.providers.uploads.UploadThread;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * What a test needs beside Robolectric: the app's singletons forgotten between tests (each test
 * has a new application), a saved account, and the services that the app started run as Android
 * would run them.
 */
public class TestApp {

    public static void reset() throws Exception {
        forget(Preferences.class, "sPreferences");
        forget(com.pribetro.Client.class, "sClient");
        forget(com.lanvilor.core.Controller.class, "sInstance");
        forget(com.lanvilor.core.ClientController.class, "sInstance");
        forget(com.pribetro.app.UploadManager.class, "sInstance");
        forget(com.pribetro.Config.class, "networkLogic");
        // ORMLite keeps one open database helper for the process: this test's is made here with a
        // high count, so that a late release by what an earlier test left running cannot close it
        forget(OpenHelperManager.class, "helper");
        OpenHelperManager.getHelper(RuntimeEnvironment.getApplication(), DatabaseHelper.class);
        Field count = OpenHelperManager.class.getDeclaredField("instanceCount");
        count.setAccessible(true);
        count.setInt(null, 1000);
        forget(com.lanvilor.service.CameraUploadService.class, "sCameraContentObserver");
        forget(com.pribetro.providers.uploads.UploadService.class, "mUpdateThread");
        forget(Class.forName("com.pribetro.providers.uploads.UploadNotification"), "notifications");
        Field uploads = com.pribetro.providers.uploads.UploadService.class.getDeclaredField("mUploads");
        uploads.setAccessible(true);
        ((java.util.Map<?, ?>) uploads.get(null)).clear();
    }

    private static void forget(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static Account saveAccount(String login, String password) {
        Application app = RuntimeEnvironment.getApplication();
        // the notifications' REST calls go nowhere unless a test points them at the REST stand-in
        // (their https would stall the SOAP stand-in's port)
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("rest_api_url", "https://127.0.0.1:1/").commit();
        Account account = new Account(app, login, password);
        account.save(Preferences.getPreferences(app));
        return Preferences.getPreferences(app).getAccount();
    }

    /** What a test waits for. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Runs the app (its main looper and the services it starts) until the condition holds; fails,
     * saying what it waited for, once a minute has passed.
     */
    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            runStartedServices();
            if (condition.holds()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited a minute for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** The running services, one instance per class as on Android, with the id of each one's last start. */
    private static final Map<Class<?>, ServiceController<? extends Service>> sServices =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private static final Map<Class<?>, Integer> sLastStartIds = new HashMap<Class<?>, Integer>();
    private static int sStartId;

    /**
     * Hands each intent that was started to its service, creating the service if it is not running,
     * and delivers what the app posted. An IntentService works on its own thread, as on Android.
     */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            destroySelfStopped();
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> service = sServices.get(type);
            if (service == null) {
                service = Robolectric.buildService(type, intent).create();
                sServices.put(type, service);
            }
            sLastStartIds.put(type, ++sStartId);
            service.withIntent(intent).startCommand(0, sStartId);
        }
        destroySelfStopped();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Destroys each service that stopped itself: by stopSelf(), or by the id of its last start. */
    private static void destroySelfStopped() {
        for (Iterator<Map.Entry<Class<?>, ServiceController<? extends Service>>> i = sServices.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Class<?>, ServiceController<? extends Service>> entry = i.next();
            ShadowService service = shadowOf(entry.getValue().get());
            if (service.isStoppedBySelf() && (service.getStopSelfId() <= 0
                    || sLastStartIds.get(entry.getKey()) == service.getStopSelfId())) {
                entry.getValue().destroy();
                i.remove();
            }
        }
    }

    /** Creates the service (the instance that its starts reach too) and lets bindService hand out its binder. */
    public static IBinder bind(Class<? extends Service> type) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, type);
        ServiceController<? extends Service> service = Robolectric.buildService(type, intent).create();
        sServices.put(type, service);
        IBinder binder = service.get().onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, type), binder);
        return binder;
    }

    /**
     * Destroys the services still running when a test ends (AppTestRunner calls it), then gives
     * their threads (an IntentService's, the upload service's passes and the uploads they start)
     * up to half a minute to finish the work in hand, running what they post, so that none of it
     * reaches the next test or its server.
     */
    public static void stopServices() throws InterruptedException {
        for (ServiceController<? extends Service> service : sServices.values()) {
            service.destroy();
        }
        sServices.clear();
        long end = System.currentTimeMillis() + 30000;
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof UploadThread
                || thread.getName().startsWith("IntentService[") || thread.getName().startsWith("Upload Service"))
                && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
