// Stand-in for Google Sign-In's GoogleSignInAccount (the Google sign-in service is not here): the signed-in account.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String mEmail;
    private final String mIdToken;

    GoogleSignInAccount(String email, String idToken) {
        mEmail = email;
        mIdToken = idToken;
    }

    public String getIdToken() {
        return mIdToken;
    }
}
