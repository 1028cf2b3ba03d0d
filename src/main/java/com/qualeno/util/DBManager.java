/*
 * A singleton SQLiteOpenHelper bound to the application context. It creates four tables on first
 * use and wraps insert, update, delete and query around one shared writable handle. open must run
 * before any other call because the methods use mDb directly; KwaeApplication.getDBInstance does
 * this. Conditions are built by where as "column = ?" terms joined with AND, and the values bind
 * in the same order.
 */
package com.qualeno.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：消息(msg)、收货地址(addrdata)、购物车(trolleydata)和订单(indent)
 */
public class DBManager extends SQLiteOpenHelper {

	private static final String DB_NAME = "kwae.db";
	private static final int DB_VERSION = 1;
	private static DBManager mInstance;
	private SQLiteDatabase mDb;

	private DBManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	public static synchronized DBManager getInstance(Context context) {
		if (mInstance == null) {
			// The application context is stored, so the static instance holds on to no activity.
			mInstance = new DBManager(context.getApplicationContext());
		}
		return mInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE msg (_id INTEGER PRIMARY KEY AUTOINCREMENT, uid INTEGER UNIQUE,"
				+ " create_time TEXT, title TEXT, content TEXT, _defaut INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE addrdata (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT,"
				+ " phone TEXT, addr TEXT, _defaut INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE trolleydata (_id INTEGER PRIMARY KEY AUTOINCREMENT, indentid TEXT,"
				+ " tid INTEGER, tname TEXT, sid INTEGER, sname TEXT, cid INTEGER, cname TEXT,"
				+ " url TEXT, count INTEGER, price TEXT)");
		db.execSQL("CREATE TABLE indent (_id INTEGER PRIMARY KEY AUTOINCREMENT, indent_no TEXT,"
				+ " complete INTEGER, fee TEXT, consignee_name TEXT, consignee_phone TEXT,"
				+ " consignee_addr TEXT, courier TEXT, phone TEXT, date_time TEXT, comm_total TEXT,"
				+ " tatus TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public synchronized void open() {
		// Fetches a writable handle only when there is none yet or the last one was closed.
		if (mDb == null || !mDb.isOpen()) {
			mDb = getWritableDatabase();
		}
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return mDb.insert(table, nullColumnHack, values);
	}

	// 按条件 columns[i] = values[i] 修改
	public boolean update(String table, String[] columns, String[] values, ContentValues cv) {
		// Returns true when at least one row changed. For example, table addrdata with columns
		// {"_id"} and values {"3"} becomes "_id = ?" bound to 3.
		return mDb.update(table, cv, where(columns), values) > 0;
	}

	public int delete(String table, String column, int id) {
		return mDb.delete(table, column + " = ?", new String[] { String.valueOf(id) });
	}

	public Cursor find(String table, String[] columns, String[] values, String groupBy,
			String having, String orderBy) {
		// A null projection returns every column of the matching rows.
		return mDb.query(table, null, where(columns), values, groupBy, having, orderBy);
	}

	public Cursor findAll(String table, String[] columns, String orderBy) {
		return mDb.query(table, columns, null, null, null, null, orderBy);
	}

	private String where(String[] columns) {
		StringBuilder where = new StringBuilder();
		// Columns a and b give "a = ? AND b = ?". An empty array gives an empty string, which
		// Android's query and update treat as no condition, so every row matches.
		for (String column : columns) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append(column).append(" = ?");
		}
		return where.toString();
	}
}
