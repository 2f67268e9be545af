/*
 * Sends a JSON body by HTTP POST and returns the response body as UTF-8 text.
 */
package com.altario.app.util;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP 请求：POST JSON，返回响应内容
 */
public class RequestUtil {

	public static String postJson(String url, String json) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			// Connecting is limited to 15 seconds, and each read to 30 seconds.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			// The body is written and the stream closed before the response code is read.
			out.write(json.getBytes("UTF-8"));
			out.close();
			int code = conn.getResponseCode();
			// Any status of 300 or above becomes an IOException naming the code and URL. No body
			// is returned then.
			if (code >= 300) {
				throw new IOException("HTTP " + code + ": " + url);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();
			return new String(buf.toByteArray(), "UTF-8");
		} finally {
			// The connection is released on success and on failure alike.
			conn.disconnect();
		}
	}

	/** Map 或实体转为 JSON 后提交 */
	public static String postJson(String url, Object body) throws IOException {
		// The object is serialized with Gson, then sent through the String overload.
		return postJson(url, new Gson().toJson(body));
	}
}
