package com.dalvilia.apps.talk;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;

import com.dalvilia.apps.talk.screens.AuthenticatorActivity;
import com.dalvilia.apps.talk.screens.MainActivity;
import com.dalvilia.apps.talk.services.authentication.AuthenticationService;
import com.dalvilia.apps.talk.services.manDown.ManDownAlerter;
import com.dalvilia.apps.talk.services.ptt.PttState;
import com.dalvilia.apps.talk.settings.PreferenceStore;
import com.dalvilia.apps.talk.storage.TalkRepository;
import com.dalvilia.apps.talk.ui.AvatarCache;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * What the tests share: the server stand-in in its own process, the part of the system that
 * Robolectric leaves out (the account manager starting the authenticator), waiting on background
 * work, and a clean slate for the app's singletons, which outlive a test in Robolectric's sandbox.
 */
public final class TestSupport {

    /**
     * This one type is used to register the authenticator in reset and to look up accounts. The
     * app has to use the same type.
     */
    public static final String ACCOUNT_TYPE = "com.dalvilia.talk";
    /**
     * Guarded by its own lock, because the reader thread appends while tests scan and remove.
     */
    private static final List<String> serverLines = new ArrayList<String>();
    private static Process server;

    /**
     * Starts the server stand-in once for the whole run and waits until it listens.
     */
    public static synchronized void startServer() throws Exception {
        // There is one server process per JVM, and later calls return at once. The method being
        // synchronized keeps two callers from starting two processes.
        if (server != null) {
            return;
        }
        String target = new File("target").getAbsolutePath();
        // The server runs with the tests' own class path, taken from Surefire when present. The
        // key store under target gives it the certificate for HTTPS.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Djavax.net.ssl.keyStore=" + target + "/talk-server.p12",
                "-Djavax.net.ssl.keyStorePassword=changeit", "talkserver.TalkServer");
        // The error stream is merged into output so that one reader drains both and a full pipe
        // cannot stall the server.
        builder.redirectErrorStream(true);
        server = builder.start();
        final Process process = server;
        // The child process is destroyed when the JVM exits, so no server is left holding the
        // port.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                process.destroy();
            }
        });
        final BufferedReader reader = new BufferedReader(new InputStreamReader(server.getInputStream()));
        Thread readerThread = new Thread() {
            @Override
            public void run() {
                try {
                    for (String line; (line = reader.readLine()) != null; ) {
                        System.out.println("[server] " + line);
                        synchronized (serverLines) {
                            serverLines.add(line);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // As a daemon, a reader blocked on output does not keep the JVM alive.
        readerThread.setDaemon(true);
        readerThread.start();
        // Blocks for up to 20 seconds until the server prints READY.
        awaitServerLine("READY");
    }

    /**
     * Waits for a line of the server's output that contains every part, and returns it.
     */
    public static String awaitServerLine(final String... parts) throws Exception {
        // An array, so the anonymous Callable can hand the matched line back.
        final String[] found = new String[1];
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (serverLines) {
                    for (String line : serverLines) {
                        boolean all = true;
                        for (String part : parts) {
                            all &= line.contains(part);
                        }
                        if (all) {
                            found[0] = line;
                            // Each matched line is consumed, so a later wait for the same text
                            // needs a new line. Removing during iteration works only because the
                            // loop returns right after.
                            serverLines.remove(line);
                            return true;
                        }
                    }
                }
                return false;
            }
        }, 20000);
        return found[0];
    }

    /**
     * Runs the main looper until the condition holds, so that background tasks can post back.
     */
    public static void waitFor(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Only the main thread may idle the main looper. From any other thread the condition
            // is just polled.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so one last check happens even when
            // time has run out.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + condition);
            }
            Thread.sleep(50);
        }
    }

    /**
     * Gives the app's singletons and the event bus a clean start, as a new process would.
     */
    public static void reset() throws Exception {
        // EventBus keeps its default instance in a static field. Clearing it drops subscribers
        // registered by earlier tests.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // Public booleans become false and every other public field except the instance itself
        // becomes null. A new public field of another primitive type would make this fail.
        for (Field field : PttState.class.getFields()) {
            if (field.getType() == boolean.class) {
                field.setBoolean(PttState.INSTANCE, false);
            } else if (field.getType() != PttState.class) {
                field.set(PttState.INSTANCE, null);
            }
        }
        PreferenceStore.INSTANCE.cachedServer = null;
        Field client = TalkRepository.class.getField("client");
        client.set(TalkRepository.instance, null);
        // Every instance field is cleared: a HashMap gets a fresh empty map and anything else
        // null. Static fields and the self-reference are left alone.
        for (Field field : AvatarCache.class.getDeclaredFields()) {
            field.setAccessible(true);
            if (field.getType() != AvatarCache.class && !java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                field.set(AvatarCache.instance, field.getType() == java.util.HashMap.class ? new java.util.HashMap() : null);
            }
        }
        ManDownAlerter.INSTANCE.running = false;
        ManDownAlerter.INSTANCE.smsSent = false;
        ManDownAlerter.INSTANCE.position = null;
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric's account manager knows no authenticator until one is added, and the app
        // also needs the permission to call it.
        shadowOf(AccountManager.get(app)).addAuthenticator(ACCOUNT_TYPE);
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
    }

    /**
     * Does what the system's account manager does for MainActivity's addAccount: binds the app's
     * authenticator service and starts the intent it answers with.
     */
    public static ActivityController<AuthenticatorActivity> openSignIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created directly and its binder used the way the system would use it.
        AuthenticationService service = Robolectric.buildService(AuthenticationService.class).create().get();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
        final Bundle[] result = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        }, ACCOUNT_TYPE, null, null, null);
        // The result is read straight away, so this relies on addAccount answering before it
        // returns.
        Intent intent = result[0].getParcelable(AccountManager.KEY_INTENT);
        return Robolectric.buildActivity(AuthenticatorActivity.class, intent).setup();
    }

    /**
     * Fills the sign-in form as a user does and taps the button.
     */
    public static void fillSignIn(AuthenticatorActivity activity, String user, String password, String entity) {
        ((android.widget.EditText) activity.findViewById(R.id.username)).setText(user);
        ((android.widget.EditText) activity.findViewById(R.id.password)).setText(password);
        ((android.widget.EditText) activity.findViewById(R.id.entity)).setText(entity);
        ((Spinner) activity.findViewById(R.id.server)).setSelection(0);
        activity.findViewById(R.id.login_bt).performClick();
    }

    /**
     * Signs in through the sign-in screen against the server stand-in, then starts MainActivity
     * again as AddAccountCallback does.
     */
    public static ActivityController<MainActivity> signIn(String user, String password) throws Exception {
        startServer();
        final AuthenticatorActivity signIn = openSignIn().get();
        fillSignIn(signIn, user, password, "acme");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return signIn.isFinishing();
            }
        }, 30000);
        // A new MainActivity is built rather than reusing an earlier one.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Posts the event from another thread, as the socket and the push service do, then pauses the
     * activity before the main thread runs what the event queued there.
     */
    public static void postThenPause(ActivityController<MainActivity> controller, final Object event) throws Exception {
        // Joining makes sure the post has happened before the pause, so the work it queued on the
        // main thread runs only once the activity is paused.
        Thread poster = new Thread(() -> EventBus.getDefault().post(event));
        poster.start();
        poster.join();
        controller.pause();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private TestSupport() {
    }
}
