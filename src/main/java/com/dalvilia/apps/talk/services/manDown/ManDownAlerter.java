/*
 * Process-wide singleton that holds the state of one man-down alert. startAlert reports the alert
 * to the server and then starts a ManDownTimer. That timer reads and writes the public running,
 * timer, smsSent and context fields. If the countdown is not cancelled, the timer calls sendSms.
 * sendSms builds a message from a template in preferences and the last position set by
 * LocationService. It then sends that message by SMS to every stored destination.
 */
package com.dalvilia.apps.talk.services.manDown;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.telephony.SmsManager;

import com.dalvilia.apps.talk.manddown.ManDownSmsDestinationDao;
import com.dalvilia.apps.talk.domain.ManDownSmsDestination;
import com.dalvilia.apps.talk.messages.Position;
import com.dalvilia.apps.talk.storage.TalkRepository;
import com.dalvilia.apps.talk.storage.errors.NetworkException;
import com.dalvilia.apps.talk.storage.errors.ServerException;
import com.dalvilia.apps.talk.storage.errors.UnauthorizedException;
import com.dalvilia.apps.talk.settings.ConfigKeys;
import com.dalvilia.apps.talk.settings.PreferenceStore;

import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public final class ManDownAlerter {
	public static final ManDownAlerter	INSTANCE	= new ManDownAlerter();

	private ManDownAlerter() {

	}

	public ManDownTimer					timer;
	public Position						position;
	public long							alertTime;
	public Context						context;

	public boolean						running		= false;

	public boolean						smsSent		= false;

	/**
	 * Created together with INSTANCE; ManDownTimer plays the final alarm on it.
	 */
	public ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

	/**
	 * alertTime is a countdown length in milliseconds, because ManDownTimer adds it to the current
	 * time.
	 */
	public final void startAlert(final long alertTime, final Context context)
			throws NetworkException, UnauthorizedException, ServerException, FileNotFoundException {
		smsSent = false;
		// The new timer's thread sets running back to true. Clearing it here, and replacing timer
		// below, makes any earlier timer leave its loop without sending.
		running = false;
		this.context = context;
		this.alertTime = alertTime;
		// If this report throws, no new timer starts. Because running was already cleared, a
		// previous timer also stops at its next check.
		TalkRepository.instance.reportManDown(alertTime);
		timer = new ManDownTimer(this, alertTime);
		timer.start();
	}

	public final void sendSms(final Context context) {
		try {
			// The template's %user% and %date% are filled first, with the date as the current time
			// in HH:mm:ss. A missing template gives an empty message.
			final String messageText = PreferenceStore.INSTANCE.preferences.getString(
					ConfigKeys.manDownSmsMessageKey, "").replace("%user%",
							PreferenceStore.INSTANCE.getName()).replace("%date%",
									new SimpleDateFormat("HH:mm:ss").format(new Date()));
			String message = "";
			// Until a fix has arrived, latitude, longitude and accuracy all read N/D.
			if (position != null) {
				message = messageText.replace("%latitude%",
						Double.toString(position.getLatitude()))
						.replace("%longitude%",
								Double.toString(position.getLongitude()))
								.replace("%accuracy%", Double.toString(position.getAccuracy()));
			} else {
				message = messageText.replace("%latitude%", "N/D")
						.replace("%longitude%", "N/D")
						.replace("%accuracy%", "N/D");
			}
			final ManDownSmsDestinationDao mandownSmsDao = new ManDownSmsDestinationDao(context);
			final SmsManager manager = SmsManager.getDefault();
			for (final ManDownSmsDestination destination : mandownSmsDao.getAllDestinations()) {
				if (destination != null) {
					try {
						// divideMessage splits text longer than one SMS into parts, which are sent
						// as one multipart message.
						final ArrayList<String> messageParts = manager
								.divideMessage(message);
						manager.sendMultipartTextMessage(Long.toString(destination.getNumber()), null,
								messageParts, null, null);
					} catch (final Exception e) {
						e.printStackTrace();
					}
				}
			}
			mandownSmsDao.helper.close();
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
