/*
 * Stand-in for the Baidu auto-update SDK (no update service is reachable here): the callback
 * told when a check ends.
 */
package com.baidu.autoupdatesdk;

public interface UICheckUpdateCallback {
	void onCheckComplete();
}
