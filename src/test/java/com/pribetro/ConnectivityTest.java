package com.pribetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.lanvilor.app.R;
import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.app.testing.TestApp;
import com.lanvilor.server.StandInServer;
import com.pribetro.account.AccountActivity;
import com.pribetro.netconfig.DefaultLogic;
import com.pribetro.netconfig.HostBanLogic;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;

/** The connection toast and its retry on the log-in screen; the network logic that a ping picks. */
@RunWith(AppTestRunner.class)
public class ConnectivityTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from TestApp.reset; the block page test checks for DefaultLogic right
        // after it.
        TestApp.reset();
    }

    @Test
    public void logInWithoutServerShowsTheToastAndATapRetries() throws Exception {
        Activity a = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // without an account and with a network the screen shows its ad
        assertEquals(View.VISIBLE, a.findViewById(R.id.ad_view).getVisibility());
        ((EditText) a.findViewById(R.id.editTextLogin)).setText("ann@example.com");
        ((EditText) a.findViewById(R.id.editTextPassword)).setText("secret");
        a.findViewById(R.id.buttonAuth).performClick();
        View toast = a.findViewById(R.id.tost_no_connection);
        // The toast is a view in the layout, not a system toast, so the wait checks its
        // visibility.
        TestApp.waitFor("the no-connection toast", () -> toast.getVisibility() == View.VISIBLE);

        // The server comes up only after the failure, so only the retry can reach it.
        StandInServer server = StandInServer.start(8778);
        try {
            server.addAccount("ann@example.com", "secret");
            // The toast's own button repeats the log-in with the fields already filled.
            toast.findViewById(R.id.undobar_button).performClick();
            TestApp.waitFor("the log in to finish the screen", a::isFinishing);
            assertEquals("ann@example.com", Preferences.getPreferences(a).getAccount().getLogin());
        } finally {
            server.stop();
        }
    }

    /** No address answers, nor does the outside check (the stand-in's /ping, which is down): the logic stays. */
    @Test
    public void pingWithNothingAnsweringKeepsTheLogic() {
        Context app = RuntimeEnvironment.getApplication();
        // ping reports false, as nothing listens on the port.
        assertFalse(Pinger.ping(app));
        assertTrue(Config.getNetworkLogic(app) instanceof DefaultLogic);
    }

    /** A host that answers its ping with a page of its own (a block page) is banned by host. */
    @Test
    public void pingAnsweredWithoutPongSwitchesToHostBan() throws Exception {
        HttpServer blockPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 8778), 0);
        blockPage.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                byte[] page = "<html>Blocked</html>".getBytes("UTF-8");
                // Answers 200 with its own page body, which the test treats as a block page.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            }
        });
        blockPage.start();
        try {
            Context app = RuntimeEnvironment.getApplication();
            assertTrue(Config.getNetworkLogic(app) instanceof DefaultLogic);
            assertTrue(Pinger.ping(app));
            // One answered ping is enough to switch the logic.
            assertTrue(Config.getNetworkLogic(app) instanceof HostBanLogic);
            // The choice is also kept in the default shared preferences under KEY_NETWORK_LOGIC.
            assertEquals("HOST_BAN", PreferenceManager.getDefaultSharedPreferences(app).getString("KEY_NETWORK_LOGIC", null));
        } finally {
            blockPage.stop(0);
        }
    }
}
