package com.pribetro.netconfig;

import android.content.Context;
import android.text.TextUtils;

import com.pribetro.Config;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

/**
 * The server's addresses are banned: requests go over HTTPS through the live IP that Pinger
 * chose from the proxies list.
 */
public class IpBanLogic implements NetworkLogic {

    @Override
    public String prepareLink(Context context, String link) {
        return Config.useSecureProtocol(context, link);
    }

    @Override
    public String prepareImageLink(Context context, String link) {
        return prepareLink(context, link);
    }

    @Override
    public void prepare(Context context, HttpClient httpClient, String link) {
        String liveIp = Config.getLiveIp(context);
        if (!TextUtils.isEmpty(liveIp)) {
            httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, HttpHost.create(liveIp));
        }
    }
}
