/*
 * Creates and upgrades the message table in a database file named after it; every column besides
 * id is required, with read, signal and talk held as integer flags.
 */
package com.dalvilia.apps.talk.message;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class MessageDbHelper extends SQLiteOpenHelper {

	public static final int VERSION = 2;
	private static final String TABLE = "message";

	private static final String CREATE_DB = "create table message ("
			+ "id integer primary key autoincrement, " 
			+ " src text not null, "
			+ " dest text not null, " 
			+ " message text not null, "
			+ " read integer not null, "
			+ " signal integer not null, "
			+ " talk integer not null, "
			+ " timestamp integer not null"
			+ ");";

	public MessageDbHelper(Context context) {
		super(context, TABLE, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DB);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change drops the table and recreates it empty, deleting every saved message.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
