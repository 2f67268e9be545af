// Stand-in for the EasyLink Android library: the modules found so far (name -> their JSON, name -> their socket).
package com.easylink.android.utils;

import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class EasyLinkConstants {
	public static final ConcurrentHashMap<String, String> findedDevicesList = new ConcurrentHashMap<String, String>();
	public static final ConcurrentHashMap<String, Socket> findedDevicesSocketList = new ConcurrentHashMap<String, Socket>();
}
