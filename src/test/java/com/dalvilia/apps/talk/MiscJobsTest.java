/*
 * Robolectric tests of jobs around the main screen: pushes delivered as GCM broadcasts, the PTT
 * log list and its drawer badge, settings that other code reads, user, group, reset and config
 * pushes updating the drawer and the user's name, the exit button, and the client and group DAOs
 * with AvatarCache's fallbacks. Each test starts from TestSupport.reset, and most sign in first.
 * Helpers turn list rows into text so a whole list can be compared with one string.
 */
package com.dalvilia.apps.talk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvilia.apps.talk.audio.AudioPlayer;
import com.dalvilia.apps.talk.client.ClientDao;
import com.dalvilia.apps.talk.domain.Client;
import com.dalvilia.apps.talk.domain.Group;
import com.dalvilia.apps.talk.events.Models;
import com.dalvilia.apps.talk.group.GroupDao;
import com.dalvilia.apps.talk.screens.MainActivity;
import com.dalvilia.apps.talk.services.gcm.GcmIntentService;
import com.dalvilia.apps.talk.services.ptt.PTTService;
import com.dalvilia.apps.talk.settings.ConfigKeys;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.ui.AvatarCache;
import com.dalvilia.apps.talk.ui.plugins.InitialsDrawable;

import java.lang.reflect.Field;
import java.util.GregorianCalendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MiscJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Delivers a push as the server would and runs the service the receiver starts. */
    private void push(String key, String value) throws Exception {
        // A broadcast with the push action reaches the receiver, which starts GcmIntentService;
        // the service is then built from that started intent.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra(key, value));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<GcmIntentService> s = Robolectric.buildService(GcmIntentService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits until the service stops itself, then idles so results posted to the main thread
        // reach the screen.
        TestSupport.waitFor(() -> shadowOf(s.get()).isStoppedBySelf(), 20000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ListView open(MainActivity main, int position, int list) {
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, position, position);
        // Idling commits the fragment transaction so the list can be found in the fragment placed
        // in content_frame.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = main.getFragmentManager().findFragmentById(R.id.content_frame);
        return (ListView) f.getView().findViewById(list);
    }

    private static String names(MainActivity main) {
        ListView list = main.findViewById(R.id.right_drawer);
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s += row(list, i);
        }
        return s;
    }

    private static String row(ListView list, int i) {
        View v = list.getAdapter().getView(i, null, list);
        String s = "";
        for (int id : new int[] {R.id.title, R.id.name, R.id.date, R.id.counter}) {
            TextView t = v.findViewById(id);
            // Absent or hidden fields add nothing, so a cleared badge gives "PTT logs " with no
            // count.
            s += t == null || t.getVisibility() != View.VISIBLE ? "" : t.getText() + " ";
        }
        ImageView type = v.findViewById(R.id.icon_type);
        // Log rows end with true when the direction icon is the outgoing one; rows without that
        // icon end with nothing.
        return s + (type == null ? "" : shadowOf(type.getDrawable()).getCreatedFromResId() == R.drawable.log_outgoing);
    }

    @Test
    public void logsListNewestTalksClearBadgeAndRemove() throws Exception {
        ActivityController<MainActivity> controller = TestSupport.signIn("alice", "alice123");
        MainActivity main = controller.get();
        long t = new GregorianCalendar(2024, 2, 24, 14, 5).getTimeInMillis();
        for (int i = 0; i < 50; i++) {
            // Fifty talks from another user to group 1, one second apart.
            push("talk", "{msgSrc:'bob@acme',msgDst:'1',talk:true,timestamp:" + (t + i * 1000) + "}");
        }
        ListView menu = main.findViewById(R.id.menu_list);
        // The fourth drawer entry counts all 50 unseen talks, and opening the log list clears the
        // count.
        assertEquals("PTT logs 50 ", row(menu, 3));
        ListView logs = open(main, 3, R.id.log_list);
        assertEquals("PTT logs ", row(menu, 3));
        // The user's own talk a minute later still leaves 50 rows, newest first: it is on top and
        // marked outgoing, and the last row is another user's talk from the first minute.
        push("talk", "{msgSrc:'alice@acme',msgDst:'1',talk:true,timestamp:" + (t + 60000) + "}");
        assertEquals(50, logs.getAdapter().getCount());
        assertEquals("Patrol Alice Moreno 14:06 24/03/24 true", row(logs, 0));
        assertEquals("Patrol Bob Tanaka 14:05 24/03/24 false", row(logs, 49));
        // The remove_logs menu item empties the list the adapter shows.
        shadowOf(main).clickMenuItem(R.id.remove_logs);
        assertEquals(0, logs.getAdapter().getCount());
        TestSupport.postThenPause(controller, new Models());
    }

    @Test
    public void settingsChangeWhatReadsThem() throws Exception {
        MainActivity main = TestSupport.signIn("alice", "alice123").get();
        ListView prefs = open(main, 4, android.R.id.list);
        // Clicking the first four preferences flips them; playback on the ring stream, channel
        // auto-select and turn_screen_on are read back below.
        for (int i = 0; i < 4; i++) {
            prefs.performItemClick(null, i, i);
        }
        assertEquals(AudioManager.STREAM_RING, new AudioPlayer(null, app).track.getAudioAttributes().getVolumeControlStream());
        assertTrue(PreferenceStore.INSTANCE.isAutoSelectChannel());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("turn_screen_on", false));
        PreferenceStore.INSTANCE.setPositionEnabled(false);
        // A signal message push must start PTTService and turn position reporting back on.
        push("message", "{msgSrc:'bob@acme',msgDst:'alice@acme',signal:true}");
        assertEquals(PTTService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(PreferenceStore.INSTANCE.isPositionEnabled());
    }

    @Test
    public void pushedUserAndGroupControlsRefreshTheScreen() throws Exception {
        MainActivity main = TestSupport.signIn("alice", "alice123").get();
        open(main, 1, R.id.messages_list);
        // Changes the local tables behind the screen: one user deleted, one added, one group
        // deleted, one added.
        ClientDao clients = new ClientDao(app);
        clients.deleteClient("bob@acme");
        Client dave = new Client();
        dave.setUsername("dave@acme");
        dave.setName("Dave");
        clients.insertClient(dave);
        GroupDao groups = new GroupDao(app);
        groups.deleteGroup(2);
        Group night = new Group();
        night.setId(9);
        night.setName("Night");
        night.setColor("#000000");
        groups.insertGroup(night);
        // A user push makes the local row match the server: the deleted user comes back and the
        // one added only locally goes.
        push("user", "{username:'bob@acme'}");
        push("user", "{username:'dave@acme'}");
        assertEquals("Night Patrol Bob Tanaka Carol Diaz ", names(main));
        // Group pushes do the same: group 2 is restored and the locally added group 9 is removed.
        push("group", "{groupId:2}");
        push("group", "{groupId:9}");
        assertEquals("Dispatch Patrol Bob Tanaka Carol Diaz ", names(main));
        clients.deleteClient("bob@acme");
        groups.deleteGroup(2);
        // An id of -1 resyncs every user or every group, bringing back the rows just deleted.
        push("user", "{username:'-1'}");
        push("group", "{groupId:-1}");
        assertEquals("Dispatch Patrol Bob Tanaka Carol Diaz ", names(main));
        clients.deleteClient("carol@acme");
        groups.deleteGroup(1);
        PreferenceStore.INSTANCE.putString(ConfigKeys.nameKey, "x");
        // A reset push restores the deleted user and group and the changed name as well.
        push("reset", "1");
        assertEquals("Dispatch Patrol Bob Tanaka Carol Diaz ", names(main));
        assertEquals("Alice Moreno", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void configPushResyncsAndAsksForAccountOn401() throws Exception {
        MainActivity main = TestSupport.signIn("alice", "alice123").get();
        PreferenceStore.INSTANCE.putString(ConfigKeys.nameKey, "x");
        // A config push resyncs the profile, so the name set to x goes back to the server's value.
        push("config", "1");
        assertEquals("Alice Moreno", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        AccountManager accounts = AccountManager.get(app);
        accounts.setPassword(accounts.getAccountsByType(TestSupport.ACCOUNT_TYPE)[0], "changed");
        // With the stored password changed, the next config push is refused and the signed-in
        // username is cleared.
        push("config", "1");
        assertEquals("", PreferenceStore.INSTANCE.getUsername());
        // A new account of the app's type then makes the main screen finish and start MainActivity
        // again.
        shadowOf(accounts).addAccount(new Account("bob@acme", TestSupport.ACCOUNT_TYPE));
        TestSupport.waitFor(() -> main.isFinishing(), 5000);
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exitTurnsPositionOffStopsPttAndEndsProcess() throws Exception {
        MainActivity main = TestSupport.signIn("alice", "alice123").get();
        assertTrue(PreferenceStore.INSTANCE.isPositionEnabled());
        // Exit turns position reporting off, stops PTTService and kills the app's process.
        main.findViewById(R.id.exit_bt).performClick();
        assertFalse(PreferenceStore.INSTANCE.isPositionEnabled());
        assertEquals(PTTService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void daoReadsAndAvatarFallbacks() throws Exception {
        PreferenceStore.INSTANCE.init(app);
        AvatarCache.instance.init(app);
        ClientDao clients = AvatarCache.instance.clientRepository;
        String[] names = {"Zoe", "Bob", "Al"};
        for (int i = 0; i < 3; i++) {
            Client c = new Client();
            c.setUsername(names[i] + "@acme");
            c.setName(names[i]);
            c.setOnline(i == 0);
            clients.insertClient(c);
        }
        // Clients come back sorted by name, and getClientsByOnline puts online ones first.
        assertEquals("Al", clients.getAllClients().get(0).getName());
        assertEquals("Zoe", clients.getClientsByOnline().get(0).getName());
        // Finds the inserted client with its stored offline flag, while an unknown username gives
        // null.
        assertFalse(clients.findClient("Bob@acme").isOnline());
        assertNull(clients.findClient("x@acme"));
        GroupDao groups = AvatarCache.instance.groupRepository;
        Group g = new Group();
        g.setId(4);
        g.setName("Night Shift");
        g.setColor("#1e88e5");
        groups.insertGroup(g);
        assertEquals("Night Shift", groups.getAllGroups().get(0).getName());
        assertNull(groups.findGroup(5));
        // getName falls back to the key itself for an unknown user or group id, and gives the
        // group's name for a known id.
        assertEquals("x@acme 5 Night Shift", AvatarCache.instance.getName("x@acme") + " "
                + AvatarCache.instance.getName("5") + " " + AvatarCache.instance.getName("4"));
        InitialsDrawable d = (InitialsDrawable) AvatarCache.instance.getDrawable("4");
        // The private fields are read by reflection: a two-word group name gives "NS" initials,
        // and the circle takes the group's colour with full alpha.
        Field text = InitialsDrawable.class.getDeclaredField("text"), paint = InitialsDrawable.class.getDeclaredField("circlePaint");
        text.setAccessible(true);
        paint.setAccessible(true);
        assertEquals("NS", text.get(d));
        assertEquals(0xff1e88e5, ((android.graphics.Paint) paint.get(d)).getColor());
        // An unknown user gives no drawable.
        assertNull(AvatarCache.instance.getDrawable("x@acme"));
    }
}
