/*
 * Shows one conversation and lets the user add to it. The destination string is treated as a group
 * id if it is numeric, and is otherwise looked up as a client. onResume opens both DAOs, registers
 * on the EventBus, marks the conversation read, sets the title and rebuilds the list from the
 * message table. onPause unregisters and closes the helpers. Sending locks the input and hands off
 * to SendMessageTask, and TextValue events from the bus are replayed on the UI thread through
 * DestinationEventRunnable.
 */
package com.dalvilia.apps.talk.screens;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.client.ClientDao;
import com.dalvilia.apps.talk.group.GroupDao;
import com.dalvilia.apps.talk.message.MessageDao;
import com.dalvilia.apps.talk.domain.Client;
import com.dalvilia.apps.talk.events.TextValue;
import com.dalvilia.apps.talk.messages.Message;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.ui.messages.DiscussAdapter;
import com.dalvilia.apps.talk.ui.messages.DiscussMessage;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.greenrobot.event.EventBus;

public final class DiscussFragment extends Fragment {
    /**
     * Both DAOs are created once in onCreateView, and are open only between onResume and onPause.
     */
    private MessageDao messageDb;
    private ClientDao clientDb;
    private ListView messageList;
    private DiscussAdapter adapter;
    /**
     * Package-visible so the helper classes can read it; onCreateView reloads it from the
     * arguments.
     */
    String destination;
    ImageButton sendButton;
    EditText messageInput;
    ProgressBar progressBar;
    private RelativeLayout inputArea;
    /**
     * Used when the system recreates the fragment; onCreateView then relies on the "destination"
     * argument, which only the other constructor stores.
     */
    public DiscussFragment() {
    }

    public DiscussFragment(String destination) {
        this.destination = destination;
        // Kept in the arguments, so that a fragment the system recreates opens the same chat
        Bundle arguments = new Bundle();
        arguments.putString("destination", destination);
        setArguments(arguments);
    }
	/**
	 * Sets read = 1 on every non-talk message for this destination, with destination bound as a
	 * query parameter. It then posts a TextValue. Because onResume registers on the bus before
	 * calling this, the fragment also receives its own event.
	 */
	final void markMessagesRead() {
		messageDb.db.execSQL("UPDATE message SET read = 1 WHERE dest = ? AND talk='0'",
			new Object[] {String.valueOf(destination)});
		EventBus.getDefault().post(new TextValue());
    }

    /**
     * Static so listeners can call it with the fragment. Empty input is ignored. Otherwise the
     * send button is swapped for the progress bar and the input is disabled before SendMessageTask
     * starts; the task receives only the fragment, not the text.
     */
    static void sendMessage(DiscussFragment fragment) {
        String content = fragment.messageInput.getText().toString();
        if (content.length() != 0) {
            fragment.sendButton.setVisibility(View.GONE);
            fragment.progressBar.setVisibility(View.VISIBLE);
            fragment.messageInput.setEnabled(false);
            new SendMessageTask(fragment).execute(new String[0]);
        }
    }

    /**
     * Rebuilds the adapter from scratch on each call. It reads every talk='0' row for this
     * destination in ascending id order, then turns each row into a DiscussMessage. Signal and
     * talk rows become notices with a formatted body naming the sender. Ordinary rows keep their
     * text with a "sender - time" label. A message counts as outgoing when its source equals the
     * stored username.
     */
    final void loadMessages() {
        messageList = (ListView) getView().findViewById(R.id.discuss_message_list);
        adapter = new DiscussAdapter(getActivity());
        List<Message> msgs = new ArrayList<Message>();
        Cursor cursor = messageDb.db.rawQuery(
            "select * from 'message' WHERE dest= ? AND talk='0' order by id asc ",
            new String[] {String.valueOf(destination)});
        // On an empty cursor isAfterLast is already true, so the loop runs zero times.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            msgs.add(MessageDao.readMessage(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        for (Message msg : msgs) {
            // Null when the source has no client record; the raw source string is then shown in
            // place of a name.
            Client client = clientDb.findClient(msg.getMsgSrc());
            String meta;
            // Messages from today show only the time, such as 14:05:09. Older ones append a
            // two-digit year, a month and an unpadded day.
            if (DateUtils.isToday(msg.getTimestamp())) {
                meta = new SimpleDateFormat("HH:mm:ss").format(new Date(msg.getTimestamp()));
            } else {
                meta = new SimpleDateFormat("HH:mm:ss yy/MM/d").format(new Date(msg.getTimestamp()));
            }
            if (msg.isSignal() || msg.isTalk()) {

                // The incoming flag is set explicitly just below, so the false passed here is
                // always overwritten.
                DiscussMessage discussMsg = new DiscussMessage(false, msg.getMsgContent(), meta);
                if (msg.getMsgSrc().equals(PreferenceStore.INSTANCE.getUsername())) {
                    discussMsg.incoming = false;
                } else {
                    discussMsg.incoming = true;
                }
                // A row that is both signal and talk is shown as a signal.
                if (msg.isSignal()) {
                    discussMsg.body = getString(R.string.signal_message_message, client != null ? client
                        .getName() : msg.getMsgSrc());
                    discussMsg.signal = true;
                } else {
                    discussMsg.body = getString(R.string.talk_message_message, client != null ? client.getName()
                        : msg.getMsgSrc());
                    discussMsg.notice = true;
                }
                adapter.add(discussMsg);
            } else {
                String sender;
                if (client != null) {
                    sender = client.getName() + " - " + meta;
                } else {
                    sender = msg.getMsgSrc() + " - " + meta;
                }
                if (msg.getMsgSrc().equals(PreferenceStore.INSTANCE.getUsername())) {
                    adapter.add(new DiscussMessage(false, msg.getMsgContent(), sender));

                } else {
                    adapter.add(new DiscussMessage(true, msg.getMsgContent(), sender));
                }

            }

        }
        // Stacking from the bottom and selecting the last item make the list open at the newest
        // message.
        messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        messageList.setStackFromBottom(true);
        messageList.setAdapter(adapter);
        messageList.setSelection(adapter.getCount() - 1);

    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // messageList stays null until loadMessages has run, so a configuration change before the
        // first resume does nothing.
        if (messageList != null) {
            messageList.setSelection(adapter.getCount() - 1);
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View discussView = inflater.inflate(R.layout.messages_discuss, container, false);
        destination = getArguments().getString("destination");

        messageDb = new MessageDao(getActivity().getBaseContext());
        clientDb = new ClientDao(getActivity().getBaseContext());

        sendButton = (ImageButton) discussView.findViewById(R.id.send_message);
        messageInput = (EditText) discussView.findViewById(R.id.message_to_send);
        progressBar = (ProgressBar) discussView.findViewById(R.id.progressBar);
        inputArea = (RelativeLayout) discussView.findViewById(R.id.inputArea);

        // Send-button clicks go through the static sendMessage.
        sendButton.setOnClickListener(new SendMessageClickListener(this));

        messageInput.setOnKeyListener(new EnterKeyListener(this));

        return discussView;
    }

    /**
     * EventBus may call this on the posting thread, which can be a background thread, so the UI
     * work is posted to the UI thread.
     */
    public final void onEvent(TextValue event) {
        getActivity().runOnUiThread(new DestinationEventRunnable(this, event));
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Unregistering first stops events from reaching the fragment after its helpers are
        // closed.
        EventBus.getDefault().unregister(this);
        messageDb.helper.close();
        clientDb.helper.close();
        // The keyboard is hidden only when some view still has focus, because the window token
        // comes from that view.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) this.getActivity().getSystemService(
                Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getActivity().getCurrentFocus()
                .getWindowToken(), 0);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Both DAOs must be open before markMessagesRead and loadMessages query them.
        messageDb.open();
        clientDb.open();
        EventBus.getDefault().register(this);
        markMessagesRead();
        // These are separate, short-lived DAOs used for the title lookup. The local clientDb
        // shadows the field and is closed again before loadMessages runs.
        GroupDao groupDb = new GroupDao(getActivity().getBaseContext());
        ClientDao clientDb = new ClientDao(getActivity().getBaseContext());
        try {
            // A destination that parses as an integer is taken as a group id, so "12" looks up
            // group 12. Anything else falls through to the client lookup.
            try {
                int groupId = Integer.valueOf(destination);
                ((MainActivity) getActivity()).setTitle(groupDb.findGroup(groupId).getName());
            } catch (NumberFormatException e) {
                Client client = clientDb.findClient(destination);
                ((MainActivity) getActivity()).setTitle(client.getName());
            }
            this.inputArea.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            ((MainActivity) getActivity()).setTitle(destination);
            this.inputArea.setVisibility(View.GONE);
        }
        // Closed after the try, so both paths release the helpers.
        groupDb.helper.close();
        clientDb.helper.close();
        loadMessages();
    }
}
