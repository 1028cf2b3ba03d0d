/*
 * An AlertDialog.Builder under the app's own name that adds nothing beyond passing the context on.
 */
package com.qualeno.util;

import android.app.AlertDialog;
import android.content.Context;

/**
 * 应用的对话框
 */
public class MyDialog {

	public static class Builder extends AlertDialog.Builder {

		public Builder(Context context) {
			super(context);
		}
	}
}
