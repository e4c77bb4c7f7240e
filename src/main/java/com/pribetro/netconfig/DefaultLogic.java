package com.pribetro.netconfig;

import android.content.Context;

import org.apache.http.client.HttpClient;

/**
 * No ban: links and clients go to the server as they are.
 */
public class DefaultLogic implements NetworkLogic {

    @Override
    public String prepareLink(Context context, String link) {
        return link;
    }

    @Override
    public String prepareImageLink(Context context, String link) {
        return link;
    }

    @Override
    public void prepare(Context context, HttpClient httpClient, String link) {
        // The default route needs nothing set.
    }
}
