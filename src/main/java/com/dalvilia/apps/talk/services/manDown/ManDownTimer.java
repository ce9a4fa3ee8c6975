/*
 * Countdown thread for one man-down alert. About once a second it posts the remaining milliseconds
 * as a Timer event. When the deadline passes and it is still the alerter's current, running timer,
 * it plays an alarm tone and sends the SMS alerts. It then posts a final Timer event and clears
 * running.
 */
package com.dalvilia.apps.talk.services.manDown;

import android.media.ToneGenerator;

import com.dalvilia.apps.talk.events.Timer;

import de.greenrobot.event.EventBus;

public final class ManDownTimer extends Thread {

	final ManDownAlerter	alerter;
	
	public long	deadline	= 0;

	public ManDownTimer(final ManDownAlerter alerter, final long when) {
		super();
		this.alerter = alerter;
		// when is a delay from now in milliseconds, so 300000 puts the deadline five minutes
		// ahead.
		deadline = System.currentTimeMillis() + when;
	}

	@Override
	public final void run() {
		try {
			alerter.running = true;
			// Setting alerter.running to false from elsewhere, or a newer timer taking this one's
			// place, cancels the countdown within about one second.
			while (deadline - System.currentTimeMillis() > 0 && alerter.running && alerter.timer == this) {
				try {
					EventBus.getDefault().post(
							new Timer(deadline - System.currentTimeMillis(), false));
				} catch (final Exception e) {
					e.printStackTrace();
				}
				try {
					Thread.sleep(1000);
				} catch (final Exception e) {
				}
			}
			if (alerter.running && alerter.timer == this) {
				alerter.toneGenerator.startTone(ToneGenerator.TONE_CDMA_HIGH_S_X4);
				// smsSent is set before sendSms runs, whether or not any message actually goes
				// out.
				alerter.smsSent = true;
				alerter.sendSms(alerter.context);
				try {
					EventBus.getDefault().post(new Timer());
				} catch (final Exception e) {
					e.printStackTrace();
				}
				alerter.running = false;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
