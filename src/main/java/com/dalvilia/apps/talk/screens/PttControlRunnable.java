/*
 * Reacts on the UI thread to the server's answer to a talk request, carried as a PTTControl
 * status. A positive status while trying to talk counts as permission to send: an acknowledgement
 * tone plays unless two-way is on, and the button and a sending notice show. A positive status
 * while not trying plays a prompt tone and shows the active look. EMPTY_GROUP and NOK reset the
 * button, play a rejection tone and show a toast naming the channel.
 */
package com.dalvilia.apps.talk.screens;

import android.media.ToneGenerator;
import android.widget.Toast;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.messages.PTTControl;
import com.dalvilia.apps.talk.services.ptt.PttState;
import com.dalvilia.apps.talk.ui.AvatarCache;

final class PttControlRunnable implements Runnable {
    final PTTControl control;
    final PttFragment fragment;

    PttControlRunnable(PttFragment fragment, PTTControl control) {
      this.fragment = fragment;
      this.control = control;
    }

    @Override
    public final void run() {
      // The first two branches take every positive status, so the EMPTY_GROUP and NOK branches are
      // reached only for zero or negative values.
      if (this.control.getStatus() > 0 && PttState.INSTANCE.tryTalking) {
         // In two-way mode no acknowledgement tone is played.
         if (this.control.getStatus() > 0 && !PttState.INSTANCE.twoWay) {
            this.fragment.toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK);
         }

         this.fragment.showPttOn();
         // The channel id is shown by its display name from AvatarCache.
         this.fragment.showInfo(this.fragment.getString(R.string.sending_audio_message, AvatarCache.instance.getName(PttState.INSTANCE.channel)),
                 R.drawable.ic_audio);
      } else if (this.control.getStatus() > 0 && !PttState.INSTANCE.tryTalking) {
         this.fragment.toneGenerator.startTone(ToneGenerator.TONE_PROP_PROMPT);
         this.fragment.showPttActive();
      } else if (this.control.getStatus() == PTTControl.STATUS.EMPTY_GROUP) {
         this.fragment.showPttActive();
         this.fragment.toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK);
         Toast.makeText(this.fragment.getActivity().getBaseContext(),
                 this.fragment.getString(R.string.error_empty_group, AvatarCache.instance.getName(PttState.INSTANCE.channel)),
                 Toast.LENGTH_SHORT).show();
      } else if (this.control.getStatus() == PTTControl.STATUS.NOK) {
         this.fragment.showPttActive();
         this.fragment.toneGenerator.startTone(ToneGenerator.TONE_PROP_NACK);
         Toast.makeText(this.fragment.getActivity().getBaseContext(),
                 this.fragment.getString(R.string.error_cannot_send, AvatarCache.instance.getName(PttState.INSTANCE.channel)),
                 Toast.LENGTH_SHORT).show();
      }

   }
}
