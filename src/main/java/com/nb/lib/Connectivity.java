/*
 * Tells whether a network, or Wi-Fi in particular, is connected by asking the ConnectivityManager
 * of the Context that init stores. init must run before either query. When there is no active
 * network, both queries answer not connected.
 */
package com.nb.lib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state from Android's ConnectivityManager; the app hands in its Context at start-up.
 */
public class Connectivity {
	protected static Context g_context = null;

	public static void init(Context context) {
		g_context = context.getApplicationContext();
	}

	protected static NetworkInfo getActiveNetwork() {
		ConnectivityManager manager = (ConnectivityManager) g_context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	public static boolean isNetworkConnected() {
		NetworkInfo network = getActiveNetwork();
		return network != null && network.isConnected();
	}

	public static boolean isWifiConnected() {
		NetworkInfo network = getActiveNetwork();
		return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
