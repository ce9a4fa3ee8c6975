package com.dalvilia.apps.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalvilia.apps.talk.events.Models;
import com.dalvilia.apps.talk.message.MessageDao;
import com.dalvilia.apps.talk.messages.Message;
import com.dalvilia.apps.talk.screens.MainActivity;
import com.dalvilia.apps.talk.services.gcm.GcmIntentService;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.storage.TalkRepository;
import com.dalvilia.apps.talk.ui.messages.DiscussMessage;
import com.dalvilia.apps.talk.ui.messages.MessageItem;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        app = RuntimeEnvironment.getApplication();
    }

    private static String json(String src, String dst, String text, long time, String more) {
        // The text is not escaped, so it must hold no quotes or backslashes. more is appended as
        // raw JSON and must begin with a comma.
        return "{\"msgSrc\":\"" + src + "\",\"msgDst\":\"" + dst + "\",\"msgContent\":\"" + text
                + "\",\"timestamp\":" + time + more + "}";
    }

    /** Sends the push as the server does and runs the service the receiver starts, as the system would. */
    private void push(String key, String json) throws Exception {
        // Cleared so that the next started service is the one this push started.
        shadowOf(app).clearStartedServices();
        // The same broadcast the platform delivers for a push, with the JSON in the extra that
        // names the message kind.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, json));
        idle();
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), intent.getComponent().getClassName());
        final GcmIntentService service = Robolectric.buildService(GcmIntentService.class, intent).create()
                .startCommand(0, 1).get();
        // The service is done once it has stopped itself, and only then is the message stored.
        TestSupport.waitFor(() -> shadowOf(service).isStoppedBySelf(), 10000);
        // Delivers the UI updates the service posted to the main thread.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private static ListView list(MainActivity main, int id) {
        return (ListView) main.findViewById(id);
    }

    private static void click(ListView list, int position) {
        list.performItemClick(null, position, position);
        idle();
    }

    private static MessageItem row(MainActivity main, int position) {
        return (MessageItem) list(main, R.id.messages_list).getAdapter().getItem(position);
    }

    private static void swipe(View view, float y, float toX) {
        long t = SystemClock.uptimeMillis();
        // Starts at x 10, passes 60, then moves to toX twice before lifting, 10 ms apart, all on
        // one row's y.
        float[] xs = {10, 60, toX, toX};
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actions[i], xs[i], y, 0));
        }
        idle();
    }

    private int count(String where) {
        MessageDao dao = new MessageDao(app);
        // where is pasted into the SQL as it is, so string values need their own quotes.
        Cursor cursor = dao.db.rawQuery("select count(*) from message where " + where, null);
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        dao.helper.close();
        return n;
    }

    private static Notification notification(NotificationManager manager, String title) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (title.equals(shadowOf(notification).getContentTitle())) {
                return notification;
            }
        }
        // The message is the title that no notification carried.
        throw new AssertionError(title);
    }

    private static String badge(MainActivity main, int position) {
        ListView menu = list(main, R.id.menu_list);
        TextView counter = (TextView) menu.getAdapter().getView(position, null, menu).findViewById(R.id.counter);
        // An empty string when the counter is hidden, which is how the drawer shows a count of
        // zero.
        return counter.getVisibility() == View.VISIBLE ? counter.getText().toString() : "";
    }

    @Test
    public void listShowsConversationsNewestFirstAndOpensThem() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.signIn("alice", "alice123");
        MainActivity main = controller.get();
        push(AppConstants.TEXT_MESSAGE_TYPE, json("bob@acme", "alice@acme", "hi", 2500, ""));
        push(AppConstants.TEXT_MESSAGE_TYPE, json("bob@acme", "alice@acme", "later", 3000, ""));
        // A signal to group 1 becomes a second conversation, named after the group and not after
        // the sender.
        push(AppConstants.TEXT_MESSAGE_TYPE, json("carol@acme", "1", "", 2000, ",\"signal\":true"));
        click(list(main, R.id.menu_list), 1);
        ListView messages = list(main, R.id.messages_list);
        assertEquals(2, messages.getAdapter().getCount());
        // The conversation with the newest message comes first: 3000 is later than 2000.
        assertEquals("Bob Tanaka", row(main, 0).title);
        assertEquals("Signal from Carol Diaz", row(main, 1).message);
        TextView text = (TextView) messages.getAdapter().getView(0, null, messages).findViewById(R.id.message);
        // Unread conversations show in bold.
        assertEquals(Typeface.BOLD, text.getTypeface().getStyle());
        click(messages, 1);
        assertEquals("Patrol", main.getActionBar().getTitle());
        main.getFragmentManager().popBackStackImmediate();
        idle();
        assertTrue(shadowOf(main).clickMenuItem(R.id.new_chat));
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The draw passes that move the drawer, which Robolectric leaves out
        for (int i = 0; i < 10; i++) {
            drawer.computeScroll();
            idle();
        }
        assertTrue(drawer.isDrawerOpen(Gravity.RIGHT));
        // Right-drawer row 3 opens a new conversation with that contact.
        click(list(main, R.id.right_drawer), 3);
        assertEquals("Carol Diaz", main.getActionBar().getTitle());
        // The system makes the screen anew, as after the process was killed
        main = controller.recreate().get();
        // The open conversation survives the screen being made anew.
        assertEquals("Carol Diaz", main.getActionBar().getTitle());
        main.getFragmentManager().popBackStackImmediate();
        idle();
        TestSupport.postThenPause(controller, new Models());
    }

    @Test
    public void conversationMarksReadAndSends() throws Exception {
        MainActivity main = TestSupport.signIn("alice", "alice123").get();
        push(AppConstants.TEXT_MESSAGE_TYPE, json("bob@acme", "alice@acme", "hi", 1000, ""));
        push(AppConstants.TEXT_MESSAGE_TYPE, json("bob@acme", "alice@acme", "", 2000, ",\"signal\":true"));
        click(list(main, R.id.menu_list), 1);
        click(list(main, R.id.messages_list), 0);
        // Opening a conversation marks all of its messages read.
        assertEquals(0, count("read=0"));
        final ListView discuss = list(main, R.id.discuss_message_list);
        DiscussMessage first = (DiscussMessage) discuss.getAdapter().getItem(0);
        assertTrue(first.incoming);
        assertEquals("hi", first.body);
        assertEquals("Bob Tanaka sent a signal", ((DiscussMessage) discuss.getAdapter().getItem(1)).body);
        final EditText input = (EditText) main.findViewById(R.id.message_to_send);
        // With empty input nothing is sent and the send button stays.
        main.findViewById(R.id.send_message).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.send_message).getVisibility());
        input.setText("hello");
        main.findViewById(R.id.send_message).performClick();
        TestSupport.awaitServerLine("MESSAGE alice@acme", "\"msgDst\":\"bob@acme\"", "hello");
        TestSupport.waitFor(() -> discuss.getAdapter().getCount() == 3, 10000);
        DiscussMessage mine = (DiscussMessage) discuss.getAdapter().getItem(2);
        assertFalse(mine.incoming);
        assertEquals("hello", mine.body);
        // The input is cleared only after the server took the message.
        assertEquals("", input.getText().toString());
        input.setText("again");
        // Enter sends as well, like the send button.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        TestSupport.awaitServerLine("MESSAGE alice@acme", "again");
        TestSupport.waitFor(() -> discuss.getAdapter().getCount() == 4, 10000);
        push(AppConstants.TEXT_MESSAGE_TYPE, json("bob@acme", "alice@acme", "back", 3000, ""));
        assertEquals("back", ((DiscussMessage) discuss.getAdapter().getItem(4)).body);
        // A message that arrives while its conversation is open is stored as read.
        assertEquals(0, count("read=0"));
        // Wrong credentials make the next send fail.
        TalkRepository.instance.connect("alice@acme", "wrong");
        input.setText("lost");
        main.findViewById(R.id.send_message).performClick();
        TestSupport.waitFor(() -> input.isEnabled(), 10000);
        assertEquals("Cannot connect to the server", ShadowToast.getTextOfLatestToast());
        // On failure the text stays in the input and no row is added, so the user can try again.
        assertEquals("lost", input.getText().toString());
        assertEquals(5, discuss.getAdapter().getCount());
    }

    @Test
    public void pushedMessagesRefreshVibrateOrNotify() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.signIn("alice", "alice123");
        MainActivity main = controller.get();
        click(list(main, R.id.menu_list), 1);
        push(AppConstants.TEXT_MESSAGE_TYPE, json("bob@acme", "alice@acme", "hi", 1000, ""));
        assertEquals("hi", row(main, 0).message);
        Vibrator vibrator = (Vibrator) app.getSystemService(Application.VIBRATOR_SERVICE);
        // While the screen is in front, a pushed message vibrates for 300 ms and no notification
        // is posted.
        assertEquals(300, shadowOf(vibrator).getMilliseconds());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        // Once paused, pushes turn into notifications.
        controller.pause();
        push(AppConstants.TEXT_MESSAGE_TYPE, json("bob@acme", "alice@acme", "", 2000, ",\"signal\":true"));
        assertEquals("Signal from Bob Tanaka", shadowOf(notification(notifications, "Talk")).getContentText());
        push(AppConstants.SOS_MESSAGE_TYPE, json("bob@acme", "SOS", "Help at gate 4", 3000, ""));
        assertEquals("Help at gate 4", shadowOf(notification(notifications, "SOS from Bob Tanaka")).getContentText());
        // This is the default shared preferences file, the one PreferenceStore uses.
        app.getSharedPreferences(app.getPackageName() + "_preferences", 0).edit().putBoolean("signal_turn_ptt_on", true).commit();
        push(AppConstants.TEXT_MESSAGE_TYPE, json("bob@acme", "1", "", 4000, ",\"signal\":true"));
        // With that setting on, a signal to a group starts the PTT service.
        assertEquals("com.dalvilia.apps.talk.services.ptt.PTTService",
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void swipeDeletesConversationUnlessUndone() throws Exception {
        MainActivity main = TestSupport.signIn("alice", "alice123").get();
        push(AppConstants.TEXT_MESSAGE_TYPE, json("bob@acme", "alice@acme", "hi", 1000, ""));
        push(AppConstants.TEXT_MESSAGE_TYPE, json("carol@acme", "alice@acme", "yo", 2000, ""));
        click(list(main, R.id.menu_list), 1);
        ListView messages = list(main, R.id.messages_list);
        View first = messages.getChildAt(0);
        float y = first.getTop() + first.getHeight() / 2f;
        // The first row belongs to the newest conversation, which is the one deleted.
        swipe(messages, y, 400);
        assertEquals(1, messages.getAdapter().getCount());
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ViewGroup undo = (ViewGroup) popup.getContentView();
        assertEquals("Carol Diaz deleted", ((TextView) undo.getChildAt(0)).getText().toString());
        undo.getChildAt(1).performClick();
        idle();
        assertEquals(2, messages.getAdapter().getCount());
        // Undo puts the row back and the database was never touched.
        assertEquals(2, count("talk=0"));
        swipe(messages, y, 400);
        // Without undo, the delete reaches the database within these six seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, messages.getAdapter().getCount());
        assertEquals(0, count("dest='carol@acme'"));
        assertEquals("hi", row(main, 0).message);
    }

    @Test
    public void drawerBadgesFollowUnreadMessages() throws Exception {
        MainActivity main = TestSupport.signIn("alice", "alice123").get();
        assertEquals("", badge(main, 1));
        push(AppConstants.TEXT_MESSAGE_TYPE, json("bob@acme", "alice@acme", "hi", 1000, ""));
        push(AppConstants.TALK_MESSAGE_TYPE, json("bob@acme", "1", "", 2000, ",\"talk\":true"));
        // Text and talk messages have separate counters: row 1 counts texts and row 3 counts
        // talks.
        assertEquals("1", badge(main, 1));
        assertEquals("1", badge(main, 3));
        click(list(main, R.id.menu_list), 1);
        click(list(main, R.id.messages_list), 0);
        // Opening a text conversation clears only the text counter.
        assertEquals("", badge(main, 1));
        assertEquals("1", badge(main, 3));
    }

    @Test
    public void messageDaoKeepsNewestFiftyTalksAndCountsUnread() {
        MessageDao dao = new MessageDao(app);
        // Messages 0 and 1 are not talks. Messages 2 to 56 are 55 talks, of which only the newest
        // 50 are kept.
        for (int i = 0; i < 57; i++) {
            Message message = new Message("bob@acme", "1", "m" + i, i);
            message.setTalk(i >= 2);
            message.setRead(i == 1 || i == 56);
            dao.insertMessage(message);
        }
        assertEquals(50, count("talk=1"));
        // The 5 oldest talks, m2 to m6, are dropped. m7 is the oldest one kept.
        assertEquals(0, count("message='m6'"));
        assertEquals(1, count("message='m7'"));
        assertEquals(2, count("talk=0"));
        // 50 kept talks minus m56, which is read, leaves 49 unread.
        assertEquals(49, dao.countUnreadTalk());
        // m0 is unread and m1 is read, so one text is unread.
        assertEquals(1, dao.countUnreadNonTalk());
        dao.helper.close();
    }

    @Test
    public void pushedMessagesAreFiledByConversation() throws Exception {
        TestSupport.signIn("alice", "alice123");
        // A message to the user is filed under its sender.
        push(AppConstants.TEXT_MESSAGE_TYPE, json("bob@acme", "alice@acme", "to me", 1000, ""));
        // A message to a group is filed under the group id.
        push(AppConstants.TEXT_MESSAGE_TYPE, json("bob@acme", "2", "to group", 2000, ""));
        // A message the user sent is filed under its destination.
        push(AppConstants.TEXT_MESSAGE_TYPE, json("alice@acme", "carol@acme", "mine", 3000, ""));
        // SOS messages are filed under SOS whatever their destination.
        push(AppConstants.SOS_MESSAGE_TYPE, json("SOS", "1", "sos", 4000, ""));
        push(AppConstants.TEXT_MESSAGE_TYPE, "{\"msgSrc\":\"carol@acme\",\"msgDst\":\"alice@acme\",\"timestamp\":5}");
        assertEquals(1, count("dest='bob@acme' and message='to me'"));
        assertEquals(1, count("dest='2' and message='to group'"));
        assertEquals(1, count("dest='carol@acme' and message='mine'"));
        assertEquals(1, count("dest='SOS' and message='sos'"));
        // A push without msgContent is stored with an empty message.
        assertEquals(1, count("dest='carol@acme' and message=''"));
    }
}
