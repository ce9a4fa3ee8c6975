/*
 * Runs the login against the server off the UI thread and reports the outcome through the intent
 * it was given. doInBackground connects and syncs, then fills that intent with either the account
 * name and password or an error message. onPostExecute then runs on the UI thread and checks the
 * intent: on an error it restores the login button and shows a toast, otherwise it asks the
 * activity to replace the existing account.
 */
package com.dalvilia.apps.talk.screens;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.storage.TalkRepository;
import com.dalvilia.apps.talk.storage.errors.UnauthorizedException;

final class AuthenticateTask extends AsyncTask {
    final LoginClickListener listener;
    final String user;
    final String password;
    final Intent intent;

    AuthenticateTask(LoginClickListener listener, String user, String password, Intent intent) {
        this.listener = listener;
        this.user = user;
        this.password = password;
        this.intent = intent;
    }

    private Intent authenticate() {
        Bundle bundle = new Bundle();

        try {
            // connect runs before syncAll, so a rejected login never syncs, and a throw from
            // either skips the account keys below.
            TalkRepository.instance.connect(this.user, this.password);
            TalkRepository.syncAll(this.listener.activity.getApplicationContext());

            bundle.putString("authAccount", this.user);
            bundle.putString("password", this.password);
        } catch (UnauthorizedException e) {
            // UnauthorizedException is caught before the general Exception, so bad credentials get
            // their own message instead of the connection error.
            bundle.putString("ERR_MSG", this.listener.activity.getString(R.string.invalid_authentication));
            e.printStackTrace();
        } catch (Exception e) {
            bundle.putString("ERR_MSG", this.listener.activity.getString(R.string.error_connecting));
            e.printStackTrace();
        }

        // The caller's own intent is filled and returned, so the extras reach whoever holds that
        // intent.
        this.intent.putExtras(bundle);
        return this.intent;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return this.authenticate();
    }

    @Override
    protected final void onPostExecute(Object result) {
        Intent intent = (Intent)result;
        // Only the presence of ERR_MSG decides the branch; a successful run never sets it.
        if(intent.hasExtra("ERR_MSG")) {
            this.listener.activity.loginButton.setVisibility(View.VISIBLE);
            this.listener.activity.progressBar.setVisibility(View.GONE);
            Toast.makeText(this.listener.activity.getBaseContext(), intent.getStringExtra("ERR_MSG"), Toast.LENGTH_SHORT).show();
        } else {
            this.listener.activity.removeExistingAccount(intent);
        }

    }
}
