package com.dalvilia.apps.talk.manddown;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ManDownIntervalDbHelper extends SQLiteOpenHelper {

	private static final int DB_VERSION = 2;
	private static final String TABLE = "interval";

	private static final String CREATE_DB = "create table interval ("
			+ "id integer primary key autoincrement, "
			+ " interval integer not null, "
			+ " description text" + ");";

	public ManDownIntervalDbHelper(Context context) {
		super(context, TABLE, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_DB);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it empty.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE);
		onCreate(db);
	}

}
