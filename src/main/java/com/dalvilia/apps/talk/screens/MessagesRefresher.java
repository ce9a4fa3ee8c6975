package com.dalvilia.apps.talk.screens;

/**
 * Posted to the UI thread so that the message list is reloaded there.
 */
final class MessagesRefresher implements Runnable {

		final MessagesFragment fragment;
		
		MessagesRefresher(MessagesFragment fragment) {
			this.fragment=fragment;
		}
		
		public final void run() {
			// A paused fragment has closed its database.
			if (fragment.isResumed())
				fragment.loadMessages();

		}
	}
