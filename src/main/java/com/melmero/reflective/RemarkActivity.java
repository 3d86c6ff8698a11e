/*
 * Shows a remark in a window sized like a dialog and lets the user edit it and save it to the
 * server. The intent supplies the remark, a ray or reflection ID, and a CAN_EDIT flag that shows
 * or hides the edit toolbar. setEditMode swaps the read-only text in the scroller for the editor
 * and back. Submit sends the trimmed text through the REST client, and its callback, doOnSubmit,
 * updates mRemark. Once a save has succeeded, leaving returns the new remark as an OK result.
 */
package com.melmero.reflective;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

public class RemarkActivity extends AppCompatActivity {
    private View mProgress, mForm;

    /**
     * Only one of these is used when saving: a non-empty mRayId is chosen over mReflectionId.
     */
    private String mRayId, mReflectionId;
    private String mRemark;
    /**
     * mEditMode makes Back cancel the edit instead of closing. mDoRefresh becomes true after the
     * first successful save and makes Back return the remark as a result.
     */
    private boolean mEditMode, mDoRefresh;

    private ScrollView mScroller;
    private CustomTextView mViewRemark;
    private View mEditControlsLayout;
    private CustomEditText mEditRemark;
    private View mEditToolbarLayout;
    private ImageButton mBtnEdit, mBtnSubmit, mBtnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remark);

        //get element
        mProgress = findViewById(R.id.progress);
        mForm = findViewById(R.id.form);

        mScroller = findViewById(R.id.scroller);

        mViewRemark = findViewById(R.id.view_remark);

        mEditControlsLayout = findViewById(R.id.edit_controls_layout);
        mEditRemark = findViewById(R.id.edit_remark);
        final ImageButton btnClearRemark = findViewById(R.id.clear_remark_button);
        mEditToolbarLayout = findViewById(R.id.edit_toolbar_layout);
        mBtnEdit = findViewById(R.id.edit_button);
        mBtnSubmit = findViewById(R.id.submit_button);
        mBtnCancel = findViewById(R.id.cancel_button);

        //get variable
        mRayId = getIntent().getStringExtra("RAY_ID");
        mReflectionId = getIntent().getStringExtra("REFLECTION_ID");
        mRemark = Utils.checkNull(getIntent().getStringExtra("REMARK"));

        //init value
        mEditToolbarLayout.setVisibility(getIntent().getBooleanExtra("CAN_EDIT", false) ? View.VISIBLE : View.GONE);

        //init view
        mViewRemark.setTypes(0);
        // Tags tapped in the read-only text are passed to Utils.performTagClick with this
        // activity.
        mViewRemark.setOnTagClickListener(new CustomTextView.OnTagClickListener() {
            @Override
            public void onClick(View v, TextTag textTag) {
                Utils.performTagClick(RemarkActivity.this, textTag);
            }
        });

        refreshViews();

        mEditRemark.setTypes(0);
        mEditRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The clear button shows only while the editor holds text; deleting the last
                // character hides it at once.
                btnClearRemark.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        btnClearRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mEditRemark.setText("");
            }
        });

        //setup click listener
        mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor is always refilled from the saved remark, so text left from a
                // cancelled edit is discarded.
                mEditRemark.setText(mRemark);

                setEditMode(true);
                mEditRemark.requestFocus();
                // Puts the cursor at the start of the loaded remark rather than the end.
                mEditRemark.setSelection(0);
                Utils.showKeyboard(mEditRemark);
            }
        });
        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The unchanged check compares the untrimmed editor text with mRemark. If they
                // match, edit mode closes without any request.
                if (TextUtils.equals(mRemark, mEditRemark.getFullText().toString())) {
                    setEditMode(false);
                } else {
                    final String remark = mEditRemark.getFullText().toString().trim();

                    // A ray ID takes precedence over a reflection ID. If neither is set, no
                    // request is sent and the editor stays open.
                    if (!TextUtils.isEmpty(mRayId)) {
                        // The progress view replaces the form until doOnSubmit runs, so no further
                        // taps reach the buttons during the request.
                        Utils.showProgress(true, mProgress, mForm, null);
                        App.getREST().rayEditRemark(RemarkActivity.this, mRayId, remark, new RESTClient.OnResultListener() {
                            @Override
                            public void onFinish(RESTObject result) {
                                doOnSubmit(result, remark);
                            }
                        });
                    } else if (!TextUtils.isEmpty(mReflectionId)) {
                        Utils.showProgress(true, mProgress, mForm, null);
                        App.getREST().reflectionEditRemark(RemarkActivity.this, mReflectionId, remark, new RESTClient.OnResultListener() {
                            @Override
                            public void onFinish(RESTObject result) {
                                doOnSubmit(result, remark);
                            }
                        });
                    }
                }
            }
        });
        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelEdit();
            }
        });

        //layout dialog
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes the window to 90% of the screen in each direction; on a 1080 by 2160 display that
        // is 972 by 1944 pixels.
        getWindow().setLayout((int) (dm.widthPixels * 0.90), (int) (dm.heightPixels * 0.90));
    }

    @Override
    public void onBackPressed() {
        // In edit mode, Back leaves edit mode, possibly after a discard confirmation, instead of
        // closing the activity.
        if (mEditMode) {
            cancelEdit();
        } else if (mDoRefresh) {
            Intent intent = new Intent();
            intent.putExtra("REMARK", mRemark);

            setResult(RESULT_OK, intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    private void refreshViews() {
        mViewRemark.setText(mRemark);
    }

    private void setEditMode(boolean editMode) {
        mEditMode = editMode;

        mBtnEdit.setVisibility(editMode ? View.GONE : View.VISIBLE);
        mBtnSubmit.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mBtnCancel.setVisibility(editMode ? View.VISIBLE : View.GONE);
        mScroller.setVisibility(editMode ? View.GONE : View.VISIBLE);
        mEditControlsLayout.setVisibility(editMode ? View.VISIBLE : View.GONE);
    }

    private void cancelEdit() {
        // The keyboard is hidden in both branches, even when the user then declines to discard.
        Utils.hideKeyboard(mEditRemark);

        if (TextUtils.equals(mRemark, mEditRemark.getFullText().toString())) {
            setEditMode(false);
        } else {
            // Unsaved changes need confirmation. Only the dialog's positive action leaves edit
            // mode; otherwise the typed text stays in the editor.
            Utils.confirm(RemarkActivity.this, null, getString(R.string.dialog_message_cancel_edit), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setEditMode(false);
                }
            });
        }
    }

    private void doOnSubmit(RESTObject result, String remark) {
        // Progress is hidden for every result, so the form comes back on failure too.
        Utils.showProgress(false, mProgress, mForm, null);

        switch (result.getResult()) {
            case SUCCESS:
                // The trimmed text that the server accepted becomes the saved remark, and a later
                // Edit starts from it.
                mRemark = remark;
                refreshViews();

                setEditMode(false);

                mDoRefresh = true;
                // Scrolls the read-only view back to the top after it shows the new text.
                mScroller.fullScroll(View.FOCUS_UP);
                break;
            case ERROR:
                // On error, edit mode stays on, so the user can retry or cancel with their text
                // intact.
                Utils.showSnackbar(mProgress, result.getError());
                break;
        }
    }
}
