package com.lanvilor.app.testing;

import com.lanvilor.server.RestStandIn;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes HTTPS connections of the test JVM trust the REST stand-in's self-signed certificate.
 */
public final class TrustRestStandIn {

    private TrustRestStandIn() {
    }

    /**
     * Only connections opened after this call use it, and they then trust only that key store's
     * certificates.
     */
    public static void install() throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(RestStandIn.keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
