/*
 * Lets the user replace their password without sending either password to the server. A key
 * derived from the old password signs the username, and two keys derived from the new password
 * contribute only their public halves to the request. Typing in the new-password field re-rates it
 * through Complexify into a strength bar. attemptSubmit validates the three fields in order,
 * checks that the confirmation matches and asks the user first when the strength is below 50;
 * submit then signs, sends and finishes on success or shows the server's error.
 */
package com.melmero.reflective;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import co.infinum.complexify.Complexify;

import com.melmero.amalgamj.Amalgam;
import com.melmero.amalgamj.Signature;

public class ChangePasswordActivity extends AppCompatActivity {
    private View mProgress;
    private View mForm;
    private EditText mOldPasswordView;
    private EditText mNewPasswordView;
    private ProgressBar mStrength;
    private EditText mConfirmPasswordView;
    /**
     * Strength estimator, set to an 8-character minimum; its rating reaches attemptSubmit only
     * through the progress value it leaves on mStrength.
     */
    private Complexify mComplexify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        Utils.setupToolbar(this);

        mOldPasswordView = findViewById(R.id.old_password);

        mNewPasswordView = findViewById(R.id.new_password);
        mStrength = findViewById(R.id.strength);
        mConfirmPasswordView = findViewById(R.id.confirm_password);

        mComplexify = new Complexify();
        mComplexify.setMinimumChars(8);

        mNewPasswordView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-rates on every edit so the bar is current when attemptSubmit reads it; the
                // weak-password check does not recompute the strength.
                Utils.checkPassword(mComplexify, s.toString(), mStrength);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        mConfirmPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the last field submits from the keyboard, using the same submit-action or
                // Enter handling as the button.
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

    private void attemptSubmit() {
        // Ignores a submit while the progress view is visible, that is, while a request is
        // running.
        if (mProgress.getVisibility() == View.VISIBLE)
            return;

        // Clears errors left by an earlier attempt on all three fields, so only the current
        // problems are shown.
        Utils.resetEditError(mOldPasswordView);
        Utils.resetEditError(mNewPasswordView);
        Utils.resetEditError(mConfirmPasswordView);

        // The cached username is the input to all three key derivations in submit.
        final String username = Utils.getUser().username;
        final String accountName = Utils.getUser().account_name;
        final String oldPassword = mOldPasswordView.getText().toString().trim();
        final String newPassword = mNewPasswordView.getText().toString().trim();
        String confirmPassword = mConfirmPasswordView.getText().toString().trim();

        // Fields are checked top to bottom and the first failure ends the attempt, so later fields
        // are not checked; only the old password is validated with the flag set to true.
        if (!User.validatePassword(oldPassword, mOldPasswordView, true))
            return;
        if (!User.validatePassword(newPassword, mNewPasswordView, false))
            return;
        if (!User.validatePassword(confirmPassword, mConfirmPasswordView, false))
            return;

        // Both values are already trimmed, so a confirmation that differs only by surrounding
        // spaces still counts as a match.
        if (!TextUtils.equals(newPassword, confirmPassword)) {
            Utils.setEditError(App.getAppContext().getString(R.string.error_passwords_not_match), mConfirmPasswordView);
            return;
        }

        // Below 50, for example a progress of 30, submit is handed to the confirm dialog's click
        // listener instead of running directly; at 50 or above it runs at once.
        if (mStrength.getProgress() < 50) {
            Utils.confirm(this, null, getString(R.string.dialog_message_weak_password), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    submit(username, accountName, oldPassword, newPassword);
                }
            });

        } else {
            submit(username, accountName, oldPassword, newPassword);
        }
    }

    private void submit(String username, String accountName, String oldPassword, String newPassword) {
        // Sign with the old password, as sign-in does
        String signature;
        try {
            // Any exception from key generation or signing is shown as a toast and the method
            // returns before the progress view appears, so the form stays usable.
            signature = Signature.sign(username, Amalgam.generateKey(username, oldPassword, "auth")).toString();
        } catch (Exception e) {
            Utils.showToast(e.getMessage());
            return;
        }

        Utils.showProgress(true, mProgress, mForm, null);
        // The "auth" and "access" labels give two different keys from the same username and new
        // password; the new password is present in the request only as these two public keys.
        App.getREST().userChangePassword(this, signature,
                Amalgam.generateKey(username, newPassword, "auth").toPublicKey().toString(),
                Amalgam.generateKey(username, newPassword, "access").toPublicKey().toString(),
                new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject result) {
                        switch (result.getResult()) {
                            case SUCCESS:
                                finish();
                                break;
                            case ERROR:
                                Utils.showMessage(ChangePasswordActivity.this, result.getError());
                                break;
                        }
                        // Restores the form for every result, so the user can retry after an
                        // error.
                        Utils.showProgress(false, mProgress, mForm, null);
                    }
                });
    }
}
