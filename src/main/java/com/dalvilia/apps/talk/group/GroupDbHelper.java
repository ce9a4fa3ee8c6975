/*
 * Creates and upgrades the schema for the groups table, using the table name as the database name
 * so groups live in a separate database file.
 */
package com.dalvilia.apps.talk.group;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class GroupDbHelper extends SQLiteOpenHelper {

	public static final int VERSION = 2;
	private static final String TABLE = "groups";

	private static final String CREATE_DB = "create table groups ("
			+ "id integer primary key, "
			+ " name text not null, "
			+ " color text" + ");";


	public GroupDbHelper(Context context) {
		super(context, TABLE, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DB);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops the table and recreates it empty, discarding all stored groups.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
