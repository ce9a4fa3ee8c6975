/*
 * Keeps a periodic wakeup running and reacts to each wakeup. scheduleAlarm registers an inexact
 * repeating alarm that broadcasts to AlarmReceiver. onHandleIntent loads the shared preferences,
 * sends two heartbeat broadcasts, and then starts or stops LocationService so that it matches the
 * position-enabled preference.
 */
package com.dalvilia.apps.talk.services.alarm;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.dalvilia.apps.talk.receiver.AlarmReceiver;
import com.dalvilia.apps.talk.services.location.LocationService;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.settings.PreferenceStore;

public class AlarmService extends IntentService {

    public AlarmService() {
        super("AlamService");
    }

    /**
     * Request code 0 and flags 0 give an equal PendingIntent on every call, so AlarmManager
     * cancels the earlier alarm and keeps one schedule instead of stacking several.
     */
    public static void scheduleAlarm(Context ctxt) {
        PendingIntent pi = PendingIntent.getBroadcast(ctxt, 0, new Intent(ctxt,
                AlarmReceiver.class), 0);
        AlarmManager mgr = (AlarmManager) ctxt
                .getSystemService(Context.ALARM_SERVICE);

        // The same constant is used as the first elapsed-realtime trigger and as the repeat
        // interval. The WAKEUP variant fires even while the device sleeps.
        mgr.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                AppConstants.WAKE_LOCK_TIMEOUT,
                AppConstants.WAKE_LOCK_TIMEOUT, pi);
    }

    /**
     * Scans every running service (Integer.MAX_VALUE lifts the count limit) and returns true on
     * the first one whose class name equals LocationService's.
     */
    private boolean isLocationServiceRunning() {
        ActivityManager manager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (LocationService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // make sure the shared prefs has been initialised!
        PreferenceStore.INSTANCE.init(getApplicationContext());

        getBaseContext().sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));
        getBaseContext().sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));

        PreferenceStore.INSTANCE.init(getBaseContext());

        // Only two of the four combinations act: enabled and not running starts the service, and
        // disabled and running stops it. The other two leave it as it is.
        if (PreferenceStore.INSTANCE.isPositionEnabled() && !isLocationServiceRunning()) {

            startService(new Intent(getApplicationContext(), LocationService.class));
        } else if (!PreferenceStore.INSTANCE.isPositionEnabled() && isLocationServiceRunning()) {
            stopService(new Intent(getApplicationContext(), LocationService.class));
        }
    }
}
