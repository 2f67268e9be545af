// Stand-in for the EasyLink Android library: the phone's Wi-Fi facts, read off Android's WifiManager and
// ConnectivityManager.
package com.easylink.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class EasyLinkWifiManager {
	private final WifiManager wifi;
	private final ConnectivityManager conn;

	public EasyLinkWifiManager(Context c) {
		wifi = (WifiManager) c.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		conn = (ConnectivityManager) c.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public static String removeSSIDQuotes(String ssid) {
		if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\""))
			return ssid.substring(1, ssid.length() - 1);
		return ssid;
	}

	/** The connected network's name, "" when there is none. */
	public String getCurrentSSID() {
		WifiInfo info = wifi.getConnectionInfo();
		if (!isWifiConnected() || info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID()))
			return "";
		return removeSSIDQuotes(info.getSSID());
	}

	public boolean isWifiConnected() {
		NetworkInfo ni = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ni != null && ni.isConnected();
	}

	public int getCurrentIpAddressConnectedInt() {
		WifiInfo info = wifi.getConnectionInfo();
		return info == null ? 0 : info.getIpAddress();
	}
}
