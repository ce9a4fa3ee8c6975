package com.dalvilia.apps.talk.screens;

import android.media.ToneGenerator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.services.ptt.PttState;

/**
   * Starts and stops the group speak event
   */
public final class PttTouchListener implements View.OnTouchListener {
    final PttFragment fragment;

    protected PttTouchListener(PttFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * A press starts talking and a release stops it.
     * Nothing happens while disconnected, or while receiving unless two-way is on.
     */
    public final boolean handleAction(int action) {
      boolean defaultResult = false;
      if (PttState.INSTANCE.connected && (!PttState.INSTANCE.receiving || PttState.INSTANCE.twoWay)) {
         if (PttState.INSTANCE.channel != null && PttState.INSTANCE.channel.length() != 0) {
            if (action == MotionEvent.ACTION_DOWN) {
               PttState state = PttState.INSTANCE;
               // startTalking is called only if every precondition holds; otherwise the result is
               // false and the error tone plays for 500 ms.
               if (state.service != null && state.connected && !state.talking && (!state.receiving || state.twoWay)
                       ? state.service.startTalking(state.channel) : defaultResult) {
                  this.fragment.showPttTrying();
               } else {
                  this.fragment.toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK, 500);
               }
            } else if (action == MotionEvent.ACTION_UP) {
               PttState state = PttState.INSTANCE;
               // The floor is given back whenever it was asked for, even before the grant. The
               // button resets when stopTalking fails, or when no floor was asked for or the
               // service is missing.
               if (state.service != null && state.connected && state.tryTalking
                       ? !state.service.stopTalking(state.channel) : !defaultResult) {
                  if (PttState.INSTANCE.twoWay) {
                     this.fragment.showPttDirect();
                  } else {
                     this.fragment.showPttActive();
                  }
               }
            }
         } else {
            Toast.makeText(this.fragment.getActivity().getBaseContext(), this.fragment.getString(R.string.error_no_channel), Toast.LENGTH_SHORT).show();
         }
      }

      // The event is always consumed, even when ignored, so the release still reaches this
      // listener.
      return true;
   }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
      return this.handleAction(event.getActionMasked());
   }
}
