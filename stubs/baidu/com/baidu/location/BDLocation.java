/*
 * Stand-in for the Baidu location SDK (a device service that can't be had here): one location
 * result, filled by LocationClient from Android's own location and Geocoder.
 */
package com.baidu.location;

public class BDLocation {

	public static final int TypeGpsLocation = 61;
	public static final int TypeNetWorkLocation = 161;

	String mTime;
	int mLocType;
	double mLatitude;
	double mLongitude;
	float mRadius;
	float mSpeed;
	int mSatelliteNumber;
	float mDirection;
	String mAddrStr;
	int mOperators;

	public String getTime() {
		return mTime;
	}

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public float getRadius() {
		return mRadius;
	}

	public float getSpeed() {
		return mSpeed;
	}

	public int getSatelliteNumber() {
		return mSatelliteNumber;
	}

	public float getDirection() {
		return mDirection;
	}

	public String getAddrStr() {
		return mAddrStr;
	}

	public int getOperators() {
		return mOperators;
	}
}
