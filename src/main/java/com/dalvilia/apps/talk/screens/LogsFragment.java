/*
 * Shows up to the 50 latest push-to-talk messages, newest first, as rows of a list. onResume opens
 * the three stores, registers for events, marks talk messages read and posts a TextValue event,
 * which this fragment receives itself and answers by reloading on the UI thread. onPause
 * unregisters and closes the stores. loadLogs reads the rows, turns each into a LogItem with names
 * and avatars from AvatarCache and swaps in a new adapter. The options menu deletes all talk
 * messages and reloads.
 */
package com.dalvilia.apps.talk.screens;

import android.app.Fragment;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.client.ClientDao;
import com.dalvilia.apps.talk.group.GroupDao;
import com.dalvilia.apps.talk.message.MessageDao;
import com.dalvilia.apps.talk.events.Models;
import com.dalvilia.apps.talk.events.TextValue;
import com.dalvilia.apps.talk.messages.Message;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.ui.AvatarCache;
import com.dalvilia.apps.talk.ui.logs.LogAdapter;
import com.dalvilia.apps.talk.ui.logs.LogItem;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Log of push-to-talk messages
 */
public final class LogsFragment extends Fragment {
    /**
     * The adapter that shows messages
     */
    private LogAdapter adapter;
    /**
     * Contacts database access
     */
    private ClientDao contactStore;
    /**
     * List of messages and users set to display
     */
    private ArrayList<LogItem> messageItems;
    /**
     * Group database access
     */
    private GroupDao groupStore;
    /**
     * List View of logs
     */
    private ListView logList;
    /**
     * Message Db access
     */
    private MessageDao messageStore;

    /**
     * Needs the message store open and the UI thread. It is called from the delete option and from
     * the runnables posted by the event handlers.
     */
    final void loadLogs() {
      List<Message> items = new ArrayList<Message>();


      // Only rows with talk='1' are read, newest first, so the query order is already the display
      // order.
      Cursor cursor = messageStore.db.rawQuery("select * from message WHERE talk='1' order by timestamp desc limit 50", null);
      // On an empty result moveToFirst leaves the cursor after the last row, so the loop never
      // runs and an empty list is shown.
      cursor.moveToFirst();

      while (!cursor.isAfterLast()) {
        items.add(MessageDao.readMessage(cursor));
        cursor.moveToNext();
      }

      cursor.close();
      this.messageItems = new ArrayList<>();

      for (Message msg : items) {
         String time;
         // Messages from today show only hours and minutes; older ones add a two-digit year, month
         // and an unpadded day after the time.
         if(DateUtils.isToday(msg.getTimestamp())) {
            time = new SimpleDateFormat("HH:mm").format(new Date(msg.getTimestamp()));
         } else {
            time = new SimpleDateFormat("HH:mm yy/MM/d").format(new Date(msg.getTimestamp()));
         }

         // Each row starts from the destination and source ids, each turned into a name and a
         // drawable through AvatarCache.
         LogItem item = new LogItem(AvatarCache.instance.getName(msg.getMsgDst()), AvatarCache.instance.getName(msg.getMsgSrc()), time, AvatarCache.instance.getDrawable(msg.getMsgDst()), AvatarCache.instance.getDrawable(msg.getMsgSrc()));
         // When source and destination are the same id, the row's photo and name are set from the
         // logged-in user's own entries.
         if(msg.getMsgSrc().equals(msg.getMsgDst())) {
            item.photo = AvatarCache.instance.getDrawable(PreferenceStore.INSTANCE.getUsername());
            item.name = AvatarCache.instance.getName(PreferenceStore.INSTANCE.getUsername());
         }

          if(msg.getMsgSrc().equals(PreferenceStore.INSTANCE.getUsername())) {
              item.outgoing = true;
          }

         item.messageId = msg.getId();
         this.messageItems.add(item);
      }

      // Clearing the adapter and then setting a new one makes the ListView rebuild every row from
      // the new list.
      this.logList.setAdapter(null);
      this.adapter = new LogAdapter(this.getActivity(), this.messageItems);
      this.logList.setAdapter(this.adapter);
   }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the log menu's items remain.
        menu.clear();
        inflater.inflate(R.menu.ptt_log_menu, menu);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       View view = inflater.inflate(R.layout.logs, container, false);
       // Turns on options-menu handling, so onCreateOptionsMenu and onOptionsItemSelected are
       // called.
       this.setHasOptionsMenu(true);
       // The stores are created here but opened only in onResume and closed in onPause.
       this.messageStore = new MessageDao(this.getActivity().getBaseContext());
       this.contactStore = new ClientDao(this.getActivity().getBaseContext());
       this.groupStore = new GroupDao(this.getActivity().getBaseContext());
       this.logList = (ListView)view.findViewById(R.id.log_list);
       return view;
   }

    /**
     * EventBus calls onEvent on the posting thread, which may not be the UI thread, so the reload
     * is posted to it.
     */
    public final void onEvent(Models contactEvent) {
      this.getActivity().runOnUiThread(new LogsRefreshRunnable(this));
   }

    public final void onEvent(TextValue value) {
       // The TextValue posted from onResume arrives here as well, which gives the first load.
       this.getActivity().runOnUiThread(new LogsUiRunnable(this));
   }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        if(item.getItemId() == R.id.remove_logs) {
            SQLiteDatabase writableDatabase = this.messageStore.db;
            // Only talk rows are deleted, so other messages stay. The reload then shows an empty
            // list.
            writableDatabase.execSQL("DELETE FROM message WHERE talk='1'");
            this.loadLogs();
            return true;
        }
      return super.onOptionsItemSelected(item);
   }

    @Override
    public final void onPause() {
        super.onPause();
        // The fragment unregisters before the stores close, and a reload queued before that skips
        // a paused fragment, so no event can reload logs from a closed database.
        EventBus.getDefault().unregister(this);
        this.messageStore.helper.close();
        this.contactStore.helper.close();
        this.groupStore.helper.close();
   }

    @Override
    public final void onResume() {
      super.onResume();
      // The stores open before registering, so any event delivered after register finds an open
      // database.
      this.messageStore.open();
      this.contactStore.open();
      this.groupStore.open();
      EventBus.getDefault().register(this);
      ((MainActivity)this.getActivity()).setTitle(this.getText(R.string.ptt_logs));
        SQLiteDatabase writableDatabase = this.messageStore.db;
        // Every talk message counts as read once the log is shown.
        writableDatabase.execSQL("UPDATE message SET read = 1 WHERE talk='1'");

       // This post also reaches this fragment's own onEvent(TextValue), which loads the logs.
       EventBus.getDefault().post(new TextValue());
       ((MainActivity)this.getActivity()).setTitle(this.getText(R.string.ptt_logs));

   }
}
