/*
 * Reads and writes ints and strings in one private preferences file named after the package; a
 * missing string key reads as empty.
 */
package com.qualeno.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的SharedPreferences读写
 */
public class PreferencesUtil {

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static int getInt(Context context, String key, int defValue) {
		return getPreferences(context).getInt(key, defValue);
	}

	public static void putInt(Context context, String key, int value) {
		// commit writes synchronously, here and in putString, and its success result is ignored.
		getPreferences(context).edit().putInt(key, value).commit();
	}

	public static String getString(Context context, String key) {
		return getPreferences(context).getString(key, "");
	}

	public static void putString(Context context, String key, String value) {
		getPreferences(context).edit().putString(key, value).commit();
	}
}
