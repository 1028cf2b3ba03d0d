/*
 * Stand-in for the Baidu location SDK's LocationClient (a device service that can't be had
 * here): on start it reports Android's own last known network location, with the Geocoder's
 * address for it when an address is asked for, and reports nothing when there is no location or
 * the client was stopped first.
 * Coordinates stay as Android gives them.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LocationClient {

	private Context mContext;
	private BDLocationListener mListener;
	private LocationClientOption mOption = new LocationClientOption();
	private Handler mHandler = new Handler(Looper.getMainLooper());

	public LocationClient(Context context) {
		mContext = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		mListener = listener;
	}

	public void setLocOption(LocationClientOption option) {
		mOption = option;
	}

	public void start() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				BDLocation location = locate();
				if (location != null && mListener != null) {
					mListener.onReceiveLocation(location);
				}
			}
		});
	}

	/** A stopped client reports nothing more. */
	public void stop() {
		mHandler.removeCallbacksAndMessages(null);
	}

	private BDLocation locate() {
		LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		Location fix;
		try {
			fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null;
		}
		if (fix == null) {
			return null;
		}
		BDLocation location = new BDLocation();
		location.mTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
		location.mLocType = BDLocation.TypeNetWorkLocation;
		location.mLatitude = fix.getLatitude();
		location.mLongitude = fix.getLongitude();
		location.mRadius = fix.getAccuracy();
		location.mSpeed = fix.getSpeed();
		location.mDirection = fix.getBearing();
		if (mOption.mIsNeedAddress) {
			try {
				List<Address> addresses = new Geocoder(mContext).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1);
				if (addresses != null && !addresses.isEmpty() && addresses.get(0).getMaxAddressLineIndex() >= 0) {
					location.mAddrStr = addresses.get(0).getAddressLine(0);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return location;
	}
}
