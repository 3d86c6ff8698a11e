// Stand-in for Google Sign-In's GoogleSignIn (the Google sign-in service is not here).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    // The account that StandInSignInActivity put into its result, or a failed Task when the sign-in was canceled.
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || !data.hasExtra(StandInSignInActivity.EXTRA_EMAIL)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(data.getStringExtra(StandInSignInActivity.EXTRA_EMAIL),
                data.getStringExtra(StandInSignInActivity.EXTRA_ID_TOKEN)));
    }
}
