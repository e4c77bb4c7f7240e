package com.pribetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.lanvilor.app.testing.AppTestRunner;
import com.lanvilor.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class ClientTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void serverFaultBecomesServerExceptionWithItsMessage() throws Exception {
        StandInServer server = StandInServer.start(8778);
        try {
            server.addAccount("ann@example.com", "secret");
            Client client = Client.getClient(mContext, Config.getSoapRootUrl(mContext),
                    "ann@example.com", "secret", null);
            client.getItemInfo(client.getRoot().getId() + 1000, true);
            // Reached only if no exception was thrown.
            fail();
        } catch (ServerException e) {
            assertEquals(StandInServer.NOT_FOUND, e.getCode());
            assertEquals("The folder was not found", e.getMessage());
        } finally {
            server.stop();
        }
    }

    @Test(expected = Client.ConnectToastException.class)
    public void unreachableServerAsksForTheConnectionToast() throws Exception {
        Client.getClient(mContext, Config.getSoapRootUrl(mContext), "ann@example.com", "secret", null)
                .login();
    }
}
