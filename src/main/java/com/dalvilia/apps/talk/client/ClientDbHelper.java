/*
 * Creates and upgrades the schema for the client table, passing the table name as the database
 * name so clients live in their own database file.
 */
package com.dalvilia.apps.talk.client;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ClientDbHelper extends SQLiteOpenHelper {

	public static final int VERSION = 2;
	private static final String TABLE = "client";

	private static final String CREATE_DB = "create table client ("
			+ "id text primary key, "
			+ " name text not null, "
			+ " online boolean, "
			+ " photo blob" + ");";


	public ClientDbHelper(Context context) {
		super(context, TABLE, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DB);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty, losing all stored clients.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}
}
