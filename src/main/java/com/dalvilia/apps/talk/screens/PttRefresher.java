package com.dalvilia.apps.talk.screens;

/**
 * Reloads the PTT contact list on the UI thread after a models event.
 */
final class PttRefresher implements Runnable {

		final PttFragment fragment;
	
		PttRefresher(PttFragment fragment) {
			this.fragment=fragment;
		}
		
		
		public final void run() {
			// A paused fragment has closed its database.
			if (fragment.isResumed())
				fragment.loadContacts();

		}
	}
