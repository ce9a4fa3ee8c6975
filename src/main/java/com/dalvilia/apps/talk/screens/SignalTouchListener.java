/*
 * Touch handler for the signal button. A press while connected and with a channel set plays an
 * acknowledgement tone and starts a SignalTask.
 */
package com.dalvilia.apps.talk.screens;

import android.media.ToneGenerator;
import android.view.MotionEvent;
import android.view.View;

import com.dalvilia.apps.talk.services.ptt.PttState;

/**
   * Sends a signal message to the current channel without speaking.
   */
public final class SignalTouchListener implements View.OnTouchListener {
    final PttFragment fragment;

    protected SignalTouchListener(PttFragment channelFragment) {
        this.fragment = channelFragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
      int action = event.getActionMasked();
      // Only ACTION_DOWN acts, so each touch sends at most one signal; moves and releases are
      // consumed but ignored.
      if (PttState.INSTANCE.connected && action == MotionEvent.ACTION_DOWN) {
         if (PttState.INSTANCE.channel != null) {
            this.fragment.toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK);
            (new SignalTask(this)).execute(new String[0]);
         }
      }

      // Returning true consumes every event, even when nothing was sent.
      return true;
   }
}
