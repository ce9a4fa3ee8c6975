/*
 * Location service that asks the platform for GPS and network fixes, with time and distance
 * thresholds read from preferences. Each fix becomes a Position, but it is only used when an
 * account is stored. In that case the repository is connected with the account's credentials and
 * the position is kept on the man-down alerter. When position reporting is enabled, the position
 * is also posted by a new LocationSender thread. Updates are unregistered in onDestroy.
 */
package com.dalvilia.apps.talk.services.location;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.dalvilia.apps.talk.messages.Position;
import com.dalvilia.apps.talk.services.authentication.AccountHelper;
import com.dalvilia.apps.talk.services.manDown.ManDownAlerter;
import com.dalvilia.apps.talk.storage.TalkRepository;
import com.dalvilia.apps.talk.settings.ConfigKeys;
import com.dalvilia.apps.talk.settings.PreferenceStore;

public class LocationService extends Service implements LocationListener {

	private LocationManager locationManager;
	private int minDistance = 200;
	private int minTime = 60000;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		final Context baseContext = getBaseContext();
		PreferenceStore.INSTANCE.init(baseContext);
		// The stored distance is passed straight through as the minimum distance in metres between
		// updates.
		minDistance = PreferenceStore.INSTANCE.preferences.getInt(ConfigKeys.positionDistIntervalKey, -1);
		final int minTimeInSeconds = PreferenceStore.INSTANCE.preferences.getInt(ConfigKeys.positionTimeIntervalKey, -1);
		// The preference holds seconds, but requestLocationUpdates takes milliseconds, so a stored
		// 60 becomes 60000.
		minTime = minTimeInSeconds * 1000;
		try {
			locationManager = (LocationManager) baseContext.getSystemService(Context.LOCATION_SERVICE);
			// Each enabled provider is registered separately with the same thresholds. With both
			// enabled, this listener can get fixes from both of them.
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, this);
			}
			if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, minTime, minDistance, this);
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if (locationManager != null) {
				// removeUpdates drops this listener from every provider it was registered with.
				locationManager.removeUpdates(this);
			}
		} catch (final Exception e) {
		}
	}

	@Override
	public void onLocationChanged(final Location location) {
		PreferenceStore.INSTANCE.init(getBaseContext());
		final Position pos = new Position();
		pos.setLatitude(location.getLatitude());
		pos.setLongitude(location.getLongitude());
		pos.setSpeed(location.getSpeed());
		pos.setAccuracy(location.getAccuracy());
		if (AccountHelper.hasAccount(getBaseContext())) {
			TalkRepository.instance.connect(
					AccountHelper.getAccount(getBaseContext()).name,
					AccountHelper.getAccountPassword(getBaseContext()));
			// The latest fix is stored even when server reporting is off, so a man-down SMS can
			// still include coordinates.
			ManDownAlerter.INSTANCE.position = pos;
			try {
				if (PreferenceStore.INSTANCE.isPositionEnabled()) {
					// Every fix starts a fresh thread, so a slow send can overlap with the next
					// one.
					new LocationSender(this, pos).start();
				}
			} catch (final Exception e) {
			}
		}
	}

	@Override
	public void onProviderDisabled(final String provider) {
	}

	@Override
	public void onProviderEnabled(final String provider) {
	}

	@Override
	public void onStatusChanged(final String provider, final int status,
                                final Bundle extras) {
	}
}
