/*
 * Defines the SQLite schema for stored device events through the create and upgrade hooks of
 * TableBase, plus a static helper that clears every row. Column names are public constants so
 * other code can build queries with the same names.
 */
package com.alneza.smartliving.common.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class EventTable implements TableBase
{
	public static final String TABLE_NAME = "DeviceEvent";
	public static final String DEVICE_ID = "DEVICE_ID";
	public static final String DEVICE_SLOT = "DEVICE_SLOT";
	public static final String RAW_DATA = "RAW_DATA";
	public static final String EVT_TYPE = "EVT_TYPE";
	public static final String EVT_DATE = "EVT_DATE";
	public static final String EVT_STR = "EVT_STR";
	public static final String SAVED_USER_NAME = "SAVED_USER_NAME";
	public static final String SAVED_USER_IMAGE = "SAVED_USER_IMAGE";
	
	private Context mContext;
	
	public EventTable(Context context)
	{
		mContext = context;
	}
	
	/**
	 * The composite primary key on device id, slot and raw data means a second insert with the
	 * same three values conflicts with the existing row.
	 */
	String CREATE_QUERY = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME 
			+ " (DEVICE_ID VARCHAR NOT NULL"
			+ "," +DEVICE_SLOT+" VARCHAR NOT NULL"
			+ "," +RAW_DATA+" VARCHAR NOT NULL"
			+ "," +EVT_TYPE+" INTEGER"
			+ "," +EVT_DATE+" DATETIME"
			+ "," +EVT_STR+" VARCHAR"
			+ "," +SAVED_USER_NAME+" VARCHAR"
			+ "," +SAVED_USER_IMAGE+" VARCHAR"
			+ ",PRIMARY KEY("+DEVICE_ID+","+DEVICE_SLOT+","+RAW_DATA+")"
			+ ")";	
	
	@Override
	public void create(SQLiteDatabase db)
	{
		db.execSQL(CREATE_QUERY);
	}

	@Override
	public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a database at version 1 is migrated, by adding the two saved-user columns inside
		// one transaction; other old versions pass through unchanged.
		if(oldVersion == 1){
        	try{
        		db.beginTransaction();
        		
				db.execSQL("ALTER TABLE "+ TABLE_NAME+" ADD COLUMN " + SAVED_USER_NAME+ " VARCHAR");
				db.execSQL("ALTER TABLE "+ TABLE_NAME+" ADD COLUMN " + SAVED_USER_IMAGE+ " VARCHAR");
				
				db.setTransactionSuccessful();
			}catch(IllegalStateException e){
				e.printStackTrace();
			}finally{
				// Ends the transaction in every case. If setTransactionSuccessful did not run,
				// both column additions roll back together.
				db.endTransaction();
			}
        }
	}
	
	/**
	 * Removes all rows but keeps the table; errors are printed and swallowed.
	 */
	public static void delete(SQLiteDatabase db)
	{
		try{
			db.delete(TABLE_NAME, null, null);
			
		}catch(Exception e){
			e.printStackTrace();
		}	
	}	
}
