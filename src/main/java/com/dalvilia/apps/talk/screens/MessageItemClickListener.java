/*
 * Opens a DiscussFragment for the conversation whose row was tapped in the messages list,
 * replacing content_frame and adding the change to the back stack.
 */
package com.dalvilia.apps.talk.screens;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.dalvilia.apps.talk.R;

final class MessageItemClickListener implements OnItemClickListener {

		final MessagesFragment fragment;
		
		MessageItemClickListener(MessagesFragment fragment) {
			this.fragment=fragment;
		}
		
		public final void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// subtitle is the message destination set in loadMessages. position matches
			// messageItems because loadMessages builds the adapter from that same list.
			Fragment discuss = new DiscussFragment(fragment.messageItems.get(position).subtitle);
			FragmentManager fragmentManager =fragment.getFragmentManager();
			fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.content_frame, discuss).commit();

		}
		
	}
