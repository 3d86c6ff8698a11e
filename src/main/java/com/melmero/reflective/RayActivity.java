/*
 * Shows one ray (its creator, description, attributes and privacy setting) together with the list
 * of reflections posted to it, and lets the user add, edit, share, comment on, reorder and attach
 * voice notes to those reflections. onCreate binds the views and listeners, then show() fetches
 * the ray and its reflections over REST and updateUI() recomputes which controls are visible or
 * enabled from the loaded ray. Child screens are started with the REQ_ codes, and onActivityResult
 * merges what they return back into mRay, mList and the adapters. Location broadcasts decide
 * whether the user is close enough to reflect. Leaving the screen hands the caller a result intent
 * that says whether to refresh and carries the sort order and the viewed items.
 */
package com.melmero.reflective;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

/**
 * Besides its own UI, exposes a few public methods (reflectionPosted, toReflection, isThisRay, the
 * voice note handlers) that take ids or reflections and update this screen's list and scroll
 * target.
 */
public class RayActivity extends AppCompatActivity {

    /**
     * Sent to the caller as the "ACTION" extra. DELETE follows a ray delete or a ray of type 1 or
     * 2 left without reflections. REFRESH follows content changes. ERROR follows a failed load or
     * a requested reflection that was not found.
     */
    public enum RayAction {
        DELETE, REFRESH, ERROR
    }

    /**
     * Only the id is filled in from the intent until mRay.get succeeds; throughout this class
     * created_at == 0 is read as "ray not loaded yet".
     */
    private Ray mRay = new Ray();
    /**
     * When true and the reflection named by mReflectionId is absent from the loaded list, the
     * screen finishes with an ERROR result instead of showing the ray.
     */
    private boolean mCloseIfReflectionNotFound;
    /**
     * Reflection to scroll to after the next successful list load in show(); it is reset to null
     * once that load has used it.
     */
    private String mReflectionId;
    /**
     * Set once a location update shows the user is far from the ray; after that location updates
     * are stopped, and checkLocation will not start them again.
     */
    private boolean mFarFromRay;
    /**
     * Set to true by checkLocationDistance; no code in this class sets it back to false, so once
     * close, photo, video and voice note reflections stay allowed.
     */
    private boolean mCloseToRay;
    /**
     * Records whether this screen started LocationCore updates, so onPause and the far-away branch
     * stop only updates that this screen started.
     */
    private boolean mLocationUpdates;
    /**
     * Marks that the reflection list changed here. Back then finishes with REFRESH, and show()
     * finishes with DELETE if a type 1 or 2 ray comes back with no reflections.
     */
    private boolean mDoRefresh;
    /**
     * Target of a photo or video capture, or the audio picked or recorded; kept in the saved
     * instance state so the capture result can still find it after the activity is recreated.
     */
    private Uri mReflectionUri;
    /**
     * Reflection the audio picked with REQ_CHOOSE_AUDIO is attached to; a null value makes that
     * audio a new reflection instead.
     */
    private String mChooseAudioReflectionId;
    /**
     * Reflection id and location of the recording started by recordAudio, both kept in the saved
     * instance state.
     */
    private String mRecordAudioReflectionId;
    private LatLng mRecordAudioLatLng;
    /**
     * Ensures the media-exists check in updateUI starts only once, on the first call after the ray
     * has loaded.
     */
    private boolean mMediaCheckedRay;
    /**
     * Enabled state of the main reflection buttons and of the gallery button;
     * updateReflectToggleButtonAndLayout treats the toggle as enabled when either is true.
     */
    private boolean mReflectionButtonsLayoutEnabled;
    /**
     * Set when the user collapses the reflection buttons, so that later enable calls do not reopen
     * the layout on their own.
     */
    private boolean mReflectionButtonsHidden;
    private boolean mGalleryReflectionLayoutEnabled;
    /**
     * Guards the privacy spinner listener while code sets the selection, so restoring or syncing
     * the value does not send a new privacy request.
     */
    private boolean mItemSelectedDisabled;
    private CustomTextView mDescription;
    private ImageButton mBtnShowRemark;
    private ImageButton mBtnEdit;
    private CustomSpinner mEditPrivacy;
    private ImageButton mBtnShare;
    private ImageButton mBtnShowOnMap;
    private ImageButton mBtnAscending;
    private PrivacyAdapter mEditPrivacyAdapter;
    /**
     * Privacy level whose user list is being edited; OnAddClick stores it and the REQ_ADD_PRIVACY
     * result sends it with the chosen users.
     */
    private int mAddPrivacy;
    private RecyclerView mAttributes;
    private View mToggleLayout;
    private View mCreatorLayout;
    private AvatarView mCreatorAvatar;
    private TextView mCreatorUsername;
    private ImageButton mBtnReflectToggle;
    private View mReflectionButtonsLayout;
    private TextView mReflectText;
    private Button mBtnPhotoReflection;
    private Button mBtnVideoReflection;
    private Button mBtnGalleryReflection;
    private Button mBtnTextReflection;
    private Button mBtnVoiceNoteReflection;
    private View mGalleryReflectionLayout;
    private View mVoiceNoteReflectionLayout;
    private View mVoiceNoteRecordingLayout;
    private TextView mVoiceNoteRecordingTime;
    private RecyclerView mListView;
    private TextView mListEmpty;
    private View mProgress;
    private LinearLayoutManager mLayoutManager;
    private NewsAdvancedAdapter mAdapter;
    /**
     * True after the first successful reflection load. It decides where the sort order comes from,
     * whether hasReflections is read from mList, and how back behaves.
     */
    private boolean mAdapterInitialized;
    /**
     * Item targeted by the last reflection menu, share, comment or deep link; the
     * REQ_SHOW_COMMENT, share, edit and voice note results are applied to it, and it is saved with
     * the instance state.
     */
    private NewsItem mNewsItem;
    /**
     * Adapter position to scroll to after the next layout pass; -1 means no scroll is pending.
     */
    private int mScrollToPosition = -1;
    /**
     * Backing list of the reflections adapter; every change to it here is followed by a notify
     * call on mAdapter.
     */
    private ArrayList<NewsItem> mList;
    /**
     * Privacy values shown by the spinner, refilled by initPrivacy from the ray; PrivacyAdapter
     * reads this same list object.
     */
    private ArrayList<Integer> mPrivacyList = new ArrayList<>();
    /**
     * Sorted attributes shown for type 2 rays; the RayAttributeViewAdapter is built on this list,
     * so it is cleared and refilled in place.
     */
    private ArrayList<RayAttribute> mAttributeList = new ArrayList<>();
    /**
     * Holds the media-exists task started in updateUI.
     */
    private AsyncTaskHelper mTaskCheckMedia = new AsyncTaskHelper();
    /**
     * Registered in onCreate and unregistered in onBackPressed (which nulls it) or in onDestroy.
     */
    private BroadcastReceiver mNotificationReceiver;
    private AudioPlayerService.EventListener mPlayerListener;
    private ProgressManager.EventListener mProgressListener;
    private SavedMessage.EventListener mSavedMessageListener;
    private SignInHelper.EventListener mSignInHelperListener;

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide how
     * each child result updates this screen.
     */
    private static final int REQ_TAKE_PHOTO = 9001;
    private static final int REQ_TAKE_VIDEO = 9002;
    private static final int REQ_TAKE_AUDIO = 9003;
    private static final int REQ_CHOOSE_AUDIO = 9004;
    private static final int REQ_SIGNIN = 9005;
    private static final int REQ_SHARE_RAY_WITH_USER = 9006;
    private static final int REQ_SHARE_REFLECTION_WITH_USER = 9007;
    private static final int REQ_SHARE_USING_MESSENGER = 9008;
    private static final int REQ_EDIT_RAY = 9009;
    private static final int REQ_EDIT_REMARK = 9010;
    private static final int REQ_PUBLISH = 9011;
    private static final int REQ_ADD_PRIVACY = 9012;
    private static final int REQ_ARRANGE = 9013;
    private static final int REQ_SHOW_COMMENT = 9014;
    private static final int REQ_SHOW_REFLECTION = 9015;
    private static final int REQ_EDIT_REFLECTION = 9016;
    private static final int REQ_MANAGE_VOICE_NOTES = 9017;
    private static final int REQ_EDIT_TEXT_REFLECTION = 9018;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ray);

        mDescription = (CustomTextView) findViewById(R.id.description);
        mBtnShowRemark = (ImageButton) findViewById(R.id.show_remark);
        mBtnEdit = (ImageButton) findViewById(R.id.edit);
        mEditPrivacy = (CustomSpinner) findViewById(R.id.edit_privacy);
        mBtnShare = (ImageButton) findViewById(R.id.share);
        mBtnShowOnMap = (ImageButton) findViewById(R.id.show_on_map);
        mBtnAscending = (ImageButton) findViewById(R.id.ascending);
        mAttributes = (RecyclerView) findViewById(R.id.attributes);
        mToggleLayout = findViewById(R.id.toggle_layout);
        mCreatorLayout = findViewById(R.id.creator_layout);
        mCreatorAvatar = (AvatarView) findViewById(R.id.creator_avatar);
        mCreatorUsername = (TextView) findViewById(R.id.creator_username);
        mBtnReflectToggle = (ImageButton) findViewById(R.id.reflect_toggle);
        mReflectionButtonsLayout = findViewById(R.id.reflection_buttons_layout);
        mReflectText = (TextView) findViewById(R.id.reflect_text);
        mBtnPhotoReflection = (Button) findViewById(R.id.photo_reflection);
        mBtnVideoReflection = (Button) findViewById(R.id.video_reflection);
        mBtnGalleryReflection = (Button) findViewById(R.id.gallery_reflection);
        mBtnTextReflection = (Button) findViewById(R.id.text_reflection);
        mBtnVoiceNoteReflection = (Button) findViewById(R.id.voice_note_reflection);
        mGalleryReflectionLayout = findViewById(R.id.gallery_reflection_layout);
        mVoiceNoteReflectionLayout = findViewById(R.id.voice_note_reflection_layout);
        mVoiceNoteRecordingLayout = findViewById(R.id.voice_note_recording_layout);
        mVoiceNoteRecordingTime = (TextView) findViewById(R.id.voice_note_recording_time);
        mListView = (RecyclerView) findViewById(R.id.list);
        mListEmpty = (TextView) findViewById(R.id.list_empty);
        mProgress = findViewById(R.id.progress);

        // RAY_ID names the ray to load. The optional REFLECTION_ID picks the reflection to scroll
        // to, and CLOSE_IF_REFLECTION_NOT_FOUND decides what happens when it is missing.
        Intent intent = getIntent();
        mRay.id = intent.getStringExtra("RAY_ID");
        if (intent.hasExtra("REFLECTION_ID")) mReflectionId = intent.getStringExtra("REFLECTION_ID");
        mCloseIfReflectionNotFound = intent.getBooleanExtra("CLOSE_IF_REFLECTION_NOT_FOUND", false);

        mAttributes.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        Utils.setHasFixedSize(mAttributes);

        mDescription.setTypes(0);
        mDescription.setOnTagClickListener(new CustomTextView.OnTagClickListener() {
            @Override
            public void onClick(View view, TextTag tag) {
                Utils.performTagClick(RayActivity.this, tag);
            }
        });

        mCreatorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rays with a hidden creator username do not open a profile.
                if (mRay.isHiddenUsername()) return;

                Intent intent = new Intent(getBaseContext(), UserActivity.class);
                intent.putExtra("USER_ID", mRay.creator_id);
                intent.putExtra("USERNAME", mRay.getCreatorUsername());
                startActivity(intent);
            }
        });

        // For every privacy call in this class (getPrivacyUsers, raySetPrivacy, rayEditPrivacy,
        // setPrivacyUsers) the second index is 1 when the viewer is the ray's target user and 0
        // otherwise, so privacy_ex rather than privacy is edited.
        mEditPrivacyAdapter = new PrivacyAdapter(this, PrivacyAdapter.ViewType.SHORT_COMPLEX, mPrivacyList,
                PrivacyAdapter.ListType.PRIVACY, mRay,
                new PrivacyAdapter.OnItemClickListener() {
                    @Override
                    public void OnAddClick(int privacy) {
                        mAddPrivacy = privacy;

                        Intent intent = new Intent(getBaseContext(), UserListActivity.class);
                        intent.putExtra("LIST_TYPE", "SELECT_FRIENDS_MULTIPLE");
                        // Preselects the users already assigned to this privacy level; ALLOW_EMPTY
                        // lets the user clear the list.
                        intent.putExtra("ITEMS", mRay.getPrivacyUsers(privacy,
                                mRay.getViewingUser() == Ray.ViewingUser.TARGET ? 1 : 0));
                        intent.putExtra("ALLOW_EMPTY", true);
                        startActivityForResult(intent, REQ_ADD_PRIVACY);
                    }
                });
        mEditPrivacy.setAdapter(mEditPrivacyAdapter);
        mEditPrivacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View view, int position, long id) {
                // The adapter's highlighted position is updated before the guard, so it follows
                // selections made by code as well as by the user.
                mEditPrivacyAdapter.setSelectedPosition(position);

                if (mItemSelectedDisabled) return;

                // The target user's privacy is stored in privacy_ex, everyone else's in privacy;
                // picking the value already stored sends nothing.
                final int privacy = (Integer) parent.getSelectedItem();
                final boolean isTarget = mRay.getViewingUser() == Ray.ViewingUser.TARGET;
                final int oldPrivacy = isTarget ? mRay.privacy_ex : mRay.privacy;
                if (privacy == oldPrivacy) return;

                Utils.showProgress(true, mProgress, null, view);

                // On success only the local field is updated. On error or cancel the spinner is
                // set back to oldPrivacy under the guard, so that reset does not come back here
                // and send a second request.
                App.getREST().raySetPrivacy(RayActivity.this, mRay.id, privacy, isTarget ? 1 : 0, new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject result) {
                        switch (result.getResult()) {
                            case SUCCESS:
                                if (isTarget)
                                    mRay.privacy_ex = privacy;
                                else
                                    mRay.privacy = privacy;
                                break;

                            case ERROR:
                                mItemSelectedDisabled = true;
                                Utils.setIntegerSpinner(mEditPrivacy, oldPrivacy);
                                mItemSelectedDisabled = false;

                                Utils.showSnackbar(mProgress, result.getError());
                                break;

                            case CANCEL:
                                mItemSelectedDisabled = true;
                                Utils.setIntegerSpinner(mEditPrivacy, oldPrivacy);
                                mItemSelectedDisabled = false;
                                break;
                        }

                        Utils.showProgress(false, mProgress, null, view);
                    }
                });
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        mBtnShowRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getBaseContext(), RemarkActivity.class);
                intent.putExtra("RAY_ID", mRay.id);
                intent.putExtra("REMARK", mRay.remark);
                // The remark screen allows editing only when the current user created the ray.
                intent.putExtra("CAN_EDIT", mRay.creator_id == Utils.getUser().id);
                startActivityForResult(intent, REQ_EDIT_REMARK);
            }
        });

        mBtnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu menu = new PopupMenu(RayActivity.this, view);
                menu.inflate(R.menu.ray_edit_actions);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_edit:
                                Intent intent = new Intent(getBaseContext(),
                                        mRay.type == 2 ? BusinessSpotlightEditActivity.class : RayEditActivity.class);
                                intent.putExtra("RAY", mRay);
                                startActivityForResult(intent, REQ_EDIT_RAY);
                                return true;

                            case R.id.action_arrange:
                                // Remembers the first visible reflection so that the reload after
                                // arranging scrolls back to it.
                                mReflectionId = getCurrentReflectionId();

                                intent = new Intent(getBaseContext(), ArrangerActivity.class);
                                intent.putExtra("RAY", mRay);
                                startActivityForResult(intent, REQ_ARRANGE);
                                return true;

                            case R.id.action_delete:
                                Utils.confirm(RayActivity.this,
                                        getString(R.string.dialog_caption_delete_ray, Utils.getRayType(mRay.type)),
                                        getString(R.string.dialog_message_delete_ray, Utils.getRayType(mRay.type)),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                // After confirmation the ray is deleted over REST;
                                                // success closes the screen with DELETE, and an
                                                // error shows a snackbar and keeps the screen.
                                                Utils.showProgress(true, mProgress, null, view);
                                                mRay.delete(RayActivity.this, new RESTClient.OnResultListener() {
                                                    @Override
                                                    public void onFinish(RESTObject result) {
                                                        switch (result.getResult()) {
                                                            case SUCCESS:
                                                                finishActivity(RayAction.DELETE);
                                                                break;

                                                            case ERROR:
                                                                Utils.showSnackbar(mProgress, result.getError());
                                                                break;
                                                        }

                                                        Utils.showProgress(false, mProgress, null, view);
                                                    }
                                                });
                                            }
                                        });

                                return true;

                            default:
                                return false;
                        }
                    }
                });

                menu.show();
            }
        });

        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startUserListActivity("SELECT_FRIENDS_MULTIPLE", REQ_SHARE_RAY_WITH_USER);
            }
        });

        mBtnShowOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Utils.showOnMap(RayActivity.this, mRay.getLatLng(), mRay, null);
            }
        });

        mBtnAscending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the order only in the adapter; mRay.ascending is unchanged, and the
                // adapter order is reported back to the caller on exit.
                boolean isAscending = !mAdapter.getAscending();
                mAdapter.setAscending(isAscending);
                mBtnAscending.setImageResource(isAscending ? R.drawable.ic_clock_ccw : R.drawable.ic_clock_cw);
            }
        });

        mBtnReflectToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Collapsing the open button layout is remembered so that later enable calls leave
                // it closed.
                if (mReflectionButtonsLayout.getVisibility() == View.VISIBLE) {
                    mReflectionButtonsHidden = true;
                }

                // The reveal starts at the left edge of the toggle row, just below it. With the
                // row at screen y 400, height 48 and margins 8 and 8, the y is 400 + 48 + 16 =
                // 464. It opens the layout when it is hidden and closes it otherwise.
                int[] position = new int[2];
                mToggleLayout.getLocationOnScreen(position);
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) mToggleLayout.getLayoutParams();

                Utils.showCircularReveal(mBtnReflectToggle,
                        mReflectionButtonsLayout,
                        position[0],
                        position[1] + mToggleLayout.getHeight() + (layoutParams == null ? 0 : (layoutParams.topMargin + layoutParams.bottomMargin)),
                        mReflectionButtonsLayout.getVisibility() != View.VISIBLE,
                        true);
            }
        });

        mBtnPhotoReflection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each reflection button first runs checkCanReflect; photo, video and voice notes
                // also need login and proximity through checkReflectionConditions.
                if (!checkCanReflect()) return;

                if (checkReflectionConditions()) {
                    // The returned uri is where the camera writes; the REQ_TAKE_PHOTO result reads
                    // it back and deletes it if the capture is canceled.
                    mReflectionUri = Utils.takePhotoOrVideo(RayActivity.this, REQ_TAKE_PHOTO, false);
                }
            }
        });

        mBtnVideoReflection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkCanReflect()) return;

                // A video capture is refused while the voice note recorder is running.
                if (AudioRecorderService.isRunning()) {
                    Utils.showMessage(RayActivity.this, getString(R.string.error_video_reflection_voice_note_in_progress));
                    return;
                }

                if (checkReflectionConditions()) {
                    mReflectionUri = Utils.takePhotoOrVideo(RayActivity.this, REQ_TAKE_VIDEO, true);
                }
            }
        });

        mBtnGalleryReflection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkCanReflect()) return;

                // Gallery and text reflections need login but not proximity; both go through
                // ShareActivity for this ray and come back as REQ_PUBLISH.
                if (Utils.checkLoggedIn(RayActivity.this, REQ_SIGNIN)) {
                    PermissionActivity.requestPermissions(RayActivity.this,
                            PermissionActivity.PermissionsType.GALLERY,
                            new PermissionActivity.OnResultListener() {
                                @Override
                                public void onFinish() {
                                    Intent intent = new Intent(getBaseContext(), ShareActivity.class);
                                    intent.putExtra("RAY", mRay);
                                    startActivityForResult(intent, REQ_PUBLISH);
                                }
                            });
                }
            }
        });

        mBtnTextReflection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkCanReflect()) return;

                if (Utils.checkLoggedIn(RayActivity.this, REQ_SIGNIN)) {
                    Intent intent = new Intent(getBaseContext(), ShareActivity.class);
                    intent.putExtra("RAY", mRay);
                    intent.putExtra("CREATE_TEXT", true);
                    startActivityForResult(intent, REQ_PUBLISH);
                }
            }
        });

        mBtnVoiceNoteReflection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!checkCanReflect()) return;

                // A short press only stops a running recording (or shows a hint), while a long
                // press starts one; null means the recording belongs to the ray, not to a single
                // reflection.
                voiceNoteRecordClick(null);
            }
        });

        mBtnVoiceNoteReflection.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!checkCanReflect()) return true;

                return voiceNoteRecordLongClick(null);
            }
        });

        // The pending scroll is posted after every layout so it runs once the items have
        // positions. It is cleared after use, so later layouts do not jump back.
        mLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);

                mListView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mScrollToPosition != -1) {
                            ((LinearLayoutManager) mListView.getLayoutManager())
                                    .scrollToPositionWithOffset(mScrollToPosition, 0);
                            mScrollToPosition = -1;
                        }
                    }
                });
            }
        };
        mListView.setLayoutManager(mLayoutManager);
        Utils.setHasFixedSize(mListView);
        mListView.addItemDecoration(new DividerItemDecoration(this));
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                // Checks the item entering view: the last fully visible one when scrolling down
                // (dy > 0) and the first one otherwise. If it is a posted reflection with a voice
                // note other than the one playing (audio type 0), playback is paused.
                int position = dy > 0 ? mLayoutManager.findLastCompletelyVisibleItemPosition() :
                        mLayoutManager.findFirstCompletelyVisibleItemPosition();
                // The positions may be -1 when no item is fully visible; the bounds check skips
                // that case and stale positions.
                if (position >= 0 && position < mList.size()) {
                    Reflection reflection = mList.get(position).reflection;
                    if (AudioPlayerService.isPlaying() &&
                            AudioPlayerService.getAudioType() == 0 &&
                            reflection.created_at != 0 &&
                            !TextUtils.isEmpty(reflection.voice_note_id) &&
                            !TextUtils.equals(AudioPlayerService.getVoiceNoteId(), reflection.voice_note_id)) {
                        AudioPlayerService.pause();
                    }
                }

                // Every scroll distance is reported to SignInHelper together with the list height;
                // this screen's listener reacts when it says a threshold is reached.
                SignInHelper.addScroll(dy, mListView.getHeight());
            }
        });
        mListView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // Any touch on the list cancels a pending programmatic scroll, so a later layout
                // pass does not override the user's own scrolling.
                mScrollToPosition = -1;
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        mList = new ArrayList<>();
        mAdapter = new NewsAdvancedAdapter(mList, true, new NewsAdvancedAdapter.OnItemClickListener() {
            @Override
            public void onClick(final NewsItem item) {
                // Opens the full reflection viewer with the current order; its result (deletions
                // and updated reflections) returns as REQ_SHOW_REFLECTION.
                Intent intent = new Intent(RayActivity.this, ReflectionActivity.class);
                intent.putExtra("RAY", mRay);
                intent.putExtra("REFLECTION_ID", item.reflection.id);
                intent.putExtra("ASCENDING", mAdapter.getAscending());
                startActivityForResult(intent, REQ_SHOW_REFLECTION);
            }

            @Override
            public void onEditClick(final NewsItem item, final View view) {
                PopupMenu menu = new PopupMenu(RayActivity.this, view);
                menu.inflate(R.menu.reflection_edit_actions);

                // Editing, voice notes and the share toggle are for the reflection's creator only.
                // Deleting is also allowed to the ray's creator, and guests get neither.
                boolean canEdit = !Utils.getUser().isGuest() && item.reflection.creator_id == Utils.getUser().id;
                boolean canDelete = !Utils.getUser().isGuest() &&
                        (item.reflection.creator_id == Utils.getUser().id ||
                                item.ray.creator_id == Utils.getUser().id);
                menu.getMenu().findItem(R.id.action_voice_notes).setVisible(canEdit);
                menu.getMenu().findItem(R.id.action_can_share).setVisible(canEdit);
                menu.getMenu().findItem(R.id.action_can_share).setChecked(!item.reflection.no_share);
                menu.getMenu().findItem(R.id.action_edit).setVisible(canEdit);
                menu.getMenu().findItem(R.id.action_delete).setVisible(canDelete);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // The item is stored before dispatching, so the REQ_EDIT_ and voice note
                        // results can find which reflection to update.
                        mNewsItem = item;

                        switch (menuItem.getItemId()) {
                            case R.id.action_edit:
                                // Media type 4 reflections use the text editor and return through
                                // REQ_EDIT_TEXT_REFLECTION; all other types use the general
                                // editor.
                                if (item.reflection.media_type == 4) {
                                    Intent intent = new Intent(RayActivity.this, ReflectionTextEditActivity.class);
                                    intent.putExtra("REFLECTION", item.reflection);
                                    startActivityForResult(intent, REQ_EDIT_TEXT_REFLECTION);
                                } else {
                                    Intent intent = new Intent(RayActivity.this, ReflectionEditActivity.class);
                                    intent.putExtra("RAY", item.ray);
                                    intent.putExtra("REFLECTION", item.reflection);
                                    startActivityForResult(intent, REQ_EDIT_REFLECTION);
                                }
                                return true;

                            case R.id.action_can_share:
                                item.reflection.setNoShare(RayActivity.this, mProgress, new RESTClient.OnResultListener() {
                                    @Override
                                    public void onFinish(RESTObject result) {
                                        if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                            mAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                                return true;

                            case R.id.action_voice_notes:
                                Intent intent = new Intent(RayActivity.this, VoiceNoteActivity.class);
                                intent.putExtra("RAY", item.ray);
                                intent.putExtra("RAY_PARTIAL", true);
                                intent.putExtra("REFLECTION", item.reflection);
                                startActivityForResult(intent, REQ_MANAGE_VOICE_NOTES);
                                return true;

                            case R.id.action_delete:
                                item.reflection.delete(RayActivity.this, RayActivity.this,
                                        mProgress, new RESTClient.OnResultListener() {
                                            @Override
                                            public void onFinish(RESTObject result) {
                                                if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                                    // The item is looked up again when the callback
                                                    // runs, because the list may have been reloaded
                                                    // since the menu opened; it is removed only if still
                                                    // present.
                                                    int position = mList.indexOf(item);
                                                    if (position != -1) {
                                                        mList.remove(position);
                                                        mAdapter.notifyItemRemoved(position);

                                                        // The caller's lists are now stale, so back will
                                                        // finish with REFRESH.
                                                        mDoRefresh = true;
                                                    }
                                                }
                                            }
                                        });
                                return true;

                            default:
                                return false;
                        }
                    }
                });

                menu.show();
            }

            @Override
            public void onRayTitleClick(final NewsItem item) {
                // empty
            }

            @Override
            public void onReflectionTitleClick(final NewsItem item) {
                // empty
            }

            @Override
            public void onShowOnMapClick(final NewsItem item) {
                Utils.showOnMap(RayActivity.this, item.reflection.getLatLng(), item.ray, item.reflection);
            }

            @Override
            public void onReflectClick(final NewsItem item) {
                // empty
            }

            @Override
            public void onFavoriteClick(final NewsItem item) {
                item.reflection.favorite(RayActivity.this, mProgress, new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject result) {
                        if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onFlashesClick(final NewsItem item, final View view) {
                item.reflection.flash(RayActivity.this, view, new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject result) {
                        if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

            @Override
            public void onSharesClick(final NewsItem item, View view) {
                // Remembered for the REQ_SHARE_REFLECTION_WITH_USER result and the messenger item
                // built below.
                mNewsItem = item;

                PopupMenu menu = new PopupMenu(RayActivity.this, view);
                menu.inflate(R.menu.share);
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_share_with_user:
                                startUserListActivity("SELECT_FRIENDS_MULTIPLE", REQ_SHARE_REFLECTION_WITH_USER);
                                return true;

                            case R.id.action_share_using_messenger:
                                ArrayList<ShareItem> items = new ArrayList<>();

                                // The messenger share sends a single chat item of media type 1
                                // whose info is the reflection link built from the ray id,
                                // reflection id and media type.
                                ChatItem chatItem = new ChatItem();
                                chatItem.media_type = 1;
                                chatItem.info = AppUri.makeReflection(mNewsItem.ray.id, mNewsItem.reflection.id, mNewsItem.reflection.media_type);
                                chatItem.reflection = mNewsItem.reflection;
                                items.add(ShareItem.itemChatItem(chatItem));

                                Intent intent = new Intent(RayActivity.this, ShareActivity.class);
                                intent.putExtra("ITEMS", items);
                                // NO_PUBLISH_TARGET keeps ShareActivity to chats; the result lists
                                // the target chats under REQ_SHARE_USING_MESSENGER.
                                intent.putExtra("NO_PUBLISH_TARGET", true);
                                startActivityForResult(intent, REQ_SHARE_USING_MESSENGER);
                                return true;

                            default:
                                return false;
                        }
                    }
                });

                menu.show();
            }

            @Override
            public void onCommentsClick(final NewsItem item) {
                mNewsItem = item;

                Intent intent = new Intent(RayActivity.this, CommentActivity.class);
                intent.putExtra("RAY", mRay);
                intent.putExtra("REFLECTION", item.reflection);
                startActivityForResult(intent, REQ_SHOW_COMMENT);
            }

            @Override
            public void onCreatorClick(final NewsItem item) {
                if (item.reflection.isHiddenUsername()) return;

                Intent intent = new Intent(RayActivity.this, UserActivity.class);
                intent.putExtra("USER_ID", item.reflection.creator_id);
                intent.putExtra("USERNAME", item.reflection.getCreatorUsername());
                startActivity(intent);
            }

            @Override
            public void onCommentCreatorClick(int userId, String username, boolean hiddenUsername) {
                if (hiddenUsername) return;

                Intent intent = new Intent(RayActivity.this, UserActivity.class);
                intent.putExtra("USER_ID", userId);
                intent.putExtra("USERNAME", username);
                startActivity(intent);
            }

            @Override
            public void onAddCommentClick(final NewsItem item) {
                final String comment = item.comment;
                // An empty draft is ignored. While posting, in_progress is set and the list
                // redrawn, and on success the new comment is added to that item only.
                if (TextUtils.isEmpty(comment)) return;

                item.in_progress = true;
                mAdapter.notifyDataSetChanged();

                App.getREST().commentCreate(RayActivity.this, item.reflection.id, comment, new RESTClient.OnCommentCreateListener() {
                    @Override
                    public void onFinish(RESTObject result, Comment newComment) {
                        item.in_progress = false;
                        mAdapter.notifyDataSetChanged();

                        switch (result.getResult()) {
                            case SUCCESS:
                                mAdapter.addComment(item, newComment);
                                break;

                            case ERROR:
                                Utils.showSnackbar(mListView, result.getError());
                                break;
                        }
                    }
                });
            }

            @Override
            public void onTagClick(TextTag tag) {
                Utils.performTagClick(RayActivity.this, tag);
            }

            @Override
            public void onVoiceNoteRecordClick(NewsItem item) {
                voiceNoteRecordClick(item.reflection);
            }

            @Override
            public boolean onVoiceNoteRecordLongClick(NewsItem item) {
                return voiceNoteRecordLongClick(item.reflection);
            }

            @Override
            public void onVoiceNoteAttachClick(NewsItem item) {
                voiceNoteAttachClick(item.reflection);
            }
        });
        // Stable ids let the list keep item views matched across the many notifyDataSetChanged
        // calls.
        mAdapter.setHasStableIds(true);
        mListView.setAdapter(mAdapter);

        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // A reflection viewer closed with type 0 for this ray moves the list to that
                // reflection and adopts the viewer's order when it sent one; other rays are
                // ignored.
                if ("com.melmero.reflective.REFLECTION_CLOSED".equals(action)) {
                    if (intent.getIntExtra("REFLECTION_CLOSE_TYPE", -1) == 0 &&
                            TextUtils.equals(intent.getStringExtra("RAY_ID"), mRay.id)) {
                        String reflectionId = intent.getStringExtra("REFLECTION_ID");
                        if (!TextUtils.isEmpty(reflectionId)) {
                            if (intent.hasExtra("ASCENDING")) {
                                mAdapter.setAscending(intent.getBooleanExtra("ASCENDING", false));
                            }
                            toReflection(reflectionId);
                        }
                    }
                } else if ("com.melmero.reflective.LOCATION_CHANGED".equals(action)) {
                    LatLng location = intent.getParcelableExtra("LATLNG");
                    checkLocationDistance(location);

                    // Far checks apply only to a loaded ray not already marked far: an untargeted
                    // type 0 ray is compared by its location, a type 1 ray by Utils.isFar against
                    // the ray itself.
                    if (mRay.created_at != 0 && !mFarFromRay) {
                        if ((mRay.type == 0 && mRay.to_user_id == 0 &&
                                Utils.isFar(location, mRay.getLatLng())) ||
                                mRay.type == 1 && Utils.isFar(location, mRay)) {
                            mFarFromRay = true;
                        }
                    }

                    // Once far, updates stop for good, since checkLocation also skips rays marked
                    // far.
                    if (mFarFromRay) {
                        LocationCore.stopLocationUpdates();
                        mLocationUpdates = false;
                    }
                }

            }
        };

        // Registered here rather than in onResume, so these broadcasts also arrive while the
        // screen is paused behind a child activity.
        IntentFilter filter = new IntentFilter("com.melmero.reflective.REFLECTION_CLOSED");
        filter.addAction("com.melmero.reflective.LOCATION_CHANGED");
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, filter);

        mPlayerListener = new AudioPlayerService.EventListener() {
            @Override
            public void onStateChange() {
                // Any player state change redraws the list so play and pause icons follow the
                // service.
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress() {
            }

            @Override
            public void onCapture(LevelAudioProcessor.PcmData data) {
            }
        };

        mProgressListener = new ProgressManager.EventListener() {
            @Override
            public void onStateChange(String key) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onProgress(String key) {
                // Progress ticks redraw only the item for that key; a full state change redraws
                // the whole list.
                mAdapter.updateProgress(key, mListView);
            }
        };

        mSavedMessageListener = new SavedMessage.EventListener() {
            @Override
            public void onChange(final int type, final String key, final String message) {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        // Type 1 drafts are keyed by reflection id. The update runs on the UI
                        // thread because mList is also read by the adapter there.
                        if (type == 1) {
                            int position = getReflectionPosition(key);
                            if (position != -1) mList.get(position).comment = message;
                        }
                    }
                });
            }
        };

        mSignInHelperListener = new SignInHelper.EventListener() {
            @Override
            public void onThresholdReached() {
                SignInDialog.show(RayActivity.this, 1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.login(RayActivity.this, REQ_SIGNIN);
                    }
                });
            }
        };

        // Restores the values written in onSaveInstanceState under the same keys.
        if (savedInstanceState != null) {
            mNewsItem = (NewsItem) savedInstanceState.getSerializable("mNewsItem");
            mReflectionUri = savedInstanceState.getParcelable("mReflectionUri");
            mChooseAudioReflectionId = savedInstanceState.getString("mChooseAudioReflectionId");
            mRecordAudioReflectionId = savedInstanceState.getString("mRecordAudioReflectionId");
            mRecordAudioLatLng = savedInstanceState.getParcelable("mRecordAudioLatLng");
        }

        // show() reports through a callback, so initPrivacy and updateUI here run with whatever
        // mRay holds when it returns; show() runs them again once the ray loads.
        show();
        initPrivacy();
        updateUI();

        // Counts this ray as viewed for the sign-in prompt that SignInHelper drives.
        SignInHelper.addRay(mRay.id);
    }

    @Override
    public void onDestroy() {
        // Playback of this ray's audio (audio type 0) stops when the screen is destroyed; other
        // audio keeps playing.
        if (AudioPlayerService.isPlaying() &&
                AudioPlayerService.getAudioType() == 0 &&
                TextUtils.equals(AudioPlayerService.getRayId(), mRay.id)) {
            AudioPlayerService.pause();
        }

        // A finished recording for this ray is reset so it is not reported again later.
        if (AudioRecorderService.isFinished(mRay.id)) {
            AudioRecorderService.resetFinished();
        }

        // Null when onBackPressed has already unregistered the receiver.
        if (mNotificationReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
        }

        SavedMessage.removeListener(mSavedMessageListener);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Restored in onCreate, so the capture and edit results can still be applied after the
        // activity is recreated.
        outState.putSerializable("mNewsItem", mNewsItem);
        outState.putParcelable("mReflectionUri", mReflectionUri);
        outState.putString("mChooseAudioReflectionId", mChooseAudioReflectionId);
        outState.putString("mRecordAudioReflectionId", mRecordAudioReflectionId);
        outState.putParcelable("mRecordAudioLatLng", mRecordAudioLatLng);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Starts location updates and checks the last known location whenever the screen returns.
        checkLocation();

        AudioPlayerService.addListener(mPlayerListener);
        ProgressManager.addListener(mProgressListener);
        // Saved comment drafts are only tracked while the screen is paused
        SavedMessage.removeListener(mSavedMessageListener);
        SignInHelper.addListener(mSignInHelperListener);

        // Redraws the list and recording bar, as playback, uploads or recording may have changed
        // while the screen was in the background.
        mAdapter.notifyDataSetChanged();
        updateVoiceNoteRecordingUI();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops only updates that this screen started, keeping the flag and LocationCore in step.
        if (mLocationUpdates) {
            LocationCore.stopLocationUpdates();
            mLocationUpdates = false;
        }

        AudioPlayerService.removeListener(mPlayerListener);
        ProgressManager.removeListener(mProgressListener);

        // Saves the comment being typed before leaving, and the draft listener keeps mList up to
        // date while the screen is paused.
        mAdapter.saveCurrentMessage();

        SavedMessage.addListener(mSavedMessageListener);
        SignInHelper.removeListener(mSignInHelperListener);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_SIGNIN:
                // A sign-in that returns extras restarts the app at MainActivity in a fresh task.
                if (resultCode == RESULT_OK && data != null && data.getExtras().size() != 0) {
                    Intent intent = new Intent(getBaseContext(), MainActivity.class);
                    intent.putExtra("SIGNED_IN", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
                break;

            case REQ_SHARE_RAY_WITH_USER:
                if (resultCode == RESULT_OK) {
                    // The picked users are sent as ids; on success Utils.displayShareResult shows
                    // the result for each user.
                    final ArrayList users = (ArrayList) data.getSerializableExtra("ITEMS");

                    mProgress.setVisibility(View.VISIBLE);
                    App.getREST().rayShare(this, mRay.id, Utils.listToIds(users), new RESTClient.OnRayShareListener() {
                        @Override
                        public void onFinish(RESTObject result, int[] shareResults) {
                            mProgress.setVisibility(View.GONE);

                            switch (result.getResult()) {
                                case SUCCESS:
                                    Utils.displayShareResult(RayActivity.this, users,
                                            shareResults, mRay.type, false);
                                    break;

                                case ERROR:
                                    Utils.showSnackbar(mProgress, result.getError());
                                    break;
                            }
                        }
                    });
                }
                break;

            case REQ_SHARE_REFLECTION_WITH_USER:
                // Shares the reflection remembered in mNewsItem when the share menu opened.
                if (resultCode == RESULT_OK && mNewsItem != null) {
                    mNewsItem.reflection.share(this, this,
                            (ArrayList) data.getSerializableExtra("ITEMS"),
                            mProgress, new RESTClient.OnResultListener() {
                                @Override
                                public void onFinish(RESTObject result) {
                                    if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                        mAdapter.notifyDataSetChanged();
                                    }
                                }
                            });
                }
                break;

            case REQ_SHARE_USING_MESSENGER:
                if (resultCode == RESULT_OK) {
                    ArrayList<TargetChat> chats = (ArrayList<TargetChat>) data.getSerializableExtra("TARGET_CHAT_LIST");
                    // With exactly one target chat it opens that chat; with more it opens the
                    // messenger list.
                    if (chats.size() == 1) {
                        Intent intent = new Intent(this, ChatActivity.class);
                        intent.putExtra("CHAT", chats.get(0).chat);
                        startActivity(intent);
                    } else {
                        Utils.showMessenger(this);
                    }
                }
                break;

            case REQ_TAKE_PHOTO:
            case REQ_TAKE_VIDEO:
            case REQ_TAKE_AUDIO:
            case REQ_CHOOSE_AUDIO:
                // Shared handling for photo, video, recorded and picked audio. Defaults are no
                // target reflection, media type 0 and the last known location.
                String reflectionId = null;
                int mediaType = 0;
                LatLng latLng = UserState.getLastLocation();

                if (resultCode == RESULT_OK) {
                    switch (requestCode) {
                        case REQ_TAKE_PHOTO:
                            if (mReflectionUri == null) return;

                            // A successful capture is handed to Utils.submitUri and the gallery is
                            // refreshed so the new file shows up there.
                            Utils.submitUri(mReflectionUri);
                            Utils.refreshGallery(mReflectionUri);

                            mediaType = 0;
                            break;

                        case REQ_CHOOSE_AUDIO:
                            if (data == null) return;

                            Uri uri = data.getData();
                            if (uri == null) return;

                            int maxDuration = Settings.getInt("Media.externalVoiceNoteDuration");
                            // The setting is in seconds and the duration in milliseconds: with 120
                            // seconds, a 125000 ms clip is rejected because 125000 > 120000.
                            if (MediaUtils.getDuration(uri.toString()) > maxDuration * 1000L) {
                                Utils.showMessage(this, getString(R.string.error_voice_note_duration_exceeded, Utils.secondsToString(maxDuration)));
                                return;
                            }

                            mReflectionUri = uri;
                            reflectionId = mChooseAudioReflectionId;
                            // Picked audio may have no known location, so (0, 0) is sent instead
                            // of null.
                            if (latLng == null) {
                                latLng = new LatLng(0, 0);
                            }

                            mediaType = 2;
                            break;

                        case REQ_TAKE_AUDIO:
                            mReflectionUri = Uri.parse(AudioRecorderService.getUri());
                            // A ray-level recording may cover several reflections, joined with
                            // commas: ids "r1" and "r2" become "r1,r2"; otherwise the recorder's
                            // single reflection id is used.
                            reflectionId = AudioRecorderService.isForRay() ?
                                    TextUtils.join(",", AudioRecorderService.getReflections()) : AudioRecorderService.getReflectionId();
                            mediaType = 2;
                            break;

                        case REQ_TAKE_VIDEO:
                            if (mReflectionUri == null) return;

                            Utils.submitUri(mReflectionUri);
                            Utils.refreshGallery(mReflectionUri);

                            mediaType = 1;
                            break;
                    }

                    // With no target reflection the media becomes a new reflection through
                    // ShareActivity. Otherwise it goes straight to the existing reflections with
                    // mRay.reflect, and reflectionPosted reloads on success.
                    if (TextUtils.isEmpty(reflectionId)) {
                        Intent intent = new Intent(getBaseContext(), ShareActivity.class);
                        intent.putExtra("RAY", mRay);

                        ArrayList<ShareItem> items = new ArrayList<>();
                        items.add(ShareItem.itemUri(mReflectionUri, mediaType, latLng));
                        intent.putExtra("ITEMS", items);
                        startActivityForResult(intent, REQ_PUBLISH);
                    } else {
                        Utils.showProgress(true, mProgress, null, mReflectionButtonsLayout);
                        mRay.reflect(this, mediaType, mReflectionUri.toString(), latLng,
                                null, false, null, Utils.getCreatedAt(), null, false,
                                false, (mRay.type == 1 || mRay.type == 2) &&
                                        mRay.creator_id == Utils.getUser().id, null,
                                reflectionId, 0, new RESTClient.OnRayReflectListener() {
                                    @Override
                                    public void onFinish(RESTObject result, String reflectionId, String reflectionTime) {
                                        reflectionPosted(result, reflectionId);
                                        Utils.showProgress(false, mProgress, null, mReflectionButtonsLayout);
                                    }
                                });
                    }
                } else if (requestCode == REQ_TAKE_PHOTO || requestCode == REQ_TAKE_VIDEO) {
                    // A canceled photo or video capture deletes the uri reserved for it.
                    if (mReflectionUri != null) {
                        Utils.deleteUri(mReflectionUri);
                    }
                }
                break;

            case REQ_PUBLISH:
                if (resultCode == RESULT_OK) {
                    ArrayList<TargetRay> targets = (ArrayList<TargetRay>) data.getSerializableExtra("TARGET_RAY_LIST");
                    // Only a publish to exactly one ray is handled; the id parsed from its last
                    // uri becomes the scroll target, or "" when there is none, so an old target is
                    // not reused.
                    if (targets.size() != 1) return;

                    TargetRay target = targets.get(0);
                    mReflectionId = "";

                    if (target.uris.size() > 0) {
                        AppUri.ReflectionKey uri = AppUri.parseReflection(target.uris.get(target.uris.size() - 1));
                        mReflectionId = uri.reflectionId;
                    }

                    show();
                    mDoRefresh = true;
                }
                break;

            case REQ_EDIT_RAY:
                if (resultCode == RESULT_OK) {
                    Ray ray = (Ray) data.getSerializableExtra("RAY");

                    // Copies the editable fields from the edited copy into mRay, so this instance
                    // keeps its other data and stays shared with the adapters.
                    mRay.description = ray.description;
                    mRay.lifespan = ray.lifespan;
                    mRay.privacy = ray.privacy;
                    mRay.chat_enabled = ray.chat_enabled;
                    mRay.no_share = ray.no_share;
                    mRay.no_reflect = ray.no_reflect;
                    mRay.no_comment = ray.no_comment;
                    mRay.hide_username = ray.hide_username;
                    mRay.hide_avatar = ray.hide_avatar;
                    mRay.remark = ray.remark;
                    mRay.ascending = ray.ascending;
                    mRay.place_on_map = ray.place_on_map;
                    mRay.accept_from_anywhere = ray.accept_from_anywhere;
                    mRay.attribute_list = ray.attribute_list;

                    // The attribute list is rebuilt in place and re-sorted, then the attached
                    // adapter (if any) is told to redraw.
                    mAttributeList.clear();
                    Collections.addAll(mAttributeList, mRay.attribute_list);
                    RayAttribute.sort(mAttributeList);

                    RayAttributeViewAdapter adapter = (RayAttributeViewAdapter) mAttributes.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();

                    setPrivacySpinner();
                    refreshViews();
                }
                break;

            case REQ_EDIT_REMARK:
                if (resultCode == RESULT_OK) {
                    mRay.remark = data.getStringExtra("REMARK");
                    refreshViews();
                }
                break;

            case REQ_ADD_PRIVACY:
                if (resultCode == RESULT_OK) {
                    final boolean isTarget = mRay.getViewingUser() == Ray.ViewingUser.TARGET;
                    // Sends the chosen users for mAddPrivacy; on success they are stored on the
                    // ray and the spinner adapter redraws its counts.
                    final ArrayList users = (ArrayList) data.getSerializableExtra("ITEMS");

                    mProgress.setVisibility(View.VISIBLE);
                    mEditPrivacy.showProgress(true);
                    App.getREST().rayEditPrivacy(RayActivity.this, mRay.id, mAddPrivacy, isTarget ? 1 : 0, Utils.listToIds(users), new RESTClient.OnResultListener() {
                        @Override
                        public void onFinish(RESTObject result) {
                            mProgress.setVisibility(View.GONE);
                            mEditPrivacy.showProgress(false);

                            switch (result.getResult()) {
                                case SUCCESS:
                                    mRay.setPrivacyUsers(mAddPrivacy, isTarget ? 1 : 0, users);
                                    mEditPrivacyAdapter.notifyDataSetChanged();
                                    break;

                                case ERROR:
                                    Utils.showSnackbar(mProgress, result.getError());
                                    break;
                            }
                        }
                    });
                }
                break;

            case REQ_ARRANGE:
                if (resultCode == RESULT_OK) {
                    // A type 1 or 2 ray emptied by arranging closes with REFRESH. Otherwise
                    // show(true) reloads and takes the order from the ray instead of the adapter.
                    boolean isEmpty = data != null && data.getBooleanExtra("IS_EMPTY", false);
                    if ((mRay.type == 1 || mRay.type == 2) && isEmpty) {
                        finishActivity(RayAction.REFRESH);
                    } else {
                        show(true);
                        mDoRefresh = true;
                    }
                }
                break;

            case REQ_SHOW_COMMENT:
                // Applied on any result code when data is present: the comment count and preview
                // list of mNewsItem take the comment screen's values.
                if (data != null && mNewsItem != null) {
                    mNewsItem.reflection.comment_count = data.getIntExtra("ITEM_COUNT", 0);
                    ArrayList<NewsComment> items = (ArrayList<NewsComment>) data.getSerializableExtra("ITEMS");
                    mNewsItem.reflection.comments = items.toArray(new NewsComment[items.size()]);
                    mAdapter.notifyDataSetChanged();
                }
                break;

            case REQ_SHOW_REFLECTION:
                // A reflection deleted in the viewer is removed here and marks the caller for
                // refresh.
                boolean reflectionDeleted = resultCode == RESULT_OK && data != null &&
                        data.hasExtra("REFLECTION_DELETED");

                if (reflectionDeleted) {
                    int position = getReflectionPosition(data.getStringExtra("REFLECTION_ID"));
                    if (position != -1) {
                        mList.remove(position);
                        mAdapter.notifyItemRemoved(position);

                        mDoRefresh = true;
                    }
                }

                if (data != null && data.hasExtra("ITEMS")) {
                    ArrayList<Reflection> items = (ArrayList<Reflection>) data.getSerializableExtra("ITEMS");
                    // Each returned reflection replaces the one with the same id. When
                    // rest_fetched is false it lacks comments, so the old comment list is carried
                    // over.
                    for (Reflection reflection : items) {
                        int position = getReflectionPosition(reflection.id);
                        if (position != -1) {
                            if (!reflection.rest_fetched) reflection.comments = mList.get(position).reflection.comments;
                            mList.get(position).reflection = reflection;
                        }
                    }
                    mAdapter.notifyDataSetChanged();
                }
                break;

            case REQ_EDIT_REFLECTION:
                if (resultCode == RESULT_OK && mNewsItem != null) {
                    Reflection reflection = (Reflection) data.getSerializableExtra("REFLECTION");

                    // Only the fields the general editor changes are copied into the item in
                    // place.
                    mNewsItem.reflection.description = reflection.description;
                    mNewsItem.reflection.hide_username = reflection.hide_username;
                    mNewsItem.reflection.hide_avatar = reflection.hide_avatar;
                    mNewsItem.reflection.remark = reflection.remark;
                    mAdapter.notifyDataSetChanged();
                }
                break;

            case REQ_MANAGE_VOICE_NOTES:
                if (data != null && mNewsItem != null) {
                    VoiceNote voiceNote = (VoiceNote) data.getSerializableExtra("VOICE_NOTE");

                    // The voice note returned by the manager screen is applied to the remembered
                    // reflection.
                    mNewsItem.reflection.updateVoiceNote(voiceNote);
                    mAdapter.notifyDataSetChanged();
                }
                break;

            case REQ_EDIT_TEXT_REFLECTION:
                if (resultCode == RESULT_OK && mNewsItem != null) {
                    Reflection reflection = (Reflection) data.getSerializableExtra("REFLECTION");

                    // The text editor changes description, remark and style, which are copied in
                    // place.
                    mNewsItem.reflection.description = reflection.description;
                    mNewsItem.reflection.remark = reflection.remark;
                    mNewsItem.reflection.style_id = reflection.style_id;
                    mAdapter.notifyDataSetChanged();
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar Up button behaves the same as back, so it returns the same result.
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Unregistered here because finish() follows; nulling it makes onDestroy skip a second
        // unregister.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
        mNotificationReceiver = null;

        SavedMessage.removeListener(mSavedMessageListener);

        // Before the first list load, plain back with no result. After it: REFRESH when something
        // changed, otherwise RESULT_CANCELED still carrying the order and the viewed items.
        if (mAdapterInitialized) {
            if (mDoRefresh) {
                finishActivity(RayAction.REFRESH);
            } else {
                Intent data = new Intent();
                setupResultIntent(data);
                setResult(RESULT_CANCELED, data);
                finish();
            }
        } else {
            super.onBackPressed();
        }
    }

    private void checkLocation() {
        // Location matters only for a loaded ray not yet marked far, when the ray is untargeted or
        // targets this user, and (for type 2) when this user created it.
        boolean needLocation = mRay.created_at != 0 && !mFarFromRay &&
                (mRay.to_user_id == 0 || mRay.to_user_id == Utils.getUser().id) &&
                (mRay.type != 2 || mRay.creator_id == Utils.getUser().id);
        if (needLocation) {
            if (!mFarFromRay) {
                LatLng lastLocation = UserState.getLastLocation();
                if (lastLocation != null) {
                    checkLocationDistance(lastLocation);
                }

                // Updates arrive as LOCATION_CHANGED broadcasts, handled by mNotificationReceiver.
                LocationCore.startLocationUpdates();
                mLocationUpdates = true;
            }
        }
    }

    private void checkLocationDistance(LatLng latLng) {
        // Close when one holds: a type 0 ray targeted at this user; an untargeted type 0 ray near
        // the user; a type 1 ray created by the user or near them; a type 2 ray created by the
        // user.
        if ((mRay.type == 0 && mRay.to_user_id != 0 && mRay.to_user_id == Utils.getUser().id) ||
                (mRay.type == 0 && mRay.to_user_id == 0 && Utils.isClose(latLng, mRay.getLatLng())) ||
                (mRay.type == 1 && (mRay.creator_id == Utils.getUser().id || Utils.isClose(latLng, mRay))) ||
                (mRay.type == 2 && mRay.creator_id == Utils.getUser().id)) {
            mCloseToRay = true;
            setReflectionButtonsLayoutEnabled(true);
        }
    }

    private boolean checkCanReflect() {
        // Before the ray loads the buttons do nothing and show no message.
        if (mRay.created_at == 0) return false;

        boolean canReflect = canReflect();
        if (!canReflect) {
            // A targeted type 0 ray gets the "target user" message; any other refusal names the
            // ray type as disabled.
            String error = mRay.type == 0 && mRay.to_user_id != 0 ?
                    getString(R.string.error_reflect_target_user) :
                    getString(R.string.error_reflect_ray_disabled, Utils.getRayType(mRay.type));
            Utils.showMessage(this, error);
        }

        return canReflect;
    }

    private boolean checkReflectionConditions() {
        // Login comes first (it may start sign-in with REQ_SIGNIN), then proximity, with a message
        // chosen by ray type and target.
        if (!Utils.checkLoggedIn(RayActivity.this, REQ_SIGNIN)) {
            return false;
        } else if (!mCloseToRay) {
            String error;
            if (mRay.type == 1 || mRay.type == 2) {
                error = getString(R.string.error_reflect_reflection_distance);
            } else {
                error = mRay.to_user_id == 0 ? getString(R.string.error_reflect_ray_distance) :
                        getString(R.string.error_reflect_no_location);
            }

            Utils.showMessage(this, error);
            return false;
        }

        return true;
    }

    /**
     * Reload that keeps the order the user chose in the adapter.
     */
    private void show() {
        show(false);
    }

    /**
     * When updatedAscending is true the reloaded list uses the ray's saved order instead of the
     * adapter's current one.
     */
    private void show(final boolean updatedAscending) {
        mRay.get(this, new RESTClient.OnResultListener() {
            @Override
            public void onFinish(RESTObject result) {
                Intent intent;

                switch (result.getResult()) {
                    case SUCCESS:
                        // Only after a change on this screen: a type 1 or 2 ray with no
                        // reflections left closes with DELETE.
                        if (mDoRefresh && (mRay.type == 1 || mRay.type == 2) &&
                                mRay.reflections_list.length == 0) {
                            finishActivity(RayAction.DELETE);
                            return;
                        }

                        mAttributeList.clear();
                        Collections.addAll(mAttributeList, mRay.attribute_list);
                        RayAttribute.sort(mAttributeList);

                        // A new attribute adapter is set on each load, built on the in-place list.
                        RayAttributeViewAdapter adapter = new RayAttributeViewAdapter(mAttributeList);
                        adapter.setHasStableIds(true);
                        mAttributes.setAdapter(adapter);

                        initPrivacy();
                        checkLocation();
                        updateUI();

                        mEditPrivacy.setRay(mRay);

                        // The draft is saved before mList is replaced, and drafts are copied back
                        // into the new items below.
                        mAdapter.saveCurrentMessage();

                        App.getREST().rayReflections(RayActivity.this, mRay, new RESTClient.OnRayNewsListener() {
                            @Override
                            public void onFinish(RESTObject result, NewsItem[] records) {
                                Intent intent;

                                switch (result.getResult()) {
                                    case SUCCESS:
                                        ArrayList<NewsItem> newItems = new ArrayList<>(Arrays.asList(records));

                                        // First load or show(true): the ray's order; later
                                        // reloads: the adapter's current order. An ASCENDING
                                        // intent extra overrides both once and is then removed so
                                        // later reloads ignore it.
                                        boolean ascending = mAdapterInitialized && !updatedAscending ? mAdapter.getAscending() : mRay.ascending;
                                        if (getIntent().hasExtra("ASCENDING")) {
                                            ascending = getIntent().getBooleanExtra("ASCENDING", false);
                                            getIntent().removeExtra("ASCENDING");
                                        }
                                        mAdapter.initAscending(ascending);
                                        mAdapterInitialized = true;

                                        // When ascending, the reflections are shown in the reverse
                                        // of the order they were received.
                                        if (ascending) {
                                            Collections.reverse(newItems);
                                        }

                                        mList.clear();
                                        mList.addAll(newItems);

                                        for (NewsItem item : mList) {
                                            item.comment = SavedMessage.get(1, item.reflection.id);
                                        }

                                        mAdapter.notifyDataSetChanged();

                                        // Shows the empty text only when the loaded list has no
                                        // reflections.
                                        Utils.animateView(mListEmpty, mList.size() == 0);

                                        Reflection reflection = null;

                                        // With no reflection requested or the requested one
                                        // missing, position stays -1 and nothing scrolls, unless
                                        // mCloseIfReflectionNotFound ends the screen.
                                        int position = getReflectionPosition(mReflectionId);
                                        if (position == -1) {
                                            if (mCloseIfReflectionNotFound) {
                                                intent = new Intent();
                                                intent.putExtra("RAY_ID", mRay.id);
                                                intent.putExtra("RAY", mRay);
                                                intent.putExtra("ACTION", RayAction.ERROR);
                                                intent.putExtra("ERROR", getString(R.string.error_reflection_not_found));

                                                setResult(RESULT_OK, intent);
                                                finish();

                                                // Users with notifications get their user data
                                                // refreshed after the screen closes.
                                                if (Utils.getUser().hasNotifications()) {
                                                    User.refresh();
                                                }

                                                return;
                                            }
                                        } else {
                                            reflection = mList.get(position).reflection;
                                        }

                                        // A -1 here means no scroll; otherwise the next layout
                                        // scrolls that reflection to the top.
                                        mScrollToPosition = position;

                                        if (reflection != null) {
                                            mNewsItem = mList.get(position);

                                            // Deep link extras open the comment screen or the
                                            // voice notes viewer for the target reflection, then
                                            // are removed so a reload does not open them again.
                                            if (getIntent().hasExtra("COMMENT_ID")) {
                                                intent = new Intent(RayActivity.this, CommentActivity.class);
                                                intent.putExtra("RAY", mRay);
                                                intent.putExtra("REFLECTION", reflection);
                                                intent.putExtra("COMMENT_ID", getIntent().getStringExtra("COMMENT_ID"));
                                                startActivityForResult(intent, REQ_SHOW_COMMENT);

                                                getIntent().removeExtra("COMMENT_ID");
                                            } else if (getIntent().hasExtra("SHOW_VOICE_NOTES")) {
                                                intent = new Intent(RayActivity.this, ReflectionActivity.class);
                                                intent.putExtra("RAY", mRay);
                                                intent.putExtra("REFLECTION_ID", mReflectionId);
                                                intent.putExtra("SHOW_VOICE_NOTES", true);
                                                startActivityForResult(intent, REQ_SHOW_REFLECTION);

                                                getIntent().removeExtra("SHOW_VOICE_NOTES");
                                            }
                                        }

                                        // The scroll target is used once per load.
                                        mReflectionId = null;

                                        updateUI();
                                        break;

                                    case ERROR:
                                        Utils.showSnackbar(mProgress, result.getError());
                                        break;
                                }
                            }
                        });
                        break;

                    case ERROR:
                        // A failed ray load closes the screen with an ERROR result, telling the
                        // caller whether the ray was not found.
                        intent = new Intent();
                        intent.putExtra("RAY_ID", mRay.id);
                        intent.putExtra("RAY", mRay);
                        intent.putExtra("ACTION", RayAction.ERROR);
                        intent.putExtra("NOT_FOUND", result.isNotFound());
                        intent.putExtra("ERROR", result.getError());
                        setResult(RESULT_OK, intent);
                        finish();

                        if (Utils.getUser().hasNotifications()) {
                            User.refresh();
                        }
                        break;

                    case CANCEL:
                        // A canceled load closes quietly with RESULT_CANCELED.
                        setResult(RESULT_CANCELED, new Intent());
                        finish();
                        break;
                }
            }
        });
    }

    private void refreshViews() {
        mDescription.setText(mRay.description);
        // INVISIBLE keeps the description's space in the layout when it is empty; the remark
        // button is removed entirely.
        mDescription.setVisibility(TextUtils.isEmpty(mRay.description) ? View.INVISIBLE : View.VISIBLE);
        mBtnShowRemark.setVisibility(TextUtils.isEmpty(mRay.remark) ? View.GONE : View.VISIBLE);
    }

    private void initPrivacy() {
        mPrivacyList.clear();
        // The privacy values are rebuilt from the ray into the same list the spinner adapter
        // reads.
        mRay.fillPrivacyList(mPrivacyList);

        mEditPrivacyAdapter.notifyDataSetChanged();
        setPrivacySpinner();
    }

    private void setPrivacySpinner() {
        // The selection is set under the guard so the listener only highlights and sends no
        // request.
        mItemSelectedDisabled = true;
        Utils.setIntegerSpinner(mEditPrivacy, mRay.getViewingUser() == Ray.ViewingUser.TARGET ?
                mRay.privacy_ex : mRay.privacy);
        mItemSelectedDisabled = false;
    }

    private void updateUI() {
        boolean hasRay = mRay.created_at != 0;
        // Once the list has loaded, its size counts; before that, the ray's own reflection list
        // does.
        boolean hasReflections = mAdapterInitialized ? mList.size() != 0 : mRay.reflections_list.length != 0;

        if (hasRay) {
            mCreatorAvatar.load(this, mRay.creator_id, mRay.creator_avatar);
        }

        // Online status is tracked only for the current user or a friend.
        if (mRay.creator_id != 0 && (mRay.creator_is_friend || mRay.creator_id == Utils.getUser().id)) {
            OnlineStatusManager.add(this, mRay.creator_id, mCreatorAvatar);
        }

        String creatorUsername = mRay.getCreatorUsername();
        // Type 0 rays show the creator as the requester.
        if (mRay.type == 0) {
            creatorUsername = getString(R.string.text_requested_by, creatorUsername);
        }
        mCreatorUsername.setText(creatorUsername);

        setPrivacySpinner();

        refreshViews();

        // Type 2 rays show attributes instead of the reflect toggle row.
        mAttributes.setVisibility(hasRay && mRay.type == 2 ? View.VISIBLE : View.GONE);
        mToggleLayout.setVisibility(hasRay && mRay.type != 2 ? View.VISIBLE : View.GONE);
        mBtnEdit.setVisibility(hasRay && mRay.creator_id == Utils.getUser().id ? View.VISIBLE : View.GONE);
        mEditPrivacy.setVisibility(hasRay && !Utils.getUser().isGuest() &&
                (mRay.type == 0 || mRay.type == 1) ? View.VISIBLE : View.GONE);
        // Privacy can be changed by the creator or target user, and only on type 1 rays or rays
        // without reflections.
        mEditPrivacy.setEnabled((mRay.creator_id == Utils.getUser().id ||
                mRay.to_user_id != 0 && mRay.to_user_id == Utils.getUser().id) &&
                (mRay.type == 1 || !hasReflections));
        mBtnShare.setVisibility(hasRay && Utils.isSharingEnabled(mRay.creator_id, mRay.no_share) ? View.VISIBLE : View.GONE);
        mBtnShowOnMap.setVisibility(hasRay && mRay.type == 0 && mRay.to_user_id == 0 &&
                !Utils.isNullLocation(mRay.getLatLng()) ? View.VISIBLE : View.GONE);
        mBtnAscending.setVisibility(hasRay ? View.VISIBLE : View.GONE);

        // A type 2 ray's creator always sees the reflection buttons.
        if (hasRay && mRay.type == 2 && mRay.creator_id == Utils.getUser().id) {
            mReflectionButtonsLayout.setVisibility(View.VISIBLE);
        }

        if (hasRay) {
            mReflectText.setText(getString(mRay.type == 0 ? R.string.action_reflect_ray :
                    R.string.action_add_to_spotlight));
        }

        if (mCloseToRay) {
            setReflectionButtonsLayoutEnabled(true);
        }

        if (hasRay && !mMediaCheckedRay) {
            mMediaCheckedRay = true;
            // The gallery button is enabled only when the media check reports a result of true;
            // the check runs once per screen.
            mTaskCheckMedia.put(App.getMediaObserver().checkMediaExists(this, mRay, mRay.type != 2, new MediaObserver.OnMediaExistsListener() {
                @Override
                public void onFinish(boolean result) {
                    setGalleryReflectionLayoutEnabled(result);
                }
            }));
        }
    }

    private void setupResultIntent(Intent data) {
        // Every exit result carries the adapter order and the reflections viewed here.
        data.putExtra("ASCENDING", mAdapter.getAscending());
        data.putExtra("ITEMS", mAdapter.getViewed());
    }

    private void finishActivity(RayAction action) {
        Intent intent = new Intent();
        intent.putExtra("RAY", mRay);
        intent.putExtra("ACTION", action);

        setupResultIntent(intent);
        setResult(RESULT_OK, intent);

        finish();
    }

    private void startUserListActivity(String listType, int requestCode) {
        Intent intent = new Intent(this, UserListActivity.class);
        intent.putExtra("LIST_TYPE", listType);
        startActivityForResult(intent, requestCode);
    }

    private String getCurrentReflectionId() {
        // The first item at least partly visible; null when the list is empty or nothing is laid
        // out.
        int position = mLayoutManager.findFirstVisibleItemPosition();
        if (position >= 0 && position < mList.size()) {
            return mList.get(position).reflection.id;
        }

        return null;
    }

    private boolean canReflect() {
        // Allowed when the ray has no target or targets this user, and reflecting is not disabled
        // or the user is the creator. A ray with no_reflect set and target 0 allows only its
        // creator.
        return (mRay.to_user_id == 0 || mRay.to_user_id == Utils.getUser().id) &&
                (!mRay.no_reflect || mRay.creator_id == Utils.getUser().id);
    }

    private void setReflectionButtonsLayoutEnabled(boolean enable) {
        // A request to enable is ignored when canReflect() is false.
        enable = enable && canReflect();

        mReflectionButtonsLayoutEnabled = enable;
        mReflectionButtonsLayout.setBackgroundResource(enable ? R.drawable.button_background : R.drawable.button_background_light);
        updateReflectToggleButtonAndLayout();
    }

    private void setGalleryReflectionLayoutEnabled(boolean enable) {
        enable = enable && canReflect();

        mGalleryReflectionLayoutEnabled = enable;
        mGalleryReflectionLayout.setBackgroundResource(enable ? R.drawable.button_background_middle : R.drawable.button_background_middle_light);
        updateReflectToggleButtonAndLayout();
    }

    private void updateReflectToggleButtonAndLayout() {
        // The toggle looks active if either set of buttons is enabled, and the layout opens
        // automatically unless the user collapsed it.
        boolean enable = mReflectionButtonsLayoutEnabled || mGalleryReflectionLayoutEnabled;
        if (enable && !mReflectionButtonsHidden) {
            mReflectionButtonsLayout.setVisibility(View.VISIBLE);
        }

        ViewCompat.setBackgroundTintList(mBtnReflectToggle,
                ColorStateList.valueOf(ContextCompat.getColor(this, enable ? R.color.colorPrimary : R.color.gray)));
        mBtnReflectToggle.setImageResource(enable ? R.drawable.ic_view_camera : R.drawable.ic_view_camera_no_reflect);
    }

    /**
     * On success the new reflection becomes the scroll target, the list reloads and the caller
     * will be asked to refresh.
     */
    public void reflectionPosted(RESTObject result, String reflectionId) {
        switch (result.getResult()) {
            case SUCCESS:
                mReflectionId = reflectionId;
                show();

                mDoRefresh = true;
                break;

            case ERROR:
                Utils.showSnackbar(mProgress, result.getError());
                break;
        }
    }

    private int getReflectionPosition(String reflectionId) {
        // Linear search by id; returns the first match or -1.
        for (int i = 0; i < mList.size(); i++) {
            if (TextUtils.equals(mList.get(i).reflection.id, reflectionId)) {
                return i;
            }
        }

        return -1;
    }

    public void toReflection(String reflectionId) {
        if (TextUtils.isEmpty(reflectionId)) return;

        // The id is stored even if not yet loaded, so the next show() scrolls to it; if it is
        // already listed, the next layout scrolls there.
        mReflectionId = reflectionId;

        int position = getReflectionPosition(reflectionId);
        if (position != -1) {
            mScrollToPosition = position;
        }
    }

    public boolean isThisRay(String rayId) {
        // True when both ids are empty (null or "") or when they are equal.
        return TextUtils.isEmpty(mRay.id) && TextUtils.isEmpty(rayId) ||
                TextUtils.equals(mRay.id, rayId);
    }

    public void updateVoiceNoteRecordingUI() {
        // The recording bar shows only while recording for this ray. The voice note button turns
        // red when that recording is for the ray as a whole, and the list redraws so item buttons
        // follow.
        boolean running = AudioRecorderService.isRecording(mRay.id);
        boolean forRay = AudioRecorderService.isForRay();

        mVoiceNoteRecordingTime.setText(Utils.intToTimeString(AudioRecorderService.getTime()));
        mVoiceNoteRecordingLayout.setVisibility(running ? View.VISIBLE : View.GONE);
        mVoiceNoteReflectionLayout.setBackgroundResource(running && forRay ? R.drawable.button_background_right_red : 0);
        mAdapter.notifyDataSetChanged();
    }

    public void voiceNoteRecordClick(Reflection reflection) {
        if (AudioRecorderService.isRunning()) {
            // A recording of another audio type or for another ray offers to go to it instead of
            // stopping it.
            if (AudioRecorderService.getAudioType() != 0 ||
                    !AudioRecorderService.isRecording(mRay.id)) {
                Utils.confirm(this, null, getString(R.string.dialog_message_recording_in_progress), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Utils.showMainActivity(9018, AudioRecorderService.getAudioType(),
                                AudioRecorderService.getRayId(), AudioRecorderService.getReflectionId(),
                                AudioRecorderService.getChat());
                    }
                });
                return;
            } else if (AudioRecorderService.isForRay() && reflection != null) {
                Utils.showMessage(this, getString(R.string.error_voice_note_recording_for_ray));
                return;
            } else if (!AudioRecorderService.isForRay() && reflection == null) {
                Utils.showMessage(this, getString(R.string.error_voice_note_recording_for_reflection));

                return;
            }

            // Stopping hands the file to the REQ_TAKE_AUDIO branch, which reads only the recorder
            // service and ignores the null data.
            AudioRecorderService.stop();
            onActivityResult(REQ_TAKE_AUDIO, RESULT_OK, null);
        } else {
            Utils.showToast(getString(R.string.text_start_recording_voice_note_hint));
        }
    }

    public boolean voiceNoteRecordLongClick(final Reflection reflection) {
        // Starts only when nothing is recording and login and proximity checks pass; returning
        // false lets the long press fall through.
        if (!AudioRecorderService.isRunning() && checkReflectionConditions()) {
            final LatLng latLng = UserState.getLastLocation();

            final String reflectionId = reflection == null ? null : reflection.id;

            // Replacing an existing voice note asks for confirmation first.
            if (reflection != null && !TextUtils.isEmpty(reflection.voice_note_id)) {
                Utils.confirm(this, null,
                        getString(R.string.dialog_message_voice_note_overwrite_confirmation),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                recordAudio(reflectionId, latLng);
                            }
                        });
            } else {
                recordAudio(reflectionId, latLng);
            }

            return true;
        }

        return false;
    }

    public void voiceNoteAttachClick(final Reflection reflection) {
        // Attaching is refused while this same reflection is being recorded (audio type 0).
        if (AudioRecorderService.isRunning() &&
                AudioRecorderService.getAudioType() == 0 &&
                TextUtils.equals(AudioRecorderService.getReflectionId(), reflection.id)) {
            Utils.showMessage(this, getString(R.string.error_voice_note_recording_attach_requested));
            return;
        }

        mChooseAudioReflectionId = reflection.id;
        // The picker result returns as REQ_CHOOSE_AUDIO; a reflection that already has a voice
        // note asks for confirmation before opening it.
        if (!TextUtils.isEmpty(reflection.voice_note_id)) {
            Utils.confirm(this, null,
                    getString(R.string.dialog_message_voice_note_overwrite_confirmation),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Utils.chooseAudio(RayActivity.this, REQ_CHOOSE_AUDIO);
                        }
                    });
        } else {
            Utils.chooseAudio(RayActivity.this, REQ_CHOOSE_AUDIO);
        }
    }

    private void recordAudio(String reflectionId, LatLng latLng) {
        // Stored and saved with the instance state before the recorder starts; a null reflectionId
        // records for the ray as a whole.
        mRecordAudioReflectionId = reflectionId;
        mRecordAudioLatLng = latLng;

        Utils.recordAudio(this, 0, mRay, reflectionId, latLng, null);
    }
}
