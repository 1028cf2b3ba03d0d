/*
 * Base64-encodes bytes with NO_WRAP, so the output contains no line breaks.
 */
package com.qualeno.util;

/**
 * 标准Base64编码
 */
public class Base64 {

	public static byte[] encode(byte[] data) {
		return android.util.Base64.encode(data, android.util.Base64.NO_WRAP);
	}
}
