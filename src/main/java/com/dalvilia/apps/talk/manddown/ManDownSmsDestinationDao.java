/*
 * Reads the stored SMS destination numbers from md_sms_destination through a writable handle
 * opened in the constructor and returns one ManDownSmsDestination per row.
 */
package com.dalvilia.apps.talk.manddown;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvilia.apps.talk.domain.ManDownSmsDestination;

import java.util.ArrayList;
import java.util.List;

public final class ManDownSmsDestinationDao {

	public ManDownSmsDestinationDbHelper helper;
	private String[] columns = { "id", "number" };
	public SQLiteDatabase db;

	public ManDownSmsDestinationDao(Context context) {
		this.helper = new ManDownSmsDestinationDbHelper(context);
		this.db = helper.getWritableDatabase();
	}

	public final List<ManDownSmsDestination> getAllDestinations() {
		
		List<ManDownSmsDestination> result = new ArrayList<ManDownSmsDestination>();
		
		// Ordering by the autoincrement id returns the numbers in the order their rows were
		// inserted.
		Cursor cursor = db.rawQuery("select * from md_sms_destination order by id asc", null);
		
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ManDownSmsDestination destination = new ManDownSmsDestination();
			// Only the number at index 1 is copied; the row id is not set on the object.
			destination.setNumber(cursor.getLong(1));
			result.add(destination);
		}

		cursor.close();
		return result;
	}

}
