/*
 * Login button handler that reads the form, stores the chosen server and swaps the login button
 * for a progress bar. It then starts an AuthenticateTask, which puts the button back if login
 * fails.
 */
package com.dalvilia.apps.talk.screens;

import android.content.Intent;
import android.view.View;

import com.dalvilia.apps.talk.settings.ConfigKeys;
import com.dalvilia.apps.talk.settings.PreferenceStore;

/**
* Authenticates to the server
*/
final class LoginClickListener implements View.OnClickListener {
    final AuthenticatorActivity activity;

    LoginClickListener(AuthenticatorActivity authenticatorActivity) {
        this.activity = authenticatorActivity;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = new Intent();
        String username = activity.usernameView.getText().toString().trim();
        String password = activity.passwordView.getText().toString().trim();
        String entity = activity.entityView.getText().toString().trim();
        String serverUri = activity.serverSpinner.getSelectedItem().toString().trim();
        // The server is kept both in the in-memory field and in stored preferences before the task
        // starts.
        PreferenceStore.INSTANCE.cachedServer = serverUri;
        PreferenceStore.INSTANCE.putString(ConfigKeys.serverKey, serverUri);
        this.activity.loginButton.setVisibility(View.GONE);
        this.activity.progressBar.setVisibility(View.VISIBLE);
        // Username and entity are joined with '@', so user "op" and entity "north" give
        // "op@north".
        String fullUsername = username + '@' + entity;

        // The empty array only fills execute's varargs; doInBackground ignores its parameters.
        new AuthenticateTask(this, fullUsername, password, intent).execute(new String[0]);
   }
}
