/*
 * Contract for table classes: create the schema and migrate it between versions.
 */
package com.alneza.smartliving.common.tables;

import android.database.sqlite.SQLiteDatabase;

public interface TableBase {
	public void create(SQLiteDatabase db);
	public void upgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
