/*
 * Toggles push-to-talk mode from the drawer. The stored running flag is set to the opposite of the
 * service's current state, then the service is stopped or started and the options menu is rebuilt.
 */
package com.dalvilia.apps.talk.screens;

import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;

import com.dalvilia.apps.talk.settings.AppConstants;

final class ModeClickListener implements View.OnClickListener {
    final PttFragment fragment;

    ModeClickListener(PttFragment channelFragment) {
        this.fragment = channelFragment;
    }

    @Override
    public final void onClick(View view) {
        SharedPreferences.Editor editor = fragment.preferences.edit();
        if(fragment.isPttServiceRunning()) {
            editor.putBoolean(AppConstants.PTT_SERVICE_RUNNING_KEY, false);
            // commit writes synchronously, so the flag is stored before the service is stopped or
            // started.
            editor.commit();
            fragment.stopPtt();
            ((MainActivity) fragment.getActivity()).drawerLayout.closeDrawer(Gravity.RIGHT);
            fragment.getActivity().invalidateOptionsMenu();
        } else {
            editor.putBoolean(AppConstants.PTT_SERVICE_RUNNING_KEY, true);
            editor.commit();
            fragment.startPtt();
            // Contacts are reloaded only when starting; stopping closes the drawer instead.
            fragment.loadContacts();
            fragment.getActivity().invalidateOptionsMenu();
        }

   }
}
