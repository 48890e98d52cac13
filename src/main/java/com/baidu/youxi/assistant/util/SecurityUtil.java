/*
 * Combines DES3Util and BASE64Util into string encryption, and builds request signatures as SHA-1
 * hex digests.
 */
package com.baidu.youxi.assistant.util;

import java.util.Arrays;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 
 * 安全类
 * 
 */
public class SecurityUtil {

	public static final String DEFAULT_SEC_KEY = "YOUR_SEC_KEY";

	public static String encrypt(String msg, String secKey) {
		byte[] encyptBytes = DES3Util.encryptMode(msg.getBytes(), secKey);
		return BASE64Util.encode(encyptBytes);
	}

	public static String decrypt(String msg, String secKey) {
		byte[] base64Dec = BASE64Util.decode(msg);
		byte[] decryptMsg = DES3Util.decryptMode(base64Dec, secKey);
		// Uses the platform default charset, the same one msg.getBytes() uses in encrypt.
		return new String(decryptMsg);
	}

	public static String getSign(long userId, String loginToken, String random) {
		String[] params = new String[] { String.valueOf(userId), loginToken,
				random, DEFAULT_SEC_KEY };
		// Sorting fixes the join order whatever order the values arrive in. Strings compare by
		// character, not by number: userId 42 and random "7" join as "42" then "7".
		Arrays.sort(params);
		String paramStr = "";
		for (int i = 0; i < params.length; i++) {
			paramStr = paramStr + params[i];
		}
		return DigestUtils.shaHex(paramStr);
	}
}
