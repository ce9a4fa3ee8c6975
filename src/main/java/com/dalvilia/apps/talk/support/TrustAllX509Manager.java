/*
 * Public X.509 trust manager that forwards each client and server check to the platform default
 * trust manager found by systemTrustManager. The default manager's exceptions reach the caller
 * unchanged. TrustAllTrustManager reuses systemTrustManager for its own checks.
 */
package com.dalvilia.apps.talk.support;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllX509Manager implements X509TrustManager {

    @Override
    public void checkClientTrusted(final X509Certificate[] x509Certificates, final String authType) throws CertificateException {
        systemTrustManager().checkClientTrusted(x509Certificates, authType);
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] x509Certificates, final String authType) throws CertificateException {
        systemTrustManager().checkServerTrusted(x509Certificates, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return null;
    }

    /** Looks up the platform's default X.509 trust manager. */
    static X509TrustManager systemTrustManager() throws CertificateException {
        try {
            // Initialising with a null KeyStore loads the platform's default trusted CA store. The
            // factory is rebuilt on every call and nothing is cached.
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // Returns the first X509TrustManager the factory produces.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            // Lookup failures are wrapped so that callers of the check methods see only
            // CertificateException.
            throw new CertificateException(e);
        }
        // Reached only when the factory yields no X509TrustManager.
        throw new CertificateException("No default X509TrustManager available");
    }

}
