/*
 * Applies a Timer event to the man-down time label on the UI thread. When the timer is not
 * running, it shows intervalMillis formatted as a duration. When it is running and enabled, it
 * shows the SOS-sent text. Exceptions, for example from a detached fragment, are ignored.
 */
package com.dalvilia.apps.talk.screens;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.events.Timer;
import com.dalvilia.apps.talk.support.TextUtils;

final class ManDownStatusUpdater implements Runnable {
    final Timer event;
    final ManDownFragment fragment;

    ManDownStatusUpdater(ManDownFragment fragment, Timer event) {
        this.fragment = fragment;
        this.event = event;
    }

    @Override
    public final void run() {
        try {
            if (!event.running) {
                fragment.timeText.setText(TextUtils.formatDuration(event.intervalMillis));
            } else if (event.enabled) {
                fragment.timeText.setText(fragment.getString(R.string.sos_sent));
            }
        } catch (Exception e) {
        }
    }
}
