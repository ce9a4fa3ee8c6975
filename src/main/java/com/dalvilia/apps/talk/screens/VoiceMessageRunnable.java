/*
 * Updates the PTT screen on the UI thread when a VoiceMessage event arrives. Messages that carry
 * audio change the button's look and the notice at start and at end. Messages without audio only
 * show or hide the no-audio icon, with a short tone when it appears.
 */
package com.dalvilia.apps.talk.screens;

import android.media.ToneGenerator;
import android.view.View;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.messages.VoiceMessage;
import com.dalvilia.apps.talk.services.ptt.PttState;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.ui.AvatarCache;

final class VoiceMessageRunnable implements Runnable {
    final VoiceMessage message;
    final PttFragment fragment;

    VoiceMessageRunnable(PttFragment fragment, VoiceMessage message) {
      this.fragment = fragment;
      this.message = message;
    }

    @Override
    public final void run() {
      if (this.message.isSendingAudio()) {
         if (this.message.isStart()) {
            // The current PttState channel is selected when auto-select is on or the group
            // contains '@'; the message's own group is not passed.
            if (PreferenceStore.INSTANCE.isAutoSelectChannel() || this.message.getGroup().contains("@")) {
               this.fragment.showContactById(PttState.INSTANCE.channel);
            }

            // In two-way mode while not trying to talk, the direct look is kept, because the touch
            // handler still allows a press while receiving.
            if (PttState.INSTANCE.twoWay && !PttState.INSTANCE.tryTalking) {
               this.fragment.showPttDirect();
            } else {
               this.fragment.showPttOn();
            }

            // a group containing '@' is a single user, so the message is personal
            if (this.message.getGroup().contains("@")) {
               this.fragment.showInfo(this.fragment.getString(R.string.receiving_personal_audio_message, this.message.getSenderName()),
                       R.drawable.ic_audio);
            } else {
               this.fragment.showInfo(this.fragment.getString(R.string.receiving_audio_message, this.message.getSenderName(),
                       AvatarCache.instance.getName(this.message.getGroup())), R.drawable.ic_audio);
            }
         } else if (!PttState.INSTANCE.tryTalking) {
            this.fragment.showPttActive();
         } else {
            this.fragment.showInfo(this.fragment.getString(R.string.sending_audio_message,
                    AvatarCache.instance.getName(PttState.INSTANCE.channel)),
                    R.drawable.ic_audio);
         }
      } else if (this.message.isStart()) {
         // A start without audio shows the icon and plays a pip; the matching end hides it.
         this.fragment.noAudioIcon.setVisibility(View.VISIBLE);
         this.fragment.toneGenerator.startTone(ToneGenerator.TONE_CDMA_PIP);
      } else {
         this.fragment.noAudioIcon.setVisibility(View.GONE);
      }

   }
}
