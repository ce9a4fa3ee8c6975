/*
 * Stores chat clients in the SQLite table client and reads them back as Client objects. The
 * constructor builds a ClientDbHelper and opens the writable handle db, which every method uses,
 * so callers need no separate open call. Writes go through insertClient, updateOnline and
 * deleteClient, and the three read methods map rows through readClient.
 */
package com.dalvilia.apps.talk.client;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvilia.apps.talk.domain.Client;

import java.util.ArrayList;
import java.util.List;

public final class ClientDao {

	public ClientDbHelper helper;
	private String[] columns = { "id",
			"name", "online", "photo" };
	public SQLiteDatabase db;

	public ClientDao(Context context) {
		helper = new ClientDbHelper(context);
		open();
	}

	public final void open() {
		this.db = helper.getWritableDatabase();
	}

	public final void insertClient(Client client) {
		ContentValues values = new ContentValues();
		values.put("id", client.getUsername());
		values.put("name", client.getName());
		values.put("online", client.isOnline());
		values.put("photo", client.getPhoto());
		// A duplicate username hits the id primary key, so insert returns -1 instead of throwing
		// and the existing row stays unchanged.
		db.insert("client", null, values);
	}

	public final void updateOnline(String username, boolean isOnline) {
		try {
			StringBuilder sql = new StringBuilder();
			// The boolean is inlined as 1 or 0 while the username is bound as a parameter; any
			// failure is only printed, so the caller sees no error.
			sql.append("UPDATE client SET online = ").append(isOnline ? 1 : 0).append(" WHERE id = ?");
			db.execSQL(sql.toString(), new Object[] { String.valueOf(username) });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final List<Client> getAllClients() {
		List<Client> clientList;
		clientList = new ArrayList<Client>();
		Cursor cursor = db.rawQuery("SELECT * FROM client ORDER BY name asc", null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Client client = readClient(cursor);
			clientList.add(client);
		}
		cursor.close();
		return clientList;
	}

	public final void deleteClient(String id) {
		db.delete("client", "id = ?", new String[] { String.valueOf(id) });
	}

	public final Client findClient(String username) {
		Client client;
		Cursor cursor;
		client = null;
		cursor = db.rawQuery("SELECT * FROM client WHERE id = ?", new String[] { String.valueOf(username) });
		// Returns null when no row has this id.
		if (cursor.moveToFirst()) {
			client = readClient(cursor);
		}
		cursor.close();
		return client;
	}

	public final List<Client> getClientsByOnline() {
		List<Client> clientList;
		clientList = new ArrayList<Client>();
		// Sorting by online descending lists online clients (1) ahead of offline ones (0), and
		// each group is ordered by name.
		Cursor cursor = db.rawQuery("SELECT * FROM client ORDER BY online desc, name asc", null);
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			Client client = readClient(cursor);
			clientList.add(client);
		}
		cursor.close();
		return clientList;
	}
	
	
	/**
	 * Column indexes follow the create order id, name, online, photo, so rows from SELECT * map
	 * directly; a stored online value above zero reads as true.
	 */
	private static Client readClient(Cursor cursor) {
		Client client = new Client();
		client.setUsername(cursor.getString(0));
		client.setName(cursor.getString(1));
		client.setOnline((cursor.getInt(2) > 0));
		client.setPhoto(cursor.getBlob(3));
		return client;
	}

}
