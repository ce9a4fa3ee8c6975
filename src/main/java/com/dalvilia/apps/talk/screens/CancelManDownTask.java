/*
 * Cancels a running man-down alert in two phases. On a background thread, cancelManDown reports a
 * time of 0 through the repository, clears the alerter's running flag, posts a Timer(0L, true)
 * event and stops any SOS tone. Any exception there becomes an error flag in the returned Intent.
 * On the UI thread, onPostExecute reads that flag and either shows a network-error toast or stops
 * ManDownService, hides the stop button and resets the time label.
 */
package com.dalvilia.apps.talk.screens;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.events.Timer;
import com.dalvilia.apps.talk.services.manDown.ManDownAlerter;
import com.dalvilia.apps.talk.services.manDown.ManDownService;
import com.dalvilia.apps.talk.storage.TalkRepository;
import com.dalvilia.apps.talk.settings.AppConstants;

import de.greenrobot.event.EventBus;

final class CancelManDownTask extends AsyncTask {
    final CancelManDownListener buttonListener;

    CancelManDownTask(CancelManDownListener cancelListener) {
        this.buttonListener = cancelListener;
    }

    /**
     * Order matters: if reportManDown throws, the running flag, the Timer event and the tone are
     * all left untouched, so only the error flag records the failure.
     */
    private static Intent cancelManDown() {
        Bundle data = new Bundle();
        try {
            ManDownAlerter manDownAlerter = ManDownAlerter.INSTANCE;
            TalkRepository.instance.reportManDown(0L);
            manDownAlerter.running = false;

            EventBus.getDefault().post(new Timer(0L, true));
            // The tone is stopped only when an SMS was flagged as sent, and the flag is cleared
            // along with it.
            if (manDownAlerter.smsSent) {
                manDownAlerter.smsSent = false;
                manDownAlerter.toneGenerator.stopTone();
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
        return cancelManDown();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // hasExtra tests only for the key, so the true value stored in cancelManDown is never
        // read.
        if (((Intent) result).hasExtra(AppConstants.ERROR_KEY)) {
            Toast.makeText(buttonListener.fragment.getActivity().getBaseContext(),
                buttonListener.fragment.getString(R.string.md_network_error), Toast.LENGTH_SHORT)
                .show();
        } else {
            // Any exception in these UI steps is swallowed, for example when getActivity returns
            // null because the fragment has been detached.
            try {
                buttonListener.fragment.getActivity().stopService(
                    new Intent(buttonListener.fragment.getActivity(), ManDownService.class));
                buttonListener.fragment.stopButton.setVisibility(View.GONE);
                buttonListener.fragment.timeText.setText(buttonListener.fragment
                    .getText(R.string.default_time_label));
            } catch (Exception e3) {
            }
        }
    }
}
