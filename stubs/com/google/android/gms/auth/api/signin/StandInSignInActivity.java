// Stand-in for the Google sign-in screen (the Google sign-in service is not here): signs in the one stand-in account at once and finishes with RESULT_OK; its ID token has the form "stub-google:<email>", which the local server accepts.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class StandInSignInActivity extends Activity {
    public static final String ACCOUNT_EMAIL = "google.user@example.com";
    public static final String ID_TOKEN_PREFIX = "stub-google:";

    static final String EXTRA_REQUEST_EMAIL = "googleSignIn.requestEmail";
    static final String EXTRA_SERVER_CLIENT_ID = "googleSignIn.serverClientId";
    static final String EXTRA_EMAIL = "googleSignIn.email";
    static final String EXTRA_ID_TOKEN = "googleSignIn.idToken";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent data = new Intent();
        data.putExtra(EXTRA_EMAIL, request.getBooleanExtra(EXTRA_REQUEST_EMAIL, false) ? ACCOUNT_EMAIL : null);
        if (request.getStringExtra(EXTRA_SERVER_CLIENT_ID) != null) {
            data.putExtra(EXTRA_ID_TOKEN, ID_TOKEN_PREFIX + ACCOUNT_EMAIL);
        }
        setResult(RESULT_OK, data);
        finish();
    }
}
