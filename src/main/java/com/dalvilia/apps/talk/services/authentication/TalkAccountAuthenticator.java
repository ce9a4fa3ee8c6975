/*
 * Authenticator for "com.dalvilia.talk" accounts. Only addAccount does real work: it returns a
 * bundle that tells the framework to launch AuthenticatorActivity. Credential, token and property
 * requests return null, and feature queries always answer false.
 */
package com.dalvilia.apps.talk.services.authentication;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalvilia.apps.talk.screens.AuthenticatorActivity;

public final class TalkAccountAuthenticator extends AbstractAccountAuthenticator {

    // Authentication Service context
    private final Context context;

    public TalkAccountAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(final AccountAuthenticatorResponse response, final String accountType,
                             final String authTokenType, final String[] requiredFeatures, final Bundle options) {


        // The caller's response object travels in the intent so the activity can report its result
        // back. accountType is hard-coded rather than taken from the argument.
        final Intent intent = new Intent(context, AuthenticatorActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        intent.putExtra("IS_ADDING_ACCOUNT", true);
        intent.putExtra("accountType", "com.dalvilia.talk");
        intent.putExtra("authtoken", authTokenType);
        final Bundle bundle = new Bundle();
        // A bundle holding KEY_INTENT tells AccountManager to start this activity instead of
        // treating the account as already added.
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response,
                                     Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response,
                                 String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response,
                               Account account, String authTokenType, Bundle options) {


        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {

        // For example, an authTokenType of "full" yields "full (Label)", and null yields "null
        // (Label)".
        return authTokenType + " (Label)";
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {

        final Bundle result = new Bundle();
        // Every account is reported as lacking every requested feature, including when the
        // features array is empty.
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }
}
