/*
 * Gives account-framework callers the binder of a new TalkAccountAuthenticator, created on each
 * bind.
 */
package com.dalvilia.apps.talk.services.authentication;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AuthenticationService extends Service {

    @Override
    public IBinder onBind(final Intent intent) {
        TalkAccountAuthenticator authenticator = new TalkAccountAuthenticator(this);
        return authenticator.getIBinder();
    }
}
