package com.dalvilia.apps.talk.screens;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.services.authentication.AccountHelper;
import com.dalvilia.apps.talk.settings.PreferenceStore;

/**
 * The sign-in screen that TalkAccountAuthenticator starts to add an account. At most one account of
 * the type exists: a new sign-in replaces the old account.
 */
public final class AuthenticatorActivity extends AccountAuthenticatorActivity {
    /**
     * Same literal as MainActivity.addAccount passes; the two must stay equal.
     */
    private static final String ACCOUNT_TYPE = "com.dalvilia.talk";

    EditText usernameView;
    EditText passwordView;
    EditText entityView;
    Spinner serverSpinner;
    Button loginButton;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceStore.INSTANCE.init(this);
        setContentView(R.layout.login);
        usernameView = (EditText) findViewById(R.id.username);
        passwordView = (EditText) findViewById(R.id.password);
        entityView = (EditText) findViewById(R.id.entity);
        serverSpinner = (Spinner) findViewById(R.id.server);
        loginButton = (Button) findViewById(R.id.login_bt);
        progressBar = (ProgressBar) findViewById(R.id.login_progress);
        loginButton.setOnClickListener(new LoginClickListener(this));
    }

    /**
     * Removes the existing account, if any, then saves the one in the intent.
     */
    final void removeExistingAccount(Intent intent) {
        Account account = AccountHelper.getAccount(this);
        if (account != null) {
            // Removal runs asynchronously, so saving waits for AuthCallback instead of following
            // here.
            AccountManager.get(this).removeAccount(account, new AuthCallback(this, intent), null);
        } else {
            saveAccount(intent);
        }
    }

    /**
     * Stores the signed-in account with its password and hands it back to the account manager.
     */
    final void saveAccount(Intent intent) {
        String name = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        String password = intent.getStringExtra(AccountManager.KEY_PASSWORD);
        // The name becomes the account name that MainActivity signs in with.
        Account account = new Account(name, ACCOUNT_TYPE);
        AccountManager accountManager = AccountManager.get(this);
        // False when the account could not be added, such as when it already exists; then only the
        // password is updated.
        if (!accountManager.addAccountExplicitly(account, password, null)) {
            accountManager.setPassword(account, password);
        }
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, ACCOUNT_TYPE);
        // The result goes to the account manager's caller; without it the add counts as cancelled
        // on finish.
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        finish();
    }
}
