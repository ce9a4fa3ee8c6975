package com.dalvilia.apps.talk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvilia.apps.talk.services.alarm.AlarmService;

/**
 * Receives the repeating alarm of AlarmService.scheduleAlarm and runs AlarmService for it.
 */
public final class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Hands the work on, since onReceive runs on the main thread with little time.
        context.startService(new Intent(context, AlarmService.class));
    }
}
