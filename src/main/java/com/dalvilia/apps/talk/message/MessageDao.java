/*
 * Saves chat messages in the message table and counts unread ones, using a writable handle that
 * the constructor opens through MessageDbHelper. Each insert also trims talk messages so that only
 * the newest 50 remain, while non-talk rows are left alone. readMessage is public and static and
 * maps one row of this table from a cursor.
 */
package com.dalvilia.apps.talk.message;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvilia.apps.talk.messages.Message;

public final class MessageDao {

	public MessageDbHelper helper;
	public SQLiteDatabase db;

	public MessageDao(Context context) {
		helper = new MessageDbHelper(context);
		open();
	}

	public final void open() {
		this.db = helper.getWritableDatabase();
	}

	public final void insertMessage(Message message) {
		ContentValues values = new ContentValues();
		values.put("dest", message.getMsgDst());
		values.put("src", message.getMsgSrc());
		values.put("message", message.getMsgContent());
		values.put("timestamp", message.getTimestamp());
		values.put("read", message.isRead());
		values.put("signal", message.isSignal());
		values.put("talk", message.isTalk());
		db.insert("message", null, values);

		// Keeps the 50 highest talk ids and deletes older talk rows; with talk ids 1 to 51, only
		// id 1 is removed.
		db.execSQL("DELETE FROM message WHERE id NOT IN (SELECT id FROM (SELECT id FROM `message` WHERE talk='1' ORDER BY id DESC LIMIT 50) a) AND talk='1'");
	}

	public final int countUnreadNonTalk() {
		int count = 0;
		Cursor cursor = db.rawQuery("select count(*) from message where read=0 AND talk='0'", null);
		// count(*) always yields exactly one row, so moveToFirst needs no check.
		cursor.moveToFirst();
		count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	public final int countUnreadTalk() {
		int count = 0;
		Cursor cursor = db.rawQuery("select count(*) from message where read=0 AND talk='1'", null);
		cursor.moveToFirst();
		count = cursor.getInt(0);
		cursor.close();
		return count;
	}

	/**
	 * Indexes follow the create order id, src, dest, message, read, signal, talk, timestamp, which
	 * differs from the put order in insertMessage.
	 */
	public static Message readMessage(Cursor cursor) {
		Message message = new Message();
		message.setId(cursor.getInt(0));
		message.setMsgSrc(cursor.getString(1));
		message.setMsgDst(cursor.getString(2));
		message.setMsgContent(cursor.getString(3));
		message.setRead((cursor.getInt(4) > 0));
		message.setSignal((cursor.getInt(5) > 0));
		message.setTalk((cursor.getInt(6) > 0));
		message.setTimestamp(cursor.getLong(7));
		return message;
	}

}
