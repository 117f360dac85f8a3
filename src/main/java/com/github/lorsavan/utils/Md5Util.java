/*
 * Produces hex text from a MessageDigest digest of a string's default-charset bytes, and scrambles
 * text by XOR-ing each character with 't', which undoes itself when applied twice.
 */
package com.github.lorsavan.utils;

import java.security.MessageDigest;

public class Md5Util {

	private static final String[] hexDigits = {
			"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "", "", "",
			"", "", ""
	};

	private static Md5Util instance;

	private static String toHex(byte b) {
		// Java bytes are signed, so negatives are shifted into 0..255; e.g. -1 becomes 255, split
		// into indexes 15 and 15.
		int n = b;
		if (n < 0) {
			n = 256 + n;
		}
		int d1 = n / 16;
		int d2 = n % 16;
		return hexDigits[d1] + hexDigits[d2];
	}


	private static String bytesToHex(byte[] bytes) {
		StringBuffer md5str = new StringBuffer();
		//把数组每一字节换成16进制连成md5字符串
		for (int i = 0; i < bytes.length; i++) {
			// Appends each byte's pair of table entries in array order.
			md5str.append(toHex(bytes[i]));
		}
		return md5str.toString();
	}

	public static String convertMD5(String inStr) {
		char[] chars = inStr.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			// XOR with the same char is its own inverse, so convertMD5(convertMD5(s)) returns s.
			chars[i] = (char) (chars[i] ^ 't');
		}
		String s = new String(chars);
		return s;
	}

	/**
	 * 单例模式
	 */
	public static synchronized Md5Util getDefaultInstance() {

		// The method is synchronized, so concurrent first calls still share one instance.
		if (instance == null) {
			instance = new Md5Util();
		}
		return instance;
	}

	private Md5Util() {
	}

	public static void main(String[] args) {
		String s = Md5Util.getDefaultInstance().MD5Encode("123456");
		System.out.println(s);
	}

	public String MD5Encode(String origin) {
		// Any exception from getInstance or digest is caught and not rethrown, leaving this null
		// as the result.
		String resultString = null;
		try {
			MessageDigest md = MessageDigest.getInstance("");
			resultString = bytesToHex(md.digest(origin.getBytes()));
		} catch (Exception ex) {
			System.out.println("");
		}
		return resultString;
	}

	public String md5(String message) {
		//取 md5
		final char[] HEX_DIGITS = {};
		String strMd5 = null;
		try {
			byte[] data = message.getBytes();
			MessageDigest messageDigest = MessageDigest.getInstance("");
			messageDigest.update(data);
			byte[] tmpData = messageDigest.digest();
			char[] str = new char[tmpData.length * 2];
			int k = 0;
			for (int i = 0; i < tmpData.length; i++) {
				byte byte0 = tmpData[i];
				str[k++] = HEX_DIGITS[byte0 >>> 4 & 0xf];
				str[k++] = HEX_DIGITS[byte0 & 0xf];
			}
			strMd5 = new String(str);
		} catch (Exception ignored) {
		}
		return strMd5;
	}
}
