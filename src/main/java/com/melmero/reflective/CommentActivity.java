/*
 * Shows a reflection preview above a paged comment thread and lets signed-in users post, edit and
 * delete comments. ListFetcher loads pages from the REST client into mList, and CommentAdapter
 * renders that list in a reversed layout where index 0, the newest comment, sits at the bottom.
 * Local broadcasts keep the same list in step with comments added, changed or removed elsewhere,
 * and they drive the typing label. A scroll button with a badge counts arrivals the user has not
 * seen yet. Outgoing typing events are throttled and suppressed while the code itself rewrites the
 * input field. The draft is saved on pause and restored on resume, and on back a trimmed summary
 * of the list is handed to the caller.
 */
package com.melmero.reflective;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class CommentActivity extends AppCompatActivity {

    /**
     * Request code for CommentEditActivity; onActivityResult matches it to apply the edited
     * comment.
     */
    public static final int REQ_EDIT_COMMENT = 9001;

    private View mProgress;
    private Reflection mReflection;
    private RecyclerView mComments;
    private TextView mTyping;
    private View mScrollLayout;
    private View mScrollIcon;
    private View mBadge;
    private CustomEditText mEditComment;
    private View mSpacerView;
    private View mSubmitLayout;
    private ImageButton mBtnSubmit;
    private Ray mRay;
    private BroadcastReceiver mNotificationReceiver;
    private ListFetcher<Comment> mFetcher;
    private ArrayList<Comment> mList;
    private CommentAdapter mAdapter;
    private LinearLayoutManager mLayoutManager;
    /**
     * Id of a comment to scroll to after a successful fetch; it comes from the intent and is set
     * to "" once it has been handled.
     */
    private String mCommentId;
    /**
     * Becomes true after the first successful page load; onBackPressed returns list data only when
     * it is set.
     */
    private boolean mReady;
    private Handler mHandler;
    /**
     * Time of the last typing event sent to the server; starts at 0, so the first edit always
     * sends one.
     */
    private long mLastTypingTime;
    /**
     * Set around programmatic setText and clear calls so the TextWatcher does not report them as
     * typing.
     */
    private boolean mDisableTyping;
    /**
     * First comment that arrived by broadcast while the newest comment was off screen; the scroll
     * button jumps to it.
     */
    private Comment mNewComment;
    /**
     * Number of those unseen arrivals shown on mBadge; change it only through setNewCount so the
     * badge stays in step.
     */
    private int mNewCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);
        Utils.setupToolbar(this);

        mProgress = findViewById(R.id.progress);
        mComments = findViewById(R.id.comments);
        mTyping = findViewById(R.id.typing);
        mScrollLayout = findViewById(R.id.scroll_layout);
        mScrollIcon = findViewById(R.id.scroll_icon);
        mBadge = findViewById(R.id.badge);
        mEditComment = findViewById(R.id.comment);
        mSpacerView = findViewById(R.id.spacer_view);
        mSubmitLayout = findViewById(R.id.submit_layout);
        mBtnSubmit = findViewById(R.id.submit);

        // The Reflection is used everywhere below: its id keys the comment fetch, typing events,
        // subscriptions and draft storage, and its creator_id grants delete rights.
        mRay = (Ray) getIntent().getSerializableExtra("RAY");
        mReflection = (Reflection) getIntent().getSerializableExtra("REFLECTION");
        mCommentId = getIntent().getStringExtra("COMMENT_ID");

        // The preview is added only on a fresh start, because after recreation the fragment
        // manager restores the existing fragment and adding it again would stack a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.preview_container,
                    PreviewFragment.newInstance(mRay, mReflection, true)).commit();
        }

        int itemElevation = getResources().getDimensionPixelSize(R.dimen.item_elevation);
        ViewCompat.setElevation(mScrollIcon, itemElevation);
        ViewCompat.setElevation(mBadge, itemElevation);
        // Guests get a spacer in place of the submit bar, so they can read comments but not post
        // them.
        mSpacerView.setVisibility(Utils.getUser().isGuest() ? View.VISIBLE : View.GONE);
        mSubmitLayout.setVisibility(!Utils.getUser().isGuest() ? View.VISIBLE : View.GONE);

        mHandler = new Handler();

        // reverseLayout is true, so position 0 is drawn at the bottom, next to the input field,
        // and new comments inserted at index 0 appear there.
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        mComments.setLayoutManager(mLayoutManager);
        Utils.setHasFixedSize(mComments);

        mList = new ArrayList<>();
        mAdapter = new CommentAdapter(mList, new CommentAdapter.OnItemClickListener() {
            @Override
            public void onUserClick(Comment item) {
                // A hidden creator has no profile to open.
                if (item.isHiddenUsername()) {
                    return;
                }
                Intent intent = new Intent(getBaseContext(), UserActivity.class);
                intent.putExtra("USER_ID", item.creator_id);
                intent.putExtra("USERNAME", item.getCreatorUsername());
                startActivity(intent);
            }

            @Override
            public void onTagClick(TextTag tag) {
                Utils.performTagClick(CommentActivity.this, tag);
            }

            @Override
            public void onLongClick(final Comment comment, View view) {
                if (Utils.getUser().isGuest()) {
                    return;
                }
                // The author may edit and delete; the reflection's creator may only delete.
                // Example: the reflection creator (id 7) long-presses a comment by user 12, so
                // isCreator is false and isEditor is true, and only Delete is enabled.
                final boolean isCreator = comment.creator_id == Utils.getUser().id;
                final boolean isEditor = comment.creator_id == Utils.getUser().id ||
                        mReflection.creator_id == Utils.getUser().id;

                if (!isCreator && !isEditor) {
                    return;
                }
                PopupMenu popupMenu = new PopupMenu(CommentActivity.this, view);
                popupMenu.inflate(R.menu.comment);
                popupMenu.getMenu().findItem(R.id.action_edit).setEnabled(isCreator);
                popupMenu.getMenu().findItem(R.id.action_delete).setEnabled(isEditor);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_edit:
                                Intent intent = new Intent(getBaseContext(), CommentEditActivity.class);
                                intent.putExtra("COMMENT", comment);
                                startActivityForResult(intent, REQ_EDIT_COMMENT);
                                return true;
                            case R.id.action_delete:
                                // The progress view covers the list until the delete request ends;
                                // it is hidden again after every result.
                                Utils.showProgress(true, mProgress, null, mComments);
                                App.getREST().commentDelete(CommentActivity.this, comment.id,
                                        new RESTClient.OnResultListener() {
                                            @Override
                                            public void onFinish(RESTObject result) {
                                                switch (result.getResult()) {
                                                    case SUCCESS:
                                                        // The comment is looked up again by id because the
                                                        // list may have changed while the request ran; if it
                                                        // is not found, it is already gone from the list.
                                                        int commentIndex = mFetcher.findItem(comment);
                                                        if (commentIndex != -1) {
                                                            mList.remove(commentIndex);
                                                            mAdapter.notifyDataSetChanged();
                                                        }
                                                        break;
                                                    case ERROR:
                                                        Utils.showSnackbar(mProgress, result.getError());
                                                        break;
                                                }
                                                Utils.showProgress(false, mProgress, null, mComments);
                                            }
                                        });
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popupMenu.show();
            }
        });
        mAdapter.setHasStableIds(true);
        mComments.setAdapter(mAdapter);

        // Page size and load-ahead threshold come from settings; ListFetcher calls doFetch with
        // the offset of the next page to load.
        mFetcher = new ListFetcher<Comment>(Comment.class, mList, mAdapter, mComments,
                Settings.getInt("Pagination.commentListPageSize"),
                Settings.getInt("Pagination.verticalListThreshold")) {

            @Override
            public AsyncTask doFetch(final int offset) {
                return App.getREST().commentList(CommentActivity.this, mReflection.id, offset,
                        new RESTClient.OnCommentListListener() {
                            @Override
                            public void onFinish(RESTObject result, Comment[] newItems) {
                                // The fetcher receives the result first, so the findItem lookup
                                // below runs against the list after this page has been handled.
                                mFetcher.onFetchEnd(result, newItems);
                                switch (result.getResult()) {
                                    case SUCCESS:
                                        mReady = true;
                                        // The target comment is searched after every successful
                                        // page until one search has run; setting it to "" stops
                                        // later pages from scrolling again. If the comment is not
                                        // in the list at that moment, no scroll happens.
                                        if (!TextUtils.isEmpty(mCommentId)) {
                                            Comment comment = new Comment();
                                            comment.id = mCommentId;
                                            int commentIndex = mFetcher.findItem(comment);
                                            if (commentIndex != -1) {
                                                mLayoutManager.scrollToPosition(commentIndex);
                                            }
                                            mCommentId = "";
                                        }
                                        break;
                                    case ERROR:
                                        Utils.showSnackbar(mProgress, result.getError());
                                        break;
                                }
                            }
                        });
            }
        };
        mComments.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // In the reversed layout, a first visible position above 0 means the newest
                // comment is off screen, so the jump button is shown.
                boolean show = mLayoutManager.findFirstVisibleItemPosition() > 0;
                mScrollLayout.setVisibility(show ? View.VISIBLE : View.GONE);
                if (!show && mNewCount > 0) {
                    // Once the newest comment is visible again, the unseen count resets, and the
                    // next arrival while scrolled away becomes the new jump target.
                    mNewComment = null;
                    setNewCount(0);
                }
            }
        });

        mScrollLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The default target is position 0, the newest comment; if an unseen arrival is
                // tracked and still listed, the jump goes to it instead, so reading starts at the
                // first comment missed.
                int newCommentIndex = 0;
                if (mNewComment != null) {
                    int newCommentIndex2 = mFetcher.findItem(mNewComment);
                    if (newCommentIndex2 != -1) {
                        newCommentIndex = newCommentIndex2;
                    }
                }
                int index = mLayoutManager.findFirstVisibleItemPosition();
                // Jumps longer than UI.maxSmoothScrollPositionsInChat are instant, and shorter
                // ones animate. Example: with a limit of 20, first visible item 50 and target 0,
                // the distance is 50, which is more than 20, so scrollToPosition is used.
                if (Math.abs(newCommentIndex - index) >
                        Settings.getInt("UI.maxSmoothScrollPositionsInChat")) {
                    mComments.scrollToPosition(newCommentIndex);
                } else {
                    mComments.smoothScrollToPosition(newCommentIndex);
                }
            }
        });

        mEditComment.setTypes(0, 1);
        mEditComment.setUserAutocompleteType(1, mReflection.id);
        mEditComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE rather than GONE keeps the button's space in the layout while the
                // field is empty.
                mBtnSubmit.setVisibility(s.toString().isEmpty() ? View.INVISIBLE : View.VISIBLE);

                // A change that neither removed nor added characters is not treated as typing.
                if (before == 0 && count == 0) {
                    return;
                }
                // Only if the send interval has passed since the last typing event and typing is not disabled
                if (System.currentTimeMillis() - mLastTypingTime >
                        Settings.getInt("UI.typingSendInterval") && !mDisableTyping) {
                    // Example: with an interval of 3000 ms, edits at 0 ms and 1000 ms send one
                    // event, and an edit at 3500 ms sends the next.
                    mLastTypingTime = System.currentTimeMillis();
                    App.getREST().commentTyping(mReflection.id, true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mBtnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.showProgress(true, mProgress, null, mComments);

                // The full text is read before the field is cleared and kept in info, so it can be
                // put back if the request is cancelled or fails.
                final String info = mEditComment.getFullText().toString();
                // Clearing the field fires the TextWatcher, so typing is disabled around it to
                // avoid sending a typing event for a change the user did not make.
                mDisableTyping = true;
                mEditComment.getText().clear();
                mDisableTyping = false;

                App.getREST().commentCreate(CommentActivity.this, mReflection.id,
                        info, new RESTClient.OnCommentCreateListener() {
                            @Override
                            public void onFinish(RESTObject result, Comment comment) {
                                switch (result.getResult()) {
                                    case SUCCESS:
                                        Utils.hideKeyboard(mEditComment);
                                        // Prevent add duplicate by notification
                                        if (mFetcher.findItem(comment) == -1) {
                                            mList.add(0, comment);
                                            mAdapter.notifyItemInserted(0);
                                        }
                                        // Scrolls to the bottom whether the comment was inserted
                                        // here or had already arrived by broadcast.
                                        mLayoutManager.scrollToPosition(0);
                                        // The posted draft is cleared under the same key that
                                        // onPause saves to and onResume reads from.
                                        SavedMessage.put(1, mReflection.id, null);
                                        break;
                                    case CANCEL:
                                        // Cancel and error both restore the text without a typing
                                        // event; only an error shows a message.
                                        mDisableTyping = true;
                                        mEditComment.setText(info);
                                        mDisableTyping = false;
                                        break;
                                    case ERROR:
                                        mDisableTyping = true;
                                        mEditComment.setText(info);
                                        mDisableTyping = false;
                                        Utils.showSnackbar(mProgress, result.getError());
                                        break;
                                }
                                Utils.showProgress(false, mProgress, null, mComments);
                            }
                        });
            }
        });

        // The caller can ask for the input field to have focus when the screen opens.
        if (getIntent().getBooleanExtra("FOCUS_TO_ENTER", false)) {
            mEditComment.requestFocus();
        }

        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Each broadcast carries a REQUEST_CODE. Cases 9022 to 9025 act only when
                // REFLECTION_ID matches this reflection, and other codes are ignored.
                switch (intent.getExtras().getInt("REQUEST_CODE")) {
                    case 9022:
                        if (!TextUtils.equals(intent.getStringExtra("REFLECTION_ID"),
                                mReflection.id)) {
                            break;
                        }
                        Comment comment =
                                (Comment) intent.getSerializableExtra("COMMENT");
                        // A comment already in the list, such as one this screen posted and
                        // inserted itself, is skipped. If the user has scrolled away, their
                        // position is kept, the first unseen arrival is remembered and the badge
                        // goes up; otherwise the view follows the new comment to the bottom.
                        if (mFetcher.findItem(comment) == -1) {
                            mList.add(0, comment);
                            mAdapter.notifyItemInserted(0);
                            if (mScrollLayout.getVisibility() == View.VISIBLE) {
                                if (mNewComment == null) {
                                    mNewComment = comment;
                                }
                                setNewCount(mNewCount + 1);
                            } else {
                                mLayoutManager.scrollToPosition(0);
                            }
                        }
                        break;
                    case 9023:
                        if (!TextUtils.equals(intent.getStringExtra("REFLECTION_ID"),
                                mReflection.id)) {
                            break;
                        }
                        comment = (Comment) intent.getSerializableExtra("COMMENT");
                        // Only the text and update time are copied onto the object already in the
                        // list, so the adapter keeps the same item instance and its other fields.
                        int commentIndex = mFetcher.findItem(comment);
                        if (commentIndex != -1) {
                            Comment item = mList.get(commentIndex);
                            item.info = comment.info;
                            item.updated_at = comment.updated_at;
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 9024:
                        if (!TextUtils.equals(intent.getStringExtra("REFLECTION_ID"),
                                mReflection.id)) {
                            break;
                        }
                        comment = (Comment) intent.getSerializableExtra("COMMENT");
                        commentIndex = mFetcher.findItem(comment);
                        if (commentIndex != -1) {
                            mList.remove(commentIndex);
                            mAdapter.notifyDataSetChanged();
                        }
                        break;
                    case 9025:
                        if (!TextUtils.equals(intent.getStringExtra("REFLECTION_ID"),
                                mReflection.id)) {
                            break;
                        }
                        // Every true value restarts the auto-hide timer in setTyping.
                        setTyping(intent.getBooleanExtra("TYPING", false));
                        break;
                }
            }
        };
        // The receiver is registered for the activity's whole lifetime and removed in onDestroy,
        // so the list keeps updating while the screen is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver,
                new IntentFilter("com.melmero.reflective.ACTION_NOTIFICATION"));

        // Starts loading the first page; the result arrives in doFetch's listener.
        mFetcher.refresh();
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_EDIT_COMMENT:
                if (resultCode == RESULT_OK) {
                    // A cancelled edit leaves the list as it is; an accepted one passes the
                    // returned COMMENT to mFetcher.setItem.
                    mFetcher.setItem((Comment) data.getSerializableExtra("COMMENT"));
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result holds the loaded count and copies of the newest comments, up to
        // UI.maxCommentsInNews of them. For example, with 12 comments and a limit of 3, indices 0
        // to 2 are copied. The data is set with RESULT_CANCELED, so the caller has to read it
        // under that code.
        if (mReady) {
            Intent intent = new Intent();
            intent.putExtra("ITEM_COUNT", mList.size());
            ArrayList<NewsComment> newsCommentList = new ArrayList<>();
            for (int i = 0, n = Math.min(mList.size(),
                    Settings.getInt("UI.maxCommentsInNews")); i < n; i++) {
                Comment comment = mList.get(i);
                NewsComment newsComment = new NewsComment();
                newsComment.creator_id = comment.creator_id;
                newsComment.creator_username = comment.creator_username;
                newsComment.info = comment.info;
                newsCommentList.add(newsComment);
            }
            intent.putExtra("ITEMS", newsCommentList);
            setResult(RESULT_CANCELED, intent);
        }

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();

        // On each resume, this reflection's comment counter is reset, updates are subscribed and
        // the saved draft is restored without sending a typing event.
        Notification.resetCommentsCounter(mReflection.id, true);
        App.getREST().notificationSubscribe(4, true, 0, null, mReflection.id);
        mDisableTyping = true;
        mEditComment.setText(SavedMessage.get(1, mReflection.id));
        mDisableTyping = false;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes onResume: it unsubscribes, tells the server typing has stopped and saves the
        // unsent draft under the key onResume reads.
        App.getREST().notificationSubscribe(4, false, 0, null, mReflection.id);
        App.getREST().commentTyping(mReflection.id, false);
        SavedMessage.put(1, mReflection.id, mEditComment.getFullText().toString());
    }

    public String getReflectionId() {
        return mReflection.id;
    }

    private void setNewCount(int newCount) {
        mNewCount = newCount;
        Utils.setBadge(mBadge, mNewCount);
    }

    /**
     * Each true call cancels any pending hide and schedules a new one after UI.typingStopInterval,
     * so the label stays while typing broadcasts keep coming and disappears once they stop.
     * removeCallbacksAndMessages(null) clears everything on mHandler, which only this method posts
     * to.
     */
    private void setTyping(boolean value) {
        mTyping.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
        if (value) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    setTyping(false);
                }
            }, Settings.getInt("UI.typingStopInterval"));
        }
    }
}
