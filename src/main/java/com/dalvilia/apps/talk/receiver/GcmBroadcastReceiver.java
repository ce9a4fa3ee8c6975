package com.dalvilia.apps.talk.receiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.dalvilia.apps.talk.services.gcm.GcmIntentService;

/**
 * Hands each push to GcmIntentService, holding a wake lock until the service calls
 * completeWakefulIntent.
 */
public final class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent keeps its action and extras, since the service reads both.
        ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
        // The wake lock is taken before the service starts, so the device cannot sleep in between.
        startWakefulService(context, intent.setComponent(service));
    }
}
