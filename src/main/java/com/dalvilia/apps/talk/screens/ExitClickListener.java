/*
 * Exit button handler that turns position reporting off, stops the push-to-talk service, then
 * kills the app's own process.
 */
package com.dalvilia.apps.talk.screens;

import android.content.Intent;
import android.os.Process;
import android.view.View;

import com.dalvilia.apps.talk.services.ptt.PTTService;
import com.dalvilia.apps.talk.settings.PreferenceStore;

/**
* Shuts down the PTTService and the app process.
*/
final class ExitClickListener implements View.OnClickListener {
    final MainActivity activity;

    ExitClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        PreferenceStore.INSTANCE.setPositionEnabled(false);
        activity.stopService(new Intent(activity.getApplicationContext(), PTTService.class));
        // killProcess ends the app at once, skipping the normal activity lifecycle, so both steps
        // above must come first.
        Process.killProcess(Process.myPid());
   }
}
