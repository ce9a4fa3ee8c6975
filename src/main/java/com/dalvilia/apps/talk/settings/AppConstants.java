package com.dalvilia.apps.talk.settings;

/**
 * Constants shared by the screens, services and receivers.
 */
public final class AppConstants {

    /**
     * The server's one port, for its HTTPS calls and its WSS socket.
     */
    public static final int DEFAULT_PORT = 8443;

    /**
     * GCM sender id passed to register.
     */
    public static final String SENDER_ID = "talk";

    // Extras of a GCM push, one key for each kind of message the server sends
    public static final String TEXT_MESSAGE_TYPE = "message";
    /**
     * Each value is the key of the push extra, and that extra holds the message as a JSON object
     * with msgSrc, msgDst, msgContent and timestamp.
     */
    public static final String TALK_MESSAGE_TYPE = "talk";
    public static final String SOS_MESSAGE_TYPE = "sos";
    public static final String CONFIG_CONTROL_TYPE = "config";
    public static final String USER_CONTROL_TYPE = "user";
    public static final String GROUP_CONTROL_TYPE = "group";
    public static final String RESET_CONTROL_TYPE = "reset";

    // Extras of the broadcasts sent for a pushed message
    public static final String INTENT_SRC_KEY = "src";
    public static final String INTENT_TYPE_KEY = "type";
    public static final String INTENT_SOURCE_TEXT_KEY = "text";
    public static final String REGULAR_MESSAGE_TYPE = "regular";
    public static final String SIGNAL_MESSAGE_TYPE = "signal";

    /**
     * Source, and conversation, of SOS messages.
     */
    public static final String SOS_TYPE = "SOS";
    /**
     * A #RRGGBB string, so it has no alpha byte.
     */
    public static final String RED_COLOR = "#cc0000";

    // The extra that opens a given screen from a notification
    public static final String NOTIFICATION_KEY = "notification";
    /**
     * Names the man-down screen as the one a notification opens.
     */
    public static final String INTENT_MANDOWN_KEY = "mandown";

    /**
     * Whether the user left the PTT service on.
     */
    public static final String PTT_SERVICE_RUNNING_KEY = "ptt_service_running";

    // Result extras of the background tasks
    public static final String ERROR_KEY = "error";
    public static final String ERR_MSG_KEY = "ERR_MSG";

    /**
     * Milliseconds the screen is kept on for an incoming voice message.
     */
    public static final long SHORT_TIMEOUT = 10000L;

    /**
     * Milliseconds between two alarms of AlarmService.
     */
    public static final long WAKE_LOCK_TIMEOUT = 60000L;

    /**
     * Holds constants only and is never instantiated.
     */
    private AppConstants() {
    }
}
