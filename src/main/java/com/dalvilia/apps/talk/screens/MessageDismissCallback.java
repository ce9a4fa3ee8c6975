/*
 * Handles a swipe on a message row by removing that row from the visible list only. It returns a
 * MessageUndoAction that can put the row back or delete its conversation.
 */
package com.dalvilia.apps.talk.screens;

import com.dalvilia.apps.talk.ui.messages.MessageItem;

final class MessageDismissCallback implements de.timroes.android.listview.h {

		final MessagesFragment fragment;
		
		MessageDismissCallback(MessagesFragment fragment) {
			this.fragment=fragment;
		}
		
		@Override

		public final de.timroes.android.listview.n a(int position) {
						// The item is read before removal so the undo action can keep it. The
						// database row stays until the returned action's c() runs.
						final MessageItem itemToDelete = fragment.messageItems.get(position);
						fragment.messageItems.remove(position);
						fragment.adapter.notifyDataSetChanged();

						return new MessageUndoAction(this, position, itemToDelete);

		}

	}
