/*
 * Sends the SOS in the background: first one SMS through the alerter, then a POST to /sos/
 * repeated until it succeeds. Afterwards, on the UI thread, it stops the countdown tone and marks
 * the SOS button as sent.
 */
package com.dalvilia.apps.talk.screens;

import android.content.Intent;
import android.os.AsyncTask;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.services.manDown.ManDownAlerter;
import com.dalvilia.apps.talk.storage.TalkRepository;

final class SendSosTask extends AsyncTask {
    final SosCountdownTimer countdown;

    SendSosTask(SosCountdownTimer countdown) {
        this.countdown = countdown;
    }

    private Intent sendSos() {
        ManDownAlerter.INSTANCE.sendSms(this.countdown.touchListener.fragment.getActivity().getApplicationContext());
        // Retry every two seconds until the server accepts the SOS
        while (true) {
            try {
                // The post has a null body. Any exception counts as a failure and is retried, and
                // an interrupted sleep also just continues the loop, so the method only returns
                // after a successful post.
                TalkRepository.instance.client.post("/sos/", null);
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Thread.sleep(2000L);
                } catch (Exception e1) {
                }
            }
        }
    }

    @Override
    protected final Object doInBackground(Object[] args) {
        return sendSos();
    }

    @Override
    protected final void onPostExecute(Object result) {
        // Wrapped because the fragment may have lost its view or activity by the time the post
        // finally succeeds.
        try {
            this.countdown.touchListener.fragment.tone.stopTone();
            this.countdown.touchListener.fragment.sosButton.setText(
                this.countdown.touchListener.fragment
                    .getString(R.string.sos_sent));
        } catch (Exception e) {
        }
    }
}
