package com.melmero.reflective;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Binds Authenticator for AccountManager (android.accounts.AccountAuthenticator, @xml/authenticator).
 */
public class AuthenticatorService extends Service {

    private Authenticator mAuthenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }
}
