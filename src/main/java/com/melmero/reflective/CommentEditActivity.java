/*
 * Edits the text of an existing comment passed in through the intent and sends the change to the
 * server. onCreate reads the Comment from ARG_COMMENT, shows its author's avatar and loads its
 * text into a CustomEditText set up for hashtag highlighting and user mentions. Submit writes the
 * editor's serialized text back into that same Comment object and calls the REST edit. On success
 * it returns the updated Comment to the caller under ARG_COMMENT with RESULT_OK; cancel and the
 * toolbar home button just leave.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class CommentEditActivity extends AppCompatActivity
{
    /**
     * Extra key used both for the incoming Comment and for the edited Comment in the result
     * intent.
     */
    public static final String ARG_COMMENT = "COMMENT";

    private View mProgress;
    private View mForm;
    private AvatarView mAvatar;
    private CustomEditText mEditComment;
    private Button mBtnSubmit;
    private Button mBtnCancel;

    private Comment mComment;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_comment_edit);

        Utils.setupToolbar(this);

        mProgress = findViewById(R.id.progress);
        mForm = findViewById(R.id.form);
        mAvatar = findViewById(R.id.avatar);
        mEditComment = findViewById(R.id.edit_comment);
        mBtnSubmit = findViewById(R.id.submit);
        mBtnCancel = findViewById(R.id.cancel);

        // The caller must supply a Comment under this key; the following lines dereference it
        // without a null check.
        mComment = (Comment)getIntent().getSerializableExtra(ARG_COMMENT);

        mAvatar.load(this, mComment.creator_id, mComment.creator_avatar);

        // Types must be set before setUserAutocompleteType and setText: setTypes creates the
        // mention adapter that the next call configures, and setText only turns mention markup
        // into tags when USER is already enabled.
        mEditComment.setTypes(CustomEditText.HASHTAG,
                CustomEditText.USER);
        mEditComment.setUserAutocompleteType(2, mComment.id);
        mEditComment.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count)
            {
                // Registered before setText below, so loading the initial text also fires this and
                // enables Submit when the loaded comment is non-empty.
                mBtnSubmit.setEnabled(!s.toString().isEmpty());
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });
        mEditComment.setText(mComment.info);

        mBtnSubmit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Utils.showProgress(true, mProgress, mForm, null);

                // getFullText, unlike getText, turns the displayed mentions back into their stored
                // markup before the text is saved.
                mComment.info = mEditComment.getFullText().toString();

                App.getREST().commentEdit(CommentEditActivity.this, mComment, new RESTClient.OnResultListener()
                {
                    @Override
                    public void onFinish(RESTObject result)
                    {
                        // Result values other than SUCCESS and ERROR only fall through to hiding
                        // the progress view.
                        switch (result.getResult())
                        {
                            case SUCCESS:
                                Intent data = new Intent();
                                data.putExtra(ARG_COMMENT, mComment);
                                setResult(RESULT_OK, data);
                                finish();
                                break;
                            case ERROR:
                                Utils.showSnackbar(mProgress, result.getError());
                                break;
                        }

                        Utils.showProgress(false, mProgress, mForm, null);
                    }
                });
            }
        });
        mBtnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
