package com.dalvilia.apps.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.AccountManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.dalvilia.apps.talk.screens.AuthenticatorActivity;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.storage.errors.NetworkException;
import com.dalvilia.apps.talk.storage.errors.UnauthorizedException;
import com.dalvilia.apps.talk.storage.net.HttpClient;
import com.dalvilia.apps.talk.support.Base64Util;

import java.io.FileNotFoundException;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInErrorsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        // startServer returns at once after its first call in the run, so only the first test pays
        // for launching the server process and waiting for its READY line.
        TestSupport.startServer();
    }

    /**
     * Fills the form and taps sign-in, then checks the screen's round trip. The button must be
     * hidden right after the click, before waitFor idles the main looper. waitFor then runs the
     * looper until the button is visible again. After that, the latest toast must match the given
     * string resource and the progress view must be hidden.
     */
    private static void signInAndWait(AuthenticatorActivity signIn, String password, int toast) throws Exception {
        View button = signIn.findViewById(R.id.login_bt);
        TestSupport.fillSignIn(signIn, "alice", password, "acme");
        assertEquals(View.GONE, button.getVisibility());
        TestSupport.waitFor(() -> button.getVisibility() == View.VISIBLE, 30000);
        assertEquals(signIn.getString(toast), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, signIn.findViewById(R.id.login_progress).getVisibility());
    }

    @Test
    public void wrongPasswordAndUnreachableServerShowTheirErrorAndStoreNoAccount() throws Exception {
        AuthenticatorActivity signIn = TestSupport.openSignIn().get();
        signInAndWait(signIn, "wrong", R.string.invalid_authentication);
        // A server name that does not resolve, as on a network that cannot reach the server
        ((Spinner) signIn.findViewById(R.id.server)).setAdapter(new ArrayAdapter<String>(signIn,
                android.R.layout.simple_spinner_item, new String[] {"talk.invalid"}));
        // The same activity is reused, so this also checks that the screen takes a second attempt
        // after the first failure.
        signInAndWait(signIn, "alice123", R.string.error_connecting);
        assertFalse(signIn.isFinishing());
        // Neither failure may finish the screen or add an account of the app's type.
        assertEquals(0, AccountManager.get(signIn).getAccountsByType(TestSupport.ACCOUNT_TYPE).length);
    }

    @Test
    public void httpClientMapsEachStatusToItsError() throws Exception {
        String base = "https://localhost:" + AppConstants.DEFAULT_PORT;
        String alice = Base64Util.encode("alice@acme:alice123".getBytes());
        HttpClient client = new HttpClient(base, alice);
        HttpClient wrong = new HttpClient(base, Base64Util.encode("alice@acme:x".getBytes()));
        assertTrue(client.get("/clients").body.contains("\"bob@acme\""));
        assertThrows(UnauthorizedException.class, () -> wrong.get("/clients"));
        assertThrows(UnauthorizedException.class, () -> wrong.post("/message", "{}"));
        assertThrows(FileNotFoundException.class, () -> client.get("/clients/nobody@acme"));
        assertThrows(FileNotFoundException.class, () -> client.post("/clients", "{}"));
        // The server stand-in answers no call of HttpClient with another code, so ServerException is not reached here
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        assertThrows(NetworkException.class, () -> new HttpClient("https://localhost:" + port, alice).get("/clients"));
    }
}
