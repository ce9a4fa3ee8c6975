/*
 * Sends an empty signal message to the current channel off the UI thread, stores a local copy
 * marked read, and reports the result with a toast. sendSignal returns an intent that carries an
 * error message only when sending or storing threw. onPostExecute, on the UI thread, checks for
 * that key and shows either the error or a confirmation naming the channel shown in the fragment.
 */
package com.dalvilia.apps.talk.screens;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.message.MessageDao;
import com.dalvilia.apps.talk.messages.Message;
import com.dalvilia.apps.talk.services.ptt.PttState;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.storage.TalkRepository;

final class SignalTask extends AsyncTask {
   final SignalTouchListener listener;

   SignalTask(SignalTouchListener listener) {
      this.listener = listener;
   }

   private Intent sendSignal() {
      Intent intent = new Intent();
      Bundle bundle = new Bundle();

      try {
         // The message goes from the logged-in user to the current channel, with empty text and
         // the current time in milliseconds.
         Message message = new Message(PreferenceStore.INSTANCE.getUsername(), PttState.INSTANCE.channel, "", System.currentTimeMillis());
         message.setSignal(true);
         TalkRepository.instance.sendMessage(message);
         // The message is marked read after sending and before storing, so the local copy is not
         // counted as unread.
         message.setRead(true);
         // Storing happens only after sendMessage returns, so a failed send leaves no local copy.
         MessageDao messageStore = new MessageDao(this.listener.fragment.getActivity().getBaseContext());
         messageStore.insertMessage(message);
         messageStore.helper.close();
      } catch (Exception e) {
         // If building the error message fails as well, the intent comes back without the error
         // key.
         try {
            bundle.putString(AppConstants.ERR_MSG_KEY, this.listener.fragment.getString(R.string.signal_error));
            intent.putExtras(bundle);
            e.printStackTrace();
         } catch (Exception ignored) {
         }
      }

      return intent;
   }

   @Override
   protected final Object doInBackground(Object[] params) {
      return this.sendSignal();
   }

   @Override
   protected final void onPostExecute(Object result) {
      Intent intent = (Intent) result;
      // Any failure while showing the toast, such as the fragment having no activity, is swallowed
      // and no toast appears.
      try {
         if (intent.hasExtra(AppConstants.ERR_MSG_KEY)) {
            Toast.makeText(this.listener.fragment.getActivity().getBaseContext(),
                    intent.getStringExtra(AppConstants.ERR_MSG_KEY), Toast.LENGTH_SHORT).show();
         } else {
            Toast.makeText(this.listener.fragment.getActivity().getBaseContext(),
                    this.listener.fragment.getString(R.string.signal_sent, this.listener.fragment.channelName.getText()), Toast.LENGTH_SHORT).show();
         }
      } catch (Exception ignored) {
      }

   }
}
