/*
 * Stores groups in the SQLite table groups and reads them back as Group objects. The constructor
 * creates a GroupDbHelper and opens the writable handle db used by every method. insertGroup
 * writes a row, getAllGroups and findGroup map rows through readGroup, and deleteGroup removes a
 * row by id.
 */
package com.dalvilia.apps.talk.group;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvilia.apps.talk.domain.Group;

import java.util.ArrayList;
import java.util.List;

public final class GroupDao {

	public GroupDbHelper helper;
	private String[] columns = { "id",
			"name", "color"};
	public SQLiteDatabase db;

	public GroupDao(Context context) {
		this.helper = new GroupDbHelper(context);
		this.open();
	}

	public final void open() {
		this.db = helper.getWritableDatabase();
	}

	public final void insertGroup(Group group) {


		ContentValues values = new ContentValues();

		values.put("id", group.getId());
		values.put("name", group.getName());
		values.put("color", group.getColor());

		// An id that already exists hits the integer primary key, so insert returns -1 and the
		// stored group is kept.
		db.insert("groups", null, values);
	}

	public final List<Group> getAllGroups() {
		List<Group> groupList;
		groupList = new ArrayList<Group>();
		Cursor cursor = db.rawQuery("SELECT * FROM groups ORDER BY name asc", null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Group group = readGroup(cursor);
			groupList.add(group);
		}

		cursor.close();

		return groupList;
	}

	public final void deleteGroup(int id) {
		// The int id is placed inside a quoted literal, for example 7 gives the clause id = '7'.
		db.delete("groups", "id = '" + id + "'", null);
	}

	public final Group findGroup(int id) {
		Group group;
		Cursor cursor;
		group = null;
		cursor = db.rawQuery("SELECT * FROM groups WHERE id = '" + id + "'", null);
		// Returns null when no group has this id.
		if (cursor.moveToFirst()) {
			group = readGroup(cursor);
		}
		cursor.close();
		return group;
	}

	private static Group readGroup(Cursor cursor) {
		Group group = new Group();
		group.setId(cursor.getInt(0));
		group.setName(cursor.getString(1));
		group.setColor(cursor.getString(2));
		return group;
	}

}
