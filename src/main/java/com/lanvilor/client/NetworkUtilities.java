/*
 * Wraps the server's REST API in RestTemplate calls that use one shared Gson for JSON and a form
 * converter for the token request. The root URL is a preference override when one is set, else the
 * value from Config. Most calls go through call(), which adds a Bearer header and returns the
 * decoded body. The OAuth token is cached in the default shared preferences together with its
 * login. The token request is stamped with device time plus the clock difference stored by
 * cacheTimestampDiff, which counts as 0 until that method has run once.
 */
package com.lanvilor.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.pribetro.CommonUtils;
import com.pribetro.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.GsonHttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Calls of the notifications REST API: OAuth token, notifications, push subscription, remote config.
 */
public class NetworkUtilities {

    /**
     * Pattern that GSON uses to read and write Date fields: millisecond precision and a numeric
     * zone offset.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    /**
     * Preference key of a root URL that overrides Config; a missing or empty value falls back to
     * Config.
     */
    private static final String PREFERENCE_REST_API_URL = "rest_api_url";
    private static final String PREFERENCE_OAUTH_TOKEN = "oauth_token";
    private static final String PREFERENCE_OAUTH_LOGIN = "oauth_token_login";
    /**
     * Server clock minus device clock, in milliseconds, written by cacheTimestampDiff; read with
     * default 0.
     */
    private static final String PREFERENCE_TIMESTAMP_DIFF = "rest_timestamp_diff";

    /**
     * One Gson for every template, so every JSON Date goes through DATE_FORMAT.
     */
    private static final Gson GSON = new GsonBuilder().setDateFormat(DATE_FORMAT).create();

    /**
     * Gson target of the /time answer; only its timestamp field is read.
     */
    private static class ServerTime {
        long timestamp;
    }

    /**
     * The field name matches the JSON key of the token answer, so Gson fills it without a mapping.
     */
    private static class OAuthToken {
        String access_token;
    }

    private static String getRestRootUrl(Context context) {
        String url = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREFERENCE_REST_API_URL, null);
        return TextUtils.isEmpty(url) ? Config.getRestRootUrl(context) : url;
    }

    /**
     * A new template per call. The form converter writes the OAuth form post, and the Gson
     * converter reads and writes JSON bodies.
     */
    private static RestTemplate getRestTemplate() {
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setMessageConverters(Arrays.<HttpMessageConverter<?>>asList(
                new FormHttpMessageConverter(), new GsonHttpMessageConverter(GSON)));
        return restTemplate;
    }

    /**
     * The body may be null, as for every GET here and the POSTs that send nothing.
     */
    private static HttpEntity<Object> authorized(String oauthToken, Object body) {
        HttpHeaders headers = new HttpHeaders();
        headers.set("Authorization", "Bearer " + oauthToken);
        return new HttpEntity<Object>(body, headers);
    }

    /**
     * RestTemplate fills the {name} placeholders of path in order from uriVariables, e.g.
     * "/notifications/{id}" with "42" becomes root + "/notifications/42". HTTP error statuses come
     * out as exceptions from RestTemplate, and the returned body may be null.
     */
    private static <T> T call(Context context, HttpMethod method, String path, String oauthToken,
                              Object body, Class<T> responseType, Object... uriVariables) {
        return getRestTemplate().exchange(getRestRootUrl(context) + path, method,
                authorized(oauthToken, body), responseType, uriVariables).getBody();
    }

    /**
     * Stores the difference between the server's clock and the device's; token requests are
     * stamped with the server's time.
     */
    public static void cacheTimestampDiff(Context context) {
        // Plain getForObject with no Authorization header. E.g. server 1000500, device 1000000
        // gives a stored diff of 500.
        ServerTime time = getRestTemplate().getForObject(getRestRootUrl(context) + "/time",
                ServerTime.class);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREFERENCE_TIMESTAMP_DIFF, time.timestamp - System.currentTimeMillis())
                .commit();
    }

    /**
     * Returns the cached OAuth token of the login, or obtains a new one with the password.
     */
    public static synchronized String getOAuthToken(Context context, String login, String password)
            throws IOException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String token = preferences.getString(PREFERENCE_OAUTH_TOKEN, null);
        // The cached token is reused only when it was stored for this same login; a token of
        // another login is replaced below. login must not be null.
        if (token != null && login.equals(preferences.getString(PREFERENCE_OAUTH_LOGIN, null))) {
            return token;
        }

        MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
        form.add("grant_type", "password");
        form.add("username", login);
        form.add("password", password);
        // Approximates the server's time, e.g. device 1000000 plus diff 500 sends 1000500.
        form.add("timestamp", String.valueOf(System.currentTimeMillis()
                + preferences.getLong(PREFERENCE_TIMESTAMP_DIFF, 0)));
        // Posted without a Bearer header, as a url-encoded form written by
        // FormHttpMessageConverter.
        OAuthToken oauthToken = getRestTemplate().postForObject(getRestRootUrl(context) + "/oauth/token",
                form, OAuthToken.class);
        // A null or empty token throws, and nothing is cached.
        if (oauthToken == null || TextUtils.isEmpty(oauthToken.access_token)) {
            throw new IOException("No access token in the server's answer");
        }

        // Token and login are stored together, which is what the check above relies on.
        preferences.edit()
                .putString(PREFERENCE_OAUTH_TOKEN, oauthToken.access_token)
                .putString(PREFERENCE_OAUTH_LOGIN, login)
                .commit();
        return oauthToken.access_token;
    }

    /**
     * Synchronized with getOAuthToken, so a clear cannot interleave with a fetch-and-store.
     */
    public static synchronized void invalidateOAuthToken(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove(PREFERENCE_OAUTH_TOKEN)
                .remove(PREFERENCE_OAUTH_LOGIN)
                .commit();
    }

    public static CloudNotificationsStatus getNotificationsStatus(Context context, String oauthToken) {
        return call(context, HttpMethod.GET, "/notifications/status", oauthToken, null,
                CloudNotificationsStatus.class);
    }

    /**
     * E.g. offset 20, limit 10 requests "/notifications?offset=20&limit=10".
     */
    public static CloudNotification[] getNotifications(Context context, String oauthToken,
                                                       int offset, int limit) {
        CloudNotificationArray array = call(context, HttpMethod.GET,
                "/notifications?offset={offset}&limit={limit}", oauthToken, null,
                CloudNotificationArray.class, offset, limit);
        // Never null: a missing array or list becomes an empty array.
        return notifications(array);
    }

    public static CloudNotification getNotification(Context context, String oauthToken, String sourceId) {
        return call(context, HttpMethod.GET, "/notifications/{id}", oauthToken, null,
                CloudNotification.class, sourceId);
    }

    /**
     * Marks as seen the notification and all older ones; returns the notifications changed.
     */
    public static CloudNotification[] markSeenNotifications(Context context, String oauthToken,
                                                            String sourceId) {
        // POST with no body; sourceId fills the until parameter.
        CloudNotificationArray array = call(context, HttpMethod.POST, "/notifications/seen?until={id}",
                oauthToken, null, CloudNotificationArray.class, sourceId);
        return notifications(array);
    }

    public static CloudNotification notificationAction(Context context, String oauthToken, String sourceId) {
        return call(context, HttpMethod.POST, "/notifications/{id}/action", oauthToken, null,
                CloudNotification.class, sourceId);
    }

    public static CloudPushSubscription pushGcmSubscription(Context context, String oauthToken,
                                                           boolean isRegister, String deviceType,
                                                           String regId) {
        // Gson writes this map as a JSON object; isRegister false sends subscribed false.
        Map<String, Object> subscription = new HashMap<String, Object>();
        subscription.put("deviceType", deviceType);
        subscription.put("deviceId", regId);
        subscription.put("subscribed", isRegister);
        return call(context, HttpMethod.POST, "/push/subscription", oauthToken, subscription,
                CloudPushSubscription.class);
    }

    public static CloudConfiguration getRemoteConfig(Context context, String oauthToken, String version) {
        return call(context, HttpMethod.GET, "/config?version={version}", oauthToken, null,
                CloudConfiguration.class, version);
    }

    /**
     * HTTP client for posting to the given link, set up by the current network logic.
     */
    public static AndroidHttpClient getHttpClient(Context context, String link) {
        // The app id becomes the client's user agent. The caller must close() the client when
        // done, as AndroidHttpClient requires.
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance(CommonUtils.getAppId(context));
        Config.getNetworkLogic(context).prepare(context, httpClient, link);
        return httpClient;
    }

    /**
     * A null answer or a null notifications field gives a zero-length array.
     */
    private static CloudNotification[] notifications(CloudNotificationArray array) {
        return (array == null || array.notifications == null)
                ? new CloudNotification[0] : array.notifications;
    }
}
