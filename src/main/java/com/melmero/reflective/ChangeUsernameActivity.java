/*
 * Lets the user choose a new username and checks availability as they type. Each edit is validated
 * locally at once; text that passes is checked with the server 200 ms after the last edit, and a
 * per-edit counter throws away answers for text that has changed since. The latest verdict is kept
 * in mIsValidUsername and mUsernameError, which attemptSubmit reads before sending the change.
 * Success updates the cached user and finishes with RESULT_OK.
 */
package com.melmero.reflective;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ChangeUsernameActivity extends AppCompatActivity {
    private View mProgress;
    private View mForm;
    private EditText mUsernameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_username);

        Utils.setupToolbar(this);

        mUsernameView = findViewById(R.id.username);
        // Created in onCreate on the main thread, so the delayed checks also run on the main
        // thread and can update fields shared with the watcher.
        mHandler = new Handler();

        mUsernameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // Every edit moves the counter, invalid text included, so a server answer for any
                // earlier text no longer matches and is ignored.
                mCallId++;
                final String username = s.toString();
                String error = User.validateUsername(username);
                // A local error settles the state at once and skips scheduling a check; a check
                // already posted still runs, but its answer is dropped because the counter has
                // moved.
                if (!TextUtils.isEmpty(error)) {
                    mIsValidUsername = false;
                    mUsernameError = error;
                    return;
                }
                // Locally valid text counts as valid until the server answers, so a submit made
                // before that answer relies on the local check alone.
                mIsValidUsername = true;
                mUsernameError = null;
                final int callId = mCallId;

                // Cancels any check still waiting, so five keystrokes 100 ms apart send one
                // request, 200 ms after the last keystroke.
                mHandler.removeCallbacksAndMessages(null);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTaskCheckUsername.put(App.getREST().userCheckUsername(ChangeUsernameActivity.this, username, new RESTClient.OnCheckUsernameListener() {
                            @Override
                            public void onFinish(RESTObject result, boolean valid, String error) {
                                // A failed request leaves the local verdict in place, and a
                                // successful one is applied only if no edit happened after it was
                                // scheduled.
                                if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                    if (callId == mCallId) {
                                        mIsValidUsername = valid;
                                        mUsernameError = error;
                                    }
                                }
                            }
                        }));
                    }
                }, 200);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mUsernameView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                if (id == getResources().getInteger(R.integer.submit_action_id) || id == EditorInfo.IME_NULL) {
                    attemptSubmit();
                    return true;
                }
                return false;
            }
        });

        Button submitButton = findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });

        mProgress = findViewById(R.id.progress);
        mForm = findViewById(R.id.form);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Debounce and verdict state shared by the text watcher, the delayed checks and attemptSubmit.
     */
    private Handler mHandler;
    private AsyncTaskHelper mTaskCheckUsername = new AsyncTaskHelper();
    private int mCallId;
    private boolean mIsValidUsername;
    private String mUsernameError;

    private void attemptSubmit() {
        if (mProgress.getVisibility() == View.VISIBLE)
            return;

        Utils.resetEditError(mUsernameView);

        // The watcher validates the raw text but the trimmed text is what gets sent, so local
        // validation runs again here on the trimmed value.
        final String username = mUsernameView.getText().toString().trim();

        String error = User.validateUsername(username);
        if (!TextUtils.isEmpty(error)) {
            Utils.setEditError(error, mUsernameView);
            return;
        }
        // Blocks on the newest verdict, whether it came from the server or the local check, and
        // shows its error message.
        if (!mIsValidUsername) {
            Utils.setEditError(mUsernameError, mUsernameView);
            return;
        }

        Utils.showProgress(true, mProgress, mForm, null);
        App.getREST().userChangeUsername(this, username, new RESTClient.OnResultListener() {
            @Override
            public void onFinish(RESTObject result) {
                switch (result.getResult()) {
                    case SUCCESS:
                        // The cached user gets the new name only after the server accepts the
                        // change.
                        Utils.getUser().setUsername(username);
                        setResult(RESULT_OK);
                        finish();
                        break;
                    case ERROR:
                        Utils.showMessage(ChangeUsernameActivity.this, result.getError());
                        break;
                }
                Utils.showProgress(false, mProgress, mForm, null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Removes any pending check so no request starts after the activity is destroyed; the null
        // guard covers a destroy that happens before onCreate has set the handler.
        if (mHandler != null)
            mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
