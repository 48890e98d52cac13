/*
 * Converts between byte arrays and Base64 text with Commons Codec, using the platform default
 * charset for the string side.
 */
package com.baidu.youxi.assistant.util;

import org.apache.commons.codec.binary.Base64;

/**
 * 
 * BASE64转码
 * 
 */

public class BASE64Util {

	/**
	 * BASE64解码
	 * 
	 * @param encStr
	 * @return
	 */
	public static byte[] decode(String encStr) {
		return Base64.decodeBase64(encStr.getBytes());
	}

	/**
	 * BASE64编码
	 * 
	 * @param bytes
	 * @return
	 */
	public static String encode(byte[] bytes) {
		return new String(Base64.encodeBase64(bytes));
	}
}
