// Stand-in for Google Sign-In's GoogleSignInClient (the Google sign-in service is not here): its sign-in Intent opens StandInSignInActivity.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private final Context mContext;
    private final GoogleSignInOptions mOptions;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        mContext = context;
        mOptions = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(mContext, StandInSignInActivity.class);
        intent.putExtra(StandInSignInActivity.EXTRA_REQUEST_EMAIL, mOptions.mRequestEmail);
        intent.putExtra(StandInSignInActivity.EXTRA_SERVER_CLIENT_ID, mOptions.mServerClientId);
        return intent;
    }

    // No account is remembered between sign-ins here, so there is nothing to sign out of.
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
