/*
 * Resolves a link to the target of its first redirect. The cached NetworkLogic first rewrites the
 * link, then a HEAD request is sent with a client that the same logic configures. If the response
 * has a Location header, its value is rewritten again and returned; otherwise the rewritten link
 * is returned.
 */
package com.pribetro;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.text.TextUtils;
import android.util.Log;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpHead;

/**
 * HTTP client utils.
 */
public class HttpClientUtils {

	/**
	 * Returns direct link without webservice redirects.
	 */
	public static String getRedirectedUrl(
            Context context,
			String link) {

        String cleanedLink;
        // Null or empty links are returned unchanged with no network call.
        if (TextUtils.isEmpty(link)) {
            cleanedLink = link;
        } else {
            cleanedLink = Config.getNetworkLogic(context).prepareLink(context, link);

            AndroidHttpClient httpClient = null;
            try {
                final HttpHead request = new HttpHead(cleanedLink);
                // Asks the server to close the connection after this one response.
                request.setHeader("Connection", "close");
                httpClient = AndroidHttpClient.newInstance("Android");
                Config.getNetworkLogic(context).prepare(context, httpClient, cleanedLink);
                final HttpResponse result = httpClient.execute(request);
                // Only the first Location header of this single response is used; any redirect
                // beyond it is not followed here.
                final Header redirects = result.getFirstHeader("Location");
                if (redirects == null) {
                    return cleanedLink;
                }
                final String directLink = redirects.getValue();

                cleanedLink = Config.getNetworkLogic(context).prepareLink(context, directLink);
                return cleanedLink;
            } catch (Exception e) {
                Log.d("HttpClientUtils", "Exception while getting direct link without redirects");
            } finally {
                if (httpClient != null) {
                    httpClient.close();
                }
            }
        }
        return cleanedLink;
	}
}
