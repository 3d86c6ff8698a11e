/*
 * Lets a signed-in user create an extra account protected by a new password. Each edit of the
 * password field updates a strength bar. The button or the keyboard action calls attemptSubmit,
 * which validates both fields, checks that they match, and asks for confirmation when strength is
 * under 50. submit then fetches a generated account name from the server, derives six public keys
 * from the names, password and role strings, and registers the account. On success it stores the
 * name and finishes with RESULT_OK.
 */
package com.melmero.reflective;

import android.app.Activity;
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

public class AddAccountActivity extends AppCompatActivity {
  /**
   * Password strength scorer used by the TextWatcher; its minimum length is set to 8 in onCreate.
   */
  private Complexify   mComplexify;
  /**
   * Utils.showProgress switches between mForm and mProgress; a visible mProgress marks a request
   * in flight.
   */
  private View         mForm;
  private View         mProgress;
  private EditText     mPassword;
  private ProgressBar  mStrength;
  private EditText     mConfirmPassword;

  /*===============================================================================================
   * Lifecycle methods
   ===============================================================================================*/
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_account);

    Utils.setupToolbar(this);

    mForm            = findViewById(R.id.form);
    mProgress        = findViewById(R.id.progress);
    mPassword        = findViewById(R.id.password);
    mStrength        = findViewById(R.id.strength);
    mConfirmPassword = findViewById(R.id.confirm_password);

    mComplexify = new Complexify();
    mComplexify.setMinimumChars(8);

    mPassword.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Do nothing
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each edit rescores the whole text into mStrength, whose progress attemptSubmit reads
        // later.
        Utils.checkPassword(mComplexify, s.toString(), mStrength);
      }

      @Override
      public void afterTextChanged(Editable s) {
        // Do nothing
      }
    });

    mConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        // Both the layout's submit action id and IME_NULL (an Enter key event) submit the form;
        // other actions go to default handling.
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
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Home button in the action bar / app bar
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  /*===============================================================================================
   * Private methods
   ===============================================================================================*/
  private void attemptSubmit() {
    // Ignores a submit while a request is running, so repeated taps send only one.
    if (mProgress.getVisibility() == View.VISIBLE)
      return;

    // Old errors are cleared first so that only the current problems show.
    Utils.resetEditError(mPassword);
    Utils.resetEditError(mConfirmPassword);

    // Both values are trimmed, so leading and trailing spaces never count toward the password or
    // the match check.
    final String password = mPassword.getText().toString().trim();
    String confirmPassword = mConfirmPassword.getText().toString().trim();

    // The two checks differ only in the third argument: true for the password, false for the
    // confirmation. A false result stops the submit.
    if (!User.validatePassword(password, mPassword, true))
      return;

    if (!User.validatePassword(confirmPassword, mConfirmPassword, false))
      return;

    if (!TextUtils.equals(password, confirmPassword)) {
      Utils.setEditError(App.getAppContext().getString(R.string.error_passwords_not_match),
                         mConfirmPassword);
      return;
    }

    // Progress below 50 needs the user's confirmation first; 50 or more submits directly. Example:
    // progress 49 shows the weak-password dialog.
    if (mStrength.getProgress() < 50) {
      Utils.confirm(this, null, getString(R.string.dialog_message_weak_password), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int i) {
          // The final password is captured by the dialog listener and passed to submit from there.
          submit(password);
        }
      });
    }
    else {
      submit(password);
    }
  } // attemptSubmit

  private void submit(final String password) {
    // Progress stays visible until one of the result paths below hides it.
    Utils.showProgress(true, mProgress, mForm, null);

    App.getREST().userGenerateAccountName(this, new RESTClient.OnGenerateAccountNameListener() {
      @Override
      public void onFinish(RESTObject result, String accountName) {
        switch (result.getResult()) {
          case SUCCESS:
            String username = Utils.getUser().username;
            // The auth and access keys are derived from the username, and the owner, active,
            // posting and memo keys from the new account name, all with the same password. Only
            // their public forms are sent.
            App.getREST().userAddAccount(AddAccountActivity.this,
                                         accountName,
                                         Amalgam.generateKey(username,
                                                             password,
                                                             "auth")
                                                .toPublicKey()
                                                .toString(),
                                         Amalgam.generateKey(username,
                                                             password,
                                                             "access")
                                                .toPublicKey()
                                                .toString(),
                                         Amalgam.generateKey(accountName,
                                                             password,
                                                             "owner")
                                                .toPublicKey()
                                                .toString(),
                                         Amalgam.generateKey(accountName,
                                                             password,
                                                             "active")
                                                .toPublicKey()
                                                .toString(),
                                         Amalgam.generateKey(accountName,
                                                             password,
                                                             "posting")
                                                .toPublicKey()
                                                .toString(),
                                         Amalgam.generateKey(accountName,
                                                             password,
                                                             "memo")
                                                .toPublicKey()
                                                .toString(),
                                         new RESTClient.OnResultListener() {
                                           @Override
                                           public void onFinish(RESTObject result) {
                                             // On success the account name is stored, RESULT_OK is
                                             // set and the activity closes; on error the message
                                             // is shown.
                                             switch (result.getResult()) {
                                               case SUCCESS:
                                                 Utils.getUser().setAccountName(true, accountName);
                                                 setResult(Activity.RESULT_OK);
                                                 finish();
                                                 break;

                                               case ERROR:
                                                 Utils.showMessage(AddAccountActivity.this, result.getError());
                                                 break;
                                             }

                                             // Runs for every add result, so the form comes back
                                             // unless the activity is finishing.
                                             Utils.showProgress(false, mProgress, mForm, null);
                                           }
                                         });
            // Returning here keeps the progress visible while the add request runs; falling
            // through would hide it too early.
            return;

          case ERROR:
            Utils.showMessage(AddAccountActivity.this, result.getError());
            break;
        }

        // Reached on an error or any other name-generation result, hiding the progress so the form
        // can be used again.
        Utils.showProgress(false, mProgress, mForm, null);
      }
    });
  } // submit
}
