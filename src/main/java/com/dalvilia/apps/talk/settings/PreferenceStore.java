package com.dalvilia.apps.talk.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings, kept in the default shared preferences so that the settings screen edits
 * the same values.
 */
public enum PreferenceStore {
    /**
     * The single instance. init must run before any getter or setter, or preferences is still
     * null.
     */
    INSTANCE;

    public SharedPreferences preferences;

    /**
     * The server chosen at sign-in, read before the stored one.
     */
    public String cachedServer;

    /**
     * Uses the default shared preferences file, which the settings screen also reads and writes.
     */
    public void init(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void putString(String key, String value) {
        // commit writes before it returns, so a value is stored once the call ends, at the cost of
        // blocking the caller.
        preferences.edit().putString(key, value).commit();
    }

    public void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).commit();
    }

    public void putInt(String key, int value) {
        preferences.edit().putInt(key, value).commit();
    }

    /**
     * The signed-in username, or an empty string when there is none.
     */
    public String getUsername() {
        return preferences.getString(ConfigKeys.usernameKey, "");
    }

    public void setUsername(String username) {
        putString(ConfigKeys.usernameKey, username);
    }

    public String getName() {
        return preferences.getString(ConfigKeys.nameKey, "");
    }

    public String getServer() {
        // Read once. An empty string is cached as well, so a server stored later is not seen until
        // cachedServer is set again.
        if (cachedServer == null)
            cachedServer = preferences.getString(ConfigKeys.serverKey, "");
        return cachedServer;
    }

    public boolean isPositionEnabled() {
        return preferences.getBoolean(ConfigKeys.positionEnabledKey, false);
    }

    public void setPositionEnabled(boolean enabled) {
        putBoolean(ConfigKeys.positionEnabledKey, enabled);
    }

    /**
     * Off until the user turns it on.
     */
    public boolean isAutoSelectChannel() {
        return preferences.getBoolean(ConfigKeys.autoSelectChannelKey, false);
    }
}
