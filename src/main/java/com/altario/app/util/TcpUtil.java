/*
 * Frames a JSON message as header bytes, then a four-byte length, then the UTF-8 payload, and
 * writes it to a socket.
 */
package com.altario.app.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * TCP 发送：包头(hex) + 4字节长度(大端) + UTF-8 JSON
 */
public class TcpUtil {

	public static void sendData(Socket socket, String headHex, String json) throws IOException {
		byte[] data = json.getBytes("UTF-8");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// headHex is read two characters at a time, so it needs an even length of valid hex
		// digits.
		for (int i = 0; i < headHex.length(); i += 2) {
			buf.write(Integer.parseInt(headHex.substring(i, i + 2), 16));
		}
		// The length counts UTF-8 bytes, not characters. 300 bytes gives 00 00 01 2C.
		int n = data.length;
		buf.write(new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n });
		buf.write(data);
		// Locking on the socket keeps frames from different threads from interleaving.
		synchronized (socket) {
			OutputStream out = socket.getOutputStream();
			out.write(buf.toByteArray());
			out.flush();
		}
	}
}
