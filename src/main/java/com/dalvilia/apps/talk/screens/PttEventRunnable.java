/*
 * Runs on the UI thread for one PTT Ticket event and maps its type to a PttFragment display.
 * CONNECTED shows the active state, CONNECTING shows loading, and DISCONNECTED or ERROR show the
 * service as off. ERROR also shows a short toast. Other types change nothing.
 */
package com.dalvilia.apps.talk.screens;

import android.widget.Toast;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.events.ptt.PttEventType;
import com.dalvilia.apps.talk.events.ptt.Ticket;

final class PttEventRunnable implements Runnable {
	final PttFragment fragment;
	final Ticket event;
	
	PttEventRunnable(PttFragment fragment, Ticket event) {
		this.fragment=fragment;
		this.event=event;
	}
	
	public final void run() {
			// Checks go in order, and only the first matching type is handled.
			if (event.matches(PttEventType.CONNECTED)) {
				fragment.showPttActive();
			
			} else if (event.matches(PttEventType.DISCONNECTED)) {
				fragment.showServiceOff();
			} else if (event.matches(PttEventType.CONNECTING)) {
				fragment.showLoading(true);
			} else if (event.matches(PttEventType.ERROR)) {
				fragment.showServiceOff();
				Toast.makeText(fragment.getActivity().getBaseContext(),
						fragment.getString(R.string.error_connecting_ptt),
						Toast.LENGTH_SHORT).show();
			}
		}
	
	}
