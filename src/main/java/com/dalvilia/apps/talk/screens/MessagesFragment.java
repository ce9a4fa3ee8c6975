/*
 * Shows one row per conversation from the message table, newest first, with swipe-to-dismiss and
 * undo, plus a right-hand menu of groups and other clients. onCreateView builds the stores and
 * finds the list. onResume opens the stores, registers on the EventBus and loads both lists.
 * onPause unregisters and closes the stores. Event handlers move reloads onto the UI thread
 * through small runnables that check isResumed. The helper classes share the package-visible
 * fields messageStore, messageItems, contacts and adapter.
 */
package com.dalvilia.apps.talk.screens;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.client.ClientDao;
import com.dalvilia.apps.talk.group.GroupDao;
import com.dalvilia.apps.talk.message.MessageDao;
import com.dalvilia.apps.talk.domain.Client;
import com.dalvilia.apps.talk.domain.Group;
import com.dalvilia.apps.talk.events.Models;
import com.dalvilia.apps.talk.events.TextValue;
import com.dalvilia.apps.talk.messages.Message;
import com.dalvilia.apps.talk.ui.AvatarCache;
import com.dalvilia.apps.talk.ui.groups.GroupAdapter;
import com.dalvilia.apps.talk.ui.groups.GroupItem;
import com.dalvilia.apps.talk.ui.messages.MessageAdapter;
import com.dalvilia.apps.talk.ui.messages.MessageItem;

import de.timroes.android.listview.EnhancedListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public final class MessagesFragment extends Fragment {
	/**
	 * Package-visible because MessageUndoAction runs its delete through this store's db.
	 */
	MessageDao messageStore;
	private ClientDao clientStore;
	private GroupDao groupStore;
	/**
	 * Replaced on every loadMessages. Entry i is row i of the current adapter, which the click
	 * listener and dismiss callback rely on.
	 */
	ArrayList<MessageItem> messageItems;
	/**
	 * Groups first, then every client except the current user, in the same order as the right-menu
	 * adapter.
	 */
	ArrayList<GroupItem> contacts;
	MessageAdapter adapter;
	private EnhancedListView listView;

	/**
	 * EventBus delivers onEvent on the posting thread, so the reload is moved onto the UI thread
	 * before any view is touched.
	 */
	public final void onEvent(Models event) {
		Runnable runnable = new MessagesAndContactsRefresher(this);
		getActivity().runOnUiThread(runnable);

	}

	public final void onEvent(TextValue event) {

		getActivity().runOnUiThread(new MessagesRefresher(this));
	}

	/**
	 * Reads one message per destination into Message objects, maps each one to a MessageItem, and
	 * then rebuilds the adapter and swipe handlers. A message sent today at 9:05 shows as "09:05".
	 * One from an earlier day shows the time followed by a two-digit year, the month and an
	 * unpadded day.
	 */
	final void loadMessages() {
		List<Message> messages;
		Iterator<Message> it;
		Message message;
		MessageItem item;
		String date;
		Cursor cursor;
		messages = new ArrayList<Message>();
		// One row per conversation, newest first
		cursor = messageStore.db.rawQuery(
				"select * from message WHERE talk='0' group by dest order by timestamp desc", null);
		// On an empty cursor isAfterLast is already true, so the loop is skipped and the list
		// shows no rows.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			messages.add(MessageDao.readMessage(cursor));
			cursor.moveToNext();
		}
		// The cursor is closed before mapping because everything needed has been copied into
		// Message objects.
		cursor.close();
		messageItems = new ArrayList<MessageItem>();
		for (it = messages.iterator(); it.hasNext();) {
			message = it.next();
			if (DateUtils.isToday(message.getTimestamp()))
				date = new SimpleDateFormat("HH:mm").format(new Date(message.getTimestamp()));
			else
				date = new SimpleDateFormat("HH:mm yy/MM/d").format(new Date(message.getTimestamp()));
			// Name and avatar are keyed on the destination, so a row stands for the other party or
			// group, not the sender.
			item = new MessageItem(AvatarCache.instance.getName(message.getMsgDst()),message.getMsgContent(),
					date,
					AvatarCache.instance.getDrawable(message.getMsgDst()));
			// subtitle keeps the raw destination for the click listener and for the delete in
			// MessageUndoAction.
			item.subtitle=message.getMsgDst();
			// For signal messages, the content is replaced by a formatted text naming the source.
			if(message.isSignal())
			{
				item.message=getString(R.string.signal_message_list, AvatarCache.instance.getName(message.getMsgSrc()));  		
			}
			if(!message.isRead())
			{
				item.unread=true;
			}
			else
			{
				item.unread=false;
			}
			messageItems.add(item);

		}

		listView.setAdapter(null);
		// A new adapter is built on each load, so adapter always wraps the current messageItems.
		// MessageDismissCallback and MessageUndoAction notify through this field.
		adapter =new MessageAdapter(getActivity(),messageItems);
		listView.setAdapter(adapter);
		// The click listener and dismiss callback are recreated each time, each holding this
		// fragment.
		listView.setOnItemClickListener(new MessageItemClickListener(this));
		// Set the dismiss callback, responsible for dismissing the requested items.
		listView.b_3=new MessageDismissCallback(this);
		// Enable swipe to dismiss; it requires the dismiss callback
		if (listView.b_3 == null) {
			throw new IllegalStateException(
					"You must pass an OnDismissCallback to the list before enabling Swipe to Dismiss.");
		}

		listView.a = true;

		listView.c = 200;
		
		
	}
	
	
	/**
	 * Builds the right-menu contact list. Groups come first with hidden set to true. Clients
	 * follow with statuses not shown, skipping the client whose username equals the logged-in
	 * user's. note carries the group id as text or the username for ContactItemClickListener.
	 * contacts is assigned before filling, so it is the same list the adapter shows.
	 */
	final void loadContacts()
	{
		List<Group> groups;

		ArrayList<GroupItem> listItems;
		GroupItem item;
		listItems = new ArrayList<GroupItem>();
		contacts=listItems;
		groups = groupStore
				.getAllGroups();
		for (Group group : groups) {
			item = new GroupItem(group.getName(),getString(R.string.group_id,  group.getId()), AvatarCache.instance.getDrawable(group.getId().toString()),
					true);
			item.note= Integer.toString(group.getId());
			item.hidden=true;
			listItems.add(item);
		}
		List<Client> clients = clientStore
				.getAllClients();

		for (Client client : clients) {
			if (!client.getUsername().equals(PreferenceStore.INSTANCE.getUsername()))
			{
				item = new GroupItem(client.getName(), client.getUsername(), AvatarCache.instance.getDrawable(client
						.getUsername()),false);
				item.note= client.getUsername();
				item.hidden=false;
				item.statusVisible=false;
				listItems.add(item);
			}
		}
		((MainActivity) getActivity()).setRightMenuAdapter(new GroupAdapter(getActivity(),
				listItems)).setOnItemClickListener(new ContactItemClickListener(this)); 
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first means only messages_menu items remain, not items left from another
		// screen.
		menu.clear();
		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.messages_menu, menu);

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.messages, container, false);
		// Without this call, onCreateOptionsMenu is never invoked for this fragment.
		setHasOptionsMenu(true);
		// The stores are only constructed here. They are opened in onResume and closed in onPause.
		messageStore = new MessageDao(getActivity().getBaseContext());
		clientStore = new ClientDao(getActivity().getBaseContext());
		groupStore = new GroupDao(getActivity().getBaseContext());
		listView = (EnhancedListView) view
				.findViewById(R.id.messages_list);

		return view;
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Handle presses on the action bar items
		switch (item.getItemId()) {
		// new_chat opens the right menu, which lists groups and contacts to start a discussion.
		case R.id.new_chat:
			((MainActivity) getActivity()).openRightMenu();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}

	}

	@Override
	public final void onPause() {
		super.onPause();
		// Unregistering before closing the helpers stops new reloads. Runnables already queued
		// skip theirs because isResumed is false by then.
		de.greenrobot.event.EventBus.getDefault().unregister(this);
		messageStore.helper.close();
		clientStore.helper.close();
		groupStore.helper.close();
	}

	@Override
	public final void onResume() {
		super.onResume();
		// The stores must be open before registering and loading, since both loads and any
		// event-driven refresh query them.
		messageStore.open();
		clientStore.open();
		groupStore.open();
		de.greenrobot.event.EventBus.getDefault().register(this);
		loadMessages();
		loadContacts();

		((MainActivity) getActivity()).setTitle(getText(R.string.messages));
	}

}
