/*
 * Resolves a key to an avatar drawable and a display name, memoizing both in maps held by one
 * shared instance. A key that parses as an integer is looked up as a group, and any other key as a
 * client. init must supply the repositories before any lookup. A failed drawable lookup is stored
 * as a null entry, so later calls return null without querying again, and removeDrawable or
 * removeName drops an entry so the next call resolves it afresh.
 */
package com.dalvilia.apps.talk.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.dalvilia.apps.talk.client.ClientDao;
import com.dalvilia.apps.talk.domain.Client;
import com.dalvilia.apps.talk.domain.Group;
import com.dalvilia.apps.talk.group.GroupDao;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.support.TextUtils;
import com.dalvilia.apps.talk.ui.plugins.InitialsDrawable;

import java.io.ByteArrayInputStream;
import java.util.HashMap;

/**
 * Singleton cache of avatar drawables and display names, keyed by group id or client jid.
 */
public final class AvatarCache {
	/**
	 * Created eagerly; the private constructor keeps it the only instance, so both caches are
	 * shared process-wide.
	 */
	public static final AvatarCache instance = new AvatarCache();
	private Context context;
	/**
	 * A key mapped to null records a failed lookup; containsKey, not a null check, decides whether
	 * to query again.
	 */
	private HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
	private HashMap<String, String> nameCache = new HashMap<String, String>();
	/**
	 * Public, and init fills it only while it is null, so a repository set beforehand is kept.
	 */
	public GroupDao groupRepository = null;
	public ClientDao clientRepository = null;

	private AvatarCache() {
	}

	public Drawable getDrawable(String jid) {
		Drawable img = null;

		if (drawableCache.containsKey(jid)) {

			img = drawableCache.get(jid);

		} else {
			try {
				try {

					// Numeric keys are group ids; anything else is a client jid.
					int groupId = Integer.valueOf(jid);

					Group group = groupRepository.findGroup(groupId);
					// E.g. key "42" loads group 42 and draws its name's initials on its color; a
					// null group or an unparsable color throws, lands in the outer catch and
					// caches a miss.
					InitialsDrawable drawable = new InitialsDrawable(TextUtils.initials(group.getName()), Color.parseColor(group.getColor()));
					drawableCache.put(jid, drawable);
					img = drawableCache.get(jid);

				} catch (NumberFormatException ex) {

					Client client = clientRepository.findClient(jid);

					// A client without photo bytes falls through to the SOS check, so only a
					// non-empty photo is decoded.
					if (client != null && client.getPhoto() != null && client.getPhoto().length > 0) {
						Drawable drawable = Drawable.createFromStream(new ByteArrayInputStream(client.getPhoto()), jid);

						drawableCache.put(jid, drawable);
						img = drawableCache.get(jid);
					} else if (jid.equals(AppConstants.SOS_TYPE)) {
						InitialsDrawable drawable = new InitialsDrawable(jid, Color.parseColor(AppConstants.RED_COLOR));
						drawableCache.put(AppConstants.SOS_TYPE, drawable);
						img = drawableCache.get(jid);
					} else {
						// Remember the miss so the lookup is not repeated.
						drawableCache.put(jid, null);
					}
				}
			} catch (Exception exc) {
				exc.printStackTrace();
				// Remember the miss so the lookup is not repeated.
				drawableCache.put(jid, null);
			}
		}

		return img;
	}

	/**
	 * Must run before any lookup; later calls only replace the stored context.
	 */
	public void init(Context context) {


		if (clientRepository == null) {
			clientRepository = new ClientDao(context);
		}
		if (groupRepository == null) {
			groupRepository = new GroupDao(context);
		}
		this.context = context;
	}

	public void removeDrawable(String uriKey) {

		if (drawableCache.containsKey(uriKey)) {

			drawableCache.remove(uriKey);
		}
	}

	public String getName(String jid) {
		String str = "";
		if (nameCache.containsKey(jid))
			str = nameCache.get(jid);
		else
			try {
				try {

					int groupId = Integer.valueOf(jid);
					Group group = groupRepository.findGroup(groupId);
					nameCache.put(jid, group.getName());
					str = nameCache.get(jid);

				} catch (NumberFormatException ex) {

					Client client = clientRepository.findClient(jid);
					nameCache.put(jid, client.getName());
					str = nameCache.get(jid);
				}
			} catch (Exception exc) {
				// Any exception, including a null group or client, caches the key itself as the
				// name, so "bob@host" displays as "bob@host".
				nameCache.put(jid, jid);
				str = nameCache.get(jid);
			}

		return str;
	}

	public void removeName(String uriKey) {

		if (nameCache.containsKey(uriKey)) {

			nameCache.remove(uriKey);
		}
	}
}
