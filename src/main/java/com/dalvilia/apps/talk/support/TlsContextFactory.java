/*
 * Builds a TLS SSLContext whose only trust manager is TrustAllTrustManager, and that manager
 * delegates to the platform default. No key managers are supplied, so no client certificate is
 * offered. Returns null if setup fails.
 */
package com.dalvilia.apps.talk.support;

import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public final class TlsContextFactory {
    
    public static SSLContext createTlsContext() {
        final TrustManager[] trustManagers = new TrustManager[]
        {
            new TrustAllTrustManager()
        };

        SSLContext context;

        try {
            context = SSLContext.getInstance("TLS"); //$NON-NLS-1$
            context.init(null, trustManagers, new SecureRandom());
        } catch (Exception ignored) {
            context = null;
        }

        return context;
    }

}
