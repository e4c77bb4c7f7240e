package com.lanvilor.app.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.pribetro.Account;
import com.pribetro.Preferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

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
        com.j256.ormlite.android.apptools.OpenHelperManager.setHelper(null); // the local database of this app
    }

    private static void forget(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    public static Account saveAccount(String login, String password) {
        Application app = RuntimeEnvironment.getApplication();
        Account account = new Account(app, login, password);
        account.save(Preferences.getPreferences(app));
        return Preferences.getPreferences(app).getAccount();
    }

    /**
     * Runs each service that was started, until none is left, and delivers what they broadcast:
     * an IntentService's work runs on a thread of its own, as on Android.
     */
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Service.class);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            if (controller.get() instanceof IntentService) {
                final IntentService service = (IntentService) controller.get();
                final Intent work = intent;
                final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                onHandleIntent.setAccessible(true);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            onHandleIntent.invoke(service, work);
                        } catch (Exception e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                thread.start();
                while (thread.isAlive()) {
                    shadowOf(Looper.getMainLooper()).idle();
                    thread.join(10);
                }
            } else {
                controller.startCommand(0, 1);
            }
            controller.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
