/*
 * Stand-in for the Baidu auto-update SDK: no update service is reachable here, so a check ends
 * at once with nothing new.
 */
package com.baidu.autoupdatesdk;

import android.content.Context;

public class BDAutoUpdateSDK {

	public static void uiUpdateAction(Context context, UICheckUpdateCallback callback) {
		callback.onCheckComplete();
	}
}
