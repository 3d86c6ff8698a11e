/*
 * Completes sign-up for an account reached through a connect code, asking only for a username and
 * birthday. The username is checked as in the full sign-up form: local rules at once, a server
 * check 200 ms after the last passing edit, and mCallId discarding replies for older text. On
 * submit the username, birthday and the launching intent's CONNECT_CODE extra go to userConnect.
 * On success the ACCOUNT_NAME and ACCOUNT_TYPE extras plus the returned token are passed back with
 * RESULT_OK.
 */
package com.melmero.reflective;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

public class SocialSignUpActivity extends AppCompatActivity
        implements DatePickerFragment.OnDateSetListener
{
    private View mProgress;
    private View mForm;

    private EditText mUsernameView;
    private EditText mBirthdayView;
    /**
     * 0 means no date picked; attemptSubmit requires a non-zero value.
     */
    private int mBirthday;

    /**
     * Incremented on each username edit; a server reply is applied only if this still equals the
     * value captured when its check was scheduled.
     */
    private int mCallId;
    private Handler mHandler;
    private AsyncTaskHelper mTaskCheckUsername = new AsyncTaskHelper();
    /**
     * Read by attemptSubmit without waiting on the network: set from the local rules on each edit,
     * then overwritten by a current, successful server check.
     */
    private boolean mIsValidUsername;
    private String mUsernameError;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_social_sign_up);
        Utils.setupToolbar(this);

        mUsernameView = findViewById(R.id.username);
        mBirthdayView = findViewById(R.id.birthday);
        mHandler = new Handler();

        mUsernameView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Counted before the local check, so even an edit that fails the rules makes any
                // pending reply stale.
                mCallId++;
                final String username = s.toString();
                String err = User.validateUsername(username);
                if (!TextUtils.isEmpty(err))
                {
                    mIsValidUsername = false;
                    mUsernameError = err;
                    return;
                }

                mIsValidUsername = true;
                mUsernameError = null;
                final int callId = mCallId;
                // Replaces the pending check, so rapid typing sends one request 200 ms after the
                // last passing keystroke.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mTaskCheckUsername.put(App.getREST().
                                userCheckUsername(SocialSignUpActivity.this, username,
                                        new RESTClient.OnCheckUsernameListener()
                                        {
                                            @Override
                                            public void onFinish(RESTObject result,
                                                                 boolean isValid, String err)
                                            {
                                                // Example: a check for "bob" captures its count; if
                                                // "bobb" is typed before the reply, mCallId is one
                                                // higher and the reply is ignored.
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

        mBirthdayView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Shows the picker on the current birthday; the chosen value returns through
                // onSet.
                DatePickerFragment fragment = DatePickerFragment.newInstance(mBirthday);
                fragment.show(getSupportFragmentManager(), "datePicker");
            }
        });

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
     * The up arrow goes through onBackPressed so it also reports RESULT_CANCELED.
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
     * A 0 date clears the field and makes the birthday missing again.
     */
    @Override
    public void onSet(int date)
    {
        mBirthday = date;
        mBirthdayView.setText(date == 0 ? "" : Utils.dateToString(date));
    }

    private void attemptSubmit()
    {
        // Ignores the tap while the progress view is visible, that is while submit's request is
        // shown as running.
        if (mProgress.getVisibility() == View.VISIBLE)
            return;

        //Reset errors.
        Utils.resetEditError(mUsernameView);
        Utils.resetEditError(mBirthdayView);

        //Get values.
        final String username = mUsernameView.getText().toString().trim();

        // Check for a valid username.
        String err = User.validateUsername(username);
        // Local rules are rerun on the trimmed text, because the watcher checked the raw text.
        if (!TextUtils.isEmpty(err))
        {
            Utils.setEditError(err, mUsernameView);
            return;
        }
        else if (!mIsValidUsername)
        {
            // Falls back to the verdict the watcher last stored, so submission never waits on a
            // username check.
            Utils.setEditError(mUsernameError, mUsernameView);
            return;
        }

        // Check for a valid birthday.
        if (mBirthday == 0)
        {
            Utils.setEditError(App.getAppContext().getString(R.string.error_field_required),
                    mBirthdayView);
            return;
        }

        submit(username, mBirthday);
    }

    /**
     * Shows progress, sends one userConnect request and hides progress after any result. On ERROR
     * the server's message is shown and the form stays open for another try.
     */
    private void submit(final String username, final int birthday)
    {
        Utils.showProgress(true, mProgress, mForm, null);
        // The connect code comes only from the launching intent; nothing on this screen sets it.
        App.getREST().userConnect(this, getIntent().getStringExtra("CONNECT_CODE"),
                username, birthday, new RESTClient.OnConnectListener()
                {
                    @Override
                    public void onFinish(RESTObject result, String token)
                    {
                        switch (result.getResult())
                        {
                            case SUCCESS:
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
                                Utils.showMessage(SocialSignUpActivity.this,
                                        result.getError());
                                break;

                            default:
                                break;
                        }
                        // Runs on every result, also after finish on success.
                        Utils.showProgress(false, mProgress, mForm, null);
                    }
                });
    }

    @Override
    public void onBackPressed()
    {
        // Set before super so the caller sees RESULT_CANCELED when the user backs out.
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
