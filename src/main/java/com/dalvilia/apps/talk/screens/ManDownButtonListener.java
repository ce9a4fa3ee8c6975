/*
 * Man-down button handler. While the shared alerter reports running, a tap runs StopManDownTask to
 * reset the alert's deadline. Otherwise it opens the interval picker to start a new alert.
 */
package com.dalvilia.apps.talk.screens;

import android.view.View;

import com.dalvilia.apps.talk.services.manDown.ManDownAlerter;

final class ManDownButtonListener implements View.OnClickListener {
    final ManDownFragment fragment;

    ManDownButtonListener(ManDownFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        if (ManDownAlerter.INSTANCE.running) {
            new StopManDownTask(this).execute(new String[0]);
        } else {
            ManDownFragment.showIntervalPicker(fragment);
        }
    }
}
