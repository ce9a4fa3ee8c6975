/*
 * Checks whether the main screen has an account: an empty stored username starts the add-account
 * flow, otherwise the user profile is refreshed.
 */
package com.dalvilia.apps.talk.screens;

import com.dalvilia.apps.talk.settings.PreferenceStore;

final class MenuUpdateRunnable implements Runnable {
    final MainActivity activity;

    MenuUpdateRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
      if(PreferenceStore.INSTANCE.getUsername().length() == 0) {
         this.activity.addAccount();
      } else {
         this.activity.updateUserProfile();
      }

   }
}
