/*
 * Robolectric tests of the man-down and SOS features: arming, re-arming and stopping the countdown
 * from the screen, the tone and texts when it runs out, the held SOS button with a retried POST,
 * the alarm that starts or stops location reporting, the SMS template, and duration formatting.
 * Sms replaces SmsManager so texts are recorded in a static list instead of sent. Each test starts
 * from TestSupport.reset, and the server's side is checked through the lines
 * TestSupport.awaitServerLine waits for.
 */
package com.dalvilia.apps.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvilia.apps.talk.events.Timer;
import com.dalvilia.apps.talk.manddown.ManDownIntervalDao;
import com.dalvilia.apps.talk.manddown.ManDownSmsDestinationDao;
import com.dalvilia.apps.talk.messages.Position;
import com.dalvilia.apps.talk.screens.MainActivity;
import com.dalvilia.apps.talk.services.alarm.AlarmService;
import com.dalvilia.apps.talk.services.location.LocationService;
import com.dalvilia.apps.talk.services.manDown.ManDownAlerter;
import com.dalvilia.apps.talk.services.manDown.ManDownService;
import com.dalvilia.apps.talk.services.manDown.ManDownTimer;
import com.dalvilia.apps.talk.settings.ConfigKeys;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.storage.TalkRepository;
import com.dalvilia.apps.talk.storage.net.HttpClient;
import com.dalvilia.apps.talk.support.TextUtils;

import de.greenrobot.event.EventBus;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class ManDownTest {

    /** Keeps every text sent; the platform splits texts through a telephony service Robolectric lacks. */
    @Implements(SmsManager.class)
    public static class Sms extends ShadowSmsManager {
        /**
         * Each entry is the destination, a space and the joined parts; it is static, so setUp
         * clears it before every test.
         */
        static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected ArrayList<String> divideMessage(String text) {
            // One part holding the whole text, so a recorded entry always shows the body unsplit.
            return new ArrayList<String>(Collections.singletonList(text));
        }

        @Implementation
        protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
                ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> deliveryIntents) {
            sent.add(to + " " + String.join("", parts));
        }
    }

    /**
     * Expected text after the destination: the time as three two-digit fields and N/D for every
     * position value, since no fix is known in these flows.
     */
    private static final String SMS = " Man down: Alice Moreno did not answer at \\d\\d:\\d\\d:\\d\\d. Position N/D, N/D \\(accuracy N/D m\\)";
    private Application app;
    private MainActivity main;
    private TextView time;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        Sms.sent.clear();
        app = RuntimeEnvironment.getApplication();
    }

    private void openManDown() throws Exception {
        main = TestSupport.signIn("alice", "alice123").get();
        ((ListView) main.findViewById(R.id.menu_list)).performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        time = (TextView) main.findViewById(R.id.md_time);
    }

    /** Picks the first interval, 1 minute, and waits for the countdown. */
    private void arm() throws Exception {
        main.findViewById(R.id.md_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.awaitServerLine("MAN_DOWN alice@acme 60000");
        // A label starting 00:00:5 means 50 to 59 seconds are left, so the 60000 ms countdown has
        // begun.
        TestSupport.waitFor(() -> time.getText().toString().startsWith("00:00:5"), 10000);
    }

    private void awaitLabel(String text) throws Exception {
        TestSupport.waitFor(() -> time.getText().toString().equals(text), 10000);
    }

    private void awaitStopped(Class<?> service) throws Exception {
        TestSupport.waitFor(() -> {
            // getNextStoppedService consumes what it returns, so each poll looks at the next
            // stopped service until one of this class turns up.
            Intent stopped = shadowOf(app).getNextStoppedService();
            return stopped != null && stopped.getComponent().getClassName().equals(service.getName());
        }, 10000);
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward and runs what comes due, which drives the SOS
        // button's timed steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void armCountsDownThenSoundsAndTexts() throws Exception {
        openManDown();
        arm();
        Intent started = shadowOf(app).getNextStartedService();
        // The started intent runs through a real service instance, which must go to the foreground
        // with its own notification id.
        ManDownService service = Robolectric.buildService(ManDownService.class, started).create().startCommand(0, 1).get();
        assertEquals(ManDownService.NOTIFICATION_ID, shadowOf(service).getLastForegroundNotificationId());
        // Moving the deadline to now ends the countdown at once instead of after a minute.
        ManDownAlerter.INSTANCE.timer.deadline = System.currentTimeMillis();
        awaitLabel("SOS sent");
        assertTrue(ShadowToneGenerator.getPlayedTones().stream().anyMatch(tone -> tone.type() == 68));
        // Both stored destinations get the same body, in this order.
        assertTrue(Sms.sent.get(0), Sms.sent.get(0).matches("600111222" + SMS));
        assertTrue(Sms.sent.get(1), Sms.sent.get(1).matches("600333444" + SMS));
    }

    @Test
    public void buttonDisarmsTheRunningCountdown() throws Exception {
        openManDown();
        arm();
        // Eight seconds left brings the label down to 00:00:0, a point a fresh arm cannot show.
        ManDownAlerter.INSTANCE.timer.deadline = System.currentTimeMillis() + 8000;
        TestSupport.waitFor(() -> time.getText().toString().startsWith("00:00:0"), 10000);
        // Pressing the button while counting arms it again: the server gets the interval once more
        // and the label returns to 00:00:5.
        main.findViewById(R.id.md_button).performClick();
        TestSupport.awaitServerLine("MAN_DOWN alice@acme 60000");
        TestSupport.waitFor(() -> time.getText().toString().startsWith("00:00:5"), 10000);
        // Armed again while counting, the earlier countdown ends
        ManDownTimer first = ManDownAlerter.INSTANCE.timer;
        ManDownAlerter.INSTANCE.startAlert(60000, app);
        // The replaced timer's thread has up to five seconds to finish.
        TestSupport.waitFor(() -> !first.isAlive(), 5000);
        ManDownAlerter.INSTANCE.running = false;
    }

    @Test
    public void serviceKeepsTheDeviceAwakeWhileCountingAndLetsGoWhenStopped() {
        ServiceController<ManDownService> service = Robolectric.buildService(ManDownService.class).create();
        // No start command is needed: posting a Timer event on the default EventBus is what makes
        // the service take its wake lock.
        EventBus.getDefault().post(new Timer(120000, false));
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock != null && lock.isHeld());
        // Destroying the service must release that same lock.
        service.destroy();
        assertFalse(lock.isHeld());
    }

    @Test
    public void stopButtonCancels() throws Exception {
        openManDown();
        arm();
        main.findViewById(R.id.md_stop).performClick();
        // Stopping sends an interval of 0; then the label resets, the service stops and the stop
        // button hides.
        TestSupport.awaitServerLine("MAN_DOWN alice@acme 0");
        awaitLabel("Man-down timer off");
        awaitStopped(ManDownService.class);
        assertFalse(main.findViewById(R.id.md_stop).isShown());
    }

    @Test
    public void armingWithoutNetworkOrIntervalsToasts() throws Exception {
        openManDown();
        // Nothing listens on port 1, so arming fails with the network toast.
        TalkRepository.instance.client = new HttpClient("https://localhost:1", "");
        main.findViewById(R.id.md_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> "Network error, try again".equals(ShadowToast.getTextOfLatestToast()), 10000);
        // With the interval table emptied, the button toasts at once, and no service was started
        // in either case.
        new ManDownIntervalDao(app).db.delete("interval", null, null);
        main.findViewById(R.id.md_button).performClick();
        assertEquals("No man-down intervals available", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    private static void touch(Button button, int action) {
        // A one-pointer event at (1, 1) with the current event time; the action picks press,
        // release or cancel.
        button.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 1, 1, 0));
    }

    @Test
    public void holdingSosSendsItUntilTakenAndReleasingEarlyCancels() throws Exception {
        openManDown();
        Button sos = (Button) main.findViewById(R.id.sos_bt);
        // Two seconds into the hold the label counts down; letting go then and idling past the
        // rest restores the label with no text sent.
        touch(sos, MotionEvent.ACTION_DOWN);
        idle(2000);
        assertEquals("SOS in 1", sos.getText().toString());
        touch(sos, MotionEvent.ACTION_UP);
        idle(3000);
        assertEquals("Hold for SOS", sos.getText().toString());
        // A touch taken away, as by a scrolling parent, cancels as well
        touch(sos, MotionEvent.ACTION_DOWN);
        idle(2000);
        touch(sos, MotionEvent.ACTION_CANCEL);
        idle(3000);
        assertEquals("Hold for SOS", sos.getText().toString());
        assertTrue(Sms.sent.isEmpty());
        // The first POST meets a dead end; the task must try again
        TalkRepository repository = TalkRepository.instance;
        HttpClient server = repository.client;
        // A socket that accepts but never answers makes the first POST hang; once it connects, the
        // real client is put back and the socket closed, so only a retried POST reaches the
        // server.
        ServerSocket dead = new ServerSocket(0);
        // accept gives up after 20 s, so the test fails instead of hanging if nothing connects.
        dead.setSoTimeout(20000);
        repository.client = new HttpClient("https://localhost:" + dead.getLocalPort(), "");
        touch(sos, MotionEvent.ACTION_DOWN);
        // Four seconds of holding lets the countdown finish and the first POST start.
        idle(4000);
        Socket first = dead.accept();
        repository.client = server;
        dead.close();
        first.close();
        TestSupport.awaitServerLine("SOS alice@acme");
        TestSupport.waitFor(() -> sos.getText().toString().equals("SOS sent"), 10000);
        // One text for each of the two stored destinations.
        assertEquals(2, Sms.sent.size());
    }

    @Test
    public void alarmStartsLocationReportingOrStopsIt() throws Exception {
        TestSupport.signIn("alice", "alice123");
        // Granted before the alarm fires so location reporting can start.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Fires the first alarm that sign-in scheduled; it must start AlarmService.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).getScheduledAlarms().get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Intent alarm = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), alarm.getComponent().getClassName());
        Robolectric.buildService(AlarmService.class, alarm).create().startCommand(0, 1);
        // Polled because the next service may start after startCommand has returned.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedService() != null, 10000);
        Intent location = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), location.getComponent().getClassName());
        Robolectric.buildService(LocationService.class, location).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5);
        fix.setAccuracy(12.5f);
        // A GPS fix at latitude 40.5 with 12.5 m accuracy must reach the server in a LOCATION line
        // and also become the alerter's position.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        TestSupport.awaitServerLine("LOCATION alice@acme", "\"latitude\":40.5", "\"accuracy\":12.5");
        assertEquals(40.5, ManDownAlerter.INSTANCE.position.getLatitude(), 0);
        PreferenceStore.INSTANCE.setPositionEnabled(false);
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, LocationService.class);
        // With position reporting off and LocationService listed as running, a second run of
        // AlarmService must stop it.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        Robolectric.buildService(AlarmService.class, alarm).create().startCommand(0, 1);
        awaitStopped(LocationService.class);
    }

    @Test
    public void smsTextIsFilledWithOrWithoutAFix() throws Exception {
        PreferenceStore.INSTANCE.init(app);
        PreferenceStore.INSTANCE.putString(ConfigKeys.nameKey, "Ann");
        PreferenceStore.INSTANCE.putString(ConfigKeys.manDownSmsMessageKey, "%user% %date% %latitude%,%longitude% %accuracy%");
        ContentValues number = new ContentValues();
        // One destination row, inserted straight into the table the alerter reads.
        number.put("number", 600111222L);
        new ManDownSmsDestinationDao(app).db.insert("md_sms_destination", null, number);
        // The first send finds no position, so latitude, longitude and accuracy each become N/D;
        // the second uses the position set just before it.
        ManDownAlerter.INSTANCE.sendSms(app);
        Position position = new Position();
        position.setLatitude(40.5);
        position.setLongitude(-3.25);
        position.setAccuracy(12.5f);
        ManDownAlerter.INSTANCE.position = position;
        ManDownAlerter.INSTANCE.sendSms(app);
        assertTrue(Sms.sent.get(0), Sms.sent.get(0).matches("600111222 Ann \\d\\d:\\d\\d:\\d\\d N/D,N/D N/D"));
        assertTrue(Sms.sent.get(1), Sms.sent.get(1).matches("600111222 Ann \\d\\d:\\d\\d:\\d\\d 40.5,-3.25 12.5"));
    }

    @Test
    public void formatDurationDropsMillisAndKeepsHoursPast24() {
        // 59999 ms truncates to 59 s, 3725000 ms is 1 h 2 min 5 s, and 90000000 ms is 25 h, so
        // hours do not wrap at a day.
        assertEquals("00:00:59", TextUtils.formatDuration(59999));
        assertEquals("01:02:05", TextUtils.formatDuration(3725000));
        assertEquals("25:00:00", TextUtils.formatDuration(90000000));
    }
}
