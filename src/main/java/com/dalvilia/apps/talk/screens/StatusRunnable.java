package com.dalvilia.apps.talk.screens;

import com.dalvilia.apps.talk.messages.Status;
import com.dalvilia.apps.talk.services.ptt.PttState;

/**
 * Applies a contact's online change on the UI thread.
 */
final class StatusRunnable implements Runnable {
    final Status status;
    final PttFragment fragment;

    StatusRunnable(PttFragment fragment, Status status) {
      this.fragment = fragment;
      this.status = status;
    }

    @Override
    public final void run() {
      // The contact list is reloaded, because any contact may have changed, unless the fragment
      // is paused and has closed its database.
      if (!this.fragment.isResumed()) {
         return;
      }
      this.fragment.loadContacts();
      // The open contact view is refreshed only when the changed user is the current channel.
      if (this.status.getUsername().equals(PttState.INSTANCE.channel)) {
         this.fragment.showContactById(this.status.getUsername());
      }

   }
}
