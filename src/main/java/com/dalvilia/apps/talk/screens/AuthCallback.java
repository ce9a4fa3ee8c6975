/*
 * Account-manager callback that, once the account call completes, has the authenticator activity
 * save the login result intent it was given.
 */
package com.dalvilia.apps.talk.screens;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;

final class AuthCallback implements AccountManagerCallback<Boolean> {
    final AuthenticatorActivity activity;
    final Intent intent;

    AuthCallback(AuthenticatorActivity authenticatorActivity, Intent intent) {
        this.activity = authenticatorActivity;
        this.intent = intent;
    }

    @Override
    public final void run(AccountManagerFuture<Boolean> future) {
      // Completion alone triggers the save; the stored intent, not the future's value, carries the
      // account data.
      this.activity.saveAccount(this.intent);
   }
}
