/*
 * Holds one swiped message row with its former index. a() puts the row back. b() builds the undo
 * label from the row's title. c() deletes every non-talk message to that destination and posts a
 * TextValue event so MessagesFragment reloads its list.
 */
package com.dalvilia.apps.talk.screens;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.events.TextValue;
import com.dalvilia.apps.talk.ui.messages.MessageItem;

final class MessageUndoAction extends de.timroes.android.listview.n {
    final MessageDismissCallback parent;
    final int position;
    final MessageItem item;
    MessageUndoAction(MessageDismissCallback parent, int position, MessageItem item) {
        this.parent=parent;
    			this.position=position;
    			this.item=item;
    }

    @Override
    public final void a() {
    	// The item goes back at its old index, then loadMessages rebuilds messageItems and the
    	// adapter from the database.
    	parent.fragment.messageItems.add(position, item);
        parent.fragment.loadMessages();
        parent.fragment.adapter.notifyDataSetChanged();
    }

    @Override
    final public String b() {
       return parent.fragment.getString(R.string.deleted_undo, item.title);
    }

    @Override
    public final void c() {
        // Perform the actual deletion
        try {
            
            	// The statement removes the whole conversation, meaning all rows with this dest
            	// and talk '0', not just the newest one shown.
            	String sql="DELETE FROM message WHERE dest = ? AND talk='0'";
            	parent.fragment.messageStore.db.execSQL(sql, new Object[] { item.subtitle });
				// The TextValue event reaches MessagesFragment.onEvent(TextValue), which reloads
				// the messages on the UI thread. If execSQL throws, this post is skipped.
				de.greenrobot.event.EventBus.getDefault().post(new TextValue());
        } catch (Exception e) {
        }
    }
}
