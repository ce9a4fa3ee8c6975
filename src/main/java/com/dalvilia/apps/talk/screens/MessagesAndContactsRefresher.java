/*
 * Posted to the UI thread by MessagesFragment on a Models event. It reloads both the conversation
 * list and the contact menu, but only while the fragment is resumed.
 */
package com.dalvilia.apps.talk.screens;

final class MessagesAndContactsRefresher implements Runnable {

		final MessagesFragment fragment;
		
		MessagesAndContactsRefresher(MessagesFragment fragment) {
			this.fragment=fragment;
		}
		
		public final void run() {
			// A paused fragment has closed its database.
			if (fragment.isResumed()) {
				fragment.loadMessages();
				fragment.loadContacts();
			}

		}
	}
