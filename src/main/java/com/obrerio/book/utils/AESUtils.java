/*
 * Two byte helpers: an MD5 digest of a string's bytes in the platform default charset, or null if
 * MD5 is unavailable, and the joining of two arrays.
 */
package com.obrerio.book.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AESUtils {

	/**
	 * 字符串的md5摘要，16个字节
	 */
	public static byte[] md5(String str) {
		try {
			return MessageDigest.getInstance("MD5").digest(str.getBytes());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 拼接两个字节数组
	 */
	public static byte[] byteMerger(byte[] byte1, byte[] byte2) {
		// The result holds byte1 followed by byte2; lengths 16 and 4 give 20 bytes.
		byte[] byte3 = new byte[byte1.length + byte2.length];
		System.arraycopy(byte1, 0, byte3, 0, byte1.length);
		System.arraycopy(byte2, 0, byte3, byte1.length, byte2.length);
		return byte3;
	}
}
