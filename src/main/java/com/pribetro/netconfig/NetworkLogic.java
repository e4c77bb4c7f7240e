package com.pribetro.netconfig;

import android.content.Context;

import org.apache.http.client.HttpClient;

/**
 * How links and HTTP clients reach the server; Pinger picks one through Config.setNetworkLogic.
 */
public interface NetworkLogic {

    String prepareLink(Context context, String link);

    String prepareImageLink(Context context, String link);

    void prepare(Context context, HttpClient httpClient, String link);
}
