/*
 * Handles a tap in the right-menu contact list: it toggles MainActivity's right menu, then opens a
 * DiscussFragment for the tapped group or client.
 */
package com.dalvilia.apps.talk.screens;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.dalvilia.apps.talk.R;

final class ContactItemClickListener implements OnItemClickListener {

		final MessagesFragment fragment;
		
		ContactItemClickListener(MessagesFragment fragment) {
			this.fragment=fragment;
		}
		
		@Override
		public final void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			((MainActivity) fragment.getActivity()).toggleRightMenu();
			// position indexes fragment.contacts, the list the right-menu adapter was built from.
			// note holds a group id as text or a username, as set by loadContacts.
			Fragment discuss = new DiscussFragment(fragment.contacts.get(position).note);
			FragmentManager fragmentManager = fragment.getFragmentManager();
			// The DiscussFragment replaces content_frame and the transaction is put on the back
			// stack, so Back returns to the messages list.
			fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.content_frame, discuss).commit();

		}

	}
