/*
 * Runs the account sign-in screen: the user signs in with a username and password or with Google,
 * and can be routed to sign-up, password reset or a terms screen first. Each completed sign-in
 * reaches finishLogin, which stores the token through Utils, loads the profile, reuses or creates
 * the device account, saves the token on it and finishes. finish hands mResultBundle to the
 * waiting AccountAuthenticatorResponse, or a cancel error when none was set, so
 * setAccountAuthenticatorResult must run before finish. A visible progress view acts as a busy
 * flag that blocks a second request while one is in flight.
 */
package com.melmero.reflective;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.melmero.amalgamj.Amalgam;
import com.melmero.amalgamj.Signature;

public class AuthenticatorActivity extends AppCompatActivity {

    /**
     * Built from the runtime class, so a subclass logs under its own simple name.
     */
    private final String TAG = getClass().getSimpleName();

    /**
     * Keys read from the launching intent's extras; ARG_CONNECT_CODE is added when forwarding to
     * SocialSignUpActivity.
     */
    public static final String ARG_ACCOUNT_TYPE = "ACCOUNT_TYPE";
    public static final String ARG_AUTH_TYPE = "AUTH_TYPE";
    public static final String ARG_ACCOUNT_NAME = "ACCOUNT_NAME";
    public static final String ARG_CONNECT_CODE = "CONNECT_CODE";

    /**
     * Preference flag set once the terms screen returns RESULT_OK; while it is true, later
     * sign-ups skip the terms screen.
     */
    private static final String KEY_TERMS_AGREED = "terms_agreed";

    /**
     * REQ_SIGNUP is shared by sign-up, password reset and social sign-up, and any RESULT_OK under
     * it is passed to finishLogin unchanged.
     */
    private static final int REQ_SIGNUP = 9001;
    private static final int REQ_GET_TOKEN = 9002;
    private static final int REQ_TERMS_OF_USE = 9003;

    /**
     * Values for mSignUpType and the switch in signUp.
     */
    private static final int SIGN_UP_GENERAL = 0;
    private static final int SIGN_UP_GOOGLE = 1;

    private AccountManager mAccountManager;
    /**
     * Token type the auth token is saved under in AccountManager; taken from ARG_AUTH_TYPE or
     * defaulted in onCreate.
     */
    private String mAuthTokenType;

    private View mSocialSignInLayout;
    private View mUsernameSignInLayout;
    private ImageView mLogo;
    private TextView mTextDivider;
    private LinearLayout mSocialButtonsLayout;
    private TextView mToggleLayouts;
    private EditText mUsernameView;
    private EditText mPasswordView;
    private View mProgress;
    private View mForm;

    /**
     * Holds the sign-up choice across the terms screen round trip so onActivityResult can resume
     * it.
     */
    private int mSignUpType;

    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Non-null only when the account framework launched this screen; finish clears it after
     * reporting once.
     */
    private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
    /**
     * Bundle reported to the framework on finish; null means the request is reported as canceled.
     */
    private Bundle mResultBundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticator);
        // The account framework puts its response object in this extra; other launches leave it
        // null and finish then reports nothing.
        mAccountAuthenticatorResponse =
                getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);

        if (mAccountAuthenticatorResponse != null) {
            // Tells the framework the request continues in this UI rather than failing.
            mAccountAuthenticatorResponse.onRequestContinued();
        }

        // Sign in layout
        mSocialSignInLayout = findViewById(R.id.social_sign_in_layout);
        mUsernameSignInLayout = findViewById(R.id.username_sign_in_layout);
        mLogo = findViewById(R.id.logo);
        mTextDivider = findViewById(R.id.text_divider);
        mSocialButtonsLayout = findViewById(R.id.social_buttons_layout);
        mToggleLayouts = findViewById(R.id.toggle_layouts);
        mUsernameView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);

        //noinspection ConstantConditions
        mToggleLayouts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleLayouts();
            }
        });

        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Submits on the action id from resources or on IME_NULL, which is sent for a
                // hardware enter key.
                if (id == getResources().getInteger(R.integer.submit_action_id)
                        || id == EditorInfo.IME_NULL) {
                    attemptSubmit();
                    return true;
                }

                return false;
            }
        });

        Button okButton = findViewById(R.id.sign_in_button);
        //noinspection ConstantConditions
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });

        TextView signUpView = findViewById(R.id.sign_up);
        //noinspection ConstantConditions
        signUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUpWithTerms(SIGN_UP_GENERAL);
            }
        });

        TextView resetPasswordView = findViewById(R.id.reset_password);
        //noinspection ConstantConditions
        resetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), ResetPasswordActivity.class);
                // Forwards the launching extras, including account name and type, so the reset
                // screen's result can finish the login through REQ_SIGNUP.
                intent.putExtras(getIntent().getExtras());
                startActivityForResult(intent, REQ_SIGNUP);
            }
        });

        mProgress = findViewById(R.id.progress);
        mForm = findViewById(R.id.form);

        mAccountManager = AccountManager.get(getBaseContext());
        mAuthTokenType = getIntent().getStringExtra(ARG_AUTH_TYPE);
        // Without an ARG_AUTH_TYPE extra the token is stored under FULL_ACCESS.
        if (mAuthTokenType == null) {
            mAuthTokenType = "FULL_ACCESS";
        }

        // Prefills the last successful username and moves focus to the password so the user only
        // types that.
        String lastUsername = Utils.getLastUsername();
        if (lastUsername != null) {
            mUsernameView.setText(lastUsername);
            mPasswordView.requestFocus();
        }

        // Configure sign-in to request the user's ID, email address, and basic
        // profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getString(R.string.google_sign_in_client_id))
                .build();
        // Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        Button googleButton = findViewById(R.id.google_sign_in_button);
        //noinspection ConstantConditions
        googleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUpWithTerms(SIGN_UP_GOOGLE);
            }
        });

        TextView googleText = findViewById(R.id.google_sign_in);
        //noinspection ConstantConditions
        googleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signUpWithTerms(SIGN_UP_GOOGLE);
            }
        });

        // Applies the layout for the starting orientation; onConfigurationChanged only covers
        // later changes.
        setupOrientation(getResources().getConfiguration());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_SIGNUP:
                if (resultCode == RESULT_OK) {
                    finishLogin(data);
                }
                break;
            case REQ_GET_TOKEN:
                // The Task returned from this call is always completed, no need to attach a listener.
                Task<GoogleSignInAccount> task =
                        GoogleSignIn.getSignedInAccountFromIntent(data);
                try {
                    // getResult throws when Google sign-in failed or was canceled; the error is
                    // only logged and the user stays on this screen.
                    GoogleSignInAccount account = task.getResult(ApiException.class);
                    socialSignIn("google", account.getIdToken());
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                }
                break;
            case REQ_TERMS_OF_USE:
                // Only an accepted terms screen records agreement and resumes the sign-up type
                // remembered in mSignUpType; backing out leaves both untouched.
                if (resultCode == RESULT_OK) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putBoolean(KEY_TERMS_AGREED, true);
                    editor.apply();
                    signUp(mSignUpType);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back from the username form returns to the social layout instead of closing the screen.
        if (mUsernameSignInLayout.getVisibility() == View.VISIBLE) {
            toggleLayouts();
            return;
        }

        // Clearing the result makes finish report a cancel to the framework, while the calling
        // activity still gets RESULT_OK with empty extras.
        Intent intent = new Intent();
        intent.putExtras(new Bundle());
        setAccountAuthenticatorResult(null);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void finish() {
        // Reports exactly once; nulling the response stops a second finish from reporting again.
        if (mAccountAuthenticatorResponse != null) {
            if(mResultBundle != null) {
                mAccountAuthenticatorResponse.onResult(mResultBundle);
            } else {
                mAccountAuthenticatorResponse.onError(
                        AccountManager.ERROR_CODE_CANCELED, "canceled");
            }
            mAccountAuthenticatorResponse = null;
        }

        super.finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupOrientation(newConfig);
    }

    /**
     * Portrait shows the logo and divider and stacks the social buttons; landscape hides both and
     * lays the buttons out in a row to save height.
     */
    private void setupOrientation(Configuration config) {
        final boolean isPortrait = config.orientation == Configuration.ORIENTATION_PORTRAIT;
        mLogo.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
        mTextDivider.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
        mSocialButtonsLayout.setOrientation(isPortrait ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
    }

    /**
     * Switches between the username form and the social layout, relabelling the toggle text for
     * the layout that is now hidden.
     */
    private void toggleLayouts() {
        if (mUsernameSignInLayout.getVisibility() == View.VISIBLE) {
            mUsernameSignInLayout.setVisibility(View.GONE);
            mSocialSignInLayout.setVisibility(View.VISIBLE);
            mToggleLayouts.setText(getText(R.string.text_toggle_layouts_sign_in));
        } else {
            mSocialSignInLayout.setVisibility(View.GONE);
            mUsernameSignInLayout.setVisibility(View.VISIBLE);
            mToggleLayouts.setText(getText(R.string.text_toggle_layouts_sign_up));
        }
    }

    /**
     * Exchanges a provider ID token for this app's token; type names the provider, only "google"
     * is passed here.
     */
    private void socialSignIn(String type, String token) {
        // A visible progress view means a request is still running, so repeated taps are ignored.
        if (mProgress.getVisibility() == View.VISIBLE) {
            return;
        }

        Utils.showProgress(true, mProgress, mForm, null);
        App.getREST().userSocialSignIn(this, type, token, new RESTClient.OnSocialListener() {
            @Override
            public void onFinish(RESTObject result, String authToken, String connectCode) {
                switch (result.getResult()) {
                    case SUCCESS:
                        // A non-empty token signs in at once; an empty one sends the user to
                        // SocialSignUpActivity with the connect code, whose RESULT_OK comes back
                        // through REQ_SIGNUP.
                        if (!TextUtils.isEmpty(authToken)) {
                            Bundle bundle = new Bundle();
                            bundle.putString(AccountManager.KEY_ACCOUNT_NAME, getIntent().getStringExtra(ARG_ACCOUNT_NAME));
                            bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, getIntent().getStringExtra(ARG_ACCOUNT_TYPE));
                            bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);

                            Intent intent = new Intent();
                            intent.putExtras(bundle);

                            finishLogin(intent);
                            // Returns before hiding progress because finishLogin keeps it shown
                            // for the profile request.
                            return;
                        } else {
                            Intent intent = new Intent(getBaseContext(), SocialSignUpActivity.class);
                            intent.putExtras(getIntent().getExtras());
                            intent.putExtra(ARG_CONNECT_CODE, connectCode);
                            startActivityForResult(intent, REQ_SIGNUP);
                        }
                        break;
                    case ERROR:
                        Utils.showMessage(AuthenticatorActivity.this, result.getError());
                        break;
                }
                Utils.showProgress(false, mProgress, mForm, null);
            }
        });
    }

    /**
     * Validates the form, signs the username with a key from Amalgam.generateKey(username,
     * password, "auth") and sends it; a non-empty third callback value triggers a second sign-in
     * signed with a key made from that value instead of the username.
     */
    private void attemptSubmit() {
        if (mProgress.getVisibility() == View.VISIBLE) {
            return;
        }

        // Reset errors.
        Utils.resetEditError(mUsernameView);
        Utils.resetEditError(mPasswordView);

        final String username = mUsernameView.getText().toString();
        final String password = mPasswordView.getText().toString();

        // Each validator gets its EditText, and returning here skips the request and leaves
        // progress hidden.
        if (!User.validateLogin(username, mUsernameView)) {
            return;
        }

        if (!User.validatePassword(password, mPasswordView, true)) {
            return;
        }

        // Generate signature
        String signature;
        try {
            // Any failure while deriving the key or signing is shown as a toast and no request is
            // sent.
            signature = Signature.sign(username, Amalgam.generateKey(username, password, "auth")).toString();
        } catch (Exception e) {
            Utils.showToast(e.getMessage());
            return;
        }

        Utils.showProgress(true, mProgress, mForm, null);
        // The first request passes true and two empty public keys; the follow-up passes false with
        // both keys filled in.
        App.getREST().userSignIn(this, username, signature, true, "", "", new RESTClient.OnSignInListener() {
            @Override
            public void onFinish(RESTObject result, String authToken, String other) {
                switch (result.getResult()) {
                    case SUCCESS:
                        // No need to upgrade
                        if (TextUtils.isEmpty(other)) {
                            performFinishLogin(authToken, username);
                            return;
                        }

                        // Regenerate signature
                        String signature;
                        try {
                            // The second signature uses the same password and "auth" label, but
                            // derives the key from the server-returned value in place of the
                            // username.
                            signature = Signature.sign(username, Amalgam.generateKey(other, password, "auth")).toString();
                        } catch (Exception e) {
                            Utils.showProgress(false, mProgress, mForm, null);
                            Utils.showToast(e.getMessage());
                            return;
                        }

                        // Generate public keys
                        String authPublicKey = Amalgam.generateKey(username, password, "auth").toPublicKey().toString();
                        String accessPublicKey = Amalgam.generateKey(username, password, "access").toPublicKey().toString();

                        // Sign in again with the regenerated signature and public keys
                        App.getREST().userSignIn(AuthenticatorActivity.this, username, signature,
                                false, authPublicKey, accessPublicKey,
                                new RESTClient.OnSignInListener() {
                                    @Override
                                    public void onFinish(RESTObject result, String authToken, String other) {
                                        switch (result.getResult()) {
                                            case SUCCESS:
                                                performFinishLogin(authToken, username);
                                                return;
                                            case ERROR:
                                                Utils.showMessage(AuthenticatorActivity.this, result.getError());
                                                break;
                                        }
                                        Utils.showProgress(false, mProgress, mForm, null);
                                    }
                                });
                        // Returns without hiding progress because the nested callback now owns the
                        // progress view.
                        return;
                    case ERROR:
                        Utils.showMessage(AuthenticatorActivity.this, result.getError());
                        break;
                }

                Utils.showProgress(false, mProgress, mForm, null);
            }
        });
    }

    /**
     * Saves the username for prefill next time, then wraps the token with the account name and
     * type from the launching intent in the shape finishLogin reads.
     */
    private void performFinishLogin(String authToken, String username) {
        Utils.setLastUsername(username);

        Bundle bundle = new Bundle();
        bundle.putString(AccountManager.KEY_ACCOUNT_NAME, getIntent().getStringExtra(ARG_ACCOUNT_NAME));
        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE, getIntent().getStringExtra(ARG_ACCOUNT_TYPE));
        bundle.putString(AccountManager.KEY_AUTHTOKEN, authToken);

        Intent intent = new Intent();
        intent.putExtras(bundle);
        finishLogin(intent);
    }

    /**
     * Stores the token through Utils before requesting the profile; on success it reuses the
     * account Utils finds or adds one from the intent's name and type with no password, saves the
     * token under mAuthTokenType and finishes.
     */
    private void finishLogin(Intent intent) {
        final String authToken = intent.getStringExtra(AccountManager.KEY_AUTHTOKEN);

        Utils.setAuthToken(authToken);

        Utils.showProgress(true, mProgress, mForm, null);
        App.getREST().userProfile(this, new RESTClient.OnProfileListener() {
            @Override
            public void onFinish(RESTObject result, User user) {
                switch (result.getResult()) {
                    case SUCCESS:
                        Account account = Utils.getAccount(mAccountManager);
                        if (account == null) {
                            account = new Account(intent.getStringExtra(
                                    AccountManager.KEY_ACCOUNT_NAME), intent.getStringExtra(
                                    AccountManager.KEY_ACCOUNT_TYPE));
                            // The account is added with no password and no user data, so only the
                            // auth token set below is kept for it.
                            mAccountManager.addAccountExplicitly(account, null, null);
                        }

                        mAccountManager.setAuthToken(account, mAuthTokenType, authToken);

                        // Must come before finish so the framework receives these extras instead
                        // of a cancel.
                        setAccountAuthenticatorResult(intent.getExtras());
                        setResult(RESULT_OK, intent);

                        // Copies the profile into the shared user object before the screen closes.
                        Utils.getUser().loadFromSignIn(user);

                        finish();
                        break;
                    // On error the token already stored through Utils stays, the screen stays open
                    // and progress is hidden below.
                    case ERROR:
                        Utils.showMessage(AuthenticatorActivity.this, result.getError());
                        break;
                }

                Utils.showProgress(false, mProgress, mForm, null);
            }
        });
    }

    /**
     * Only records the bundle; finish delivers it to the framework.
     */
    public final void setAccountAuthenticatorResult(Bundle result) {
        mResultBundle = result;
    }

    /**
     * Reads the stored agreement flag; without it the chosen type is saved and TextActivity is
     * shown with buttons, and its RESULT_OK continues in onActivityResult.
     */
    private void signUpWithTerms(int signUpType) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean alreadyAgreed = sharedPref.getBoolean(KEY_TERMS_AGREED, false);

        if (alreadyAgreed) {
            signUp(signUpType);
        } else {
            mSignUpType = signUpType;

            Intent intent = new Intent(getBaseContext(), TextActivity.class);
            intent.putExtra("TYPE", 0);
            intent.putExtra("SHOW_BUTTONS", true);
            startActivityForResult(intent, REQ_TERMS_OF_USE);
        }
    }

    private void signUp(int signUpType) {
        switch (signUpType) {
            case SIGN_UP_GENERAL:
                Intent intent = new Intent(getBaseContext(), SignUpActivity.class);
                intent.putExtras(getIntent().getExtras());
                startActivityForResult(intent, REQ_SIGNUP);
                break;
            case SIGN_UP_GOOGLE:
                // Signing the client out first clears the previous Google choice, so the sign-in
                // intent asks for an account again; the intent starts once sign-out completes,
                // whether or not it succeeded.
                mGoogleSignInClient.signOut()
                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                                startActivityForResult(signInIntent, REQ_GET_TOKEN);
                            }
                        });
                break;
        }
    }
}
