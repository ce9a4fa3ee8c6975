package com.dalvilia.apps.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalvilia.apps.talk.screens.AuthenticatorActivity;
import com.dalvilia.apps.talk.screens.MainActivity;
import com.dalvilia.apps.talk.services.authentication.AccountHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @Test
    public void mainActivityWithoutAccountAsksForOne() throws Exception {
        // No account exists after reset, so there is no stored password and MainActivity's account
        // request is left waiting.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AccountManager accounts = AccountManager.get(main);
        assertNull(AccountHelper.getAccountPassword(main));
        // The account manager completes MainActivity's request once an account exists: the
        // callback restarts MainActivity.
        shadowOf(accounts).addAccount(new Account("alice@acme", TestSupport.ACCOUNT_TYPE));
        // waitFor runs the main looper, letting the account manager's callback run and finish the
        // activity before the restart intent is checked.
        TestSupport.waitFor(() -> main.isFinishing(), 5000);
        assertEquals(MainActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The sign-in screen is opened by hand through TestSupport, which plays the account
        // manager binding the authenticator.
        AuthenticatorActivity signIn = TestSupport.openSignIn().get();
        assertTrue(signIn.findViewById(R.id.login_bt).isShown());
    }

    @Test
    public void signInStoresTheAccountAndShowsTheProfile() throws Exception {
        // TestSupport.signIn starts the server itself, since this class's setUp only resets state.
        MainActivity main = TestSupport.signIn("alice", "alice123").get();
        Account[] accounts = AccountManager.get(main).getAccountsByType(TestSupport.ACCOUNT_TYPE);
        assertEquals("alice@acme", accounts[0].name);
        assertEquals("alice123", AccountManager.get(main).getPassword(accounts[0]));
        assertEquals("Alice Moreno", ((TextView) main.findViewById(R.id.user_name)).getText().toString());
        assertEquals("Acme Field Services", ((TextView) main.findViewById(R.id.entity_desc)).getText().toString());
        ListView menu = (ListView) main.findViewById(R.id.menu_list);
        assertEquals(5, menu.getAdapter().getCount());
        // awaitServerLine removes the matched line from the shared output buffer, so a later wait
        // for the same text needs a new line from the server.
        TestSupport.awaitServerLine("REGISTER alice@acme");
    }
}
