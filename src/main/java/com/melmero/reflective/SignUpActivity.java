/*
 * Collects email, username, password and birthday for a new account, checks them, and returns an
 * auth token to the activity that launched it. As the username is typed, the local rules run at
 * once and a server check runs 200 ms after the last passing edit. Both write mIsValidUsername and
 * mUsernameError, which attemptSubmit reads instead of waiting on the network. Submitting first
 * asks the server for an account name, then derives six public keys from the names and password
 * and sends them with the form. The launching intent supplies ACCOUNT_NAME and ACCOUNT_TYPE
 * extras, which are copied into the RESULT_OK result together with the returned token.
 */
package com.melmero.reflective;

import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.infinum.complexify.Complexify;

import com.melmero.amalgamj.Amalgam;

public class SignUpActivity extends AppCompatActivity
        implements DatePickerFragment.OnDateSetListener
{
    /**
     * Passed together with mForm to Utils.showProgress; attemptSubmit treats a visible mProgress
     * as a request in flight and ignores the tap.
     */
    private View mProgress;
    private View mForm;
    private AutoCompleteTextView mEmailView;
    /**
     * Strength bar handed to Utils.checkPassword on every password keystroke; attemptSubmit
     * compares its progress with 50 to decide whether to ask before submitting.
     */
    private ProgressBar mStrength;
    private Complexify mComplexify;

    private EditText mUsernameView;
    private EditText mPasswordView;
    private EditText mConfirmPasswordView;
    private EditText mBirthdayView;
    /**
     * Birthday as the int DatePickerFragment reports; 0 means none picked, and attemptSubmit
     * rejects the form while it is 0.
     */
    private int mBirthday;

    /**
     * Counts username edits; each scheduled server check captures the value current at that
     * moment, and its reply is applied only if no edit came since. Example: a check scheduled for
     * "ab" captures 2; if "abc" is typed before its reply, mCallId is 3 and the reply is dropped.
     */
    private int mCallId;
    private Handler mHandler;
    /**
     * Receives each userCheckUsername request through put.
     */
    private AsyncTaskHelper mTaskCheckUsername = new AsyncTaskHelper();
    /**
     * Username verdict read by attemptSubmit: true with a null error when the local rules pass,
     * false with the rule's message when they fail, then replaced by the server's flag and message
     * when a current check succeeds. A failed or stale server reply leaves the value set at the
     * last edit.
     */
    private boolean mIsValidUsername;
    private String mUsernameError;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);
        Utils.setupToolbar(this);

        mEmailView = findViewById(R.id.email);
        Utils.populateAutoCompleteEmail(this, mEmailView);
        mUsernameView = findViewById(R.id.username);
        mPasswordView = findViewById(R.id.password);
        mStrength = findViewById(R.id.strength);
        mConfirmPasswordView = findViewById(R.id.confirm_password);
        mBirthdayView = findViewById(R.id.birthday);
        mHandler = new Handler();

        // Complexify
        mComplexify = new Complexify();
        // Sets the minimum length Complexify scores against to 8 characters.
        mComplexify.setMinimumChars(8);

        mUsernameView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Bumped on every edit, even one that fails the local rules, so a reply still
                // pending for earlier text no longer matches.
                mCallId++;
                final String username = s.toString();
                String err = User.validateUsername(username);
                if (!TextUtils.isEmpty(err))
                {
                    mIsValidUsername = false;
                    mUsernameError = err;
                    // No server check is scheduled for text that fails the local rules; a runnable
                    // posted for earlier text may still fire, but its reply is ignored because
                    // mCallId has moved on.
                    return;
                }

                mIsValidUsername = true;
                mUsernameError = null;
                final int callId = mCallId;
                // Drops the not-yet-run check for the previous text, so a burst of typing sends
                // only one request, 200 ms after the last keystroke that passes the local rules.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mTaskCheckUsername.put(App.getREST().
                                userCheckUsername(SignUpActivity.this, username,
                                        new RESTClient.OnCheckUsernameListener()
                                        {
                                            @Override
                                            public void onFinish(RESTObject result,
                                                                 boolean isValid, String err)
                                            {
                                                // The reply may arrive after more typing; applying
                                                // it only when callId still equals mCallId keeps the
                                                // result for an older name from overwriting the
                                                // current one.
                                                if (result.getResult() == RESTClient.RESTResult.SUCCESS &&
                                                        callId == mCallId)
                                                {
                                                    mIsValidUsername = isValid;
                                                    mUsernameError = err;
                                                }
                                            }
                                        }));
                    }
                }, 200);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        mPasswordView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                // Rescores the password on each keystroke, passing the strength bar whose progress
                // attemptSubmit reads later.
                Utils.checkPassword(mComplexify, s.toString(), mStrength);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        mBirthdayView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Opens the picker on the current value, 0 when none is picked; the choice comes
                // back through onSet.
                DatePickerFragment fragment = DatePickerFragment.newInstance(mBirthday);
                fragment.show(getSupportFragmentManager(), "datePicker");
            }
        });

        TextView passwordDescription = findViewById(R.id.password_description);
        // Shows the password description only when the UI.displayAML setting is true, otherwise
        // removes it from the layout.
        passwordDescription.setVisibility(Settings.getBoolean("UI.displayAML") ?
                View.VISIBLE : View.GONE);

        Button signUpButton = findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                attemptSubmit();
            }
        });

        mProgress = findViewById(R.id.progress);
        mForm = findViewById(R.id.form);
    }

    /**
     * Treats the toolbar's up arrow as back, so it goes through onBackPressed and also reports
     * RESULT_CANCELED.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == android.R.id.home)
        {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called by DatePickerFragment with the picked date; 0 clears both the field text and
     * mBirthday, which makes the birthday missing again at submit.
     */
    @Override
    public void onSet(int date)
    {
        mBirthday = date;
        mBirthdayView.setText(date == 0 ? "" : Utils.dateToString(date));
    }

    /**
     * Checks fields in the order email, username, password, confirmation, match, birthday, and
     * stops at the first failure so only that field shows an error. A weak password only asks for
     * confirmation; it does not block submission.
     */
    private void attemptSubmit()
    {
        // A visible progress view means submit has a request shown as running, so a second tap
        // does nothing.
        if (mProgress.getVisibility() == View.VISIBLE)
            return;

        //Reset errors.
        Utils.resetEditError(mEmailView);
        // Errors from the last attempt are cleared first, so only the field that fails now is
        // marked.
        Utils.resetEditError(mUsernameView);
        Utils.resetEditError(mPasswordView);
        Utils.resetEditError(mConfirmPasswordView);
        Utils.resetEditError(mBirthdayView);

        //Get values.
        final String email = mEmailView.getText().toString().trim();
        // Values are trimmed, so leading or trailing spaces in the password are dropped both for
        // the match check and for key derivation in submit.
        final String username = mUsernameView.getText().toString().trim();
        final String password = mPasswordView.getText().toString().trim();
        String confirmPassword = mConfirmPasswordView.getText().toString().trim();

        // Check for a valid email address.
        if (!User.validateEmail(email, mEmailView))
            return;

        // Check for a valid username.
        String err = User.validateUsername(username);
        // Reruns the local rules on the trimmed text, since the watcher saw the raw text; only
        // when they pass is the cached server verdict consulted.
        if (!TextUtils.isEmpty(err))
        {
            Utils.setEditError(err, mUsernameView);
            return;
        }
        else if (!mIsValidUsername)
        {
            // Shows the message stored by the last applied check rather than waiting on a new
            // request.
            Utils.setEditError(mUsernameError, mUsernameView);
            return;
        }

        // Check for a valid password.
        if (!User.validatePassword(password, mPasswordView, false))
            return;
        // The confirmation goes through the same rules as the password, so each field carries its
        // own error.
        if (!User.validatePassword(confirmPassword, mConfirmPasswordView, false))
            return;
        // Compared only after both fields pass on their own, so a mismatch error appears only on
        // the confirmation field.
        if (!TextUtils.equals(password, confirmPassword))
        {
            Utils.setEditError(App.getAppContext().getString(R.string.error_passwords_not_match),
                    mConfirmPasswordView);
            return;
        }

        // Check for a valid birthday.
        if (mBirthday == 0)
        {
            Utils.setEditError(App.getAppContext().getString(R.string.error_field_required),
                    mBirthdayView);
            return;
        }

        // Example: a progress of 42 shows a confirmation dialog and submits only when the user
        // accepts; 50 or more submits at once. The dialog callback reads mBirthday when tapped,
        // not when shown.
        if (mStrength.getProgress() < 50)
        {
            Utils.confirm(SignUpActivity.this, null, getString(R.string.dialog_message_weak_password),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            submit(email, username, password, mBirthday);
                        }
                    });
        }
        else
            submit(email, username, password, mBirthday);
    }

    /**
     * Runs two chained requests: the server first generates an account name, then the sign-up call
     * sends the form with six public keys. Progress is shown for the whole chain and hidden on
     * every exit, directly when the first step does not succeed, otherwise inside the sign-up
     * callback.
     */
    private void submit(final String email, final String username,
                        final String password, final int birthday)
    {
        Utils.showProgress(true, mProgress, mForm, null);
        App.getREST().userGenerateAccountName(this,
                new RESTClient.OnGenerateAccountNameListener()
                {
                    @Override
                    public void onFinish(RESTObject result, final String accountName)
                    {
                        switch (result.getResult())
                        {
                            case SUCCESS:
                                // Keys come from Amalgam.generateKey with the password and a role
                                // string; auth and access use the username, while owner, active,
                                // posting and memo use the generated account name. Only the public
                                // keys, as strings, are sent.
                                App.getREST().userSignUp(SignUpActivity.this, email, username,
                                        birthday, accountName,
                                        Amalgam.generateKey(username, password, "auth").toPublicKey().toString(),
                                        Amalgam.generateKey(username, password, "access").toPublicKey().toString(),
                                        Amalgam.generateKey(accountName, password, "owner").toPublicKey().toString(),
                                        Amalgam.generateKey(accountName, password, "active").toPublicKey().toString(),
                                        Amalgam.generateKey(accountName, password, "posting").toPublicKey().toString(),
                                        Amalgam.generateKey(accountName, password, "memo").toPublicKey().toString(),
                                        new RESTClient.OnSignUpListener()
                                        {
                                            @Override
                                            public void onFinish(RESTObject result,
                                                                 String token)
                                            {
                                                switch (result.getResult())
                                                {
                                                    case SUCCESS:
                                                        // Remembers the username and hands back an
                                                        // AccountManager-style result; the account name and
                                                        // type come from the launching intent's extras, not
                                                        // from the generated account name.
                                                        Utils.setLastUsername(username);
                                                        final Bundle bundle = new Bundle();
                                                        bundle.putString(AccountManager.KEY_ACCOUNT_NAME,
                                                                getIntent().getStringExtra("ACCOUNT_NAME"));
                                                        bundle.putString(AccountManager.KEY_ACCOUNT_TYPE,
                                                                getIntent().getStringExtra("ACCOUNT_TYPE"));
                                                        bundle.putString(AccountManager.KEY_AUTHTOKEN, token);
                                                        final Intent intent = new Intent();
                                                        intent.putExtras(bundle);
                                                        setResult(RESULT_OK, intent);
                                                        finish();
                                                        break;

                                                    case ERROR:
                                                        Utils.showMessage(SignUpActivity.this,
                                                                result.getError());
                                                        break;

                                                    default:
                                                        break;
                                                }
                                                // Runs for every outcome, including after finish on
                                                // success.
                                                Utils.showProgress(false, mProgress, mForm, null);
                                            }
                                        });
                                break;

                            case ERROR:
                                Utils.showMessage(SignUpActivity.this, result.getError());
                                Utils.showProgress(false, mProgress, mForm, null);
                                break;

                            // Any result other than SUCCESS or ERROR only restores the form, with
                            // no message.
                            default:
                                Utils.showProgress(false, mProgress, mForm, null);
                                break;
                        }
                    }
                });
    }

    @Override
    public void onBackPressed()
    {
        // Set before super so the launching activity receives RESULT_CANCELED when the user leaves
        // without signing up.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        // Drops the username check still waiting to run, as ChangeUsernameActivity does.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
