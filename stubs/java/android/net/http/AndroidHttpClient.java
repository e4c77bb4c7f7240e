/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android 35 no longer has: the same
 * calls, handed on to Apache HttpClient 4.5.
 */
package android.net.http;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

@SuppressWarnings("deprecation")
public final class AndroidHttpClient extends DefaultHttpClient {

    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private AndroidHttpClient(String userAgent) {
        HttpConnectionParams.setConnectionTimeout(getParams(), SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(getParams(), SOCKET_OPERATION_TIMEOUT);
        HttpProtocolParams.setUserAgent(getParams(), userAgent);
        // redirects come back to the caller (HttpClientUtils reads Location; Pinger turns them on)
        HttpClientParams.setRedirecting(getParams(), false);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public void close() {
        getConnectionManager().shutdown();
    }
}
