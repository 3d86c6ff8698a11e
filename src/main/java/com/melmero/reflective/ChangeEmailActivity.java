/*
 * Lets the signed-in user enter a new email address, checks it locally and sends it to the server
 * through the app's REST client. The keyboard submit action and the submit button both lead to
 * attemptSubmit, which swaps the form for a progress view while the request runs. On success the
 * cached user's email is updated and the activity finishes with RESULT_OK and the server's info
 * text; back or home navigation finishes with RESULT_CANCELED.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class ChangeEmailActivity extends AppCompatActivity {
    /**
     * Intent extra key under which the server's info message goes back to the caller on success.
     */
    public static final String ARG_INFO = "INFO";

    private View mProgress;
    private View mForm;
    private AutoCompleteTextView mEmailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_email);

        Utils.setupToolbar(this);

        mEmailView = findViewById(R.id.email);
        Utils.populateAutoCompleteEmail(this, mEmailView);

        mEmailView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Accepts both the layout's configured submit action id and IME_NULL, which a
                // hardware Enter key reports; returning true consumes the event so the keyboard
                // does not handle it as well.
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
        // The toolbar Up button is routed through onBackPressed so it also reports
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void attemptSubmit() {
        // A visible progress view is taken to mean a request is already in flight, so repeated
        // taps or Enter presses do not start a second one.
        if (mProgress.getVisibility() == View.VISIBLE)
            return;

        Utils.resetEditError(mEmailView);

        String email = mEmailView.getText().toString().trim();

        // The input is trimmed before validation, and a failed check stops the attempt before any
        // network call.
        if (!User.validateEmail(email, mEmailView))
            return;

        Utils.showProgress(true, mProgress, mForm, null);
        App.getREST().userChangeEmail(this, email, new RESTClient.OnInfoListener() {
            @Override
            public void onFinish(RESTObject result, String info) {
                switch (result.getResult()) {
                    case SUCCESS:
                        // The local user object changes only after the server has accepted the new
                        // address.
                        Utils.getUser().setEmail(email);
                        Intent data = new Intent();
                        data.putExtra(ARG_INFO, info);
                        setResult(RESULT_OK, data);
                        finish();
                        break;
                    case ERROR:
                        Utils.showMessage(ChangeEmailActivity.this, result.getError());
                        break;
                }
                // Runs for every result, so after an error the form comes back and the user can
                // retry.
                Utils.showProgress(false, mProgress, mForm, null);
            }
        });
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
