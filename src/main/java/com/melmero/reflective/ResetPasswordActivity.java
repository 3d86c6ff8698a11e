/*
 * Runs a three-step password reset: ask the server to send a security code to an email, check that
 * code, then set a new password. Each step is a layout shown by Utils.animateView after the
 * previous server call succeeds. The values each step confirms (mEmail, mSecurityCode, mUsername)
 * are kept for the later steps, so the steps only work in this order. The new password itself is
 * never sent: two Amalgam keys are derived from the username and password, and only their public
 * keys go to the server. On success, an auth token goes back to the caller under AccountManager
 * result keys.
 */
package com.melmero.reflective;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.infinum.complexify.Complexify;

import com.melmero.amalgamj.Amalgam;

public class ResetPasswordActivity extends AppCompatActivity {
    private View mProgress, mForm;

    /**
     * Each success hides one of these step layouts and shows the next one, request, then check,
     * then set.
     */
    private View mLayoutRequest, mLayoutCheck, mLayoutSet;

    /**
     * Filled only from successful responses: mEmail after the request step, and mSecurityCode and
     * mUsername after the check step. submit relies on all three.
     */
    private String mEmail, mSecurityCode, mUsername;
    private AutoCompleteTextView mEmailView;
    private EditText mSecurityCodeView;
    private EditText mNewPasswordView, mConfirmPasswordView;
    private Button mBtnRequest, mBtnCheck, mBtnSubmit;
    /**
     * Updated by Utils.checkPassword as the new password is typed. Its progress is read back in
     * attemptSubmit to decide whether to warn.
     */
    private ProgressBar mStrength;
    private Complexify mComplexify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);

        //setup toolbar
        Utils.setupToolbar(this);

        //get element
        mForm = findViewById(R.id.form);
        mProgress = findViewById(R.id.progress);

        mLayoutRequest = findViewById(R.id.layout_request);
        mEmailView = findViewById(R.id.email);
        mBtnRequest = findViewById(R.id.request_button);
        mLayoutCheck = findViewById(R.id.layout_check);
        mSecurityCodeView = findViewById(R.id.security_code);
        mBtnCheck = findViewById(R.id.check_button);
        mLayoutSet = findViewById(R.id.layout_set);
        mNewPasswordView = findViewById(R.id.new_password);
        mStrength = findViewById(R.id.strength);
        mConfirmPasswordView = findViewById(R.id.confirm_password);
        mBtnSubmit = findViewById(R.id.submit_button);

        //setup view
        Utils.populateAutoCompleteEmail(this, mEmailView);

        mComplexify = new Complexify();
        // The Complexify scorer that feeds the strength bar is configured with a minimum of eight
        // characters.
        mComplexify.setMinimumChars(8);

        //setup listener
        mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the layout's own submit action or IME_NULL, which a hardware Enter key
                // sends, starts the request. Other actions return false and get the default
                // handling.
                if ((actionId == getResources().getInteger(R.integer.submit_action_id)) || (actionId == EditorInfo.IME_NULL)) {
                    attemptRequest();
                    return true;
                }
                return false;
            }
        });
        mBtnRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptRequest();
            }
        });

        mSecurityCodeView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Same editor-action rule as the email field, but it drives the check step.
                if ((actionId == getResources().getInteger(R.integer.submit_action_id)) || (actionId == EditorInfo.IME_NULL)) {
                    attemptCheck();
                    return true;
                }
                return false;
            }
        });
        mBtnCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptCheck();
            }
        });

        mNewPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rescored on every change, so the strength bar follows each keystroke.
                Utils.checkPassword(mComplexify, s.toString(), mStrength);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        mConfirmPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // The confirm field is the last one, so its submit action sends the whole form.
                if ((id == getResources().getInteger(R.integer.submit_action_id)) || (id == EditorInfo.IME_NULL)) {
                    attemptSubmit();
                    return true;
                }
                return false;
            }
        });
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts exactly like Back, so it also reports a cancelled
            // result.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Every exit through Back reports RESULT_CANCELED; only a successful submit reports
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    private void attemptRequest() {
        // A visible progress view means a request is already running. Returning here keeps a
        // second tap or Enter from sending a duplicate.
        if (mProgress.getVisibility() == View.VISIBLE) {
            return;
        }
        Utils.resetEditError(mEmailView);

        final String email = mEmailView.getText().toString().trim();
        // User.validateEmail gets the field as well as the text; a false result ends the attempt
        // before any request.
        if (!User.validateEmail(email, mEmailView)) {
            return;
        }
        Utils.showProgress(true, mProgress, mForm, null);
        App.getREST().userResetPassword(ResetPasswordActivity.this, email,
                new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject result) {
                        switch (result.getResult()) {
                            case SUCCESS:
                                Utils.animateView(mLayoutRequest, false);
                                Utils.animateView(mLayoutCheck, true);

                                // The email is stored only after the server accepts it, so the
                                // check step uses the address the code was sent to.
                                mEmail = email;
                                break;
                            case ERROR:
                                Utils.showMessage(ResetPasswordActivity.this,
                                        result.getError());
                                break;
                        }
                        // Progress is hidden after the result is handled, whichever branch ran, so
                        // the form is usable for a retry.
                        Utils.showProgress(false, mProgress, mForm, null);
                    }
                });
    }

    private void attemptCheck() {
        if (mProgress.getVisibility() == View.VISIBLE) {
            return;
        }
        Utils.resetEditError(mSecurityCodeView);

        final String securityCode = mSecurityCodeView.getText().toString().trim();
        // The code is validated with User.validatePassword, passing true where the password fields
        // pass false.
        if (!User.validatePassword(securityCode, mSecurityCodeView, true)) {
            return;
        }
        Utils.showProgress(true, mProgress, mForm, null);
        // Uses mEmail from the request step. Before that step succeeds, mEmail is still null.
        App.getREST().userResetPasswordCheck(ResetPasswordActivity.this, mEmail, securityCode,
                new RESTClient.OnResetPasswordCheckListener() {
                    @Override
                    public void onFinish(RESTObject result, String username) {
                        switch (result.getResult()) {
                            case SUCCESS:
                                Utils.animateView(mLayoutCheck, false);
                                Utils.animateView(mLayoutSet, true);

                                mSecurityCode = securityCode;
                                // The username comes from the server's response, not from the
                                // user, and submit needs it to derive the keys.
                                mUsername = username;
                                break;
                            case ERROR:
                                Utils.showMessage(ResetPasswordActivity.this,
                                        result.getError());
                                break;
                        }
                        Utils.showProgress(false, mProgress, mForm, null);
                    }
                });
    }

    private void attemptSubmit() {
        if (mProgress.getVisibility() == View.VISIBLE) {
            return;
        }
        Utils.resetEditError(mNewPasswordView);
        Utils.resetEditError(mConfirmPasswordView);

        final String newPassword = mNewPasswordView.getText().toString().trim();
        final String confirmPassword = mConfirmPasswordView.getText().toString().trim();

        if (!User.validatePassword(newPassword, mNewPasswordView, false)) {
            return;
        }
        if (!User.validatePassword(confirmPassword, mConfirmPasswordView, false)) {
            return;
        }
        // Both values are trimmed and checked one by one before they are compared, so "secret12"
        // and "secret12 " count as a match.
        if (!TextUtils.equals(newPassword, confirmPassword)) {
            Utils.setEditError(App.getAppContext().getString(R.string.error_passwords_not_match),
                    mConfirmPasswordView);
            return;
        }
        // A strength below 50 is allowed but needs the user to confirm the weak-password warning.
        // Only the confirming action calls submit.
        if (mStrength.getProgress() < 50) {
            Utils.confirm(ResetPasswordActivity.this, null,
                    getString(R.string.dialog_message_weak_password), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            submit(newPassword);
                        }
                    });
        } else {
            submit(newPassword);
        }
    }

    /**
     * Sends the reset using all three stored values and the chosen password, with the progress
     * view blocking further attempts.
     */
    private void submit(final String password) {
        Utils.showProgress(true, mProgress, mForm, null);
        // Two keys come from the same username and password with different labels, "auth" and
        // "access". Only their public keys are sent, along with the email and security code.
        App.getREST().userResetPasswordSet(ResetPasswordActivity.this,
                mEmail,
                mSecurityCode,
                Amalgam.generateKey(mUsername, password, "auth").toPublicKey().toString(),
                Amalgam.generateKey(mUsername, password, "access").toPublicKey().toString(),
                new RESTClient.OnSignUpListener() {
                    @Override
                    public void onFinish(RESTObject result, String authToken) {
                        switch (result.getResult()) {
                            // The reset username is saved as the last username before the result
                            // is built.
                            case SUCCESS:
                                //save last username
                                Utils.setLastUsername(mUsername);

                                //send result
                                Bundle data = new Bundle();
                                // The account name and type are copied from the extras this
                                // activity was started with and returned with the new token under
                                // AccountManager's keys.
                                data.putString(AccountManager.KEY_ACCOUNT_NAME, getIntent().getStringExtra("ACCOUNT_NAME"));
                                data.putString(AccountManager.KEY_ACCOUNT_TYPE, getIntent().getStringExtra("ACCOUNT_TYPE"));
                                data.putString(AccountManager.KEY_AUTHTOKEN, authToken);

                                Intent intent = new Intent();
                                intent.putExtras(data);
                                setResult(RESULT_OK, intent);
                                finish();
                                break;
                            case ERROR:
                                Utils.showMessage(ResetPasswordActivity.this,
                                        result.getError());
                                break;
                        }
                        // Runs after either branch; after finish() it only restores the views of
                        // an activity that is closing.
                        Utils.showProgress(false, mProgress, mForm, null);
                    }
                });
    }
}
