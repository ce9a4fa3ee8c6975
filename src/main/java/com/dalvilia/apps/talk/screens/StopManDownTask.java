/*
 * Resets a running man-down alert without turning it off. It reports the current alert time and
 * silences any SOS tone. It then moves the timer's deadline a full interval past now, or calls
 * startAlert again when no timer is running. Errors become a flag in the returned Intent, which
 * onPostExecute turns into a network-error toast; success leaves the screen unchanged.
 */
package com.dalvilia.apps.talk.screens;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.services.manDown.ManDownAlerter;
import com.dalvilia.apps.talk.storage.TalkRepository;
import com.dalvilia.apps.talk.settings.AppConstants;

final class StopManDownTask extends AsyncTask {
    final ManDownButtonListener buttonListener;

    StopManDownTask(final ManDownButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    private static Intent disarmManDown() {
        Bundle data = new Bundle();
        try {
            final ManDownAlerter manDownAlerter = ManDownAlerter.INSTANCE;
            // The report comes before any local change, so if it throws, the alerter is left
            // exactly as it was.
            TalkRepository.instance.reportManDown(manDownAlerter.alertTime);
            if (manDownAlerter.smsSent) {
                manDownAlerter.smsSent = false;
                manDownAlerter.toneGenerator.stopTone();
            }
            // Cleared again whichever branch ran above, so smsSent is false from here on.
            manDownAlerter.smsSent = false;
            // With an alertTime of 600000 ms, the new deadline is now plus ten minutes. This needs
            // both the running flag and a timer; otherwise startAlert is called with the stored
            // alertTime and context.
            if (manDownAlerter.running && manDownAlerter.timer != null) {
                manDownAlerter.timer.deadline = (manDownAlerter.alertTime + System
                    .currentTimeMillis());
            } else {
                manDownAlerter.startAlert(manDownAlerter.alertTime, manDownAlerter.context);
            }
        } catch (Exception e) {
            data.putBoolean(AppConstants.ERROR_KEY, true);
        }
        Intent result;
        try {
            result = new Intent();
            result.putExtras(data);
        } catch (Exception e1) {
            result = null;
        }
        return result;
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        return disarmManDown();
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (((Intent) result).hasExtra(AppConstants.ERROR_KEY)) {
            Toast.makeText(buttonListener.fragment.getActivity().getBaseContext(),
                buttonListener.fragment.getString(R.string.md_network_error), Toast.LENGTH_SHORT)
                .show();
        }
    }
}
