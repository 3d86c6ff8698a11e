/*
 * Lets the user edit a reflection's description, remark and whether the username and avatar are
 * shown, then saves it with reflectionEdit. onCreate reads the Ray and Reflection from the "RAY"
 * and "REFLECTION" intent extras and fills the form from the reflection. On submit the form is
 * written back into that same object before the request. On SUCCESS the updated reflection is
 * returned under "REFLECTION" with RESULT_OK and the activity finishes; on ERROR a snackbar shows
 * and the form stays open.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class ReflectionEditActivity extends AppCompatActivity {

    private View mProgress;
    private View mForm;
    private CustomEditText mEditDescription;
    private CustomEditText mEditRemark;
    private CustomCheckBox mShowUsername;
    private CustomCheckBox mShowAvatar;

    /**
     * Both come from intent extras and are dereferenced without null checks, so callers must
     * supply both extras.
     */
    private Ray mRay;
    private Reflection mReflection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reflection_edit);
        Utils.setupToolbar(this);

        mProgress = findViewById(R.id.progress);
        mForm = findViewById(R.id.form);

        mEditDescription = (CustomEditText) findViewById(R.id.edit_description);
        final ImageButton btnClearDescription = (ImageButton) findViewById(R.id.clear_description_button);

        mEditRemark = (CustomEditText) findViewById(R.id.edit_remark);
        final ImageButton btnClearRemark = (ImageButton) findViewById(R.id.clear_remark_button);

        mShowUsername = (CustomCheckBox) findViewById(R.id.show_username);
        mShowAvatar = (CustomCheckBox) findViewById(R.id.show_avatar);

        mRay = (Ray) getIntent().getSerializableExtra("RAY");
        mReflection = (Reflection) getIntent().getSerializableExtra("REFLECTION");

        // Added only on first creation; on recreation the fragment manager restores the existing
        // fragment, and adding it again would stack a second preview.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.preview_container, PreviewFragment.newInstance(mRay, mReflection, true)).commit();
        }

        // The identity checkboxes appear only for ray types 0 and 1, and only when
        // Utils.getHideIdentityVisibility allows it for the ray's privacy. Hidden boxes still hold
        // a checked state, which submit writes back.
        mShowUsername.setVisibility((mRay.type == 0 || mRay.type == 1) &&
                Utils.getHideIdentityVisibility(mRay.privacy) ? View.VISIBLE : View.GONE);

        mShowAvatar.setVisibility((mRay.type == 0 || mRay.type == 1) &&
                Utils.getHideIdentityVisibility(mRay.privacy) ? View.VISIBLE : View.GONE);

        mEditDescription.setTypes(0);
        mEditDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnClearDescription.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
        btnClearDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditDescription.setText("");
            }
        });

        mEditRemark.setTypes(0);
        mEditRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnClearRemark.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });
        btnClearRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditRemark.setText("");
            }
        });

        // Setting text here fires the watchers attached above, so each clear button starts visible
        // or hidden to match the loaded text; this is why the watchers are attached first.
        mEditDescription.setText(mReflection.description);
        mEditRemark.setText(mReflection.remark);
        // Checkboxes mean show while the model flags mean hide, hence the negation here and again
        // on submit.
        mShowUsername.setChecked(!mReflection.hide_username);
        mShowAvatar.setChecked(!mReflection.hide_avatar);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_submit) {

            // Ignores repeat taps while a save is in flight.
            if (mProgress.getVisibility() == View.VISIBLE)
                return true;

            // Writes into mReflection before the request, so that object holds the edits even if
            // the save fails.
            mReflection.description = mEditDescription.getFullText().toString();
            mReflection.hide_username = !mShowUsername.isChecked();
            mReflection.hide_avatar = !mShowAvatar.isChecked();
            mReflection.remark = mEditRemark.getFullText().toString();
            Utils.showProgress(true, mProgress, mForm, null);

            App.getREST().reflectionEdit(ReflectionEditActivity.this, mReflection, new RESTClient.OnResultListener() {
                @Override
                public void onFinish(RESTObject result_object) {

                    // Progress is cleared for every result; results other than SUCCESS and ERROR
                    // only re-enable the form.
                    Utils.showProgress(false, mProgress, mForm, null);

                    switch (result_object.getResult()) {

                        case SUCCESS:
                            Intent output = new Intent();
                            output.putExtra("REFLECTION", mReflection);
                            setResult(RESULT_OK, output);
                            finish();
                            break;

                        case ERROR:
                            Utils.showSnackbar(mProgress, result_object.getError());
                            break;

                    }

                }
            });

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
