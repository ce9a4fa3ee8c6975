/*
 * Runs the signed-in app against the talk server at the stored address under Robolectric, and
 * checks screen text, button drawables, toasts, tones and PttState as push-to-talk, presence and
 * signal messages flow. Most tests sign in as alice and start PTTService the way the system would.
 * Those needing a second talker add Other, a real WebSocket client whose UDP endpoint the server
 * knows, so floor grants, voice turns and Opus audio travel for real. Results that arrive later
 * are polled with TestSupport.waitFor, and server log lines with awaitServerLine. setUp resets
 * shared state; tearDown closes the second talker and stops the service, so each test starts
 * disconnected.
 */
package com.dalvilia.apps.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvilia.apps.talk.client.ClientDao;
import com.dalvilia.apps.talk.events.Models;
import com.dalvilia.apps.talk.group.GroupDao;
import com.dalvilia.apps.talk.message.MessageDao;
import com.dalvilia.apps.talk.messages.Status;
import com.dalvilia.apps.talk.messages.VoiceMessage;
import com.dalvilia.apps.talk.screens.MainActivity;
import com.dalvilia.apps.talk.services.ptt.PTTService;
import com.dalvilia.apps.talk.services.ptt.PttState;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.storage.TalkRepository;
import com.dalvilia.apps.talk.storage.net.PttSocket;
import com.dalvilia.apps.talk.support.TlsContextFactory;
import com.google.gson.Gson;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;
import org.sipdroid.codecs.Opus;

@RunWith(RobolectricTestRunner.class)
public class PttTest {

    /**
     * Robolectric's application; its shadow gives the intents of started services, and its
     * ActivityManager shadow lists running services.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can hand the activity's lifecycle to TestSupport.postThenPause; main is the
     * activity whose views the helpers read.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set by turnOn. tearDown destroys it only while PttState still reports the service running,
     * so a test that destroyed it itself is not destroyed twice.
     */
    private ServiceController<PTTService> service;
    /**
     * Null unless a test connects a second talker.
     */
    private Other other;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void tearDown() throws Exception {
        if (other != null) {
            other.closeBlocking();
        }
        // Waiting for the server's DISCONNECTED line means alice's session is gone before the next
        // test signs in again.
        if (service != null && PttState.INSTANCE.running) {
            service.destroy();
            TestSupport.awaitServerLine("DISCONNECTED alice@acme");
        }
    }

    /** The other talker: a socket client with its UDP endpoint made known to the server. */
    static final class Other extends WebSocketClient {
        /**
         * Synchronized because onMessage runs on the client's own thread while the test thread
         * polls the list.
         */
        final List<String> inbox = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Bound to a free local port; the server learns this port from the datagram sent in the
         * constructor.
         */
        final DatagramSocket udp = new DatagramSocket();

        Other(String user) throws Exception {
            super(new URI("wss://" + PreferenceStore.INSTANCE.getServer() + ":" + AppConstants.DEFAULT_PORT + "/messages"),
                    new Draft_17(), Collections.singletonMap("Authorization", "Basic " + Base64.getEncoder()
                            .encodeToString((user + "@acme:" + user + "123").getBytes())), 0);
            // The TLS socket must be set before connectBlocking, so the handshake runs over TLS.
            setSocket(TlsContextFactory.createTlsContext().getSocketFactory().createSocket());
            connectBlocking();
            // Waiting for any reply shows the server has accepted the session before the UDP
            // endpoint is announced.
            send("{ get_config=1 }");
            TestSupport.waitFor(() -> !inbox.isEmpty(), 10000);
            // Any datagram will do; the server logs ENDPOINT once it has the sender's address and
            // port.
            udp(new byte[2]);
            TestSupport.awaitServerLine("ENDPOINT " + user + "@acme");
        }

        /**
         * Sends to the server host on the same port number the WebSocket uses.
         */
        void udp(byte[] data) throws Exception {
            udp.send(new DatagramPacket(data, data.length, InetAddress.getByName(PreferenceStore.INSTANCE.getServer()),
                    AppConstants.DEFAULT_PORT));
        }

        /**
         * Channel is a group id such as "2" (shown as Dispatch) or a user such as "alice@acme" for
         * a personal turn; start true opens the turn and false ends it.
         */
        void talk(String channel, boolean start) {
            VoiceMessage voice = new VoiceMessage(1, channel);
            voice.setStart(start);
            send(new Gson().toJson(voice));
        }

        public void onOpen(ServerHandshake handshake) {
        }

        public void onMessage(String message) {
            inbox.add(message);
        }

        public void onClose(int code, String reason, boolean remote) {
            // Closing the WebSocket also frees the UDP socket, so closeBlocking in tearDown
            // releases both.
            udp.close();
        }

        public void onError(Exception e) {
        }
    }

    /** Counts the non-silent samples the app writes to its AudioTrack. */
    @Implements(AudioTrack.class)
    public static class Track extends ShadowAudioTrack {
        /**
         * Volatile because the app's audio thread writes it while the test thread reads it.
         */
        static volatile int sound;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // Counts the non-zero samples in data[offset, offset + size) and reports the whole
            // write as done. For example, a write holding the tone adds the count of its non-zero
            // samples.
            for (int i = offset; i < offset + size; i++) {
                sound += data[i] != 0 ? 1 : 0;
            }
            return size;
        }
    }

    /**
     * One 160-sample frame of a sine wave with a 20-sample period and amplitude 8000: i = 5 gives
     * 8000, and i = 0, 10, 20 and so on give 0, so most but not all samples are non-zero.
     */
    private static short[] tone() {
        short[] frame = new short[160];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (short) (8000 * Math.sin(i * Math.PI / 10));
        }
        return frame;
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the view's background drawable was inflated from, so tests can
     * compare it with R.drawable ids.
     */
    private int look(int id) {
        return shadowOf(main.findViewById(id).getBackground()).getCreatedFromResId();
    }

    /**
     * Builds a single event at (0, 0) with zero times and meta state, which is enough for the
     * buttons' touch listeners to see the action.
     */
    private void touch(int id, int action) {
        main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * Sets what ActivityManager reports as running: PTTService alone when on, or nothing.
     */
    private void running(boolean on) {
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, PTTService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(on ? Collections.singletonList(info) : new ArrayList<ActivityManager.RunningServiceInfo>());
    }

    private void start() throws Exception {
        controller = TestSupport.signIn("alice", "alice123");
        main = controller.get();
        turnOn();
    }

    /** Taps the status button and runs PTTService as the system would, listing it as running. */
    private void turnOn() throws Exception {
        main.findViewById(R.id.status_bt).performClick();
        // The click only asks to start the service; Robolectric records that intent without
        // running the service, so it is built and created here with that intent.
        Intent intent = shadowOf(app).getNextStartedService();
        running(true);
        service = Robolectric.buildService(PTTService.class, intent).create();
        // The long wait covers the TLS connect and configuration exchange.
        TestSupport.waitFor(() -> text(R.id.infoMessage).equals("PTT is on"), 20000);
        TestSupport.awaitServerLine("ENDPOINT alice@acme");
    }

    /** Lets the drawer's slide run to its end, as the frames drawn meanwhile would. */
    private static void settle(DrawerLayout layout) {
        // Runs one second of queued main-looper work; computeScroll then moves the drawer to where
        // its scroller ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        layout.computeScroll();
    }

    private List<String> drawer() {
        ListView list = (ListView) main.findViewById(R.id.right_drawer);
        List<String> names = new ArrayList<String>();
        // Passing a null convertView makes the adapter build a fresh row for each position, so
        // each name is read from its own view.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    @Test
    public void statusButtonStartsAndStopsTheService() throws Exception {
        // start leaves the service connected, so the second click below is the one that stops it.
        start();
        assertTrue(PttState.INSTANCE.connected);
        assertEquals(View.GONE, main.findViewById(R.id.topBar).getVisibility());
        assertEquals(R.drawable.circle_bt_on, look(R.id.status_bt));
        main.findViewById(R.id.status_bt).performClick();
        assertEquals("Stopping the PTT service\u2026", text(R.id.infoMessage));
        // The service is no longer listed as running before it is destroyed, as the system would
        // report it.
        running(false);
        service.destroy();
        TestSupport.waitFor(() -> text(R.id.infoMessage).equals("PTT is off"), 10000);
        assertEquals(R.drawable.circle_bt_off, look(R.id.status_bt));
        TestSupport.awaitServerLine("DISCONNECTED alice@acme");
        DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The drawer is checked only after its slide has settled.
        settle(layout);
        assertFalse(layout.isDrawerVisible(Gravity.RIGHT));
    }

    @Test
    public void drawerListsGroupsThenOnlineClientsAndStatusUpdatesThePresence() throws Exception {
        start();
        // Groups come first, then clients; Bob is listed before Carol while neither has come
        // online.
        assertEquals(Arrays.asList("Dispatch", "Patrol", "Bob Tanaka", "Carol Diaz"), drawer());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.groups_options).isVisible());
        shadowOf(main).clickMenuItem(R.id.groups_options);
        final DrawerLayout layout = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        settle(layout);
        assertTrue(layout.isDrawerVisible(Gravity.RIGHT));
        ListView list = (ListView) main.findViewById(R.id.right_drawer);
        // Position 3 is Carol Diaz in the order asserted above.
        list.performItemClick(list.getAdapter().getView(3, null, list), 3, 3);
        settle(layout);
        assertFalse(layout.isDrawerVisible(Gravity.RIGHT));
        assertEquals("Carol Diaz", text(R.id.channelName));
        assertEquals("carol@acme", PttState.INSTANCE.channel);
        // Carol's presence shows off because she has not connected yet.
        assertEquals(R.drawable.circle_bt_off, look(R.id.status));
        // Her connecting turns her presence on and moves her ahead of Bob in the drawer.
        other = new Other("carol");
        TestSupport.waitFor(() -> look(R.id.status) == R.drawable.circle_bt_on_normal, 10000);
        assertEquals(Arrays.asList("Dispatch", "Patrol", "Carol Diaz", "Bob Tanaka"), drawer());
        // Posts a parsed Status marking bob offline and hands it to TestSupport together with the
        // controller.
        TestSupport.postThenPause(controller, new Gson().fromJson("{\"username\":\"bob@acme\",\"online\":false}", Status.class));
    }

    @Test
    public void withoutAnAccountConnectingGivesUp() throws Exception {
        // Preferences are loaded but nobody signs in, so there is no account to connect with.
        PreferenceStore.INSTANCE.init(app);
        // get() without create() leaves onCreate unrun, and connect is called on its own.
        final PTTService ptt = Robolectric.buildService(PTTService.class).get();
        final Method connect = PTTService.class.getDeclaredMethod("connect");
        connect.setAccessible(true);
        // On a thread of its own, as a reconnect runs, so that a loop that never ends can be seen
        Thread thread = new Thread(() -> {
            try {
                connect.invoke(ptt);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // A daemon thread cannot keep the JVM alive if connect loops.
        thread.setDaemon(true);
        thread.start();
        thread.join(5000);
        // The thread must have ended within five seconds, and no socket client may be left behind.
        assertFalse(thread.isAlive());
        assertNull(ptt.socketClient);
    }

    @Test
    public void pressAsksTheFloorGrantSendsOpusByUdpReleaseStops() throws Exception {
        // Each read blocks 20 ms and returns tone samples, so the recorder produces steady
        // non-silent audio.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                }
                System.arraycopy(tone(), 0, data, offset, size);
                return size;
            }
        });
        start();
        // Bob online gives Dispatch a listener; noChannelAndEmptyGroupGiveTheirToneAndToast shows
        // the press ending with "Nobody is listening" when no client is listed.
        other = new Other("bob");
        touch(R.id.pttButton, MotionEvent.ACTION_DOWN);
        // The "trying" drawable shows at once, before the server grants the floor.
        assertEquals(R.drawable.ptt_bt_in_try, look(R.id.pttButton));
        TestSupport.waitFor(() -> text(R.id.infoMessage).equals("Talking on Dispatch"), 10000);
        assertEquals(R.drawable.ptt_bt_in_on, look(R.id.pttButton));
        // Bob's UDP socket receives the first audio datagram relayed by the server, waiting up to
        // ten seconds.
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        other.udp.setSoTimeout(10000);
        other.udp.receive(packet);
        Opus opus = new Opus();
        opus.c();
        short[] pcm = new short[160];
        // The datagram must decode as Opus into a full 160-sample frame.
        assertEquals(160, opus.decode(packet.getData(), pcm, packet.getLength()));
        touch(R.id.pttButton, MotionEvent.ACTION_UP);
        TestSupport.waitFor(() -> look(R.id.pttButton) == R.drawable.ptt_bt_in && !PttState.INSTANCE.talking, 10000);
        assertEquals("PTT is on", text(R.id.infoMessage));
        // The release must reach the server as a voice message with start false.
        TestSupport.awaitServerLine("SOCKET alice@acme", "\"start\":false");
        // The player thread must end once the turn is over.
        TestSupport.waitFor(() -> !PttState.INSTANCE.service.audioPlayer.playerThread.isAlive(), 5000);
        // A tap released before the grant gives the floor back too
        touch(R.id.pttButton, MotionEvent.ACTION_DOWN);
        touch(R.id.pttButton, MotionEvent.ACTION_UP);
        TestSupport.awaitServerLine("SOCKET alice@acme", "\"start\":false");
        TestSupport.waitFor(() -> !PttState.INSTANCE.tryTalking && !PttState.INSTANCE.talking, 10000);
    }

    @Test
    public void floorIsAskedForBeforeTheRequestGoesOutAndNotWhenItFails() throws Exception {
        start();
        // The service's socket is swapped for one that never connected, and the real one is put
        // back in finally.
        PTTService ptt = PttState.INSTANCE.service;
        PttSocket real = ptt.socketClient;
        final PttSocket quick = new PttSocket(ptt, new URI("wss://localhost/messages"), Collections.<String, String>emptyMap());
        ptt.socketClient = quick;
        try {
            // Not connected: the send fails
            assertFalse(ptt.startTalking("2"));
            assertFalse(PttState.INSTANCE.tryTalking);
            // The server's grant handled before the send returns, as a quick answer may be
            Field engine = WebSocketClient.class.getDeclaredField("engine");
            engine.setAccessible(true);
            engine.set(quick, new WebSocketImpl(quick, new Draft_17()) {
                @Override
                public void send(String text) {
                    quick.onMessage("{\"status\":1}");
                }
            });
            // The grant only takes effect because tryTalking was set before the send; a grant that
            // nobody asked for leaves talking false, as socketDispatchesEachMessageType shows.
            assertTrue(ptt.startTalking("2"));
            assertTrue(PttState.INSTANCE.talking && ptt.audioPlayer.playing);
        } finally {
            ptt.socketClient = real;
            // Stops the audio the grant started, so no player thread outlives the test.
            ptt.audioPlayer.stop();
        }
    }

    @Test
    public void noChannelAndEmptyGroupGiveTheirToneAndToast() throws Exception {
        main = TestSupport.signIn("alice", "alice123").get();
        // Emptying the groups and clients tables leaves no channel to select.
        new GroupDao(main).db.delete("groups", null, null);
        new ClientDao(main).db.delete("client", null, null);
        turnOn();
        touch(R.id.pttButton, MotionEvent.ACTION_DOWN);
        // A press with no channel gives this toast.
        assertEquals("Select a channel first", ShadowToast.getTextOfLatestToast());
        // A group push brings the groups, as GcmIntentService does
        TalkRepository.instance.syncGroups(main);
        EventBus.getDefault().post(new Models());
        TestSupport.waitFor(() -> "Dispatch".equals(text(R.id.channelName)), 5000);
        touch(R.id.pttButton, MotionEvent.ACTION_DOWN);
        // With no clients, the press ends in this toast after the server answers.
        TestSupport.waitFor(() -> "Nobody is listening on Dispatch".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // The last tone played must be of type 26.
        assertEquals(26, ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type());
        touch(R.id.pttButton, MotionEvent.ACTION_UP);
        // On release the button returns to idle and the floor is no longer requested.
        assertEquals(R.drawable.ptt_bt_in, look(R.id.pttButton));
        assertFalse(PttState.INSTANCE.tryTalking);
    }

    @Test
    @Config(shadows = Track.class)
    public void anotherTalkerIsShownAndPlayed() throws Exception {
        start();
        other = new Other("bob");
        // Channel "2" is the Dispatch group, so the turn shows under that name.
        other.talk("2", true);
        TestSupport.waitFor(() -> text(R.id.infoMessage).equals("Bob Tanaka is talking on Dispatch"), 10000);
        assertEquals(R.drawable.ptt_bt_in_on, look(R.id.pttButton));
        Opus opus = new Opus();
        opus.c();
        // 28 bytes is the datagram size RulesTest checks an Opus frame against.
        final byte[] frame = new byte[28];
        final int size = opus.encode(tone(), 0, frame, 160);
        Track.sound = 0;
        // The condition sends one more datagram each time it is checked, until the shadow track
        // has counted non-silent samples.
        TestSupport.waitFor(() -> {
            other.udp(Arrays.copyOf(frame, size));
            return Track.sound > 0;
        }, 10000);
        other.talk("2", false);
        TestSupport.waitFor(() -> text(R.id.infoMessage).equals("PTT is on"), 10000);
        // A turn addressed to alice herself is shown as personal, and the channel switches to the
        // talker.
        other.talk("alice@acme", true);
        TestSupport.waitFor(() -> text(R.id.infoMessage).equals("Bob Tanaka is talking to you"), 10000);
        assertEquals("Bob Tanaka", text(R.id.channelName));
    }

    @Test
    public void signalIsSentStoredAndToasted() throws Exception {
        start();
        // The signal goes to the current channel, group "2", named Dispatch.
        touch(R.id.signal_bt, MotionEvent.ACTION_DOWN);
        TestSupport.waitFor(() -> "Signal sent to Dispatch".equals(ShadowToast.getTextOfLatestToast()), 10000);
        String line = TestSupport.awaitServerLine("MESSAGE alice@acme");
        // The server's MESSAGE line must name destination "2" and carry the signal flag.
        assertTrue(line, line.contains("\"msgDst\":\"2\"") && line.contains("\"signal\":true"));
        // Exactly one signal row for "2", stored as already read.
        android.database.Cursor cursor = new MessageDao(main).db
                .rawQuery("select count(*) from message where dest='2' and signal=1 and read=1", null);
        cursor.moveToFirst();
        assertEquals(1, cursor.getInt(0));
        // The server no longer takes the password
        TalkRepository.instance.connect("alice@acme", "changed");
        // The same press now gives the failure toast.
        touch(R.id.signal_bt, MotionEvent.ACTION_DOWN);
        TestSupport.waitFor(() -> "Cannot send the signal".equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void socketDispatchesEachMessageType() throws Exception {
        start();
        PttSocket socket = PttState.INSTANCE.service.socketClient;
        // A Status alone moves Carol ahead of Bob, without any real client connecting.
        socket.onMessage("{\"username\":\"carol@acme\",\"online\":true}");
        assertEquals(Arrays.asList("Dispatch", "Patrol", "Carol Diaz", "Bob Tanaka"), drawer());
        // A voice message whose group is alice's own name is a personal turn; with audio it sets
        // receiving and the channel to the sender.
        socket.onMessage("{\"group\":\"alice@acme\",\"sender\":\"bob@acme\",\"senderName\":\"Bob Tanaka\",\"start\":true,\"sendingAudio\":true}");
        assertTrue(PttState.INSTANCE.personal && PttState.INSTANCE.receiving);
        assertEquals("bob@acme", PttState.INSTANCE.channel);
        assertEquals("Bob Tanaka is talking to you", text(R.id.infoMessage));
        // The matching stop clears both flags and restores the idle text.
        socket.onMessage("{\"group\":\"alice@acme\",\"sender\":\"bob@acme\",\"start\":false,\"sendingAudio\":true}");
        assertFalse(PttState.INSTANCE.personal || PttState.INSTANCE.receiving);
        assertEquals("PTT is on", text(R.id.infoMessage));
        // A turn without audio
        socket.onMessage("{\"group\":\"1\",\"sender\":\"bob@acme\",\"start\":true,\"sendingAudio\":false}");
        // The no-audio icon shows, and receiving stays false.
        assertEquals(View.VISIBLE, main.findViewById(R.id.noAudioPTTIcon).getVisibility());
        assertFalse(PttState.INSTANCE.receiving);
        // Refused while asking for the floor, then a grant no longer asked for
        PttState.INSTANCE.tryTalking = true;
        // The channel is still bob@acme from the personal turn, which is why the toast names Bob
        // Tanaka.
        socket.onMessage("{\"status\":-1}");
        assertFalse(PttState.INSTANCE.tryTalking || PttState.INSTANCE.talking);
        assertEquals("Cannot talk on Bob Tanaka now", ShadowToast.getTextOfLatestToast());
        // With no floor requested, a grant leaves talking false; the last tone played must be of
        // type 27.
        socket.onMessage("{\"status\":1}");
        assertFalse(PttState.INSTANCE.talking);
        assertEquals(27, ShadowToneGenerator.getPlayedTones().get(ShadowToneGenerator.getPlayedTones().size() - 1).type());
        // A repeated grant lets the earlier grant's wake lock go
        PttState.INSTANCE.tryTalking = true;
        socket.onMessage("{\"status\":1}");
        // The wake lock taken for this grant is kept, so it can be checked after the next grant.
        PowerManager.WakeLock first = PttState.INSTANCE.service.wakeLock;
        Thread recorder = PttState.INSTANCE.service.audioPlayer.playerThread;
        // Stopping the player and joining its thread ends the first turn's audio before the
        // repeated grant.
        PttState.INSTANCE.service.audioPlayer.stop();
        recorder.join(5000);
        socket.onMessage("{\"status\":1}");
        // The repeated grant must have released the wake lock taken by the earlier grant.
        assertFalse(first.isHeld());
        // The turn on group "1" can still be stopped after the repeated grant.
        assertTrue(PttState.INSTANCE.service.stopTalking("1"));
    }
}
