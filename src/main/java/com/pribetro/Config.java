package com.pribetro;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.lanvilor.libclient.R;
import com.pribetro.netconfig.DefaultLogic;
import com.pribetro.netconfig.HostBanLogic;
import com.pribetro.netconfig.IpBanLogic;
import com.pribetro.netconfig.NetworkLogic;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.UnknownHostException;
import java.util.Random;

public class Config {

    /**
     * For HOST_URL and LIVE_IP, useIpHost and useLiveIp test only whether the key exists, not its
     * value.
     */
    private static final String KEY_LIVE_IP = "LIVE_IP";
    private static final String KEY_HOST_URL = "HOST_URL";
    private static final String KEY_PROXY = "PROXY";
    private static final String KEY_NETWORK_LOGIC = "KEY_NETWORK_LOGIC";

    public static String getSoapRootUrl(Context context) {
        // The SOAP root keeps whatever scheme api_host has, unlike getRestRootUrl.
        String subSoapApi = context.getString(R.string.api_soap_sub_path);
        return getRootUrl(context) + subSoapApi;
    }

    public static String getRestRootUrl(Context context) {
        final String apiRestSubPath = context.getString(R.string.api_rest_sub_path);
        final String host = context.getString(R.string.api_host);
        // Only the scheme is forced to https; host, path and any port from api_host are kept, and
        // the REST sub path is appended as plain text.
        final String restRootUrl = Uri.parse(host).buildUpon().scheme("https").build().toString();
        return restRootUrl  + apiRestSubPath;
    }

    public static String getRootUrl(Context context) {
        return context.getString(R.string.api_host);
    }

	public static boolean setUseIpHost(
            Context context,
            boolean useIpHost) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		if (useIpHost) {
            String[] hosts = context.getResources().getStringArray(R.array.proxies_list);
            Random random = new Random();
            int max = hosts.length;
            // nextInt(max) picks an index from 0 to max-1; an empty proxies_list makes nextInt
            // throw IllegalArgumentException.
            int index = random.nextInt(max);
            String host = hosts[index];
			// The stored entry only acts as a flag for useIpHost; changeHostIfNeeded takes its
			// replacement host from api_host, not from this value.
			editor.putString(KEY_HOST_URL, "http://" + host);
		} else {
			editor.remove(KEY_HOST_URL);
		}
		// commit writes synchronously and returns false if the write failed.
		return editor.commit();
	}

    public static boolean setUseProxy(
            Context context,
            boolean useProxy) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        if (useProxy) {
            String[] hosts = context.getResources().getStringArray(R.array.proxies_list);
            Random random = new Random();
            int max = hosts.length;
            int index = random.nextInt(max);
            String host = hosts[index];
            // Same random pick as setUseIpHost, but the entry is stored bare, without a scheme.
            editor.putString(KEY_PROXY, host);
        } else {
            editor.remove(KEY_PROXY);
        }
        return editor.commit();
    }

	public static boolean setLiveIp(
            Context context,
            String liveIp) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
        // A null liveIp removes the key, because SharedPreferences treats a null string that way,
        // and useLiveIp then returns false.
        editor.putString(KEY_LIVE_IP, liveIp);
        return editor.commit();
	}

    public static String getLiveIp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_LIVE_IP, null);
    }
	
    public static boolean useProxy(Context context) {
        // Returns false whatever is stored under PROXY, so getProxy yields null.
        return false;
    }

    public static boolean useIpHost(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.contains(KEY_HOST_URL);
    }

    public static boolean useLiveIp(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.contains(KEY_LIVE_IP);
    }

    public static String getProxyIp(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_PROXY, null);
    }
	
	public static Proxy getProxy(Context context) {
		return !useProxy(context) ? null : new Proxy(Proxy.Type.HTTP, 
				new InetSocketAddress(getLiveIp(context), 8128));
	}

    /**
     * Replace the URL's host with the API host if an IP host is used.
     */
    @Deprecated
    public static String changeHostIfNeeded(
            Context context,
            String url) {

        // A null input returns null; with no IP host flag the URL comes back unchanged.
        String newUrl = null;

        if (url != null) {
            if (useIpHost(context)) {
                Uri uri = Uri.parse(getRootUrl(context));
                // getHost drops any port of api_host, and authority() replaces the input's whole
                // authority, so any port or user info in the input URL is lost too.
                String host = uri.getHost();

                newUrl = Uri.parse(url).buildUpon()
                        .authority(host)
                        .build()
                        .toString();
            }
            else {
                newUrl = url;
            }
        }

        return newUrl;
    }

    /**
     * Resolve Host name to IP address if needed.
     */
    @Deprecated
    public static String resolveHostIfNeeded(
            Context context,
            String url) {

        // Null or empty input, or no IP host flag, returns the URL untouched.
        String newUrl = url;

        if (!TextUtils.isEmpty(url)) {

            if (useIpHost(context)) {

                try {
                    Uri uri = Uri.parse(url);

                    // host name
                    final String host = uri.getHost();

                    // get resolved IP
                    InetAddress iaddress = InetAddress.getByName(host);
                    // getByName does a blocking DNS lookup for a name; a numeric host is returned
                    // as the same address.
                    final String ip = iaddress.getHostAddress();

                    // convert to URL w/ IP
                    newUrl = uri.buildUpon()
                            .authority(ip)
                            .build()
                            .toString();
                } catch (UnknownHostException e) {
                    // On lookup failure the error is logged and newUrl still holds the original
                    // URL.
                    Log.e("Config", e.getMessage(), e);
                }
            }

        }

        return newUrl;
    }

    /**
     * Switch the URL to HTTPS if a live IP is set.
     */
    public static String useSecureProtocol(
            Context context,
            String url) {

        String newUrl;
        // Null or empty input is passed back as is.
        if (TextUtils.isEmpty(url)) {
            newUrl = url;
        } else {

            // With LIVE_IP stored, an http URL comes back with scheme https and the same host and
            // path; without it the URL is unchanged.
            if (useLiveIp(context)) {
                newUrl = Uri.parse(url).buildUpon()
                        .scheme("https")
                        .build()
                        .toString();
            } else {
                newUrl = url;
            }
        }

        return newUrl;
    }

    // =========================================================
    // NETWORK LOGIC
    // =========================================================

    public enum NetworkLogicType {
        DEFAULT,
        HOST_BAN,
        IP_BAN,
    }

    /**
     * Shared for the whole process; null until the first getNetworkLogic or setNetworkLogic call.
     */
    private static NetworkLogic networkLogic;

    public static NetworkLogic getNetworkLogic(Context context) {
        // Preferences are read only on the first call; later calls return the cached instance.
        if (networkLogic == null) {
            networkLogic = loadNetworkLogic(context);
        }
        return networkLogic;
    }

    /**
     * The cache is updated before saving, so the new logic takes effect at once, even though
     * apply() writes to disk in the background.
     */
    public static void setNetworkLogic(
            Context context,
            NetworkLogicType logic) {

        // set it
        networkLogic = resolveNetworkLogic(logic);

        // store it
        storeNetworkLogic(context, logic);
    }

    private static NetworkLogic loadNetworkLogic(Context context) {

        // load preference
        String defValue = NetworkLogicType.DEFAULT.name();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to DEFAULT when nothing is stored; a stored string that is not an exact enum
        // name makes valueOf throw IllegalArgumentException.
        String logic = sp.getString(KEY_NETWORK_LOGIC, defValue);

        // resolve it
        NetworkLogicType logicType = NetworkLogicType.valueOf(logic);
        return resolveNetworkLogic(logicType);
    }

    private static void storeNetworkLogic(
            Context context,
            NetworkLogicType logic) {

        // store it
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sp.edit();
        // The enum name is stored so loadNetworkLogic can map it back with valueOf.
        editor.putString(KEY_NETWORK_LOGIC, logic.name());
        editor.apply();
    }

    private static NetworkLogic resolveNetworkLogic(NetworkLogicType type) {

        NetworkLogic logic;

        // A null type makes the switch throw NullPointerException; each call creates a new
        // instance.
        switch (type) {
            case DEFAULT:
                logic = new DefaultLogic();
                break;
            case HOST_BAN:
                logic = new HostBanLogic();
                break;
            case IP_BAN:
                logic = new IpBanLogic();
                break;
            default:
                // Reachable only if the enum gains a constant that has no case here.
                throw new IllegalArgumentException("NetworkLogicType " + type + " cannot be resolved");
        }

        return logic;
    }

}
