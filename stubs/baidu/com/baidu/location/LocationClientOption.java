/*
 * Stand-in for the Baidu location SDK (a device service that can't be had here): the options of
 * a LocationClient.
 */
package com.baidu.location;

public class LocationClientOption {

	public enum LocationMode {
		Battery_Saving	// network location only
	}

	LocationMode mMode = LocationMode.Battery_Saving;
	String mCoorType = "";
	boolean mIsNeedAddress = false;

	public void setLocationMode(LocationMode mode) {
		mMode = mode;
	}

	public void setCoorType(String coorType) {
		mCoorType = coorType;
	}

	public void setIsNeedAddress(boolean isNeedAddress) {
		mIsNeedAddress = isNeedAddress;
	}
}
