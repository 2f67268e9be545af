// Stand-in for the MXChip FTC service: the phone's side of the Wi-Fi handover. While transmitting it listens
// on TCP port ftc.port (system property, default 8000); each module that connects sends one JSON object,
// which is handed with its open socket to FTC_Listener.onFTCfinished on the main thread.
package com.mxchip.ftc_service;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class FTC_Service {
	private static FTC_Service instance;
	private ServerSocket server;

	public static synchronized FTC_Service getInstence() {
		if (instance == null) instance = new FTC_Service();
		return instance;
	}

	public synchronized void transmitSettings(String ssid, String key, int ipAddress, final FTC_Listener listener) throws IOException {
		stopTransmitting();
		final ServerSocket ss = new ServerSocket();
		ss.setReuseAddress(true);
		ss.bind(new InetSocketAddress(Integer.getInteger("ftc.port", 8000)));
		server = ss;
		new Thread("ftc-listen") {
			public void run() {
				while (!ss.isClosed()) {
					try {
						final Socket s = ss.accept();
						final String data = readJson(s.getInputStream());
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							public void run() {
								listener.onFTCfinished(s, data);
							}
						});
					} catch (IOException e) {
						// closed by stopTransmitting, or a module that hung up
					}
				}
			}
		}.start();
	}

	public synchronized void stopTransmitting() {
		if (server != null) {
			try {
				server.close();
			} catch (IOException e) {
			}
			server = null;
		}
	}

	/** Reads one JSON object (up to its closing brace); "" when the module sent nothing. */
	private static String readJson(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int depth = 0;
		boolean str = false, esc = false, started = false;
		for (int b; (b = in.read()) != -1;) {
			buf.write(b);
			if (str) {
				if (esc) esc = false;
				else if (b == '\\') esc = true;
				else if (b == '"') str = false;
			} else if (b == '"') str = true;
			else if (b == '{') { depth++; started = true; }
			else if (b == '}' && --depth == 0 && started) break;
		}
		return buf.toString("UTF-8").trim();
	}
}
