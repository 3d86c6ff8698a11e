/*
 * Shows a single reflection (a photo, a video, a downloadable file or a styled text) with its ray
 * info, creator, counters, voice note and reward details, inside a host ReflectionActivity.
 * onCreate reads a ReflectionItem from the arguments, and onCreateView binds the views and wires
 * every listener. onActivityCreated then calls show(), which restores a Reflection from saved
 * state, the local cache, the REST API or a gallery item, depending on the item type. show() leads
 * to showReflection(), which fills the views and may call download(); download() either streams a
 * video through the proxy cache or fetches the file, and ends in showReflection(uri, ...), which
 * sets the image or starts ExoPlayer. The player follows onStart/onStop or onResume/onPause plus
 * the activity's doOnShow/doOnHide calls. Voice notes and upload progress come from
 * AudioPlayerService and ProgressManager listeners, which are registered only while the fragment
 * is resumed.
 */
package com.melmero.reflective;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.melmero.reflective.videocache.CacheListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements CacheListener so the proxy cache can report buffering progress through
 * onCacheAvailable, for both the video and the voice note. download() registers the fragment with
 * the proxy cache, and onDestroy unregisters it.
 */
public class ReflectionFragment extends Fragment implements CacheListener {
    /**
     * Request codes for startActivityForResult. onActivityResult tells the results apart only by
     * these values, so each one must stay distinct.
     */
    private static final int REQ_SHOW_COMMENT = 9101;
    private static final int REQ_SHOW_REFLECTION = 9102;
    private static final int REQ_SHARE_WITH_USER = 9103;
    private static final int REQ_SHARE_USING_MESSENGER = 9104;
    private static final int REQ_EDIT_REFLECTION = 9105;
    private static final int REQ_EDIT_REMARK = 9106;
    private static final int REQ_MANAGE_VOICE_NOTES = 9107;
    private static final int REQ_EDIT_TEXT_REFLECTION = 9108;

    /**
     * Bundle keys for the player state that onSaveInstanceState writes and show() reads back when
     * restoring.
     */
    private static final String ARG_SHOULD_AUTO_PLAY = "SHOULD_AUTO_PLAY";
    private static final String ARG_RESUME_WINDOW = "RESUME_WINDOW";
    private static final String ARG_RESUME_POSITION = "RESUME_POSITION";

    /**
     * Owner context passed to every REST call, download task and avatar load started here;
     * onDestroy hands it to Utils.cleanupContextTasks so that work tied to it is cleaned up with
     * the fragment.
     */
    private Context mContext = new FragmentContext();
    private ReflectionItem mReflectionItem;
    /**
     * Starts out empty and is replaced once data arrives; created_at == 0 is used elsewhere as the
     * test for "not loaded yet", both when saving state and when building the menu.
     */
    private Reflection mReflection = new Reflection();
    private View mMediaLayout;
    private View mReflectionTextBackground;
    private ScrollView mReflectionTextScroller;
    private ReflectionTextView mReflectionText;
    private CustomSubsamplingScaleImageView mReflectionPhoto;
    private PlayerView mReflectionVideo;
    private ImageView mReflectionPhotoPreview;
    private ImageView mReflectionVideoPreview;
    private ImageButton mDownload;
    private ImageButton mPlayPause;
    private View mTopUILayout;
    private View mBottomUILayout;
    private View mReflectionControlsTopLayout;
    private View mReflectionControlsBottomLayout;
    private View mVideoControlsLayout;
    private TextView mTimeCurrent;
    private TextView mTimeEnd;
    private SeekBar mSeekBar;
    private View mRayInfoLayout;
    private CustomTextView mRayDescription;
    private View mNumberLayout;
    private TextView mNumber;
    private View mSpacerView;
    private CustomTextView mDescription;
    private View mCreatorLayout;
    private AvatarView mCreatorAvatar;
    private TextView mCreatorUsername;
    private ImageButton mBtnReflect;
    private ImageButton mBtnShowRemark;
    private ImageButton mBtnChat;
    private ImageButton mBtnShowOnMap;
    private TextView mViews;
    private ImageButton mBtnFavorite;
    private TextView mCreatedAt;
    private View mActionsLayout;
    private View mBtnFlash;
    private ImageView mFlashImage;
    private TextView mFlashText;
    private TextView mFlashes;
    private View mBtnComment;
    private TextView mComments;
    private View mBtnShare;
    private TextView mShares;
    private ImageButton mBtnRetry;
    private TextView mRewardTotal;
    private View mRewardLayout;
    private TextView mRewardDetails;
    private View mProgress;
    private ProgressView mProgressIndicator;
    private View mVoiceNoteLayout;
    private ImageView mVoiceNoteIcon;
    private ImageButton mBtnVoiceNotePlayPause;
    private View mVoiceNoteProgress;
    private View mVoiceNoteSeekBarLayout;
    private TextView mVoiceNoteTimeCurrent;
    private TextView mVoiceNoteTimeEnd;
    private SeekBar mVoiceNoteSeekBar;
    private View mVoiceNoteLayoutSpacerView;

    /**
     * mUrl is the remote address from getReflection(). mMediaType is the reflection's media type.
     * mFileMediaType stays -1 unless the media type is 3, in which case it is derived from the
     * URL. mUriString is the local path or proxy URL actually shown or played, and it stays empty
     * until something is ready.
     */
    private String mUrl;
    private int mMediaType;
    private int mFileMediaType = -1;
    private String mUriString;

    /**
     * Holds the running preview download. hidePreview replaces it with null once the preview is no
     * longer needed.
     */
    private AsyncTaskHelper mTaskDownloadPreview = new AsyncTaskHelper();

    /**
     * mDownloaded makes download() and showReflection(uri, ...) do their work once. mInitialized
     * makes the autoplay preference and orientation setup run once. mFromSavedState keeps a
     * restored autoplay flag from being overwritten. mPreviewReady stops repeated preview
     * downloads. mImageReady tells glowControls that the media is on screen.
     */
    private boolean mDownloaded;
    private boolean mInitialized;
    private boolean mFromSavedState;
    private boolean mPreviewReady;
    private boolean mImageReady;
    /**
     * Used only by glowControls to poll until the media is ready; onDestroy removes all of its
     * callbacks.
     */
    private Handler mHandler = new Handler();

    /**
     * mResumeWindow and mResumePosition are captured by releasePlayer and reused by
     * initializePlayer, so the video resumes where it stopped. mNotifiedPrepared makes the first
     * STATE_READY hide the preview only once. mPaused remembers that a seek-bar drag paused
     * playback. mIsCached means the proxy returned a local path, so the whole seek bar counts as
     * buffered.
     */
    private SimpleExoPlayer mPlayer;
    private boolean mShouldAutoPlay;
    private int mResumeWindow;
    private long mResumePosition;
    private boolean mNotifiedPrepared;
    private boolean mPaused;
    private Handler mProgressHandler;
    private Runnable mProgressRunnable;
    private boolean mIsCached;

    /**
     * mVoiceNoteUrl lets onCacheAvailable tell voice-note progress apart from video progress.
     * mVoiceNoteCachePercent feeds the voice note seek bar's secondary progress. mPlayPauseVisible
     * is the last visibility computed for the video play button, and showUI reuses it.
     */
    private String mVoiceNoteUrl;
    private int mVoiceNoteCachePercent;
    private boolean mPlayPauseVisible;

    private boolean mVoiceNotePaused;
    /**
     * Created in onCreateView, added in onResume and removed in onPause, so service callbacks
     * reach this fragment only while it is resumed.
     */
    private AudioPlayerService.EventListener mPlayerListener;
    private ProgressManager.EventListener mProgressListener;

    /**
     * Passes the item through the arguments bundle, so it survives when the system recreates the
     * fragment; onCreate reads it back under the same key.
     */
    static ReflectionFragment newInstance(ReflectionItem mReflectionItem) {
        ReflectionFragment fragment = new ReflectionFragment();
        Bundle args = new Bundle();
        args.putSerializable("REFLECTION_ITEM", mReflectionItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Everything after this point relies on mReflectionItem, so the fragment must be created
     * through newInstance.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null)
            mReflectionItem = (ReflectionItem) args.getSerializable("REFLECTION_ITEM");
    }

    /**
     * Cancels tasks tied to mContext, stops proxy-cache callbacks that would touch dead views, and
     * drops any pending glowControls runnable before the base teardown runs.
     */
    @Override
    public void onDestroy() {
        Utils.cleanupContextTasks(mContext);
        App.getProxyCache().unregisterCacheListener(this);
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binds every view first, because the listeners below and the later show() call touch them
        // directly.
        View rootView = inflater.inflate(R.layout.fragment_reflection, container, false);
        mMediaLayout = rootView.findViewById(R.id.media_layout);
        mReflectionPhoto = rootView.findViewById(R.id.reflection_photo);
        mReflectionVideo = rootView.findViewById(R.id.reflection_video);
        mReflectionPhotoPreview = rootView.findViewById(R.id.reflection_photo_preview);
        mReflectionVideoPreview = rootView.findViewById(R.id.reflection_video_preview);
        mReflectionTextBackground = rootView.findViewById(R.id.reflection_text_background);
        mReflectionTextScroller = rootView.findViewById(R.id.reflection_text_scroller);
        mReflectionText = rootView.findViewById(R.id.reflection_text);
        mDownload = rootView.findViewById(R.id.download);
        mPlayPause = rootView.findViewById(R.id.play_pause);
        mTopUILayout = rootView.findViewById(R.id.top_ui_layout);
        mBottomUILayout = rootView.findViewById(R.id.bottom_ui_layout);
        mReflectionControlsTopLayout = rootView.findViewById(R.id.reflection_controls_top_layout);
        mReflectionControlsBottomLayout = rootView.findViewById(R.id.reflection_controls_bottom_layout);
        mVideoControlsLayout = rootView.findViewById(R.id.video_controls_layout);
        mTimeCurrent = rootView.findViewById(R.id.time_current);
        mTimeEnd = rootView.findViewById(R.id.time_end);
        mSeekBar = rootView.findViewById(R.id.seek_bar);
        mRayInfoLayout = rootView.findViewById(R.id.ray_info_layout);
        mBtnReflect = rootView.findViewById(R.id.reflect);
        mRayDescription = rootView.findViewById(R.id.ray_description);
        mNumberLayout = rootView.findViewById(R.id.number_layout);
        mNumber = rootView.findViewById(R.id.number);
        mSpacerView = rootView.findViewById(R.id.spacer_view);
        mDescription = rootView.findViewById(R.id.description);
        mCreatorLayout = rootView.findViewById(R.id.creator_layout);
        mCreatorAvatar = rootView.findViewById(R.id.creator_avatar);
        mCreatorUsername = rootView.findViewById(R.id.creator_username);
        mViews = rootView.findViewById(R.id.views);
        mBtnShowRemark = rootView.findViewById(R.id.show_remark);
        mBtnChat = rootView.findViewById(R.id.chat);
        mBtnShowOnMap = rootView.findViewById(R.id.show_on_map);
        mBtnFavorite = rootView.findViewById(R.id.favorite);
        mCreatedAt = rootView.findViewById(R.id.created_at);
        mActionsLayout = rootView.findViewById(R.id.actions_layout);
        mBtnFlash = rootView.findViewById(R.id.flash);
        mFlashImage = rootView.findViewById(R.id.flash_image);
        mFlashText = rootView.findViewById(R.id.flash_text);
        mBtnComment = rootView.findViewById(R.id.comment);
        mBtnShare = rootView.findViewById(R.id.share);
        mFlashes = rootView.findViewById(R.id.flashes);
        mComments = rootView.findViewById(R.id.comments);
        mShares = rootView.findViewById(R.id.shares);
        mBtnRetry = rootView.findViewById(R.id.retry);
        mProgress = rootView.findViewById(R.id.progress);
        mVoiceNoteLayout = rootView.findViewById(R.id.voice_note_layout);
        mVoiceNoteIcon = rootView.findViewById(R.id.voice_note_icon);
        mBtnVoiceNotePlayPause = rootView.findViewById(R.id.voice_note_play_pause);
        mVoiceNoteProgress = rootView.findViewById(R.id.voice_note_progress);
        mVoiceNoteSeekBarLayout = rootView.findViewById(R.id.voice_note_seek_bar_layout);
        mVoiceNoteTimeCurrent = rootView.findViewById(R.id.voice_note_time_current);
        mVoiceNoteTimeEnd = rootView.findViewById(R.id.voice_note_time_end);
        mVoiceNoteSeekBar = rootView.findViewById(R.id.voice_note_seek_bar);
        mVoiceNoteLayoutSpacerView = rootView.findViewById(R.id.voice_note_layout_spacer_view);
        mRewardTotal = rootView.findViewById(R.id.reward_total);
        mRewardLayout = rootView.findViewById(R.id.reward_layout);
        mRewardDetails = rootView.findViewById(R.id.reward_details);
        mProgressIndicator = rootView.findViewById(R.id.progress_indicator);

        // Lets PlayerView show a readable message when ExoPlayer reports an error.
        mReflectionVideo.setErrorMessageProvider(new PlayerErrorMessageProvider());
        // Ray info is shown only for ray items whose type is not 0; type 0 items get their ray
        // from the activity, so a spacer takes the place of the ray block for them. The reflection
        // controls are hidden entirely for chat media and for items without a reflection id.
        boolean isRay = isRay();

        boolean hasRayInfo = (isRay &&
                mReflectionItem.type != 0);
        mRayInfoLayout.setVisibility((hasRayInfo) ? View.VISIBLE : View.GONE);
        mSpacerView.setVisibility((hasRayInfo) ? View.GONE : View.VISIBLE);
        mReflectionControlsTopLayout.setVisibility((isRay) ? View.VISIBLE : View.GONE);
        mReflectionControlsBottomLayout.setVisibility((isRay) ? View.VISIBLE : View.GONE);
        // Guests get no flash, comment or share actions.
        mActionsLayout.setVisibility((!Utils.getUser().isGuest()) ? View.VISIBLE : View.GONE);

        // The runnable calls updateProgress, which posts this same runnable again every 100 ms
        // while the player is active, so the seek bar keeps moving.
        mProgressHandler = new Handler();
        mProgressRunnable = new Runnable() {
            @Override
            public void run() {
                updateProgress();
            }
        };

        // Shared by the reflect button and the ray description. It reads ray and reflection ids
        // from news_item, so it assumes the item carries a news item. The REQ_SHOW_REFLECTION
        // result brings back modified or deleted reflections.
        final View.OnClickListener openRay = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if(context == null)
                    return;

                Intent intent = new Intent(context, RayActivity.class);
                intent.putExtra("RAY_ID",
                        mReflectionItem.news_item.ray.id);
                intent.putExtra("REFLECTION_ID",
                        mReflectionItem.news_item.reflection.id);
                startActivityForResult(intent, REQ_SHOW_REFLECTION);
            }
        };
        mBtnReflect.setOnClickListener(openRay);
        mRayDescription.setTypes(0);
        mRayDescription.setOnTagClickListener(new CustomTextView.OnTagClickListener() {
            @Override
            public void onClick(View view, TextTag tag) {
                Utils.performTagClick(ReflectionFragment.this, tag);
            }
        });
        mRayDescription.setOnClickListener(openRay);
        // Opens a reflection list for the same ray and reflection, with the same request code, so
        // its result is handled just like the ray screen's.
        mNumberLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if(context == null)
                    return;

                Intent intent = new Intent(context, ReflectionActivity.class);
                intent.putExtra("RAY_ID",
                        mReflectionItem.news_item.ray.id);
                intent.putExtra("REFLECTION_ID",
                        mReflectionItem.news_item.reflection.id);
                startActivityForResult(intent, REQ_SHOW_REFLECTION);
            }
        });
        mDescription.setTypes(0);
        // Tags in the description (and below, in the text reflection) go to Utils.performTagClick,
        // which receives this fragment to act from.
        mDescription.setOnTagClickListener(new CustomTextView.OnTagClickListener() {
            @Override
            public void onClick(View view, TextTag tag) {
                Utils.performTagClick(ReflectionFragment.this, tag);
            }
        });

        // The same tag string is given to the background view and to the text view's
        // setBackgroundViewTag, so the two values must stay identical.
        mReflectionTextBackground.setTag("100");
        mReflectionText.setBackgroundViewTag("100");
        mReflectionText.setCopyByLongClick(true);
        mReflectionText.setTypes(0, 1);
        mReflectionText.setOnTagClickListener(new CustomTextView.OnTagClickListener() {
            @Override
            public void onClick(View view, TextTag tag) {
                Utils.performTagClick(ReflectionFragment.this, tag);
            }
        });
        // A tap on the text reflection shows or hides the activity's overlay UI, just like a tap
        // on the photo or the media area.
        mReflectionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUI();
            }
        });

        // show(null) takes the no-saved-state path again, which fetches the reflection afresh;
        // show() returns at once if a request is already showing progress.
        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(null);
                holdUI();
            }
        });

        // For chat media, DownloadManager.force is also called with the reflection id after
        // download() starts.
        mDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download();
                if(isChatMedia())
                    DownloadManager.force(mReflectionItem.getReflectionId());
                holdUI();
            }
        });

        // With no player yet, mDownloaded is cleared so download() runs again, and autoplay is
        // requested so playback starts once the player exists. With a player in STATE_ENDED, a
        // press seeks to 0 and plays; otherwise it toggles playWhenReady.
        mPlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mPlayer == null) {
                    mDownloaded = false;
                    mShouldAutoPlay = true;
                    download();
                    if(isChatMedia())
                        DownloadManager.force(mReflectionItem.getReflectionId());
                } else {
                    if(mPlayer.getPlaybackState() == ExoPlayer.STATE_ENDED) {
                        mPlayer.seekTo(0);
                        mPlayer.setPlayWhenReady(true);
                    } else
                        mPlayer.setPlayWhenReady(!mPlayer.getPlayWhenReady());
                }
                holdUI();
            }
        });

        // Only user drags cause a seek. The seek is posted to the video view's queue, and the null
        // check runs at that later time because the player may have been released in between.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                if(!fromUser)
                    return;

                mReflectionVideo.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mPlayer != null)
                            mPlayer.seekTo(progress);
                    }
                });

                holdUI();
            }

            // Playback is suspended while the thumb is dragged and resumed on release, but only if
            // it was playing when the drag began; mPaused carries that fact from start to stop.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(mPlayer != null &&
                        mPlayer.getPlayWhenReady()) {
                    mPaused = true;
                    mPlayer.setPlayWhenReady(false);
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(mPaused) {
                    if(mPlayer != null)
                        mPlayer.setPlayWhenReady(true);
                    mPaused = false;
                }
            }
        });

        // Once the full-size photo has decoded, the low-resolution preview can go away, and
        // mImageReady lets glowControls proceed.
        Utils.prepareImageAnimation(mReflectionPhoto, new SubsamplingScaleImageView.DefaultOnImageEventListener() {
            @Override
            public void onReady() {
                hidePreview();
                mImageReady = true;
            }
        });
        mReflectionPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUI();
            }
        });
        mMediaLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleUI();
            }
        });

        // Opens the creator's profile unless the reflection hides the username.
        mCreatorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if(context == null)
                    return;

                if (mReflection.isHiddenUsername())
                    return;

                Intent intent = new Intent(context, UserActivity.class);
                intent.putExtra("USER_ID", mReflection.creator_id);
                intent.putExtra("USERNAME", mReflection.getCreatorUsername());
                startActivity(intent);
            }
        });

        // CAN_EDIT is true only when the current user created the reflection; an accepted edit
        // returns through REQ_EDIT_REMARK with the new text.
        mBtnShowRemark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if(context == null)
                    return;

                Intent intent = new Intent(context, RemarkActivity.class);
                intent.putExtra("REFLECTION_ID", mReflection.id);
                intent.putExtra("REMARK", mReflection.remark);
                intent.putExtra("CAN_EDIT",
                        mReflection.creator_id == Utils.getUser().id);
                startActivityForResult(intent, REQ_EDIT_REMARK);
            }
        });

        // Picks the other party of a ray/reflection pair. If the user created the ray but not the
        // reflection, the chat is with the reflection creator; if the user created the reflection
        // but not the ray, it is with the ray creator. If the user created both or neither,
        // nothing happens.
        mBtnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if(context == null)
                    return;

                Ray ray = getRay();
                int user_id;
                String username;
                String avatar;
                if (ray.creator_id == Utils.getUser().id &&
                        mReflection.creator_id != Utils.getUser().id)
                {
                    user_id = mReflection.creator_id;
                    username = mReflection.getCreatorUsername();
                    avatar = mReflection.creator_avatar;
                }
                else if (ray.creator_id != Utils.getUser().id &&
                        mReflection.creator_id == Utils.getUser().id)
                {
                    user_id = ray.creator_id;
                    username = ray.getCreatorUsername();
                    avatar = ray.creator_avatar;
                }
                else
                    return;

                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("CHAT", Chat.newUser(user_id, username, avatar));
                startActivity(intent);
            }
        });
        // Shows the reflection's location on a map together with its ray.
        mBtnShowOnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = getActivity();
                if(activity == null)
                    return;

                Utils.showOnMap(activity, mReflection.getLatLng(), getRay(), mReflection);
            }
        });
        // The REST call shows mProgress while it runs; only a SUCCESS result triggers
        // refreshViews, which repaints the favorite tint from is_favorite.
        mBtnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReflection.favorite(mContext, mProgress, new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject robject) {
                        if(robject.getResult() == RESTClient.RESTResult.SUCCESS)
                            refreshViews();
                    }
                });

                holdUI();
            }
        });

        // Same pattern as favorite, except that the flash button itself is passed to the request;
        // on SUCCESS the flash tint and count are redrawn.
        mBtnFlash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReflection.flash(mContext, mBtnFlash, new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject robject) {
                        if(robject.getResult() == RESTClient.RESTResult.SUCCESS)
                            refreshViews();
                    }
                });

                holdUI();
            }
        });
        // FOCUS_TO_ENTER opens the comment screen ready for typing, unlike the comment-count link
        // further down. Both return through REQ_SHOW_COMMENT, which triggers refreshData.
        mBtnComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if(context == null)
                    return;

                Intent intent = new Intent(context, CommentActivity.class);
                intent.putExtra("RAY", getRay());
                intent.putExtra("REFLECTION", mReflection);
                intent.putExtra("FOCUS_TO_ENTER", true);
                startActivityForResult(intent, REQ_SHOW_COMMENT);
            }
        });
        // Sharing with users returns the chosen users through REQ_SHARE_WITH_USER. Sharing via
        // messenger packs the reflection into one ChatItem whose info is built by
        // AppUri.makeReflection from the ray id, reflection id and media type. Returning false for
        // other items leaves them unhandled.
        mBtnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View anchor) {
                Context context = getContext();
                if(context == null)
                    return;

                final PopupMenu popupMenu = new PopupMenu(context, anchor);
                popupMenu.inflate(R.menu.share);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.action_share_with_user: {
                                startUserListActivity("SELECT_FRIENDS_MULTIPLE",
                                        REQ_SHARE_WITH_USER);
                                return true;
                            }

                            case R.id.action_share_using_messenger: {
                                // The context is checked again because the menu click can arrive
                                // after the fragment has detached.
                                Context context = getContext();
                                if(context == null)
                                    return true;

                                ArrayList<ShareItem> shareItems = new ArrayList<>();

                                ChatItem chatItem = new ChatItem();
                                chatItem.media_type = 1;
                                chatItem.info = AppUri.makeReflection(getRay().id,
                                        mReflectionItem.getReflectionId(), mMediaType);
                                chatItem.reflection = mReflection;

                                shareItems.add(ShareItem.itemChatItem(chatItem));

                                Intent intent = new Intent(context, ShareActivity.class);
                                intent.putExtra("ITEMS", shareItems);
                                // NO_PUBLISH_TARGET is passed along with the items; the chats
                                // picked come back through REQ_SHARE_USING_MESSENGER.
                                intent.putExtra("NO_PUBLISH_TARGET", true);
                                startActivityForResult(intent, REQ_SHARE_USING_MESSENGER);

                                return true;
                            }
                        }

                        return false;
                    }
                });

                popupMenu.show();
            }
        });

        // Guests cannot open the lists of users who flashed or shared; the list is looked up by
        // reflection id.
        mFlashes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.getUser().isGuest())
                    return;

                startUserListActivityByReflection("FLASHES");
            }
        });
        // Opens comments without entering typing focus, but with the same request code, so counts
        // are refreshed when it returns.
        mComments.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context = getContext();
                if(context == null)
                    return;

                Intent intent = new Intent(context, CommentActivity.class);
                intent.putExtra("RAY", getRay());
                intent.putExtra("REFLECTION", mReflection);
                startActivityForResult(intent, REQ_SHOW_COMMENT);
            }
        });
        mShares.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Utils.getUser().isGuest())
                    return;

                startUserListActivityByReflection("SHARES");
            }
        });

        // Reveals the reward details only when they are hidden and there is text to show; an empty
        // details field means refreshViews found nothing to list.
        mRewardTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mRewardLayout.getVisibility() == View.VISIBLE ||
                        TextUtils.isEmpty(mRewardDetails.getText()))
                    return;

                Utils.showCircularReveal(mRewardTotal, mRewardLayout, true);
                holdUI();
            }
        });

        // Consumes clicks so they don't reach the media layout
        mVoiceNoteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // The icon acts as a larger target for the play/pause button.
        mVoiceNoteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtnVoiceNotePlayPause.performClick();
            }
        });
        // If this note is the one playing, the button pauses it. Otherwise the note is played
        // through the proxy. A local path (not a URL) means it is already fully cached, so the
        // cache percent is set to 100. The ray description is the title, and the reflection
        // description, or a default label, is the subtitle.
        mBtnVoiceNotePlayPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(AudioPlayerService.isPlaying() &&
                        TextUtils.equals(AudioPlayerService.getVoiceNoteId(), mReflection.voice_note_id)) {
                    AudioPlayerService.pause();
                } else {
                    mVoiceNoteUrl = mReflection.getVoiceNote();
                    String uri = Utils.getProxyUrl(mVoiceNoteUrl);
                    if (!Utils.isUrl(uri))
                        mVoiceNoteCachePercent = 100;
                    Ray ray = getRay();
                    // Without a ray id there is nothing to attach the playback to, so the method
                    // returns early and holdUI is skipped as well.
                    if (TextUtils.isEmpty(ray.id))
                        return;
                    AudioPlayerService.play(mReflection.voice_note_id,
                            uri, 0, ray.description,
                            (!TextUtils.isEmpty(mReflection.description)) ?
                                    mReflection.description : App.getAppContext()
                                    .getString(R.string.text_voice_note),
                            0, ray.id, mReflection.id, null);
                }

                holdUI();
            }
        });
        // A duration of -1 means the service has no duration for this note, so the thumb snaps
        // back to 0. Otherwise the seek is posted to the app handler.
        mVoiceNoteSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                if(!fromUser)
                    return;

                if(AudioPlayerService.getDuration(mReflection.voice_note_id) == -1)
                    mVoiceNoteSeekBar.setProgress(0);
                else {
                    App.getAppHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            AudioPlayerService.seekTo(progress);
                        }
                    });
                }

                holdUI();
            }

            // Pauses while dragging only when a known note is playing, and resumes on release only
            // when the note still has a duration.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if(AudioPlayerService.getDuration(mReflection.voice_note_id) != -1 &&
                        AudioPlayerService.isPlaying()) {
                    mVoiceNotePaused = true;
                    AudioPlayerService.pause();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if(mVoiceNotePaused) {
                    if(AudioPlayerService.getDuration(mReflection.voice_note_id) != -1)
                        AudioPlayerService.play();
                    mVoiceNotePaused = false;
                }
            }
        });
        // Both state changes and progress ticks redraw the whole voice note bar; audio capture
        // data is not used here.
        mPlayerListener = new AudioPlayerService.EventListener() {
            @Override
            public void onStateChange() {
                updateVoiceNoteUI();
            }

            @Override
            public void onProgress() {
                updateVoiceNoteUI();
            }

            @Override
            public void onCapture(final LevelAudioProcessor.PcmData pcmData) {
            }
        };

        // ProgressManager reports on all reflections, so events are filtered to this fragment's
        // reflection id before the indicator is updated.
        mProgressListener = new ProgressManager.EventListener() {
            @Override
            public void onStateChange(String id) {
                if(TextUtils.equals(id, mReflection.id))
                    updateProgressIndicatorState();
            }

            @Override
            public void onProgress(String id) {
                if(TextUtils.equals(id, mReflection.id))
                    updateProgressIndicatorValue();
            }
        };

        // Keeps the text reflection clear of the top overlay: the top padding becomes the
        // overlay's height minus its own bottom padding. For example, top 0, bottom 200 and
        // paddingBottom 24 give 176. Skipping setPadding when the value is unchanged avoids
        // requesting another layout from inside a layout callback.
        mTopUILayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                int padding = bottom - top - mTopUILayout.getPaddingBottom();
                if(padding != mReflectionTextBackground.getPaddingTop())
                    mReflectionTextBackground.setPadding(
                            mReflectionTextBackground.getPaddingLeft(), padding,
                            mReflectionTextBackground.getPaddingRight(),
                            mReflectionTextBackground.getPaddingBottom());
            }
        });

        mBottomUILayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The bottom padding becomes the bottom overlay's height minus its top padding,
                // plus 8 dp. With density 2.75, a height of 300 and paddingTop 20, that is 300 -
                // 20 + 22 = 302 px.
                float density = getResources().getDisplayMetrics().density;

                int padding = bottom - top - mBottomUILayout.getPaddingTop() + (int)(8 * density);
                if(padding != mReflectionTextBackground.getPaddingBottom())
                    mReflectionTextBackground.setPadding(
                            mReflectionTextBackground.getPaddingLeft(),
                            mReflectionTextBackground.getPaddingTop(),
                            mReflectionTextBackground.getPaddingRight(), padding);
            }
        });

        return rootView;
    }

    /**
     * State is saved only once the reflection has loaded (created_at != 0), so show() restores
     * only complete data. Type 3 items get their news item from a network fetch, so it is saved
     * separately, and show() puts it back on the item.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        if(mReflection.created_at != 0) {
            outState.putSerializable("REFLECTION", mReflection);
            if(mReflectionItem.type == 3)
                outState.putSerializable("NEWS_ITEM", mReflectionItem.news_item);
            outState.putBoolean(ARG_SHOULD_AUTO_PLAY, mShouldAutoPlay);
            outState.putInt(ARG_RESUME_WINDOW, mResumeWindow);
            outState.putLong(ARG_RESUME_POSITION, mResumePosition);
        }
    }

    /**
     * The play button moves between centered and bottom-anchored as the device rotates.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setupOrientation(newConfig);
    }

    /**
     * Applies only to video media. Portrait centers the play button vertically; landscape places
     * it above the bottom UI so it doesn't cover the controls. addRule with 0 removes the other
     * rule.
     */
    private void setupOrientation(Configuration newConfig) {
        if((mMediaType == 1 ||
                mMediaType == 2 ||
                mFileMediaType == 1 ||
                mFileMediaType == 2)) {
            RelativeLayout.LayoutParams layoutParams = ((RelativeLayout.LayoutParams)mPlayPause.getLayoutParams());
            if(layoutParams != null) {
                if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                    layoutParams.addRule(RelativeLayout.ABOVE, 0);
                } else if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    layoutParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
                    layoutParams.addRule(RelativeLayout.ABOVE, R.id.bottom_ui_layout);
                }
                mPlayPause.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * Dispatches results from the screens opened with the request codes above. Most branches act
     * only on RESULT_OK; the comment and reflection-list branches act on any result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_SHOW_COMMENT: {
                refreshData();
                break;
            }

            case REQ_SHOW_REFLECTION: {
                // The modified reflections in ITEMS are pushed to the activity before it is told
                // to refresh. A deletion is reported separately, and only on RESULT_OK.
                ReflectionActivity activity = (ReflectionActivity)getActivity();
                if(activity == null)
                    return;

                if(data != null &&
                        data.hasExtra("ITEMS")) {
                    @SuppressWarnings("unchecked")
                    ArrayList<Reflection> reflection_items = (ArrayList<Reflection>)
                            data.getSerializableExtra("ITEMS");
                    for(Reflection mReflection : reflection_items)
                        activity.reflectionModified(mReflection);
                    activity.notifyDataSetChanged();
                }

                boolean reflection_deleted = ((resultCode == Activity.RESULT_OK) &&
                        data != null &&
                        data.hasExtra("REFLECTION_DELETED"));
                if(reflection_deleted)
                    activity.reflectionDeleted(data.getStringExtra("REFLECTION_ID"));
                break;
            }

            case REQ_SHARE_WITH_USER: {
                if(resultCode == Activity.RESULT_OK) {
                    ReflectionActivity activity = (ReflectionActivity) getActivity();
                    if (activity == null)
                        return;

                    // The chosen users come back as a serialized list and are shared in one REST
                    // request; the counts are redrawn on success.
                    mReflection.share(mContext, activity, (ArrayList<UserInfoLite>)
                                    data.getSerializableExtra("ITEMS"),
                            mProgress, new RESTClient.OnResultListener() {
                                @Override
                                public void onFinish(RESTObject robject) {
                                    if(robject.getResult() == RESTClient.RESTResult.SUCCESS)
                                        refreshViews();
                                }
                            });
                }
                break;
            }

            case REQ_SHARE_USING_MESSENGER: {
                if(resultCode == Activity.RESULT_OK) {
                    Context context = getContext();
                    if(context == null)
                        return;

                    ArrayList<TargetChat> targetChatList = (ArrayList<TargetChat>)
                                    data.getSerializableExtra("TARGET_CHAT_LIST");
                    // Sharing into exactly one chat opens that chat directly; with several chats
                    // the general messenger is opened instead.
                    if(targetChatList.size() == 1) {
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("CHAT", targetChatList.get(0).chat);
                        startActivity(intent);
                    } else {
                        ReflectionActivity activity = (ReflectionActivity) getActivity();
                        if (activity == null)
                            return;
                        Utils.showMessenger(activity);
                    }
                }
                break;
            }

            // Only description, username/avatar hiding and remark are copied from the edited copy;
            // every other field of mReflection is kept.
            case REQ_EDIT_REFLECTION: {
                if(resultCode == Activity.RESULT_OK) {
                    Reflection result = (Reflection)
                            data.getSerializableExtra("REFLECTION");
                    mReflection.description = result.description;
                    mReflection.hide_username = result.hide_username;
                    mReflection.hide_avatar = result.hide_avatar;
                    mReflection.remark = result.remark;
                    refreshViews();
                }
                break;
            }

            case REQ_EDIT_REMARK: {
                if(resultCode == Activity.RESULT_OK) {
                    mReflection.remark = data.getStringExtra("REMARK");
                    refreshViews();
                }
                break;
            }

            // Voice note changes are applied whenever data comes back, regardless of the result
            // code.
            case REQ_MANAGE_VOICE_NOTES: {
                if(data != null) {
                    mReflection.updateVoiceNote((VoiceNote)
                            data.getSerializableExtra("VOICE_NOTE"));
                    refreshViews();
                }
                break;
            }

            // Text reflections are redrawn through showPreview, whose media type 4 branch applies
            // the new remark and style to the text view.
            case REQ_EDIT_TEXT_REFLECTION: {
                if(resultCode == Activity.RESULT_OK) {
                    Reflection result = (Reflection)
                            data.getSerializableExtra("REFLECTION");
                    mReflection.description = result.description;
                    mReflection.remark = result.remark;
                    mReflection.style_id = result.style_id;
                    refreshViews();
                    showPreview(null);
                }
                break;
            }
        }
    }

    /**
     * show() runs here, after onCreateView, because it writes into the views bound there.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        show(savedInstanceState);
    }

    /**
     * On API levels above 23 the player lives from onStart to onStop; on 23 and below it lives
     * from onResume to onPause. onResume also creates a player if onStart could not.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Util.SDK_INT <= 23 || mPlayer == null) {
            initializePlayer();
        }
        // Listeners are added before the UI refreshes, so events that arrive afterwards are not
        // missed.
        AudioPlayerService.addListener(mPlayerListener);
        ProgressManager.addListener(mProgressListener);
        updateVoiceNoteUI();
        updateProgressIndicatorState();
        updateProgressIndicatorValue();
        // false means the fragment is only resuming: the keep-screen-on flag is left alone and no
        // sign-in record is made.
        doOnShow(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Mirrors onStart/onStop for older API levels; doOnHide releases any player that remains.
        if (Util.SDK_INT <= 23) {
            releasePlayer();
        }
        AudioPlayerService.removeListener(mPlayerListener);
        ProgressManager.removeListener(mProgressListener);
        doOnHide();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            releasePlayer();
        }
    }

    /**
     * A visible mProgress means a fetch is already running, so a second call does nothing. With
     * saved state, the stored reflection and player position are restored without any network
     * call; otherwise data is loaded according to the item type.
     */
    private void show(Bundle savedInstanceState) {
        if(mProgress.getVisibility() == View.VISIBLE)
            return;

        if(savedInstanceState != null && savedInstanceState.containsKey("REFLECTION")) {
            mReflection = (Reflection) savedInstanceState.getSerializable("REFLECTION");

            mShouldAutoPlay = savedInstanceState.getBoolean(ARG_SHOULD_AUTO_PLAY);
            mResumeWindow = savedInstanceState.getInt(ARG_RESUME_WINDOW);
            mResumePosition = savedInstanceState.getLong(ARG_RESUME_POSITION);
            mFromSavedState = true;

            // Type 0 and 1 items already hold everything they need. Type 3 needs its saved news
            // item back first, and chat media is not recorded as viewed.
            if (mReflectionItem.type == 0 ||
                    mReflectionItem.type == 1) {
                showReflection();
                putViewedReflection();
            } else if (mReflectionItem.type == 3) {
                mReflectionItem.news_item = (NewsItem)
                        savedInstanceState.getSerializable("NEWS_ITEM");
                showReflection();
                if(!AppUri.isChatMedia(mReflectionItem.chat_item.info))
                    putViewedReflection();
            }

            // Picks up changes the activity recorded for this reflection while the fragment was
            // gone, then clears them so they are applied only once.
            ReflectionActivity activity = (ReflectionActivity) getActivity();
            if (activity != null) {
                Reflection mReflection = activity.getUpdatedReflection(this.mReflection.id);
                if (mReflection != null) {
                    update(mReflection);
                    activity.removeUpdatedReflection(this.mReflection.id);
                }
            }
        } else {
            // A fresh start defaults to autoplay with no resume position; showReflection may later
            // turn autoplay off according to the preference.
            mShouldAutoPlay = true;
            clearResumePosition();

            // Type 0 asks the cache first. On a cache miss or error it shows progress and fetches
            // from the network, offering retry on failure. On a cache hit it shows the cached data
            // at once and then refreshes it from the network.
            if (mReflectionItem.type == 0) {
                final String reflectionId = mReflectionItem.getReflectionId();
                mReflection.get(mContext, reflectionId, RESTClient.CacheStrategy.CACHE_ONLY,
                        new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject robject) {
                        if (robject.getResult() == RESTClient.RESTResult.ERROR ||
                                robject.isNotFound()) {
                            mBtnRetry.setVisibility(View.GONE);
                            mProgress.setVisibility(View.VISIBLE);

                            mReflection.get(mContext, reflectionId, new RESTClient.OnResultListener() {
                                @Override
                                public void onFinish(RESTObject robject) {
                                    mBtnRetry.setVisibility(robject.getResult() == RESTClient.RESTResult.SUCCESS ?
                                            View.GONE : View.VISIBLE);
                                    mProgress.setVisibility(View.GONE);

                                    switch (robject.getResult()) {
                                        case SUCCESS: {
                                            showReflection();
                                            putViewedReflection();
                                            break;
                                        }

                                        case ERROR: {
                                            Utils.showSnackbar(mProgress, robject.getError());
                                            break;
                                        }
                                    }
                                }
                            });
                        } else if (robject.getResult() == RESTClient.RESTResult.SUCCESS) {
                            showReflection();
                            putViewedReflection();

                            mReflection.get(mContext, reflectionId, new RESTClient.OnResultListener() {
                                @Override
                                public void onFinish(RESTObject robject) {
                                    if (robject.getResult() == RESTClient.RESTResult.SUCCESS) {
                                        showReflection();
                                        putViewedReflection();
                                    }
                                }
                            });
                        }
                    }
                });
            } else if (mReflectionItem.type == 1) {
                // Type 1 items carry their reflection in the news item, so no request is needed.
                mReflection = mReflectionItem.news_item.reflection;
                showReflection();
                putViewedReflection();
            } else if (mReflectionItem.type == 2) {
                // Type 2 is a local gallery item: its URI goes straight to showReflection(uri,
                // false), which skips the view report and the remote fetch.
                mUriString = mReflectionItem.gallery_item.uri;
                mMediaType = mReflectionItem.gallery_item.media_type;
                showReflection(mUriString, false);
            } else if (mReflectionItem.type == 3) {
                final String reflectionId = mReflectionItem.getReflectionId();
                // Chat media uses the same cache-then-network steps as type 0 but gets the
                // reflection through reflectionGetMedia. It never records a view, and it does no
                // second refresh after a cache hit.
                if (AppUri.isChatMedia(mReflectionItem.chat_item.info)) {
                    App.getREST().reflectionGetMedia(mContext, reflectionId,
                            RESTClient.CacheStrategy.CACHE_ONLY,
                            new RESTClient.OnReflectionGetListener() {
                        @Override
                        public void onFinish(RESTObject robject, Reflection mReflection) {
                            if (robject.getResult() == RESTClient.RESTResult.ERROR ||
                                    robject.isNotFound()) {
                                mBtnRetry.setVisibility(View.GONE);
                                mProgress.setVisibility(View.VISIBLE);

                                App.getREST().reflectionGetMedia(mContext, reflectionId,
                                        RESTClient.CacheStrategy.REST_FIRST,
                                        new RESTClient.OnReflectionGetListener() {
                                    @Override
                                    public void onFinish(RESTObject robject, Reflection mReflection) {
                                        mBtnRetry.setVisibility(robject.getResult() == RESTClient.RESTResult.SUCCESS ?
                                                View.GONE : View.VISIBLE);
                                        mProgress.setVisibility(View.GONE);

                                        switch (robject.getResult()) {
                                            case SUCCESS: {
                                                ReflectionFragment.this.mReflection = mReflection;
                                                showReflection();
                                                break;
                                            }

                                            case ERROR: {
                                                Utils.showSnackbar(mProgress, robject.getError());
                                                break;
                                            }
                                        }
                                    }
                                });
                            } else if (robject.getResult() == RESTClient.RESTResult.SUCCESS) {
                                ReflectionFragment.this.mReflection = mReflection;
                                showReflection();
                            }
                        }
                    });
                } else {
                    // Other type 3 items fetch a whole news item, cache first; the reflection is
                    // then taken from it and the news item is kept on the item so getRay can find
                    // the ray.
                    App.getREST().reflectionGetNewsItem(mContext, reflectionId,
                            RESTClient.CacheStrategy.CACHE_ONLY,
                            new RESTClient.OnReflectionGetNewsItemListener() {
                        @Override
                        public void onFinish(RESTObject robject, NewsItem newsItem) {
                            if (robject.getResult() == RESTClient.RESTResult.ERROR ||
                                    robject.isNotFound()) {
                                mBtnRetry.setVisibility(View.GONE);
                                mProgress.setVisibility(View.VISIBLE);

                                App.getREST().reflectionGetNewsItem(mContext, reflectionId,
                                        RESTClient.CacheStrategy.REST_FIRST,
                                        new RESTClient.OnReflectionGetNewsItemListener() {
                                    @Override
                                    public void onFinish(RESTObject robject, NewsItem newsItem) {
                                        mBtnRetry.setVisibility(robject.getResult() == RESTClient.RESTResult.SUCCESS ?
                                                View.GONE : View.VISIBLE);
                                        mProgress.setVisibility(View.GONE);

                                        switch (robject.getResult()) {
                                            case SUCCESS: {
                                                mReflectionItem.news_item = newsItem;
                                                mReflection = mReflectionItem.news_item.reflection;
                                                showReflection();
                                                putViewedReflection();
                                                break;
                                            }

                                            case ERROR: {
                                                Utils.showSnackbar(mProgress, robject.getError());
                                                break;
                                            }
                                        }
                                    }
                                });
                            } else if (robject.getResult() == RESTClient.RESTResult.SUCCESS) {
                                mReflectionItem.news_item = newsItem;
                                mReflection = mReflectionItem.news_item.reflection;
                                showReflection();
                                putViewedReflection();

                                App.getREST().reflectionGetNewsItem(mContext, reflectionId,
                                        RESTClient.CacheStrategy.REST_FIRST,
                                        new RESTClient.OnReflectionGetNewsItemListener() {
                                    @Override
                                    public void onFinish(RESTObject robject, NewsItem newsItem) {
                                        if (robject.getResult() == RESTClient.RESTResult.SUCCESS) {
                                            mReflectionItem.news_item = newsItem;
                                            mReflection = mReflectionItem.news_item.reflection;
                                            showReflection();
                                            putViewedReflection();
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Reloads the reflection from the server after comments may have changed its counts; items
     * without a reflection id are skipped.
     */
    private void refreshData() {
        String reflection_id = mReflectionItem.getReflectionId();
        if(!TextUtils.isEmpty(reflection_id)) {
            mReflection.get(mContext, reflection_id, new RESTClient.OnResultListener() {
                @Override
                public void onFinish(RESTObject robject) {
                    if(robject.getResult() == RESTClient.RESTResult.SUCCESS)
                        refreshViews();
                }
            });
        }
    }

    /**
     * Fills the views from mReflection and decides how the media is presented. It can run more
     * than once (cache, then network), so its one-time parts are guarded by mInitialized and the
     * download by mDownloaded.
     */
    @SuppressLint("SetTextI18n")
    private void showReflection() {
        Ray ray = getRay();

        // The creator block is hidden for rays of type 2.
        boolean showCreator = ray.type != 2;

        // Chat is offered only to members, only when the ray and reflection creators differ, and
        // only when the current user is one of them. The other side must also be a friend, or,
        // failing that, both the ray and the reflection must have chat enabled.
        boolean showBtnChat = (!Utils.getUser().isGuest() &&
                ray.creator_id != mReflection.creator_id &&
                ((ray.creator_is_friend && mReflection.creator_id == Utils.getUser().id) ||
                        (mReflection.creator_is_friend && ray.creator_id == Utils.getUser().id) ||
                        (!ray.creator_is_friend && mReflection.creator_id == Utils.getUser().id &&
                                ray.chat_enabled && mReflection.chat_enabled) ||
                        (!mReflection.creator_is_friend && ray.creator_id == Utils.getUser().id &&
                                ray.chat_enabled && mReflection.chat_enabled)));

        mCreatorLayout.setVisibility((showCreator) ? View.VISIBLE : View.GONE);
        mCreatedAt.setVisibility((showCreator) ? View.VISIBLE : View.GONE);
        if(showCreator) {
            // Online status is tracked only for friends and for the user's own reflections.
            mCreatorAvatar.load(mContext, mReflection.creator_id, mReflection.creator_avatar);
            if (mReflection.creator_is_friend || mReflection.creator_id == Utils.getUser().id)
                OnlineStatusManager.add(mContext, mReflection.creator_id, mCreatorAvatar);
            mCreatorUsername.setText(mReflection.getCreatorUsername());
        }
        mBtnChat.setVisibility((showBtnChat) ? View.VISIBLE : View.GONE);
        mBtnShowOnMap.setVisibility((Utils.isNullLocation(mReflection.getLatLng())) ? View.GONE : View.VISIBLE);
        mBtnFavorite.setVisibility((Utils.getUser().isGuest()) ? View.GONE : View.VISIBLE);

        mUrl = mReflection.getReflection();

        mMediaType = mReflection.media_type;
        // Type 3 media is a file, so its displayed kind comes from the URL; for example, a file
        // resolved to kind 1 is treated as a video below.
        if (mMediaType == 3)
            mFileMediaType = UriUtils.getMediaType(mUrl);

        refreshViews();

        showPreview(mReflection.getReflectionPreview());

        PreferenceHelper preferenceHelper = new PreferenceHelper();
        // The media may play straight away if the connection preference allows this media type, or
        // if the URL is already cached; otherwise the user must press download or play.
        boolean checkMediaConnectionPreference = Utils.checkMediaConnectionPreference(preferenceHelper, mMediaType, true);
        boolean canPlay = (checkMediaConnectionPreference || Utils.checkUrlCached(mUrl, mMediaType));

        boolean showPhoto = (mMediaType == 0 ||
                mFileMediaType == 0);
        boolean showVideo = (mMediaType == 1 ||
                mMediaType == 2 ||
                mFileMediaType == 1 ||
                mFileMediaType == 2);

        mReflectionPhoto.setVisibility((showPhoto) ? View.VISIBLE : View.GONE);
        mReflectionPhotoPreview.setVisibility((showPhoto) ? View.VISIBLE : View.GONE);
        mReflectionVideo.setVisibility((showVideo) ? View.VISIBLE : View.GONE);
        mReflectionVideoPreview.setVisibility((showVideo) ? View.VISIBLE : View.GONE);
        // Video controls stay hidden until the video may play, so the seek bar is not shown for
        // media that has not loaded.
        mVideoControlsLayout.setVisibility((showVideo && canPlay) ? View.VISIBLE : View.GONE);

        mReflectionTextScroller.setVisibility((mMediaType == 4) ?
                View.VISIBLE : View.GONE);

        // Photos and files that can't load yet get the download button. Videos get the play button
        // instead: passing isPlayable = true with no player makes the play button visible.
        mDownload.setVisibility((((showPhoto || mMediaType == 3) && !canPlay) ? View.VISIBLE : View.GONE));
        updatePlayPauseButton(!canPlay && mMediaType != 3, false);

        // The autoplay preference applies only to the first display of a fresh fragment; a
        // restored fragment keeps its saved flag.
        if (!mFromSavedState && !mInitialized)
            mShouldAutoPlay = (showVideo && preferenceHelper.getBoolean("multimedia_auto_play"));

        if (!mInitialized) {
            mInitialized = true;
            setupOrientation(getResources().getConfiguration());
        }

        // download() returns at once if the media was already loaded, so repeated showReflection
        // calls are harmless.
        if (canPlay)
            download();

        Activity activity = getActivity();
        Context context = getContext();
        // Text reflections change which menu entries apply, so the menu is rebuilt.
        if(mMediaType == 4 && activity != null)
            activity.invalidateOptionsMenu();

        // The activity's intent can ask to open voice notes for one particular reflection. Only
        // the fragment whose id matches opens the screen, and the extra is removed so later
        // refreshes do not open it again.
        if(activity != null && context != null) {
            Intent intent = activity.getIntent();
            if(intent.hasExtra("SHOW_VOICE_NOTES")) {
                String reflectionId = intent.getStringExtra("REFLECTION_ID");
                if(!TextUtils.isEmpty(reflectionId) &&
                        TextUtils.equals(reflectionId, mReflectionItem.getReflectionId())) {
                    Intent intentVoiceNotes = new Intent(context, VoiceNoteActivity.class);
                    intentVoiceNotes.putExtra("RAY", getRay());
                    intentVoiceNotes.putExtra("REFLECTION", mReflection);
                    if (mReflectionItem.type != 0)
                        intentVoiceNotes.putExtra("RAY_PARTIAL", true);
                    startActivityForResult(intentVoiceNotes, REQ_MANAGE_VOICE_NOTES);

                    intent.removeExtra("SHOW_VOICE_NOTES");
                }
            }
        }
    }

    /**
     * Redraws the text, counters, colors and reward info from mReflection and the ray without
     * touching the media; it is called after every successful REST change.
     */
    private void refreshViews() {
        Ray ray = getRay();

        boolean no_comment = ray.no_comment;
        // Sharing is allowed or blocked by Utils.isSharingEnabled from the creator and the
        // no_share flag; when blocked, the share button and share count are hidden.
        boolean no_share = !Utils.isSharingEnabled(mReflection.creator_id,
                mReflection.no_share);

        mBtnReflect.setImageDrawable(Utils.getRayRoundDrawable(ray,
                mReflection.canReflect(ray)));
        mRayDescription.setText(ray.description);
        mRayDescription.setVisibility((TextUtils.isEmpty(ray.description)) ? View.INVISIBLE : View.VISIBLE);
        // The reflection number needs a news item; without one the text is left unchanged.
        if(mReflectionItem.news_item != null)
            mNumber.setText(App.getAppContext().getString(R.string.text_reflection_number,
                    mReflectionItem.news_item.number_index,
                    mReflectionItem.news_item.number_total));
        mDescription.setText(mReflection.description);
        mDescription.setVisibility((TextUtils.isEmpty(mReflection.description)) ? View.GONE : View.VISIBLE);
        mViews.setText(Integer.toString(mReflection.view_count));
        if(mCreatedAt.getVisibility() == View.VISIBLE) {
            // The capture time is preferred; created_at is used only when taken_at is 0.
            int datetime = (mReflection.taken_at == 0) ? mReflection.created_at :
                    mReflection.taken_at;
            Utils.setTextWithLocation(mContext, mCreatedAt,
                    Utils.dateTimeToString(datetime, mReflection.getLatLng()),
                    mReflection.getLatLng());
        }
        // Flashed and favorited states use the accent color; otherwise the tint is opaque white.
        int filteredColor = (mReflection.is_flashed) ? ContextCompat.getColor(App.getAppContext(),
                R.color.colorAccent) : 0xffffffff;
        mFlashImage.setColorFilter(filteredColor);
        mFlashText.setTextColor(filteredColor);

        mBtnFavorite.setColorFilter(mReflection.is_favorite ? ContextCompat.getColor(App.getAppContext(),
                R.color.colorAccent) : 0xffffffff);

        mBtnComment.setVisibility((no_comment) ? View.GONE : View.VISIBLE);
        mBtnShare.setVisibility((no_share) ? View.GONE : View.VISIBLE);

        mFlashes.setText(App.getAppContext().getResources()
                .getQuantityString(R.plurals.number_of_flashes,
                        mReflection.flash_count, mReflection.flash_count));
        mComments.setVisibility((no_comment) ? View.GONE : View.VISIBLE);
        mComments.setText(App.getAppContext().getResources()
                .getQuantityString(R.plurals.number_of_comments,
                        mReflection.comment_count, mReflection.comment_count));
        mShares.setVisibility((no_share) ? View.GONE : View.VISIBLE);
        mShares.setText(App.getAppContext().getResources()
                .getQuantityString(R.plurals.number_of_shares,
                        mReflection.share_count, mReflection.share_count));

        // Shows the stored duration before the player reports its own; updateProgress overwrites
        // it later.
        if(mReflection.duration != 0)
            mTimeEnd.setText(Utils.intToTimeString((int)mReflection.duration));

        updateVoiceNoteUI();

        updateProgressIndicatorState();
        updateProgressIndicatorValue();

        // The remark button is hidden for text reflections, because showPreview renders the remark
        // itself as the text body.
        mBtnShowRemark.setVisibility(((TextUtils.isEmpty(mReflection.remark)) ||
                mMediaType == 4) ? View.GONE : View.VISIBLE);

        // The reward total appears only when the UI.displayAML setting is on, and turns red when
        // reward_exceeded is set.
        boolean displayAML = Settings.getBoolean("UI.displayAML");
        mRewardTotal.setVisibility((displayAML) ? View.VISIBLE : View.GONE);
        mRewardTotal.setText(mReflection.getRewardTotal().toString());
        mRewardTotal.setTextColor(mReflection.reward_exceeded ?
                ContextCompat.getColor(App.getAppContext(), R.color.red) : 0xffffffff);

        // Collects the detail lines and joins them with newlines; a " " entry produces a
        // blank-looking separator line. A checked reward with reward_current 0 gives three lines:
        // header, author share, sparkers share.
        ArrayList<String> rewardDetails = new ArrayList<>();
        if(displayAML && mReflection.reward_total > 0) {
            rewardDetails.add(App.getAppContext().getString((mReflection.reward_checked) ?
                    R.string.text_rewards :
                    R.string.text_expected_rewards));
            rewardDetails.add(App.getAppContext().getString(R.string.text_reward_author,
                    mReflection.getRewardAuthor().toString()));
            rewardDetails.add(App.getAppContext().getString(R.string.text_reward_sparkers,
                    mReflection.getRewardSparkers().toString()));
            if(mReflection.reward_current > 0) {
                rewardDetails.add(" ");
                rewardDetails.add(App.getAppContext().getString(R.string.text_reward_current,
                        mReflection.getRewardCurrent().toString()));
            }
            // An unchecked reward adds its due time, with the first letter lowercased, if
            // Utils.dateTimeToStringForward gives any text.
            if(!mReflection.reward_checked) {
                String datetime = Utils.dateTimeToStringForward(mReflection.reward_at);
                if(!TextUtils.isEmpty(datetime)) {
                    rewardDetails.add(" ");
                    rewardDetails.add(Utils.toLowerCaseFirst(datetime));
                }
            }
        }
        StringBuilder builder = new StringBuilder();
        for(String rewardDetail : rewardDetails) {
            if(!TextUtils.isEmpty(builder))
                builder.append("\n");
            builder.append(rewardDetail);
        }
        mRewardDetails.setText(builder);
        // If the details turned empty while the panel was open, the panel is hidden so it doesn't
        // show stale text.
        if(TextUtils.isEmpty(builder) && mRewardLayout.getVisibility() == View.VISIBLE)
            mRewardLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Starts loading the media once; mDownloaded is set by showReflection(uri, ...), and the play
     * button clears it to force a retry. Videos are streamed through the proxy. Photos and files
     * are downloaded to a local file first.
     */
    private void download() {
        if(mDownloaded)
            return;

        switch (mMediaType) {
            case 2:
            case 1: {
                // A non-URL result from the proxy is a local cached path, so the whole video
                // counts as buffered and no view is reported. Otherwise the fragment listens to
                // cache progress for mUrl before playback starts.
                String uri = Utils.getProxyUrl(mUrl);
                mIsCached = !Utils.isUrl(uri);
                if (mIsCached)
                    showReflection(uri, !mIsCached);
                else {
                    App.getProxyCache().registerCacheListener(this, mUrl);
                    showReflection(uri, !mIsCached);
                }
            }
            break;

            case 0:
            case 3: {
                // The download button is hidden while the file transfer runs; retry appears only
                // if the download does not succeed.
                mDownload.setVisibility(View.GONE);
                DownloadFileTask.download(mContext, mReflection.id, mUrl, new DownloadFileTask.OnDownloadListener() {
                    @Override
                    public void onFinish(DownloadInfo downloadInfo) {
                        mBtnRetry.setVisibility(downloadInfo.result == DownloadFileTask.DownloadResult.SUCCESS ?
                                View.GONE : View.VISIBLE);

                        switch (downloadInfo.result) {
                            case SUCCESS: {
                                // actuallyDownloaded comes from the task, so a file already on
                                // disk does not count as a new view.
                                showReflection(downloadInfo.fileName, downloadInfo.actuallyDownloaded);
                                break;
                            }

                            case ERROR: {
                                Utils.showSnackbar(mProgress, Utils.getReflectionDownloadError(downloadInfo, mMediaType, false));
                                break;
                            }
                        }
                    }
                });
            }
            break;
        }
    }

    /**
     * A view is reported only for ray media that was fetched during this call. This report happens
     * before the mDownloaded guard, so every such call sends one. The server's returned count
     * replaces the local count.
     */
    private void showReflection(String uri, boolean actuallyDownloaded) {
        if(isRay() && actuallyDownloaded) {
            App.getREST().reflectionView(mContext, mReflectionItem.getReflectionId(),
                    new RESTClient.OnReflectionViewListener() {
                        @Override
                        public void onFinish(RESTObject robject, int view_count) {
                            if(robject.getResult() == RESTClient.RESTResult.SUCCESS) {
                                mReflection.view_count = view_count;
                                refreshViews();
                            }
                        }
                    });
        }

        if(mDownloaded)
            return;
        mDownloaded = true;

        // Gallery items skip showReflection(), so their view visibility, autoplay default and
        // orientation are set up here instead.
        if (mReflectionItem.type == 2) {
            PreferenceHelper preferenceHelper = new PreferenceHelper();
            boolean showPhoto = (mMediaType == 0);
            boolean showVideo = (mMediaType == 1 ||
                    mMediaType == 2);

            mReflectionPhoto.setVisibility((showPhoto) ? View.VISIBLE : View.GONE);
            mReflectionPhotoPreview.setVisibility((showPhoto) ? View.VISIBLE : View.GONE);
            mReflectionVideo.setVisibility((showVideo) ? View.VISIBLE : View.GONE);
            mReflectionVideoPreview.setVisibility((showVideo) ? View.VISIBLE : View.GONE);
            mVideoControlsLayout.setVisibility((showVideo) ? View.VISIBLE : View.GONE);

            if (!mFromSavedState && !mInitialized)
                mShouldAutoPlay = (showVideo && preferenceHelper.getBoolean("multimedia_auto_play"));

            if (!mInitialized) {
                mInitialized = true;
                setupOrientation(getResources().getConfiguration());
            }
        }

        // Setting mUriString is what makes the media available to initializePlayer, checkFileReady
        // and the menu, hence the menu and activity refresh right after.
        mUriString = uri;

        ReflectionActivity activity = (ReflectionActivity) getActivity();
        if(activity != null) {
            activity.invalidateOptionsMenu();
            activity.updateUI();
        }

        // File-type videos now have a source, so the play button is reconsidered.
        if(mFileMediaType == 1 ||
                mFileMediaType == 2)
            updatePlayPauseButton(false, false);

        if(mMediaType == 0 ||
                mFileMediaType == 0)
            Utils.setImage(mReflectionPhoto, mUriString);
        else if(mMediaType == 1 ||
                mMediaType == 2 ||
                mFileMediaType == 1 ||
                mFileMediaType == 2)
            initializePlayer();
    }

    /**
     * Downloads a low-resolution preview once for photos and for media type 1 (including files of
     * those kinds) to show while the full media loads. For text reflections it instead renders the
     * remark with the reflection's style.
     */
    private void showPreview(String uri) {
        if((mMediaType == 0 ||
                mMediaType == 1 ||
                mFileMediaType == 0 ||
                mFileMediaType == 1) &&
                !mPreviewReady) {
            android.os.AsyncTask task = DownloadFileTask.download(mContext, uri, new DownloadFileTask.OnDownloadListener() {
                @Override
                public void onFinish(DownloadInfo downloadInfo) {
                    // The preview lands in the photo or video preview view depending on the kind;
                    // on failure mPreviewReady stays false, so a later call can try again.
                    if(downloadInfo.result == DownloadFileTask.DownloadResult.SUCCESS) {
                        mPreviewReady = true;
                        if(mMediaType == 0 ||
                                mFileMediaType == 0)
                            Utils.setImage(mReflectionPhotoPreview, downloadInfo.fileName);
                        else if(mMediaType == 1 ||
                                mFileMediaType == 1)
                            Utils.setImage(mReflectionVideoPreview, downloadInfo.fileName);
                    }
                }
            });

            mTaskDownloadPreview.put(task);
        } else if(mMediaType == 4)
            mReflectionText.apply(mReflection.remark, mReflection.style_id, 2);
    }

    /**
     * The photo preview stays for 500 ms after the full image is ready and is then removed. The
     * video preview fades to alpha 0 and is then removed. Clearing the bitmap releases the preview
     * image.
     */
    private void hidePreview() {
        if(mMediaType == 0 ||
                mFileMediaType == 0) {
            mReflectionPhotoPreview.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mTaskDownloadPreview.put(null);
                    mReflectionPhotoPreview.setImageBitmap(null);
                    mReflectionPhotoPreview.setVisibility(View.GONE);
                }
            }, 500);
        } else if(mMediaType == 1 ||
                mFileMediaType == 1) {
            mTaskDownloadPreview.put(null);
            mReflectionVideoPreview.animate().alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mReflectionVideoPreview.setImageBitmap(null);
                    mReflectionVideoPreview.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Progress for the current voice note URL is only stored for updateVoiceNoteUI to draw; any
     * other URL is the video, drawn at once as secondary progress. For example, max 60000 ms and
     * 25 percent give 15000.
     */
    @Override
    public void onCacheAvailable(File cacheFile, String url, int percents) {
        if(TextUtils.equals(url, mVoiceNoteUrl))
            mVoiceNoteCachePercent = percents;
        else
            mSeekBar.setSecondaryProgress((int)(mSeekBar.getMax() * (percents / 100f)));
    }

    /**
     * Both go through the host activity: toggleUI flips the overlay, and holdUI shows it
     * (displayUI), so the overlay stays up after an interaction. Both do nothing when the fragment
     * is detached.
     */
    private void toggleUI() {
        ReflectionActivity activity = (ReflectionActivity)getActivity();
        if(activity == null)
            return;
        activity.toggleUI();
    }

    private void holdUI() {
        ReflectionActivity activity = (ReflectionActivity)getActivity();
        if(activity == null)
            return;
        activity.displayUI();
    }

    /**
     * The first opens a picker whose result comes back under the given request code; the second
     * only shows users filtered by this reflection id.
     */
    private void startUserListActivity(String type, int request) {
        Context context = getContext();
        if(context == null)
            return;

        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("LIST_TYPE", type);
        startActivityForResult(intent, request);
    }

    private void startUserListActivityByReflection(String type) {
        Context context = getContext();
        if(context == null)
            return;

        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("LIST_TYPE", type);
        intent.putExtra("SEARCH", mReflectionItem.getReflectionId());
        startActivity(intent);
    }

    /**
     * Called by the activity, possibly before onCreateView has bound views, hence the null check.
     * The play button is animated only while it should be visible, and hiding the UI also closes
     * the reward panel.
     */
    public void showUI(boolean show) {
        if(mTopUILayout == null)
            return;

        if(mPlayPauseVisible)
            Utils.animateView(mPlayPause, show);
        Utils.animateView(mTopUILayout, show);
        Utils.animateView(mBottomUILayout, show, true);
        if(!show)
            hidePayoutLayout();
    }

    /**
     * Sets which menu entries appear. Chat media may be sent or saved once loaded and ready. Ray
     * items also need sharing or saving allowed by the creator's no_share setting. Owners may
     * edit, record voice notes and toggle sharing; a ray creator may also delete.
     */
    public void menuUpdate(Menu menu) {
        boolean hasItem = (mReflection.created_at != 0);
        boolean hasUriString = !TextUtils.isEmpty(mUriString);
        boolean isRay = isRay();
        boolean isChatMedia = isChatMedia();

        boolean canSendToApplication = (isChatMedia) ?
                hasItem && hasUriString :
                isRay && hasItem && hasUriString &&
                        Utils.isSharingEnabled(mReflection.creator_id, mReflection.no_share);
        boolean canSaveToGallery = (isChatMedia) ?
                hasItem && hasUriString :
                isRay && hasItem && hasUriString &&
                        Utils.isSavingEnabled(mReflection.creator_id, mReflection.no_share);

        boolean is_owner = (isRay && !Utils.getUser().isGuest() &&
                mReflection.creator_id == Utils.getUser().id);
        boolean canManageReflection = (isRay && !Utils.getUser().isGuest() &&
                (mReflection.creator_id == Utils.getUser().id ||
                        getRay().creator_id == Utils.getUser().id));

        menu.findItem(R.id.action_edit_menu).setVisible(hasItem && (is_owner || canManageReflection));
        menu.findItem(R.id.action_options).setVisible(hasItem);
        menu.findItem(R.id.action_send_to_application).setVisible(canSendToApplication);
        // Saving to the gallery is offered only for media types 0 and 1, including files of those
        // kinds.
        menu.findItem(R.id.action_save_to_gallery).setVisible(canSaveToGallery &&
                (mMediaType == 0 ||
                        mMediaType == 1 ||
                        mFileMediaType == 0 ||
                        mFileMediaType == 1));
        menu.findItem(R.id.action_new_complaint).setVisible(isRay);
        // The complaint entry stays visible for ray items but is disabled once the reflection is
        // marked complained.
        menu.findItem(R.id.action_new_complaint).setEnabled(isRay && !mReflection.complained);
        menu.findItem(R.id.action_voice_notes).setVisible(is_owner);
        menu.findItem(R.id.action_can_share).setVisible(is_owner);
        menu.findItem(R.id.action_can_share).setChecked(!mReflection.no_share);
        menu.findItem(R.id.action_edit).setVisible(is_owner);
        menu.findItem(R.id.action_delete).setVisible(canManageReflection);
    }

    /**
     * Hides the edit and options menus when no fragment is there to fill them.
     */
    public static void menuHide(Menu menu) {
        menu.findItem(R.id.action_edit_menu).setVisible(false);
        menu.findItem(R.id.action_options).setVisible(false);
    }

    /**
     * Runs the action the activity passes in from its menu. Edits, deletes and voice notes go
     * through screens or REST calls, and their results return through onActivityResult or the REST
     * callbacks.
     */
    public void menuAction(int actionId) {
        switch (actionId) {
            case R.id.action_edit: {
                Context context = getContext();
                if(context == null)
                    return;

                // Text reflections use a separate editor whose result also carries the style,
                // handled under REQ_EDIT_TEXT_REFLECTION.
                if(mMediaType == 4) {
                    Intent intent = new Intent(context, ReflectionTextEditActivity.class);
                    intent.putExtra("REFLECTION", mReflection);
                    startActivityForResult(intent, REQ_EDIT_TEXT_REFLECTION);
                } else {
                    Intent intent = new Intent(context, ReflectionEditActivity.class);
                    intent.putExtra("RAY", getRay());
                    intent.putExtra("REFLECTION", mReflection);
                    startActivityForResult(intent, REQ_EDIT_REFLECTION);
                }
                break;
            }

            case R.id.action_can_share: {
                // Toggles the no-share flag on the server; on success the menu is rebuilt, so the
                // checkbox and the share button follow the new value.
                mReflection.setNoShare(mContext, mProgress, new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject robject) {
                        if(robject.getResult() == RESTClient.RESTResult.SUCCESS) {
                            Activity activity = getActivity();
                            if(activity != null)
                                activity.invalidateOptionsMenu();

                            refreshViews();
                        }
                    }
                });
                break;
            }

            case R.id.action_delete: {
                // Ignored while another request shows progress. On success the activity is told
                // about the deletion so it can drop this page.
                if(mProgress.getVisibility() == View.VISIBLE)
                    return;

                FragmentActivity activity = getActivity();
                if(activity == null)
                    return;

                mReflection.delete(mContext, activity, mProgress, new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject robject) {
                        if(robject.getResult() == RESTClient.RESTResult.SUCCESS) {
                            ReflectionActivity activity = (ReflectionActivity)getActivity();
                            if(activity != null)
                                activity.reflectionDeleted(mReflection.id);
                        }
                    }
                });
                break;
            }

            case R.id.action_voice_notes: {
                Context context = getContext();
                if(context == null)
                    return;

                Intent intent = new Intent(context, VoiceNoteActivity.class);
                intent.putExtra("RAY", getRay());
                intent.putExtra("REFLECTION", mReflection);
                if(mReflectionItem.type != 0)
                    intent.putExtra("RAY_PARTIAL", true);
                startActivityForResult(intent, REQ_MANAGE_VOICE_NOTES);
                break;
            }

            case R.id.action_save_to_gallery: {
                // checkFileReady returns null or empty when the media is not local yet (it has
                // already shown the message), so saving stops there.
                String uriString = checkFileReady();

                if(TextUtils.isEmpty(uriString))
                    return;

                if (mProgress.getVisibility() == View.VISIBLE)
                    return;

                final boolean isChatMedia = isChatMedia();
                // A watermark is added only to photos from ray items that the current user did not
                // create.
                boolean addFlashIamHereWatermark = (!isChatMedia &&
                        mMediaType == 0 &&
                        mReflection.creator_id != Utils.getUser().id);
                mProgress.setVisibility(View.VISIBLE);
                Utils.saveReflection(uriString, mMediaType, addFlashIamHereWatermark,
                        new Utils.OnProcessListener() {
                            @Override
                            public void onFinish(Utils.ProcessResult result,
                                                 String fileName, String error) {
                                mProgress.setVisibility(View.GONE);

                                switch (result) {
                                    case SUCCESS: {
                                        Utils.showToast(App.getAppContext()
                                                .getString(R.string.text_reflection_saved,
                                                        Utils.getReflectionType(mMediaType, isChatMedia)));
                                        break;
                                    }

                                    case ERROR: {
                                        Utils.showSnackbar(mProgress, error);
                                        break;
                                    }
                                }
                            }
                        });
                break;
            }

            case R.id.action_send_to_application: {
                String uriStr = checkFileReady();
                if(TextUtils.isEmpty(uriStr))
                    return;

                // Files without a scheme or with the file scheme are converted through
                // Utils.getUriForFile so other apps can read them; if no URI can be made, the
                // share is dropped.
                Uri uri = Uri.parse(uriStr);
                String scheme = uri.getScheme();
                if (scheme == null || scheme.equals(ContentResolver.SCHEME_FILE)) {
                    uri = Utils.getUriForFile(uri.getPath());
                    if (uri == null)
                        return;
                    uriStr = uri.toString();
                }

                // Chat media is described only by its type name. Ray items use the reflection
                // description, then the ray description, then the type name, whichever is first
                // non-empty.
                String text = (isChatMedia()) ?
                        Utils.getReflectionType(mMediaType, true) :
                        mReflection.description;
                if(!isChatMedia() && TextUtils.isEmpty(text)) {
                    text = getRay().description;
                    if(TextUtils.isEmpty(text))
                        text = Utils.getReflectionType(mMediaType, false);
                }
                startActivity(Intent.createChooser(Utils.createSendIntent(Uri.parse(uriStr),
                        UriUtils.getMimeType(uriStr), text, mReflection.getCreatorUsername()),
                        App.getAppContext().getText(R.string.title_chooser_share)));
                break;
            }

            // Each report category maps to the fixed integer newComplaint sends to the server, so
            // these values must keep their pairing.
            case R.id.action_content_spam: {
                newComplaint(0);
                break;
            }

            case R.id.action_content_sexual: {
                newComplaint(1);
                break;
            }

            case R.id.action_content_violent: {
                newComplaint(2);
                break;
            }

            case R.id.action_content_hateful: {
                newComplaint(3);
                break;
            }

            case R.id.action_content_harmful: {
                newComplaint(4);
                break;
            }

            case R.id.action_content_child: {
                newComplaint(5);
                break;
            }

            case R.id.action_content_animal: {
                newComplaint(6);
                break;
            }

            case R.id.action_content_rights: {
                newComplaint(7);
                break;
            }

            case R.id.action_content_illegal: {
                newComplaint(8);
                break;
            }

            case R.id.action_content_terrorism: {
                newComplaint(9);
                break;
            }
        }
    }

    /**
     * Photos and files are usable once downloaded, so their local mUriString is returned (it may
     * still be empty). Videos must have been fully cached by the proxy; if the proxy still returns
     * a URL, an error is shown and null is returned.
     */
    private String checkFileReady() {
        if(mMediaType == 0 ||
                mMediaType == 3)
            return mUriString;

        String uri = Utils.getProxyUrl(mReflection.getReflection());
        if(Utils.isUrl(uri)) {
            FragmentActivity activity = getActivity();
            if(activity != null)
                Utils.showMessage(activity, App.getAppContext().getString(R.string.error_file_not_downloaded));
            return null;
        }

        return uri;
    }

    /**
     * Called by the activity when this page becomes visible. added is true on a page change: it
     * clears the keep-screen-on flag a previous page may have set and records the reflection id
     * with SignInHelper. initializePlayer itself checks that this is the current fragment.
     */
    public void doOnShow(boolean added) {
        if(!isAdded() || isRemoving())
            return;

        ReflectionActivity activity = (ReflectionActivity)getActivity();
        if(activity != null) {
            activity.invalidateOptionsMenu();
            activity.updateUI();
            if(added)
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        initializePlayer();

        if(added)
            SignInHelper.addReflection(mReflectionItem.getReflectionId());
    }

    /**
     * Releasing saves the autoplay flag and position, so doOnShow can rebuild the player at the
     * same spot.
     */
    public void doOnHide() {
        if(mPlayer != null)
            releasePlayer();
    }

    /**
     * Redraws the voice note bar from AudioPlayerService. While this is the current page and the
     * service is playing audio type 0 for another note, that playback is paused, so only this
     * reflection's note plays.
     */
    public void updateVoiceNoteUI() {
        if(mVoiceNoteLayout == null)
            return;

        ReflectionActivity activity = (ReflectionActivity) getActivity();
        boolean isCurrentFragment = (activity != null) ? activity.isCurrentFragment(this) : false;

        if(isCurrentFragment && AudioPlayerService.isPlaying() &&
                AudioPlayerService.getAudioType() == 0) {
            if(mReflection.created_at != 0 &&
                    !TextUtils.isEmpty(mReflection.voice_note_id) &&
                    !TextUtils.equals(AudioPlayerService.getVoiceNoteId(), mReflection.voice_note_id))
                AudioPlayerService.pause();
        }

        // The bar appears only when the reflection has a voice note URL; the icon and loading
        // spinner reflect only this note's playback.
        mVoiceNoteLayout.setVisibility((!TextUtils.isEmpty(mReflection.getVoiceNote())) ?
                View.VISIBLE : View.GONE);

        mBtnVoiceNotePlayPause.setImageResource((AudioPlayerService.isPlaying() &&
                TextUtils.equals(AudioPlayerService.getVoiceNoteId(), mReflection.voice_note_id)) ?
                R.drawable.ic_pause_simple : R.drawable.ic_play_simple);
        boolean loading = (AudioPlayerService.isLoading() &&
                TextUtils.equals(AudioPlayerService.getVoiceNoteId(), mReflection.voice_note_id));
        mBtnVoiceNotePlayPause.setVisibility((loading) ? View.GONE : View.VISIBLE);
        mVoiceNoteProgress.setVisibility((loading) ? View.VISIBLE : View.GONE);

        // A duration or position of -1 means this note is not loaded in the service, so the times
        // and bars are reset and the seek bar is hidden. For example, a duration of 30000 ms with
        // 50 percent cached gives a secondary progress of 15000.
        int duration = (int)AudioPlayerService.getDuration(mReflection.voice_note_id);
        int position = (int)AudioPlayerService.getCurrentPosition(mReflection.voice_note_id);
        boolean showSeekBar = true;
        if(duration != -1 && position != -1) {
            mVoiceNoteTimeEnd.setText(Utils.intToTimeString(duration));
            mVoiceNoteSeekBar.setMax(duration);
            mVoiceNoteTimeCurrent.setText(Utils.intToTimeString(position));
            mVoiceNoteSeekBar.setProgress(position);
            mVoiceNoteSeekBar.setSecondaryProgress((int)(mVoiceNoteSeekBar.getMax() *
                    (mVoiceNoteCachePercent / 100f)));
        } else {
            mVoiceNoteTimeEnd.setText(null);
            mVoiceNoteTimeCurrent.setText(Utils.intToTimeString(0));
            mVoiceNoteSeekBar.setProgress(0);
            mVoiceNoteSeekBar.setSecondaryProgress(0);
            showSeekBar = false;
        }
        mVoiceNoteSeekBarLayout.setVisibility((showSeekBar) ? View.VISIBLE : View.GONE);

        // With a seek bar the layout takes the remaining row width (width 0, weight 1); without
        // one it wraps its content. The params are set only when they change, which avoids
        // needless layout passes on every progress tick.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVoiceNoteLayout.getLayoutParams();
        if (showSeekBar && layoutParams.width != 0) {
            layoutParams.width = 0;
            layoutParams.weight = 1;
            mVoiceNoteLayout.setLayoutParams(layoutParams);
        }
        else if (!showSeekBar && layoutParams.width != LinearLayout.LayoutParams.WRAP_CONTENT) {
            layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            layoutParams.weight = 0;
            mVoiceNoteLayout.setLayoutParams(layoutParams);
        }

        // The spacer fills the row when the bar is not stretched.
        mVoiceNoteLayoutSpacerView.setVisibility((!TextUtils.isEmpty(mReflection.getVoiceNote()) &&
                showSeekBar) ? View.GONE : View.VISIBLE);
    }

    public ReflectionItem getReflectionItem() {
        return mReflectionItem;
    }

    /**
     * Accepts a newer copy only if its id matches; for type 3 the copy is also placed into the
     * news item, so later saves and lookups see it.
     */
    public boolean update(Reflection item) {
        if(!TextUtils.equals(mReflection.id, item.id))
            return false;
        mReflection = item;
        if(mReflectionItem.type == 3 &&
                mReflectionItem.news_item != null)
            mReflectionItem.news_item.reflection = item;
        refreshViews();
        return true;
    }

    /**
     * Returns whether the reward panel was open, closing it with a reveal animation if so.
     */
    public boolean hidePayoutLayout() {
        boolean visible = (mRewardLayout != null && mRewardLayout.getVisibility() == View.VISIBLE);
        if(visible)
            Utils.showCircularReveal(mRewardTotal, mRewardLayout, false);
        return visible;
    }

    /**
     * Cancels earlier glow requests, then polls every 100 ms until the photo has decoded or the
     * video first reaches READY, and only then glows the ray description, the remark button and
     * the activity's description.
     */
    public void glowControls() {
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(!mImageReady)
                    mHandler.postDelayed(this, 100);
                else {
                    Utils.animateGlow(mRayDescription,
                            0xffffffff,
                            ContextCompat.getColor(App.getAppContext(), R.color.red));
                    Utils.animateGlow(mBtnShowRemark,
                            ContextCompat.getColor(App.getAppContext(), R.color.green),
                            ContextCompat.getColor(App.getAppContext(), R.color.red));

                    ReflectionActivity activity = (ReflectionActivity)getActivity();
                    if(activity != null)
                        activity.glowDescription();
                }
            }
        });
    }

    /**
     * Runs only for video media with a source, on the activity's current page, while the fragment
     * is attached and not being removed. The player is built once, but the media source is set and
     * prepared on every call.
     */
    private void initializePlayer() {
        if(TextUtils.isEmpty(mUriString))
            return;

        if(!(mMediaType == 1 ||
                mMediaType == 2 ||
                mFileMediaType == 1 ||
                mFileMediaType == 2))
            return;

        ReflectionActivity activity = (ReflectionActivity) getActivity();
        boolean isCurrentFragment = (activity != null) ? activity.isCurrentFragment(this) : false;
        if(!isCurrentFragment || isRemoving())
            return;

        Context context = getContext();
        if(context == null)
            return;

        if (mPlayer == null) {
            AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultRenderersFactory renderersFactory =
                    new DefaultRenderersFactory(App.getAppContext()).setExtensionRendererMode(
                            DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            // The player uses the app context, so it is not tied to this fragment's view;
            // releasePlayer must be called to free it.
            mPlayer = new SimpleExoPlayer.Builder(App.getAppContext(), renderersFactory).setTrackSelector(
                            new DefaultTrackSelector(App.getAppContext(), trackSelectionFactory)).build();
            mPlayer.addListener(new Player.Listener() {
                @Override
                public void onCues(List<Cue> cues) {

                }

                @Override
                public void onMetadata(Metadata metadata) {

                }

                @Override
                public void onPlaybackStateChanged(int playbackState) {
                    doOnPlayerStateChanged(playbackState);
                }

                // Both callbacks go through doOnPlayerStateChanged, so the button icon, the screen
                // flag and the progress updates follow play/pause as well as buffering.
                @Override
                public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                    doOnPlayerStateChanged(mPlayer.getPlaybackState());
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // A stream that fell behind its live window restarts from the default
                    // position; any other error only refreshes the controls, so the button shows
                    // play again.
                    if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                        mPlayer.seekToDefaultPosition();
                        mPlayer.prepare();
                    } else {
                        updateState();
                    }
                }
            });
            mReflectionVideo.setVisibility(View.VISIBLE);
            mReflectionVideo.setPlayer(mPlayer);
            mPlayer.setPlayWhenReady(mShouldAutoPlay);
        }

        // With a resume position the player seeks there and setMediaSource keeps it (resetPosition
        // false); otherwise playback starts from the beginning.
        boolean haveResumePosition = mResumeWindow != C.INDEX_UNSET;
        if (haveResumePosition)
            mPlayer.seekTo(mResumeWindow, mResumePosition);

        // A progressive source is read over HTTP with the app's user agent, or from a local path
        // when mUriString is a file.
        DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(
                App.getAppContext(), new DefaultHttpDataSource.Factory()
                        .setUserAgent(Util.getUserAgent(App.getAppContext(), getString(R.string.app_name))));
        MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                .createMediaSource(new MediaItem.Builder().setUri(Uri.parse(mUriString)).build());
        mPlayer.setMediaSource(videoSource, !haveResumePosition);
        mPlayer.prepare();
        updateState();
    }

    /**
     * The autoplay flag and position are saved before release, so initializePlayer restores the
     * same state; the view is detached before the player is released.
     */
    private void releasePlayer() {
        if (mPlayer != null) {
            mShouldAutoPlay = mPlayer.getPlayWhenReady();
            updateResumePosition();
            mReflectionVideo.setVisibility(View.GONE);
            mReflectionVideo.setPlayer(null);
            mPlayer.release();
            mPlayer = null;
        }
    }

    private void doOnPlayerStateChanged(int state) {
        // The first READY state counts as "media visible": the preview is removed and glowControls
        // may run. Later READY states skip this.
        if(state == ExoPlayer.STATE_READY && !mNotifiedPrepared) {
            mNotifiedPrepared = true;
            mImageReady = true;
            hidePreview();
        }
        updateState();
        updateProgress();
    }

    private void updateResumePosition() {
        mResumeWindow = mPlayer.getCurrentWindowIndex();
        // Clamped at 0, so a negative content position never becomes a resume point.
        mResumePosition = Math.max(0, mPlayer.getContentPosition());
    }

    /**
     * INDEX_UNSET makes initializePlayer treat the next start as having no resume position.
     */
    private void clearResumePosition() {
        mResumeWindow = C.INDEX_UNSET;
        mResumePosition = C.TIME_UNSET;
    }

    private void updatePlayPauseButton(boolean isPlayable, boolean isMediaPlaying) {

        // The button is shown for videos, and for video files once a URI exists. With no player it
        // is shown only if the caller says the media is playable. With a player it is shown unless
        // the player is idle or buffering, but always when there is a player error.
        mPlayPauseVisible = ((mMediaType == 1 ||
                mMediaType == 2 ||
                (!TextUtils.isEmpty(mUriString) &&
                        (mFileMediaType == 1 ||
                                mFileMediaType == 2))) &&

            ((mPlayer == null && isPlayable) ||
                (mPlayer != null &&
                        ((mPlayer.getPlaybackState() != ExoPlayer.STATE_IDLE &&
                                mPlayer.getPlaybackState() != ExoPlayer.STATE_BUFFERING) ||
                                mPlayer.getPlayerError() != null))));
        // Even when allowed, the button hides during playback if the overlay is hidden and
        // autoplay is on, so it doesn't cover a playing video.
        Utils.animateView(mPlayPause, mPlayPauseVisible && (!isMediaPlaying ||
                mTopUILayout.getVisibility() == View.VISIBLE || !mShouldAutoPlay));
    }

    private void updateState() {
        if (mPlayer == null) {
            return;
        }

        // The pause icon appears only while playback runs without error; every other state shows
        // play.
        mPlayPause.setImageResource((mPlayer.getPlayWhenReady() &&
                mPlayer.getPlaybackState() == ExoPlayer.STATE_READY &&
                mPlayer.getPlayerError() == null) ? R.drawable.ic_pause : R.drawable.ic_play);
        updatePlayPauseButton(false, true);
        // The central spinner replaces the play button whenever the button is hidden, for example
        // while buffering.
        mProgress.setVisibility((mPlayPauseVisible) ? View.GONE : View.VISIBLE);
        Activity activity = getActivity();
        if (activity != null) {
            // The screen stays on while playing or buffering without error, and the flag is
            // cleared otherwise.
            if (mPlayer.getPlayWhenReady() &&
                    (mPlayer.getPlaybackState() == ExoPlayer.STATE_READY ||
                            mPlayer.getPlaybackState() == ExoPlayer.STATE_BUFFERING) &&
                    mPlayer.getPlayerError() == null)
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            else
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * Reposts itself every 100 ms while the player is neither idle nor ended; removing the pending
     * callback first keeps only one loop alive. A negative duration means it is unknown, so the
     * seek bar gets max 0 until the duration is available.
     */
    private void updateProgress() {
        if(mPlayer == null)
            return;

        mProgressHandler.removeCallbacks(mProgressRunnable);
        int playbackState = mPlayer.getPlaybackState();
        if(playbackState != ExoPlayer.STATE_IDLE &&
                playbackState != ExoPlayer.STATE_ENDED)
            mProgressHandler.postDelayed(mProgressRunnable, 100);
        long duration = mPlayer.getDuration();
        if(duration < 0)
            mSeekBar.setMax(0);
        else {
            int max = (int) duration;
            mTimeEnd.setText(Utils.intToTimeString(max));
            mSeekBar.setMax(max);
            if(mIsCached)
                mSeekBar.setSecondaryProgress(max);
        }
        // The position is cast to int milliseconds, the same unit used for the seek bar's max and
        // for the time text.
        int progress = (int) mPlayer.getCurrentPosition();
        mTimeCurrent.setText(Utils.intToTimeString(progress));
        mSeekBar.setProgress(progress);
    }

    /**
     * The indicator is left unchanged when the progress entry has state 1 and the media is not
     * type 0 or 3; with no entry, Utils.setProgressState still receives the null.
     */
    private void updateProgressIndicatorState() {
        if(TextUtils.isEmpty(mReflection.id))
            return;

        ProgressInfo progressInfo = ProgressManager.get(mReflection.id);
        if(progressInfo == null ||
                progressInfo.state != 1 ||
                mReflection.media_type == 0 ||
                mReflection.media_type == 3)
            Utils.setProgressState(mProgressIndicator, progressInfo);
    }

    /**
     * Uses the same rule as the state update, so the value and the state of the indicator stay
     * consistent.
     */
    private void updateProgressIndicatorValue() {
        if(TextUtils.isEmpty(mReflection.id))
            return;

        ProgressInfo progressInfo = ProgressManager.get(mReflection.id);
        if(progressInfo == null ||
                progressInfo.state != 1 ||
                mReflection.media_type == 0 ||
                mReflection.media_type == 3)
            Utils.setProgressValue(mProgressIndicator, progressInfo);
    }

    /**
     * Asks for confirmation before sending the chosen category. Another request in progress blocks
     * a new complaint, and the menu is rebuilt after success so the complaint entry can update.
     */
    private void newComplaint(final int type) {
        if(mProgress.getVisibility() == View.VISIBLE)
            return;

        FragmentActivity activity = getActivity();
        if(activity == null)
            return;

        Utils.confirm(activity, App.getAppContext().getString(R.string.dialog_caption_complaint),
                App.getAppContext().getString(R.string.dialog_message_reflection_complaint),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgress.setVisibility(View.VISIBLE);
                        mReflection.newComplaint(mContext, type, new RESTClient.OnResultListener() {
                            @Override
                            public void onFinish(RESTObject robject) {
                                mProgress.setVisibility(View.GONE);

                                switch (robject.getResult()) {
                                    case SUCCESS: {
                                        Activity activity = getActivity();
                                        if(activity != null) {
                                            activity.invalidateOptionsMenu();
                                            Utils.showMessage(activity, App.getAppContext().getString(R.string.dialog_message_complaint_submitted));
                                        }
                                        break;
                                    }

                                    case ERROR: {
                                        Utils.showSnackbar(mProgress, robject.getError());
                                        break;
                                    }
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Tells the activity which reflection is now on screen.
     */
    private void putViewedReflection() {
        ReflectionActivity activity = (ReflectionActivity)getActivity();
        if(activity != null)
            activity.putViewedReflection(mReflection);
    }

    /**
     * Type 0 takes the ray from the activity, type 1 from the news item, and type 3 from the news
     * item when it has one. Otherwise a new empty Ray is returned, so callers see empty ids and
     * descriptions instead of null.
     */
    private Ray getRay() {
        if(mReflectionItem.type == 0) {
            ReflectionActivity activity = (ReflectionActivity) getActivity();
            if (activity != null)
                return activity.getRay();
        } else if(mReflectionItem.type == 1) {
            return mReflectionItem.news_item.ray;
        } else if(mReflectionItem.type == 3) {
            if(mReflectionItem.news_item != null)
                return mReflectionItem.news_item.ray;
        }

        return new Ray();
    }

    /**
     * Ray reflections are those with a reflection id that are not chat media; gallery items and
     * chat media are not counted as rays.
     */
    private boolean isRay() {
        return (!TextUtils.isEmpty(mReflectionItem.getReflectionId()) && !isChatMedia());
    }

    /**
     * Chat media are type 3 items whose chat info is recognised by AppUri.isChatMedia; they skip
     * view recording and use the chat media fetch path.
     */
    private boolean isChatMedia() {
        return (mReflectionItem.type == 3 &&
                AppUri.isChatMedia(mReflectionItem.chat_item.info));
    }
}
