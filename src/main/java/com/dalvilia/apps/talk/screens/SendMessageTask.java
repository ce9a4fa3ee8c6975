package com.dalvilia.apps.talk.screens;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.message.MessageDao;
import com.dalvilia.apps.talk.messages.Message;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.storage.TalkRepository;

/**
 * Sends the typed text to the conversation's destination off the UI thread, stores it as read,
 * then gives the input back.
 */
final class SendMessageTask extends AsyncTask {
    final DiscussFragment fragment;
    /**
     * Read on the UI thread when the task is made, since the input is not touched from the
     * background.
     */
    private final String content;

    SendMessageTask(DiscussFragment fragment) {
        this.fragment = fragment;
        this.content = fragment.messageInput.getText().toString();
    }

    private Intent send() {
        // An intent with no extras means success; onPostExecute tests for the error key.
        Intent intent = new Intent();
        try {
            Message message = new Message(PreferenceStore.INSTANCE.getUsername(), this.fragment.destination,
                    this.content, System.currentTimeMillis());
            // Sent before storing, so a failed send leaves nothing in the local store.
            TalkRepository.instance.sendMessage(message);
            // Our own message never counts as unread.
            message.setRead(true);
            // Its own store, opened and closed within this call on the background thread.
            MessageDao messageStore = new MessageDao(this.fragment.getActivity().getBaseContext());
            messageStore.insertMessage(message);
            messageStore.helper.close();
        } catch (Exception e) {
            Bundle bundle = new Bundle();
            bundle.putString(AppConstants.ERR_MSG_KEY, this.fragment.getString(R.string.error_connecting));
            intent.putExtras(bundle);
            e.printStackTrace();
        }
        return intent;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        // Runs on a background thread, keeping the network and database work off the UI thread.
        return this.send();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Intent intent = (Intent) result;
        // Restored before the resumed check, so the input is never left disabled.
        this.fragment.sendButton.setVisibility(View.VISIBLE);
        this.fragment.progressBar.setVisibility(View.GONE);
        this.fragment.messageInput.setEnabled(true);
        // A detached fragment has no activity left to show anything in.
        if (!this.fragment.isResumed()) {
            return;
        }
        if (intent.hasExtra(AppConstants.ERR_MSG_KEY)) {
            // The text stays in the input, so it can be sent again.
            Toast.makeText(this.fragment.getActivity().getBaseContext(),
                    intent.getStringExtra(AppConstants.ERR_MSG_KEY), Toast.LENGTH_SHORT).show();
        } else {
            this.fragment.messageInput.setText("");
            // Reloaded so the stored copy of the sent message appears.
            this.fragment.loadMessages();
        }
    }
}
