/*
 * Holds app-wide state: a lazily created pool of five threads, the logged-in user's name and ID
 * kept only in these fields, access to the DBManager singleton, and the Wi-Fi MAC address.
 */
package com.qualeno.peoplecomm;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.qualeno.util.DBManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 应用程序：线程池、数据库和登录用户
 */
public class KwaeApplication extends Application {

	private ExecutorService mExeSer = null;	// 线程池
	private String mLoginName = "";		// 登录用户名
	private String mLoginNameID = "";	// 登录用户ID

	public ExecutorService getExePoolInstance() {
		if (mExeSer == null) {
			// Created on the first call and returned on every later call, so all callers share the
			// same five threads.
			mExeSer = Executors.newFixedThreadPool(5);
		}
		return mExeSer;
	}

	public DBManager getDBInstance() {
		DBManager db = DBManager.getInstance(this);
		// open() asks for a new handle only when none is open, so calling this repeatedly is
		// cheap.
		db.open();
		return db;
	}

	public String getLoginName() {
		return mLoginName;
	}

	public void setLoginName(String name) {
		mLoginName = name;
	}

	public String getLoginNameID() {
		return mLoginNameID;
	}

	public void setLoginNameID(String id) {
		mLoginNameID = id;
	}

	// 机器号
	public String getMac() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		return wifi.getConnectionInfo().getMacAddress();
	}
}
