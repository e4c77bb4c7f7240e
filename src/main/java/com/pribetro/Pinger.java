/*
 * Decides, once until reset, whether the app must change how it reaches its server, by probing
 * every proxy IP in a resource list and then the root host or an external check URL. ping runs the
 * IP probes through doIpPing, then picks one of three branches from the results: it checks the
 * host with doPing, chooses a live IP, or falls back to isGoogleReachable. The outcome is written
 * through Config, and a success flag in the default shared preferences makes later calls return
 * false at once. resetPingStatus clears that flag so the next ping repeats the whole check.
 */
package com.pribetro;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.AndroidHttpClient;
import android.preference.PreferenceManager;
import android.util.Log;

import com.lanvilor.libclient.R;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.Tracker;

import java.util.LinkedList;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Pinger {
	
	private static final String PONG = "PONG";
	private static final String KEY_PING_SUCCESS = "ping_success_v2";
	private static final String TAG = Pinger.class.getSimpleName();
	
	/**
	 * Build ping url from the root url.
	 */
	private static String getPingUrl(Context context, String host) {
		return  host + "/" + context.getString(R.string.timestamp_ping_sub_url);
	}
	
	/**
	 * Build ping url for the given IP.
	 */
	private static String getPingUrlByHost(Context context, String host) {
		return "http://" + host + "/" + context.getString(R.string.timestamp_ping_sub_url);
	}
	
	/**
	 * Execute ping and return true if the host or IP has to be changed
	 * because of a ban.
	 */
	public static synchronized boolean ping(final Context context) {
		
		final SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean result = false;
		//If we did not ping app yet than do it 
		if (!preferences.getBoolean(KEY_PING_SUCCESS, false)) {
			
			Tracker easyTracker = EasyTracker.getTracker();
			
			String[] ipsList = context.getResources().getStringArray(R.array.proxies_list);
			
			// pingResults marks IPs that answered 200 with exactly PONG; responseResults marks IPs
			// whose request finished without an exception, whatever the status or body.
			boolean pingResults[] = new boolean[ipsList.length];
			boolean responseResults[] = new boolean[ipsList.length];
			
			for (int i = 0; i < ipsList.length; i++) {
				String ip = ipsList[i];
				
				Log.i(TAG, "Checking IP: " + ip);
				
				String pingUrl = getPingUrlByHost(context, ip);
				
				Log.i(TAG, "Using ping url: " + pingUrl);
				
				// Two attempts per IP, with a 10000 ms and then a 20000 ms timeout; only an
				// exception causes the second try.
				for (int j = 0; j < 2; j++) {
					
					int timeout = 10000 * (j + 1);
					
					Log.i(TAG, "Pinging with timeout " + timeout);
					
					try {
						pingResults[i] = doIpPing(pingUrl, timeout);
						responseResults[i] = true;
						break; // no exception, no retry needed
						
					} catch (Exception e) {
						Log.i(TAG, "Caught exception: " + e.getMessage());
						responseResults[i] = false;
					}
				}
			}
			
			boolean allServersResponded = true;
			boolean someServersResponded = false;
			
			for (int i = 0; i < responseResults.length; i++) {
				// An IP can count as responded without having sent PONG. If the list is empty,
				// allServersResponded stays true and the host check runs.
				someServersResponded |= pingResults[i];
				allServersResponded &= responseResults[i];
			}
			
			boolean pingSuccess = false;
			
			// Every IP finishing without an exception takes this branch even if none returned
			// PONG; a host check exception leaves pingSuccess false so the next call retries.
			if (allServersResponded) {
				//All IPs responded, so there is no ban by IP. 
				//Check if there is a ban by Host. 
				Log.i(TAG, "There is no ban by IP. Check ban by host");
				String pingUrl = getPingUrl(context, Config.getRootUrl(context));
				
				try {
					result = doPing(pingUrl);
					
					Config.setNetworkLogic(
							context,
							result ? Config.NetworkLogicType.HOST_BAN : Config.NetworkLogicType.DEFAULT);
					
					pingSuccess = true;
					
					if (result) {
						Log.i(TAG, "There is ban by host");
						easyTracker.sendEvent("app_action", "ping", "ban by Host", null);
					}
					else {
						Log.i(TAG, "There is no ban by host");
					}
					
				} catch (Exception e) {
					Log.e(TAG, "Exception while checking Host ban");
				}
				
			}
			else if (someServersResponded) {
				//Choose randomly among the IPs that responded with PONG. 
				Log.i(TAG, "There is ban by IP");
				easyTracker.sendEvent("app_action", "ping", "ban by IP", null);
				
				LinkedList<Integer> pongs = new LinkedList<Integer>();
				for (int i = 0; i < pingResults.length; i++) {
					if (pingResults[i]) {
						pongs.add(i);
					}
				}
				
				int randomIndex = new Random().nextInt(pongs.size());
				String randomIp = ipsList[pongs.get(randomIndex)];
				Log.i(TAG, "Choosed IP that responded with PONG: " + randomIp);
				Config.setLiveIp(context, randomIp);
				
				Config.setNetworkLogic(context, Config.NetworkLogicType.IP_BAN);
				
				pingSuccess = true;

				result = true;
			}
			else {
				//It is possible there is just bad connection or 
				//IPs are really banned. Lets try pinging external site. 
				Log.i(TAG, "All IPs are banned or bad network");
				// If the external check also fails, pingSuccess stays false and nothing is saved
				// as done, so a later call probes again.
				if (isGoogleReachable(context)) {
					//Finally, if Google can be reached, then it is 
					//proved that IPs are really banned. 
					Log.i(TAG, "Google.com can be reached. All IPs are banned");
					
					easyTracker.sendEvent("app_action", "ping", "All IPs are banned", null);
					
					Config.setLiveIp(context, null);
					
					Config.setNetworkLogic(context, Config.NetworkLogicType.DEFAULT);
					
					pingSuccess = true;
					result = true;
				}
			}
			
			Log.i(TAG, "Saving ping success: " + pingSuccess);
			
			// Once true is stored, every later call skips the probes and returns false until
			// resetPingStatus removes the key.
			preferences.edit().
			putBoolean(KEY_PING_SUCCESS, pingSuccess).
			commit();
		}
		return result;
	}
	
	/**
	 * Clears the saved ping result so that the next ping runs again.
	 * @param context
	 */
	public static void resetPingStatus(Context context) {
		Log.i(TAG, "Resetting ping success");
		final SharedPreferences preferences =
				PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit().remove(KEY_PING_SUCCESS).commit();
	}
	
	/**
	 * Builds a new client per call and closes it in finally. It returns false for a non-200 status
	 * or any body other than PONG, and lets exceptions reach the retry loop in ping.
	 */
	private static boolean doIpPing(String pingUrl, int timeout) throws Exception {
		AndroidHttpClient httpClient = null;
		
		try {
			
			HttpGet httpGet = new HttpGet(pingUrl);
			httpGet.setHeader("Connection", "close");
			
			httpClient = AndroidHttpClient.newInstance("Android");
			HttpParams httpParams = httpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
			HttpConnectionParams.setSoTimeout(httpParams, timeout);
			
			HttpResponse responseForGet = httpClient.execute(httpGet);

			if (responseForGet.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				return false;
			}
			
			String responseStringGet = EntityUtils.toString(responseForGet.getEntity());
			
			boolean result = PONG.equals(responseStringGet);
			
			if (!result) {
				Log.i(TAG, "Ping did not return PONG, but: " + responseStringGet);
			}

			return result;
			
		} finally {
            if (httpClient != null) {
                httpClient.close();
            }
		}
	}
	
	/**
	 * Returns true, meaning a host ban, for a non-200 status or a body other than PONG. Redirects
	 * are followed and no timeout is set here, and exceptions go back to the caller.
	 */
	private static boolean doPing(String pingUrl) throws Exception 
	{
		boolean result = true;
		
		AndroidHttpClient httpClient = null;
		try {
			
			HttpGet httpGet = new HttpGet(pingUrl);
			httpGet.setHeader("Connection", "close");
			
			httpClient = AndroidHttpClient.newInstance("Android");
			HttpClientParams.setRedirecting(httpClient.getParams(), true);
			
			HttpResponse responseForGet = httpClient.execute(httpGet);

			if (responseForGet.getStatusLine().getStatusCode() != HttpStatus.SC_OK){
				return result;
			}
			
			String responseStringGet = EntityUtils.toString(responseForGet.getEntity());
			
			result = !PONG.equals(responseStringGet);
			
		} finally {
            if (httpClient != null) {
                httpClient.close();
            }
		}
		return result;
	}

	/**
	 * Ping google and if it can be reached -> network is available 
	 * @param context
	 */
	private static boolean isGoogleReachable(Context context) {
		String pingUrl = context.getString(R.string.outside_check_url);
		boolean result = false;
		AndroidHttpClient httpClient = null;
		try {
			HttpHead httpHead = new HttpHead(pingUrl);
			httpHead.setHeader("Connection", "close");
			httpClient = AndroidHttpClient.newInstance("Android");
			httpClient.execute(httpHead);
			result = true;
		} catch (Exception e) {
			Log.d(TAG, "Can not reach google.com");
		} finally {
            if (httpClient != null) {
                 httpClient.close();
            }
		}
		return result;
	}
}
