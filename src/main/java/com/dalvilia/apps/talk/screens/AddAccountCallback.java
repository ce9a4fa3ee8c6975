/*
 * Restarts the main screen once an account has been added, by finishing the activity and starting
 * it again with its own launching intent.
 */
package com.dalvilia.apps.talk.screens;

import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Intent;
import android.os.Bundle;

final class AddAccountCallback implements AccountManagerCallback<Bundle> {

    final MainActivity activity;
    AddAccountCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run(AccountManagerFuture<Bundle> future) {
        try {
            // getResult throws if the add-account flow was cancelled or failed, so the restart
            // below runs only when it completed.
            Bundle result = future.getResult();
            Intent intent = this.activity.getIntent();
            this.activity.finish();
           this.activity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
