package com.dalvilia.apps.talk.support;

import android.util.Base64;

/**
 * Base64 without line breaks, for credentials and photos.
 */
public final class Base64Util {

    public static String encode(byte[] data) {
        // One line with no line breaks, so the result can go in a header or a JSON string as it
        // is.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static byte[] decode(String text) {
        // Throws IllegalArgumentException if the text is not valid Base64.
        return Base64.decode(text, Base64.DEFAULT);
    }

    private Base64Util() {
    }
}
