/*
 * Vibrates for incoming messages: 300 ms for a regular message, 500 ms for a signal, and nothing
 * for other types. It then aborts the broadcast, which for an ordered broadcast keeps it from
 * lower-priority receivers.
 */
package com.dalvilia.apps.talk.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.dalvilia.apps.talk.settings.AppConstants;

final class VibrationReceiver extends BroadcastReceiver {
    final MainActivity activity;

    VibrationReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (intent.getStringExtra(AppConstants.INTENT_TYPE_KEY).equals(AppConstants.REGULAR_MESSAGE_TYPE)) {
            v.vibrate(300L);
        } else if (intent.getStringExtra(AppConstants.INTENT_TYPE_KEY).equals(AppConstants.SIGNAL_MESSAGE_TYPE)){
            v.vibrate(500L);
        }
        this.abortBroadcast();
    }
}
