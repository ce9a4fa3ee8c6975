package com.dalvilia.apps.talk.support;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class AllowAllHostnameVerifier implements HostnameVerifier {

    // Captured before any instance exists, so it is never this verifier itself
    private static final HostnameVerifier DEFAULT_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Returns exactly what the platform default verifier decides for this host and session.
     */
    @Override
    public boolean verify(final String s, final SSLSession sslSession) {
        return DEFAULT_VERIFIER.verify(s, sslSession);
    }

}
