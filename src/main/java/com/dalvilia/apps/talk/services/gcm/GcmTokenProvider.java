/*
 * Returns the GCM registration token. It is cached in the default shared preferences under
 * ConfigKeys.gcmKey, and a new token is registered with SENDER_ID only when the stored value is
 * empty.
 */
package com.dalvilia.apps.talk.services.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dalvilia.apps.talk.settings.AppConstants;
import com.dalvilia.apps.talk.settings.ConfigKeys;

import java.io.IOException;

public class GcmTokenProvider {

    public static String getGcmToken(Context context) throws IOException {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String gcmToken = prefs.getString(ConfigKeys.gcmKey, "");

        if (gcmToken.isEmpty()) {

            final SharedPreferences.Editor editor = prefs.edit();
            // register is a blocking network call. If it throws IOException, the exception
            // propagates and nothing is stored, so the next call tries again.
            gcmToken = GoogleCloudMessaging.getInstance(context).register(AppConstants.SENDER_ID);

            editor.putString(ConfigKeys.gcmKey, gcmToken);
            // commit writes synchronously, so the token is persisted before it is returned.
            editor.commit();
        }
        return gcmToken;
    }
}
