/*
 * Turns a NOTIFICATION broadcast into a system notification that names the sender and opens
 * MainActivity when tapped.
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
 * Posts a notification for a new message or signal. It gets the ordered broadcast only when
 * MainActivity is not in front, since MainActivity's receiver then ends it first.
 */
public final class NotificationReceiver extends BroadcastReceiver {
    /**
     * The action MainActivity's own receiver also filters on, at a higher priority, while it is
     * resumed.
     */
    public static final String ACTION = "com.dalvilia.apps.talk.NOTIFICATION";
    /**
     * One fixed id, so a newer message replaces the previous notification instead of adding
     * another; it differs from SOSReceiver's 5022, so neither replaces the other.
     */
    private static final int NOTIFICATION_ID = 5021;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Initialized before the name lookup, since this receiver can run when no screen has set
        // the cache up.
        AvatarCache.instance.init(context.getApplicationContext());
        String sender = AvatarCache.instance.getName(intent.getStringExtra(AppConstants.INTENT_SRC_KEY));
        String text;
        // Any other type, including a missing one, gets the message wording.
        if (AppConstants.SIGNAL_MESSAGE_TYPE.equals(intent.getStringExtra(AppConstants.INTENT_TYPE_KEY))) {
            text = context.getString(R.string.new_signal_notification, sender);
        } else {
            text = context.getString(R.string.new_message_notification, sender);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent; SOSReceiver uses 1,
        // so the two stay apart.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_stat_ptt)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
