/*
 * Encrypts and decrypts bytes with Triple DES, building the 24-byte key from a string through
 * build3DesKey. Both cipher methods catch every exception, log only its message through LogUtil,
 * and return null, so callers must check for null.
 */
package com.baidu.youxi.assistant.util;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * 
 * 3DES加密
 * 
 */
public class DES3Util {
	private static final String Algorithm = "DESede";
	private static final String TAG = DES3Util.class.getSimpleName();

	/**
	 * 加密算法
	 * 
	 * @param src
	 * @param desKey
	 * @return 加密失败时返回null
	 */
	public static byte[] encryptMode(byte[] src, String desKey) {
		
		byte[] result = null;
		try {

			SecretKey deskey = new SecretKeySpec(build3DesKey(desKey),
					Algorithm);
			// 加密
			Cipher cipher;
			// Both methods ask for plain "DESede", so both directions get the same
			// provider-default mode and padding.
			cipher = Cipher.getInstance(Algorithm);
			cipher.init(Cipher.ENCRYPT_MODE, deskey);
			
			result = cipher.doFinal(src);
			
		} catch (Exception e) {

			LogUtil.getInstance(TAG).e(e.getMessage());
		}
		return result;
	}

	/**
	 * 解密算法
	 * 
	 * @param src
	 * @param desKey
	 * @return 解密失败时返回null
	 */
	public static byte[] decryptMode(byte[] src, String desKey) {

		byte[] result = null;
		try {

			SecretKey deskey = new SecretKeySpec(build3DesKey(desKey),
					Algorithm);
			// 解密
			Cipher cipher = Cipher.getInstance(Algorithm);
			cipher.init(Cipher.DECRYPT_MODE, deskey);
			
			// If src cannot be decrypted with this key, doFinal throws and the method returns
			// null.
			result = cipher.doFinal(src);
		} catch (Exception e) {
			LogUtil.getInstance(TAG).e(e.getMessage());
		}
		return result;
	}

	/**
	 * 根据字符串生成密钥字节数组
	 * 
	 * @param keyStr
	 *            密钥字符串
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static byte[] build3DesKey(String keyStr)
			throws UnsupportedEncodingException {

		// The key is always 24 bytes: a 10-byte string fills positions 0 to 9 and the rest stay
		// zero, and a 30-byte string is cut to its first 24 bytes.
		byte[] key = new byte[24]; // 声明一个24字节的数组，默认里面都是0
		byte[] temp = keyStr.getBytes(); // 将字符串转成字节数组

		/*
		 * 执行数组拷贝 System.arraycopy(源数组，从源数组哪里开始拷贝，目标数组，拷贝多少位)
		 */
		if (key.length > temp.length) {
			// 如果temp不够24位，则拷贝temp数组整个长度的内容到key数组中
			System.arraycopy(temp, 0, key, 0, temp.length);
		} else {
			// 如果temp大于24位，则拷贝temp数组24个长度的内容到key数组中
			System.arraycopy(temp, 0, key, 0, key.length);
		}
		return key;
	}
}
