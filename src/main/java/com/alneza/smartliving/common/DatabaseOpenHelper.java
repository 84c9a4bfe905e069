/*
 * Opens the app's SQLite file once and keeps the handle in a static field that every caller
 * shares. initDbManager must run first with a context. Later getInstance calls reopen from that
 * stored context if close cleared the handle, and return null when opening fails. Creating and
 * upgrading the schema are left to EventTable.
 */
package com.alneza.smartliving.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alneza.smartliving.SmartLivingApplication;
import com.alneza.smartliving.common.tables.EventTable;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	static final String TAG = "DBH";

	public static final String DB_NAME = "smartliving.db";
	public static final int DB_VERSION = 2;

	public static final String BEGIN = "BEGIN;";
	public static final String COMMIT = "COMMIT;";
	public static final String ROLLBACK = "ROLLBACK;";

	static final boolean mDebug = false;
	static final boolean mShowLog = false;

	private static Context mContext = null;

	static private SQLiteDatabase mDatabase;

	public static synchronized void initDbManager(Context context) {

		// Stored before the helper is built, so that onCreate and onUpgrade, which run inside
		// getWritableDatabase, can hand EventTable a context.
		mContext = context;

		DatabaseOpenHelper instance;

		try {
			instance = new DatabaseOpenHelper(context);
			if (instance.open()) {
				mDatabase = instance.getDatabase();
			}
		} catch (Exception ex) {  }
	}

	/**
	 * Not synchronized itself, but reopening goes through the synchronized initDbManager.
	 */
	public static SQLiteDatabase getInstance()
	{
		if( mDatabase == null )
		{
            initDbManager(mContext);
		}
		return mDatabase;
	}

	public DatabaseOpenHelper(Context context) {
		this(context, DB_NAME, null, DB_VERSION);
	}

	public DatabaseOpenHelper(final Context context,
                              final String name,
                              final SQLiteDatabase.CursorFactory factory,
                              final int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// ON CREATE DATABASE
		EventTable eventTable = new EventTable(mContext);
		eventTable.create(db);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db,
                          final int oldVersion,
                          final int newVersion) {
		// ON UPGRADE DATABASE
		EventTable eventTable = new EventTable(mContext);
		eventTable.upgrade(db, oldVersion, newVersion);
	}

	/**
	 * getWritableDatabase creates or upgrades the file on first use, running onCreate or
	 * onUpgrade; failures are printed and reported as false.
	 */
	public synchronized boolean open() {

		if (mDatabase != null) {
			if (mDatabase.isOpen()) {
				return true;
			}
		}

		try {
			mDatabase = this.getWritableDatabase();
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Transaction control runs raw SQL on the shared handle, so begin must come before commit or
	 * rollback on the same connection.
	 */
	public void begin()
	{
		mDatabase.execSQL(BEGIN);
	}

	public void commit()
	{
		mDatabase.execSQL(COMMIT);
	}

	public void rollback()
	{
		mDatabase.execSQL(ROLLBACK);
	}

	@Override
	public synchronized void close() {
		if (mDatabase != null) {
			if (mDatabase.isOpen() == true) {
				mDatabase.close();
				// Cleared so that the next getInstance opens a fresh handle.
				mDatabase = null;
				SQLiteDatabase.releaseMemory();
			}
		}
	}

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	static final void printLog(String log) {
		if (mDebug == false) {
			return;
		}

		if (mShowLog) {
            SmartLivingApplication.printLog(TAG, log);
		}
	}
}
