/*
 * Four-second countdown behind the SOS button, ticking once per second. Each tick beeps and shows
 * the remaining whole seconds on the button. Finishing marks the listener active, starts the alarm
 * tone and launches SendSosTask.
 */
package com.dalvilia.apps.talk.screens;

import android.media.ToneGenerator;
import android.os.CountDownTimer;

import com.dalvilia.apps.talk.R;

final class SosCountdownTimer extends CountDownTimer {
    final SosTouchListener touchListener;

    SosCountdownTimer(SosTouchListener touchListener) {
        super(4000L, 1000L);
        this.touchListener = touchListener;
    }

    @Override
    public final void onFinish() {
        this.touchListener.fragment.sosButton.setText(this.touchListener.fragment
            .getString(R.string.md_sos_bt_label_on, "0"));
        this.touchListener.fragment.tone.startTone(ToneGenerator.TONE_PROP_NACK);
        // A ToneGenerator plays one tone at a time, so this call replaces the NACK tone started
        // just above.
        this.touchListener.fragment.tone.startTone(ToneGenerator.TONE_CDMA_HIGH_S_X4);
        this.touchListener.sosActive = true;
        new SendSosTask(this).execute(new String[0]);
    }

    @Override
    public final void onTick(long millisUntilFinished) {
        this.touchListener.fragment.tone.startTone(ToneGenerator.TONE_PROP_NACK);
        // Dividing by 1001 rounds down just below whole seconds: 3998 ms left shows 3 and 3000 ms
        // shows 2.
        this.touchListener.fragment.sosButton.setText(this.touchListener.fragment.getString(
            R.string.md_sos_bt_label_on, Long.toString(millisUntilFinished / 1001L)));
    }
}
