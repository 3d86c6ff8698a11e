package com.melmero.reflective;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

// A user's profile (user-info) with the follow, friend and report actions and links to the user's lists;
// the signed-in user edits their own profile here (user-update). Started for result, it returns USER_INFO.
public class UserActivity extends AppCompatActivity {

    private static final int REQ_SIGN_IN = 9001;
    private static final int REQ_TAKE_PHOTO = 9002;
    private static final int REQ_CHOOSE_PHOTO = 9003;

    private static final int[] COMPLAINT_IDS = {
            R.id.action_content_spam,
            R.id.action_content_sexual,
            R.id.action_content_violent,
            R.id.action_content_hateful,
            R.id.action_content_harmful,
            R.id.action_content_child,
            R.id.action_content_animal,
            R.id.action_content_rights,
            R.id.action_content_illegal,
            R.id.action_content_terrorism,
    };

    private int mUserId;
    private String mUsername;
    private UserInfo mUserInfo;
    private User mEditUser;
    private Uri mPhotoUri;

    private View mProgress;
    private View mForm;
    private AvatarView mAvatar;
    private TextView mName;
    private TextView mAbout;
    private TextView mCounts;
    private View mActions;
    private Button mFollow;
    private Button mFriend;
    private Button mDecline;
    private View mEditForm;
    private EditText mFirstName;
    private EditText mMiddleName;
    private EditText mLastName;
    private EditText mAboutEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        Utils.setupToolbar(this);

        mUserId = getIntent().getIntExtra("USER_ID", 0);
        mUsername = getIntent().getStringExtra("USERNAME");
        setTitle(Utils.getUsername(mUserId, mUsername));

        mProgress = findViewById(R.id.progress);
        mForm = findViewById(R.id.form);
        mAvatar = findViewById(R.id.avatar);
        mName = findViewById(R.id.name);
        mAbout = findViewById(R.id.about);
        mCounts = findViewById(R.id.counts);
        mActions = findViewById(R.id.actions);
        mFollow = findViewById(R.id.follow);
        mFriend = findViewById(R.id.friend);
        mDecline = findViewById(R.id.decline);
        mEditForm = findViewById(R.id.edit_form);
        mFirstName = findViewById(R.id.first_name);
        mMiddleName = findViewById(R.id.middle_name);
        mLastName = findViewById(R.id.last_name);
        mAboutEdit = findViewById(R.id.about_edit);

        mFollow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkLoggedIn(UserActivity.this, REQ_SIGN_IN)) {
                    follow();
                }
            }
        });
        mFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utils.checkLoggedIn(UserActivity.this, REQ_SIGN_IN)) {
                    friend();
                }
            }
        });
        mDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declines the request this user sent
                Utils.showProgress(true, mProgress, null, mActions);
                App.getREST().friendRequestDelete(UserActivity.this, mUserId, Utils.getUser().id,
                        new FriendListener(false, false, false, UserListAdapter.EventType.RECEIVED_REQUEST_DELETED));
            }
        });

        if (isOwnProfile()) {
            mEditUser = new User();
            mEditUser.load(Utils.getUser());
            mFirstName.setText(mEditUser.first_name);
            mMiddleName.setText(mEditUser.middle_name);
            mLastName.setText(mEditUser.last_name);
            mAboutEdit.setText(mEditUser.about);
            mEditForm.setVisibility(View.VISIBLE);
            findViewById(R.id.change_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePhoto();
                }
            });
            findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        }

        show();
    }

    private boolean isOwnProfile() {
        return mUserId != 0 && mUserId == Utils.getUser().id;
    }

    private void show() {
        Utils.showProgress(true, mProgress, mForm, null);
        App.getREST().userInfo(this, mUserId, new RESTClient.OnUserInfoListener() {
            @Override
            public void onFinish(RESTObject obj, UserInfo userInfo) {
                switch (obj.getResult()) {
                    case SUCCESS:
                        mUserInfo = userInfo;
                        mAvatar.load(UserActivity.this, mUserId, userInfo.avatar);
                        updateViews();
                        invalidateOptionsMenu();
                        break;
                    case ERROR:
                        Utils.showSnackbarRetry(mProgress, obj.getError(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                show();
                            }
                        });
                        break;
                }
                Utils.showProgress(false, mProgress, mForm, null);
            }
        });
    }

    private void updateViews() {
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{mUserInfo.first_name, mUserInfo.middle_name, mUserInfo.last_name}) {
            if (!TextUtils.isEmpty(part)) {
                name.append(name.length() == 0 ? "" : " ").append(part);
            }
        }
        mName.setText(name);
        mAbout.setText(mUserInfo.about);
        mCounts.setText(getString(R.string.user_counts, mUserInfo.followers_count, mUserInfo.rays_count,
                mUserInfo.reflections_count, mUserInfo.spotlights_count));
        if (isOwnProfile()) {
            return;
        }
        mActions.setVisibility(View.VISIBLE);
        mFollow.setVisibility(mUserInfo.followers_enabled || mUserInfo.is_following ? View.VISIBLE : View.GONE);
        mFollow.setText(mUserInfo.is_following ? R.string.user_action_unfollow : R.string.user_action_follow);
        if (mUserInfo.is_friend) {
            mFriend.setText(R.string.user_action_unfriend);
        } else if (mUserInfo.is_friend_request_sent) {
            mFriend.setText(R.string.action_cancel_request);
        } else if (mUserInfo.is_friend_request_received) {
            mFriend.setText(R.string.user_action_confirm_request);
        } else {
            mFriend.setText(R.string.user_action_add_friend);
        }
        mDecline.setVisibility(!mUserInfo.is_friend && mUserInfo.is_friend_request_received ? View.VISIBLE : View.GONE);
    }

    private void follow() {
        if (mUserInfo == null) {
            return;
        }
        final boolean following = mUserInfo.is_following;
        RESTClient.OnResultListener listener = new RESTClient.OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                switch (obj.getResult()) {
                    case SUCCESS:
                        mUserInfo.is_following = !following;
                        mUserInfo.followers_count += following ? -1 : 1;
                        updateViews();
                        break;
                    case ERROR:
                        Utils.showSnackbar(mProgress, obj.getError());
                        break;
                }
                Utils.showProgress(false, mProgress, null, mActions);
            }
        };
        Utils.showProgress(true, mProgress, null, mActions);
        if (following) {
            App.getREST().followerDelete(this, mUserId, listener);
        } else {
            App.getREST().followerAdd(this, mUserId, listener);
        }
    }

    private void friend() {
        if (mUserInfo == null) {
            return;
        }
        if (mUserInfo.is_friend) {
            Utils.confirm(this, getString(R.string.user_action_unfriend),
                    getString(R.string.user_confirm_unfriend, Utils.getUsername(mUserId, mUsername)),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.showProgress(true, mProgress, null, mActions);
                            App.getREST().friendDelete(UserActivity.this, mUserId,
                                    new FriendListener(false, false, false, UserListAdapter.EventType.UNFRIENDED));
                        }
                    });
            return;
        }
        Utils.showProgress(true, mProgress, null, mActions);
        if (mUserInfo.is_friend_request_sent) {
            App.getREST().friendRequestDelete(this, Utils.getUser().id, mUserId,
                    new FriendListener(false, false, false, UserListAdapter.EventType.SENT_REQUEST_DELETED));
        } else if (mUserInfo.is_friend_request_received) {
            App.getREST().friendRequestConfirm(this, mUserId,
                    new FriendListener(true, false, false, UserListAdapter.EventType.REQUEST_CONFIRMED));
        } else {
            App.getREST().friendRequestAdd(this, mUserId,
                    new FriendListener(false, true, false, UserListAdapter.EventType.REQUEST_SENT));
        }
    }

    // Applies the friendship state a friend action leaves and hands it back to the caller as USER_INFO
    private class FriendListener implements RESTClient.OnResultListener {
        private final boolean mIsFriend;
        private final boolean mRequestSent;
        private final boolean mRequestReceived;
        private final UserListAdapter.EventType mEvent;

        FriendListener(boolean isFriend, boolean requestSent, boolean requestReceived, UserListAdapter.EventType event) {
            mIsFriend = isFriend;
            mRequestSent = requestSent;
            mRequestReceived = requestReceived;
            mEvent = event;
        }

        @Override
        public void onFinish(RESTObject obj) {
            switch (obj.getResult()) {
                case SUCCESS:
                    mUserInfo.is_friend = mIsFriend;
                    mUserInfo.is_friend_request_sent = mRequestSent;
                    mUserInfo.is_friend_request_received = mRequestReceived;
                    mUserInfo.event = mEvent;
                    updateViews();
                    Intent data = new Intent();
                    data.putExtra("USER_INFO", mUserInfo);
                    setResult(RESULT_OK, data);
                    User.refresh();
                    break;
                case ERROR:
                    if (obj.isNotFound() && mEvent == UserListAdapter.EventType.REQUEST_CONFIRMED) {
                        Utils.showMessage(UserActivity.this, getString(R.string.error_friend_request_not_found));
                    } else {
                        Utils.showSnackbar(mProgress, obj.getError());
                    }
                    break;
            }
            Utils.showProgress(false, mProgress, null, mActions);
        }
    }

    private void newComplaint(final int type) {
        Utils.confirm(this, getString(R.string.dialog_caption_complaint), getString(R.string.user_confirm_complaint),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mUserInfo.newComplaint(UserActivity.this, type, new RESTClient.OnResultListener() {
                            @Override
                            public void onFinish(RESTObject obj) {
                                switch (obj.getResult()) {
                                    case SUCCESS:
                                        invalidateOptionsMenu();
                                        Utils.showMessage(UserActivity.this, getString(R.string.dialog_message_complaint_submitted));
                                        break;
                                    case ERROR:
                                        Utils.showSnackbar(mProgress, obj.getError());
                                        break;
                                }
                            }
                        });
                    }
                });
    }

    private void changePhoto() {
        new AlertDialog.Builder(this)
                .setItems(new CharSequence[]{getString(R.string.user_take_photo), getString(R.string.user_choose_photo)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    mPhotoUri = Utils.takePhotoOrVideo(UserActivity.this, REQ_TAKE_PHOTO, false);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("image/*");
                                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                                    startActivityForResult(intent, REQ_CHOOSE_PHOTO);
                                }
                            }
                        })
                .show();
    }

    private void setPhoto(Uri uri) {
        mEditUser.photo_avatar = uri.toString();
        mEditUser.avatar_type = User.AVATAR_TYPE_PHOTO;
        mAvatar.load(this, mUserId, mEditUser.photo_avatar);
    }

    private void save() {
        mEditUser.first_name = mFirstName.getText().toString().trim();
        mEditUser.middle_name = mMiddleName.getText().toString().trim();
        mEditUser.last_name = mLastName.getText().toString().trim();
        mEditUser.about = mAboutEdit.getText().toString().trim();
        Utils.hideKeyboard(this);
        Utils.showProgress(true, mProgress, mForm, null);
        mEditUser.update(this, new RESTClient.OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                Utils.showProgress(false, mProgress, mForm, null);
                switch (obj.getResult()) {
                    case SUCCESS:
                        Utils.getUser().load(mEditUser);
                        mEditUser.load(Utils.getUser());
                        User.refresh();
                        Utils.showToast(getString(R.string.user_profile_saved));
                        show();
                        break;
                    case ERROR:
                        Utils.showSnackbar(mProgress, obj.getError());
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    show();
                }
                break;
            case REQ_TAKE_PHOTO:
                if (mPhotoUri == null) {
                    break;
                }
                if (resultCode == RESULT_OK) {
                    Utils.submitUri(mPhotoUri);
                    setPhoto(mPhotoUri);
                } else {
                    Utils.deleteUri(mPhotoUri);
                }
                mPhotoUri = null;
                break;
            case REQ_CHOOSE_PHOTO:
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    setPhoto(data.getData());
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user, menu);
        getMenuInflater().inflate(R.menu.inappropriate_content, menu.findItem(R.id.action_new_complaint).getSubMenu());
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean other = !isOwnProfile();
        menu.findItem(R.id.action_chat).setVisible(other);
        menu.findItem(R.id.action_send_ray).setVisible(other);
        menu.findItem(R.id.action_show_on_map).setVisible(other);
        menu.findItem(R.id.action_block).setVisible(other);
        menu.findItem(R.id.action_new_complaint).setVisible(other);
        menu.findItem(R.id.action_new_complaint).setEnabled(mUserInfo != null && !mUserInfo.complained);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (id == R.id.action_recent_posts) {
            Intent intent = new Intent(this, RayListActivity.class);
            intent.putExtra("LIST_TYPE", RayListFragment.RECENT_POSTS);
            intent.putExtra("USER_ID", mUserId);
            intent.putExtra("USERNAME", mUsername);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_wallet) {
            Intent intent = new Intent(this, WalletActivity.class);
            intent.putExtra("USER_ID", mUserId);
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_show_on_map) {
            if (mUserInfo != null && !mUserInfo.show_location_enabled) {
                Utils.showMessage(this, getString(R.string.error_show_location_disabled));
            } else {
                Utils.showOnMap(mUserId, this);
            }
            return true;
        }
        if (id == R.id.action_new_complaint) {
            return true;
        }
        int complaintType = getComplaintType(id);
        if ((id == R.id.action_chat || id == R.id.action_send_ray || id == R.id.action_block || complaintType != -1)
                && !Utils.checkLoggedIn(this, REQ_SIGN_IN)) {
            return true;
        }
        if (id == R.id.action_chat) {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("CHAT", Chat.newUser(mUserId, mUsername, mUserInfo == null ? null : mUserInfo.avatar));
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_send_ray) {
            Intent intent = new Intent(this, RayCreateActivity.class);
            intent.putExtra("RAY", Ray.newRayToUser(mUserId));
            startActivity(intent);
            return true;
        }
        if (id == R.id.action_block) {
            Intent intent = new Intent(this, BlockUserActivity.class);
            intent.putExtra("USER_ID", mUserId);
            intent.putExtra("USERNAME", mUsername);
            startActivity(intent);
            return true;
        }
        if (complaintType != -1) {
            newComplaint(complaintType);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // The complaint type (0..9) is the item's position in the inappropriate content menu
    private static int getComplaintType(int id) {
        for (int type = 0; type < COMPLAINT_IDS.length; type++) {
            if (COMPLAINT_IDS[type] == id) {
                return type;
            }
        }
        return -1;
    }
}
