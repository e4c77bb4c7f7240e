/*
 * Rewrites a link so that its host part is the host's resolved IP address, keeping any port, and
 * gives the Apache HTTP client the original host name as its virtual host. prepareLink and
 * prepareImageLink do the rewrite. prepare reads the host from the link it is given, so passing it
 * an already rewritten link would set the IP itself as the virtual host.
 */
package com.pribetro.netconfig;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.params.ClientPNames;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * The host name is banned but its addresses answer: links go to the resolved IP and the
 * client still names the host.
 */
public class HostBanLogic implements NetworkLogic {

    @Override
    public String prepareLink(Context context, String link) {
        // A null or empty link, or one with no host (such as a relative path), is returned
        // unchanged.
        if (TextUtils.isEmpty(link)) {
            return link;
        }
        Uri uri = Uri.parse(link);
        String host = uri.getHost();
        if (host == null) {
            return link;
        }
        try {
            String ip = InetAddress.getByName(host).getHostAddress();
            String authority = uri.getPort() == -1 ? ip : ip + ":" + uri.getPort();
            return uri.buildUpon().encodedAuthority(authority).build().toString();
        } catch (UnknownHostException e) {
            Log.e("HostBanLogic", "Cannot resolve " + host, e);
            return link;
        }
    }

    @Override
    public String prepareImageLink(Context context, String link) {
        return prepareLink(context, link);
    }

    @Override
    public void prepare(Context context, HttpClient httpClient, String link) {
        String host = TextUtils.isEmpty(link) ? null : Uri.parse(link).getHost();
        if (host != null) {
            httpClient.getParams().setParameter(ClientPNames.VIRTUAL_HOST, new HttpHost(host));
        }
    }
}
