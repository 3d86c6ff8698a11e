/*
 * Hosts the text-edit fragment for a reflection passed in the "REFLECTION" extra and submits the
 * edit through the REST client. The submit menu action is shown only while the fragment's
 * canSubmit allows it. The fragment calls invalidateOptionsMenu as the remark changes, which
 * re-runs onCreateOptionsMenu and refreshes the action. During a request the progress view
 * replaces the form. On success the reflection goes back to the caller under the same key and the
 * activity finishes, and on error a snackbar shows the message.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class ReflectionTextEditActivity extends AppCompatActivity
{
    private View mProgress;
    private View mForm;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reflection_text_edit);
        Utils.setupToolbar(this);

        mProgress = findViewById(R.id.progress);
        mForm = findViewById(R.id.reflection_text_edit_fragment_container);

        // The extra may be absent, and the fragment then creates a new reflection itself.
        Reflection reflection = (Reflection) getIntent().getSerializableExtra("REFLECTION");
        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and adding it again would stack a second copy in the container.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.reflection_text_edit_fragment_container,
                            ReflectionTextEditFragment.newInstance(reflection)).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.submit, menu);

        // The action stays hidden until the fragment is attached and reports it can submit.
        boolean canSubmit = false;

        ReflectionTextEditFragment reflectionTextEditFragment = (ReflectionTextEditFragment) getSupportFragmentManager()
                .findFragmentById(R.id.reflection_text_edit_fragment_container);
        if (reflectionTextEditFragment != null && reflectionTextEditFragment.canSubmit()) {
            canSubmit = true;
        }
        menu.findItem(R.id.action_submit).setVisible(canSubmit);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like the back button.
                onBackPressed();
                return true;
            case R.id.action_submit:
                // The visible progress view acts as an in-flight flag, so repeated taps during a
                // request are ignored.
                if (mProgress.getVisibility() == View.VISIBLE) {
                    return true;
                }

                ReflectionTextEditFragment reflectionEditFragment =
                        (ReflectionTextEditFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.reflection_text_edit_fragment_container);

                if (reflectionEditFragment == null) {
                    return true;
                }

                // getReflection copies the current description (and location, for new reflections)
                // into the object before it is sent.
                final Reflection reflection = reflectionEditFragment.getReflection();

                Utils.showProgress(true, mProgress, mForm, null);
                App.getREST().reflectionEdit(this, reflection, new RESTClient.OnResultListener()
                {
                    @Override
                    public void onFinish(RESTObject object)
                    {
                        Utils.showProgress(false, mProgress, mForm, null);
                        // Results other than SUCCESS and ERROR only hide the progress.
                        switch (object.getResult()) {
                            case SUCCESS:
                                Intent data = new Intent();
                                data.putExtra("REFLECTION", reflection);
                                setResult(RESULT_OK, data);
                                finish();
                                break;
                            case ERROR:
                                Utils.showSnackbar(mProgress, object.getError());
                                break;
                        }
                    }
                });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
