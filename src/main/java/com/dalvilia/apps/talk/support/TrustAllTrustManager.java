/*
 * Package-private X.509 trust manager that forwards every client and server chain check to the
 * platform default manager from TrustAllX509Manager.systemTrustManager. A chain therefore passes
 * only if the default accepts it.
 */
package com.dalvilia.apps.talk.support;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

final class TrustAllTrustManager implements X509TrustManager {

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      // A fresh default manager is looked up on each call.
      TrustAllX509Manager.systemTrustManager().checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
      TrustAllX509Manager.systemTrustManager().checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return null;
    }
}
