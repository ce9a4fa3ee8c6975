/*
 * Holds the keys under which settings are stored in the default shared preferences, so
 * PreferenceStore, the settings screen and the tests read and write the same entries;
 * PreferenceStore reads the username, name, server, position and channel values through them.
 */
package com.dalvilia.apps.talk.settings;

/**
 * Keys of the values kept in the default shared preferences.
 */
public final class ConfigKeys {

    public static final String usernameKey = "username";
    public static final String nameKey = "name";
    public static final String serverKey = "server";
    public static final String gcmKey = "gcm_token";
    public static final String entityDescriptionKey = "entity_description";
    public static final String mdEnabledKey = "md_enabled";
    public static final String pttEnabledKey = "ptt_enabled";
    public static final String positionEnabledKey = "position_enabled";
    public static final String positionDistIntervalKey = "position_dist_interval";
    public static final String positionTimeIntervalKey = "position_time_interval";
    /**
     * The tests fill it with %user%, %date%, %latitude%, %longitude% and %accuracy% placeholders.
     */
    public static final String manDownSmsMessageKey = "md_sms_message";
    public static final String autoSelectChannelKey = "auto_select_channel";

    private ConfigKeys() {
    }
}
