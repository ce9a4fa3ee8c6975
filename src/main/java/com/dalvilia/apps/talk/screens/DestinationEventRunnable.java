package com.dalvilia.apps.talk.screens;

import com.dalvilia.apps.talk.events.TextValue;

/**
 * Marks read and reloads the open conversation when a message for its destination arrives.
 */
final class DestinationEventRunnable implements Runnable {
    final DiscussFragment fragment;
    /**
     * A null value matches no destination either, as equals returns false.
     */
    final TextValue event;

    DestinationEventRunnable(DiscussFragment fragment, TextValue event) {
        this.fragment = fragment;
        this.event = event;
    }

    @Override
    public final void run() {
        // markMessagesRead posts an empty value itself, which matches no destination, so this
        // does not run again for it. A paused fragment has closed its database.
        if (this.fragment.isResumed() && this.fragment.destination.equals(this.event.value)) {
            this.fragment.markMessagesRead();
            // Loaded after marking, so the list shows the messages as read.
            this.fragment.loadMessages();
        }
    }
}
