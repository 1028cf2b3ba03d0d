/*
 * Stand-in for the Baidu location SDK (a device service that can't be had here): the options of
 * a LocationClient.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Battery_Saving	// network location only
	}

	boolean mIsNeedAddress = false;

	// The only mode is the network location that LocationClient reports.
	public void setLocationMode(LocationMode mode) {
	}

	// Coordinates stay as Android gives them.
	public void setCoorType(String coorType) {
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}
}
