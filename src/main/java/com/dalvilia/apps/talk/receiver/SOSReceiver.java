/*
 * Turns an SOS broadcast into a notification whose title names the sender and whose text is the
 * pushed SOS text; tapping it opens MainActivity.
 */
package com.dalvilia.apps.talk.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.dalvilia.apps.talk.R;
import com.dalvilia.apps.talk.screens.MainActivity;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.ui.AvatarCache;

/**
 * Posts a notification with the text of a pushed SOS.
 */
public final class SOSReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.dalvilia.apps.talk.SOS";
    /**
     * Its own id, so an SOS never replaces a message notification, while a later SOS replaces the
     * earlier one.
     */
    private static final int NOTIFICATION_ID = 5022;

    @Override
    public void onReceive(Context context, Intent intent) {
        // The cache must be initialized before getName; the application context is passed so no
        // short-lived context is kept.
        AvatarCache.instance.init(context.getApplicationContext());
        String sender = AvatarCache.instance.getName(intent.getStringExtra(AppConstants.INTENT_SRC_KEY));
        // Request code 1 keeps this pending intent distinct from NotificationReceiver's, which
        // uses 0 for the same MainActivity intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // The sender goes into the title and the pushed text into the body, shown as sent with
        // nothing substituted.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_ptt)
                .setContentTitle(context.getString(R.string.sos_notification, sender))
                .setContentText(intent.getStringExtra(AppConstants.INTENT_SOURCE_TEXT_KEY))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
