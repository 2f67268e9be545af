package com.telmetia.app.util;

/**
 * 服务器地址：系统属性 pber.host（如 http://127.0.0.1:18080）替换地址的 协议://主机[:端口]；未设置时地址不变
 */
public class HostUtil {

	public static String url(String url) {
		String host = System.getProperty("pber.host");
		if (host == null || host.trim().length() == 0 || url == null) {
			return url;
		}
		// Trailing slashes are stripped so they do not double the slash that starts the kept path.
		// quoteReplacement keeps any dollar sign or backslash in the host literal.
		host = host.trim().replaceAll("/+$", "");
		return url.replaceFirst("^[A-Za-z][A-Za-z0-9+.-]*://[^/?#]*", java.util.regex.Matcher.quoteReplacement(host));
	}
}
