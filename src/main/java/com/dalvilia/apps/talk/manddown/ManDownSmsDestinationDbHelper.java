/*
 * Creates and upgrades the md_sms_destination table, an auto-numbered list of required phone
 * numbers kept in a database file named after the table.
 */
package com.dalvilia.apps.talk.manddown;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ManDownSmsDestinationDbHelper extends  SQLiteOpenHelper {

	private static final int DB_VERSION = 2;
	private static final String TABLE = "md_sms_destination";

	private static final String CREATE_DB = "create table md_sms_destination ("
			+ "id integer primary key autoincrement, " + " number long not null"
			+ ");";

	public ManDownSmsDestinationDbHelper(Context context) {
		super(context, TABLE, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DB);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it, so all stored destinations are
		// lost.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
