/*
 * Foreground service that keeps a non-clearable man-down notification and handles the Timer events
 * ManDownTimer posts on the default EventBus. With less than a minute left, each tick beeps. If
 * the screen is off, it is woken with a full wake lock and MainActivity opens with the man-down
 * extra. With more time left, it only holds a partial wake lock so the countdown keeps going. The
 * bus registration, wake lock and tone generator are released in onDestroy.
 */
package com.dalvilia.apps.talk.services.manDown;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.DateUtils;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.events.Timer;
import com.dalvilia.apps.talk.screens.MainActivity;
import com.dalvilia.apps.talk.settings.AppConstants;

import de.greenrobot.event.EventBus;

@SuppressWarnings("deprecation")
public class ManDownService extends Service {

	private PowerManager.WakeLock		wakeLock;

	public static int					NOTIFICATION_ID	= 294892;
	private NotificationCompat.Builder				builder;
	private ManDownAlerter				state			= ManDownAlerter.INSTANCE;

	private ToneGenerator				toneGenerator;
	private PowerManager				powerManager;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final Intent mainIntent = new Intent(getApplicationContext(),
				MainActivity.class);
		mainIntent
				.putExtra(AppConstants.NOTIFICATION_KEY,
						AppConstants.INTENT_MANDOWN_KEY);
		// FLAG_UPDATE_CURRENT replaces the extras of any existing pending intent with request code
		// 3.
		final PendingIntent pendingIntent = PendingIntent.getActivity(
				getBaseContext(), 3, mainIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(
				this).setSmallIcon(R.drawable.ic_md_service);
		builder.setContentTitle(getString(R.string.man_down));
		builder.setContentText(getString(R.string.man_down_desc));
		builder.setContentIntent(pendingIntent);
		this.builder = builder;
		final Notification notification = this.builder.build();
		// FLAG_NO_CLEAR keeps the notification from being removed by clearing all notifications.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(NOTIFICATION_ID, notification);
		// Registering is what routes posted Timer events to onEvent below.
		EventBus.getDefault().register(this);
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		toneGenerator.release();
	}

	public void onEvent(final Timer timer) {
		try {
			// A lock is released here only when the event is flagged running and a lock is held. A
			// running event with no held lock falls through to the countdown branches.
			if (timer.running && wakeLock != null && wakeLock.isHeld()) {
				wakeLock.release();
			} else {
				// MINUTE_IN_MILLIS is 60000. For example, 45000 ms left takes the beep branch and
				// 120000 ms takes the partial-lock branch.
				if (timer.intervalMillis < DateUtils.MINUTE_IN_MILLIS) {
					try {
						toneGenerator.startTone(ToneGenerator.TONE_PROP_ACK, 500);
					} catch (final Exception e) {
					}
					if (!powerManager.isScreenOn()) {
						// The old lock is released before its field is overwritten, so it is not
						// left held with no reference.
						if (wakeLock != null && wakeLock.isHeld()) {
							wakeLock.release();
						}
						// ACQUIRE_CAUSES_WAKEUP turns the screen on when acquired. Later ticks
						// then see the screen on and skip this block.
						wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
								getClass().getName() + "-Alert");
						wakeLock.acquire();
						final Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
						mainIntent.putExtra(AppConstants.NOTIFICATION_KEY, AppConstants.INTENT_MANDOWN_KEY);
						// NEW_TASK is required to start an activity from a non-activity context.
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						getApplication().startActivity(mainIntent);
					}
				} else if (wakeLock == null || !wakeLock.isHeld()) {
					wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName() + "-Alert");
					wakeLock.acquire();
				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}
}
