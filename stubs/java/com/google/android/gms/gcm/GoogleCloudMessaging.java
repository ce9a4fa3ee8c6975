// Stand-in for Google Play Services' GoogleCloudMessaging: register hands out a local token, and
// pushes arrive as the c2dm RECEIVE broadcast sent by whoever plays the push service.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    private static GoogleCloudMessaging instance;

    private String token;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** Returns this installation's registration token, made once. */
    public synchronized String register(String... senderIds) throws IOException {
        // Ignores senderIds and never throws, unlike Play Services, which contacts Google.
        if (token == null) {
            token = "stub-" + UUID.randomUUID();
        }
        return token;
    }
}
