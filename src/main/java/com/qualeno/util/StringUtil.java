/*
 * True for null or an empty string; a string of spaces counts as non-empty.
 */
package com.qualeno.util;

public class StringUtil {

	public static boolean isEmpty(String str) {
		return str == null || str.equals("");
	}
}
