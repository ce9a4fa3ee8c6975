/*
 * Turns press-and-hold on the SOS button into the countdown. Pressing down starts a fresh
 * SosCountdownTimer. Lifting or cancelling the touch stops the tone, cancels that timer, clears
 * sosActive and restores the button label.
 */
package com.dalvilia.apps.talk.screens;

import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;

import com.dalvilia.apps.talk.R;

public final class SosTouchListener implements View.OnTouchListener {
    final ManDownFragment fragment;
    boolean sosActive;
    private CountDownTimer timer;

    protected SosTouchListener(ManDownFragment fragment) {
        this.fragment = fragment;
        this.sosActive = false;
    }

    /**
     * Always returns false, so the touch is not consumed and the button's own handling still runs.
     * Actions other than down, up and cancel change nothing.
     */
    public final boolean handleTouchAction(int aAction) {
        if (aAction == MotionEvent.ACTION_DOWN) {
            this.timer = new SosCountdownTimer(this);
            this.timer.start();
        } else if (aAction == MotionEvent.ACTION_UP || aAction == MotionEvent.ACTION_CANCEL) {
            this.fragment.tone.stopTone();
            // Release, or a cancelled touch, cancels the countdown even after it has finished;
            // once SendSosTask has started, that task is not stopped.
            this.timer.cancel();
            this.sosActive = false;
            this.fragment.sosButton.setText(this.fragment.getString(R.string.md_sos_bt_label));
        }
        return false;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return handleTouchAction(event.getActionMasked());
    }
}
