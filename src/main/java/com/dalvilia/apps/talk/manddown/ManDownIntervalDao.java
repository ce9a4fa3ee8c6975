/*
 * Reads rows from the interval table through a writable handle opened in the constructor and
 * returns them as ManDownInterval objects sorted by ascending interval.
 */
package com.dalvilia.apps.talk.manddown;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvilia.apps.talk.domain.ManDownInterval;

import java.util.ArrayList;
import java.util.List;

public final class ManDownIntervalDao {

	public ManDownIntervalDbHelper helper;
	private String[] columns = { "id", "interval", "description" };
	public SQLiteDatabase db;

	public ManDownIntervalDao(Context context) {
		this.helper = new ManDownIntervalDbHelper(context);
		this.db = this.helper.getWritableDatabase();
	}

	public final List<ManDownInterval> getAllIntervals() {
		List<ManDownInterval> result = new ArrayList<ManDownInterval>();
		Cursor cursor = db.rawQuery("select * from interval order by interval asc", null);
		// On an empty table moveToFirst leaves the cursor after the last row, so the list comes
		// back empty; the id column at index 0 is not copied.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			ManDownInterval interval = new ManDownInterval();
			interval.setInterval(cursor.getInt(1));
			interval.setDescription(cursor.getString(2));
			result.add(interval);
		}

		cursor.close();
		return result;
	}

}
