// Stand-in for the Alibaba OSS Android SDK: the request signature "OSS " + id + ":" + Base64(HMAC-SHA1(key, content)).
package com.alibaba.sdk.android.oss.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OSSToolKit {
	public static String generateToken(String accessId, String accessKey, String content) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(accessKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			byte[] sig = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
			return "OSS " + accessId + ":" + Base64.getEncoder().encodeToString(sig);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
