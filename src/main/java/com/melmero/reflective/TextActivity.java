/*
 * Shows the terms of use or the privacy policy, fetched as HTML through the REST client, in a
 * WebView. It can also show agree and disagree buttons. Intent extras pick which text to load and
 * whether the buttons appear. onCreate binds the views, sets the title, wires the buttons and then
 * calls show(). show() swaps in a progress view while the request runs, and on failure it offers a
 * retry that calls show() again. Agreeing returns RESULT_OK to the caller; disagreeing finishes
 * without setting any result.
 */
package com.melmero.reflective;

import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class TextActivity extends AppCompatActivity {

    public final static int TYPE_TERMS_OF_USE = 0;
    public final static int TYPE_PRIVACY_POLICY = 1;

    public final static String ARG_TYPE = "TYPE";
    public final static String ARG_SHOW_BUTTONS = "SHOW_BUTTONS";

    private View mProgress;
    private View mForm;

    private WebView mText;

    private View mButtonsLayout;
    private Button mBtnDisagree;
    private Button mBtnAgree;

    private int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);

        Utils.setupToolbar(this);

        mProgress = findViewById(R.id.progress);
        mForm = findViewById(R.id.form);
        mText = (WebView) findViewById(R.id.text);

        mButtonsLayout = findViewById(R.id.buttons_layout);
        mBtnDisagree = (Button) findViewById(R.id.disagree_button);
        mBtnAgree = (Button) findViewById(R.id.agree_button);

        // A missing extra falls back to the terms of use, and that same value picks both the title
        // and the text requested in show().
        mType = getIntent().getIntExtra(ARG_TYPE, TYPE_TERMS_OF_USE);

        // The buttons stay hidden unless the caller passes true, so a plain view-only launch shows
        // just the text.
        if (!getIntent().getBooleanExtra(ARG_SHOW_BUTTONS, false))
            mButtonsLayout.setVisibility(View.GONE);
        else
            mButtonsLayout.setVisibility(View.VISIBLE);

        // Any other type value leaves the title unchanged but is still sent as-is to the text
        // request.
        switch (mType) {
            case TYPE_TERMS_OF_USE:
                setTitle(getString(R.string.title_activity_terms_of_use));
                break;
            case TYPE_PRIVACY_POLICY:
                setTitle(getString(R.string.title_activity_privacy_policy));
                break;
        }

        mBtnDisagree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is set, so a caller that started this activity for a result receives
                // RESULT_CANCELED.
                finish();
            }
        });

        mBtnAgree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result must be set before finish() so that it is delivered to the caller.
                setResult(RESULT_OK);
                finish();
            }
        });

        show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
// Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void show() {
        Utils.showProgress(true, mProgress, mForm, null);

        // The progress view shown above is hidden again in onFinish on both the error and success
        // paths.
        App.getREST().textGet(TextActivity.this, mType, new RESTClient.OnTextGetListener() {
            @Override
            public void onFinish(RESTObject result, String data) {
                Utils.showProgress(false, mProgress, mForm, null);

                switch (result.getResult()) {
                    case ERROR:
                        // The retry action re-enters show(), which shows progress again and sends
                        // a new request, so each failure can be retried.
                        Utils.showSnackbarRetry(mProgress, result.getError(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                show();
                            }
                            });
                        break;
                    case SUCCESS:
                        // The returned fragment is wrapped in a body and Base64-encoded, so
                        // loadData with the "base64" encoding renders it without characters such
                        // as '#' or '%' being treated specially.
                        String data64 = "<html><body>" + data + "</body></html>";
                        mText.loadData(Base64.
                                        encodeToString(data64.getBytes(), Base64.NO_PADDING),
                                "text/html", "base64");
                        break;
                }
            }
        });
    }

}
