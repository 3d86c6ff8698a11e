/*
 * Shows the screen for one voice or video call whose state lives in the shared VoIPService
 * instance. onCreate reads that state, closes at once if no service exists, and registers a
 * listener so service events update the status text, button rows and video surfaces. Each toggle
 * button reads the current value from the service, retints itself, then writes the new value back.
 * Video is drawn into two FrameLayouts, a full-size one and a small one. mSmallVideoIsLocal
 * decides which of them holds the local stream and which the remote, while the paused and attached
 * flags keep each stream on at most one surface.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import io.agora.rtc2.video.VideoCanvas;

public class VoIPActivity extends AppCompatActivity {
    private Toolbar mToolbar;
    private FrameLayout mFullVideoView;
    private FrameLayout mSmallVideoView;
    private AvatarView mAvatar;
    private TextView mUsername;
    private TextView mStatus;
    private View mCallButtonsLayout;
    private View mSwitchCameraLayout;
    private ImageButton mBtnSwitchCamera;
    private View mVideoLayout;
    private ImageButton mBtnVideo;
    private View mSpeakerLayout;
    private ImageButton mBtnSpeaker;
    private View mMicrophoneLayout;
    private ImageButton mBtnMicrophone;
    private View mEndCallLayout;
    private ImageButton mBtnEndCall;
    private View mCancelLayout;
    private ImageButton mBtnCancel;
    private View mCallBackLayout;
    private ImageButton mBtnCallBack;
    private View mIncomingCallButtonsLayout;
    private ImageButton mBtnDecline;
    private ImageButton mBtnAccept;

    private ChatItem mChatItem;
    private boolean mIsOutgoing;
    private boolean mIsVideo;

    /**
     * The paused flags record what the service last reported, and the attach methods refuse to run
     * while one is set, so swapping views through setSmallVideoIsLocal never re-shows a paused
     * stream.
     */
    private boolean mLocalVideoPaused;
    private boolean mRemoteVideoPaused;
    /**
     * True means the small view shows the local camera and the full view the remote stream; it is
     * read from and written back to the service, so the choice outlives this activity instance.
     */
    private boolean mSmallVideoIsLocal;
    /**
     * The attached flags make attach and detach idempotent: a repeated resume adds no second
     * SurfaceView, and a repeated pause removes nothing twice.
     */
    private boolean mLocalVideoAttached;
    private boolean mRemoteVideoAttached;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voip);

        mToolbar = findViewById(R.id.toolbar);
        mFullVideoView = findViewById(R.id.full_video_view);
        mSmallVideoView = findViewById(R.id.small_video_view);
        mAvatar = findViewById(R.id.avatar);
        mUsername = findViewById(R.id.username);
        mStatus = findViewById(R.id.status);
        mCallButtonsLayout = findViewById(R.id.call_buttons_layout);
        mSwitchCameraLayout = findViewById(R.id.switch_camera_layout);
        mBtnSwitchCamera = findViewById(R.id.switch_camera_button);
        mVideoLayout = findViewById(R.id.video_layout);
        mBtnVideo = findViewById(R.id.video_button);
        mSpeakerLayout = findViewById(R.id.speaker_layout);
        mBtnSpeaker = findViewById(R.id.speaker_button);
        mMicrophoneLayout = findViewById(R.id.microphone_layout);
        mBtnMicrophone = findViewById(R.id.microphone_button);
        mEndCallLayout = findViewById(R.id.end_call_layout);
        mBtnEndCall = findViewById(R.id.end_call_button);
        mCancelLayout = findViewById(R.id.cancel_layout);
        mBtnCancel = findViewById(R.id.cancel_button);
        mCallBackLayout = findViewById(R.id.call_back_layout);
        mBtnCallBack = findViewById(R.id.call_back_button);
        mIncomingCallButtonsLayout = findViewById(R.id.incoming_call_buttons_layout);
        mBtnDecline = findViewById(R.id.decline_button);
        mBtnAccept = findViewById(R.id.accept_button);

        // Everything below depends on the service, including mChatItem, so with no running call
        // the activity closes before touching it.
        VoIPService service = VoIPService.getSharedInstance();
        if (service == null) {
            finish();
            return;
        }

        mChatItem = service.getChatItem();
        mIsOutgoing = service.isOutgoing();
        mIsVideo = service.isVideo();
        mSmallVideoIsLocal = service.getSmallVideoIsLocal();

        setSupportActionBar(mToolbar);
        Utils.setupToolbar(this);
        // The toolbar stays hidden until setupCallAccepted shows it.
        mToolbar.setVisibility(View.GONE);

        service.setListener(new VoIPService.VoIPListener() {
            @Override
            public void onCallStarted() {
                setupCallStarted();
            }

            @Override
            public void onCallAccepted() {
                setupCallAccepted(false);
            }

            @Override
            public void onChronometerTick(int seconds) {
                // Each tick overwrites the status text with the elapsed time; setupStatus only
                // sets text for the pre-call statuses, so it does not fight the chronometer.
                mStatus.setText(Utils.intToTimeString(seconds));
            }

            @Override
            public void onLocalVideoPaused() {
                // The flag is set before detaching so that a later view swap will not reattach
                // this stream.
                mLocalVideoPaused = true;
                detachLocalVideo();
            }

            @Override
            public void onLocalVideoResumed() {
                mLocalVideoPaused = false;
                attachLocalVideo();
            }

            @Override
            public void onRemoteVideoPaused() {
                mRemoteVideoPaused = true;
                detachRemoteVideo();
            }

            @Override
            public void onRemoteVideoResumed() {
                mRemoteVideoPaused = false;
                attachRemoteVideo();
            }

            @Override
            public void onUserOffline() {
                finish();
            }

            @Override
            public void onDecline() {
                mStatus.setText(getString(R.string.text_call_declined));
                // A decline offers cancel only, while busy and no answer below also offer call
                // back.
                setupCancelState(false);
            }

            @Override
            public void onBusy() {
                mStatus.setText(getString(R.string.text_busy));
                setupCancelState(true);
            }

            @Override
            public void onNoAnswer() {
                mStatus.setText(getString(R.string.text_no_answer));
                setupCancelState(true);
            }

            @Override
            public void onStatusChange(VoIPService.Status status) {
                setupStatus(status);
            }

            @Override
            public void onActivityNotNeeded() {
                finish();
            }
        });

        // The avatar is loaded only for voice calls whose chat_type is 0; otherwise it keeps its
        // visibility from the layout.
        if (!mIsVideo && mChatItem.chat_type == 0) {
            mAvatar.setVisibility(View.VISIBLE);
            mAvatar.load(this, mChatItem.user_id, mChatItem.chat_avatar);
        }

        mUsername.setText(mChatItem.chat_name);

        mSwitchCameraLayout.setVisibility(mIsVideo ? View.VISIBLE : View.GONE);
        // Switch camera is greyed out while video is off; the video button's click handler keeps
        // the two in step.
        enableButton(mBtnSwitchCamera, !service.getVideoOff());
        mVideoLayout.setVisibility(mIsVideo ? View.VISIBLE : View.GONE);
        mSpeakerLayout.setVisibility(mIsVideo ? View.GONE : View.VISIBLE);

        mBtnCallBack.setImageResource(mIsVideo ? R.drawable.ic_videocam : R.drawable.ic_call);
        mBtnAccept.setImageResource(!mIsVideo ? R.drawable.ic_call : R.drawable.ic_videocam);

        // Outgoing calls start with the in-call buttons, and incoming calls start with
        // decline/accept until setupCallStarted swaps them.
        mCallButtonsLayout.setVisibility(mIsOutgoing ? View.VISIBLE : View.GONE);
        mIncomingCallButtonsLayout.setVisibility(!mIsOutgoing ? View.VISIBLE : View.GONE);

        // Replays the started and accepted state for a call already in progress. On this path
        // setupCallAccepted receives true, so remote video is attached directly, unlike the
        // listener path.
        setupUI();
        setupStatus(service.getStatus());
        setCameraSwitched(service.getCameraSwitched());
        setVideoOff(service.getVideoOff());
        setSpeakerOn(service.getSpeakerOn());
        setMicrophoneOff(service.getMicrophoneOff());

        // Tapping the small view swaps which stream fills which view, but only after the call is
        // accepted; before that the tap is ignored.
        mSmallVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoIPService service = VoIPService.getSharedInstance();
                if (service != null && service.getCallAccepted()) {
                    boolean isLocal = !mSmallVideoIsLocal;
                    setSmallVideoIsLocal(isLocal);
                    service.setSmallVideoIsLocal(isLocal);
                }
            }
        });

        mBtnSwitchCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoIPService service = VoIPService.getSharedInstance();
                if (service != null) {
                    // Every toggle takes the current value from the service rather than from a
                    // field here, retints the button, then stores the new value in the service.
                    boolean switched = !service.getCameraSwitched();
                    setCameraSwitched(switched);
                    service.setCameraSwitched(switched);
                }
            }
        });

        mBtnVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoIPService service = VoIPService.getSharedInstance();
                if (service != null) {
                    boolean off = !service.getVideoOff();
                    setVideoOff(off);
                    service.setVideoOff(off);
                    // Turning video off also disables switch camera, and turning it on re-enables
                    // it.
                    enableButton(mBtnSwitchCamera, !off);
                }
            }
        });

        mBtnSpeaker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoIPService service = VoIPService.getSharedInstance();
                if (service != null) {
                    boolean on = !service.getSpeakerOn();
                    setSpeakerOn(on);
                    service.setSpeakerOn(on);
                }
            }
        });

        mBtnMicrophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoIPService service = VoIPService.getSharedInstance();
                if (service != null) {
                    boolean off = !service.getMicrophoneOff();
                    setMicrophoneOff(off);
                    service.setMicrophoneOff(off);
                }
            }
        });

        mBtnEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoIPService service = VoIPService.getSharedInstance();
                if (service != null) {
                    service.endCall();
                }
            }
        });

        mBtnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoIPService service = VoIPService.getSharedInstance();
                if (service != null) {
                    service.stopSelf();
                }
                // The activity closes even when no service is running.
                finish();
            }
        });

        mBtnCallBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Call back acts only on outgoing calls: it stops the current service and starts a
                // fresh call to the same chat.
                if (mIsOutgoing) {
                    VoIPService service = VoIPService.getSharedInstance();
                    if (service != null) {
                        service.stopSelf();
                    }
                    VoIPService.callBack(getBaseContext(), mChatItem);
                }
            }
        });

        mBtnDecline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoIPService service = VoIPService.getSharedInstance();
                if (service != null) {
                    service.declineCall();
                }
            }
        });

        mBtnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptCall();
            }
        });

        // From API 27 the activity methods let the screen show over the lock screen and turn the
        // display on. The window flags below are added on every version and also keep the screen
        // on for the whole call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }

        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        );

        // For video calls, the local surface is attached before startPreview so the preview has a
        // view to draw into. The attached flag makes this a no-op if a listener event already
        // attached it.
        if (mIsVideo) {
            attachLocalVideo();
            service.startPreview();
        }

        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            // Clearing the listener stops service events from reaching this destroyed activity's
            // views; for video calls both canvases are also released in the service.
            service.setListener(null);
            if (mIsVideo) {
                service.detachLocalVideo();
                service.detachRemoteVideo();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow behaves like the back button, and every other item goes to the
        // default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null && service.needToUpdateForegroundType()) {
            service.updateCurrentForegroundType();
        }
    }

    private void handleIntent(Intent intent) {
        if (intent.hasExtra("ACCEPT_CALL")) {
            // The extra is removed before accepting, so handling the same Intent object again does
            // not accept a second time.
            intent.removeExtra("ACCEPT_CALL");
            acceptCall();
        }
    }

    private void acceptCall() {
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            // Asks for the video-call permission set when the chat item is video and for audio
            // recording otherwise. The service is looked up again in onFinish because it may have
            // stopped while the permission request was open.
            PermissionActivity.requestPermissions(VoIPActivity.this, mChatItem.isVideo() ? PermissionActivity.PermissionsType.VIDEO_CALL : PermissionActivity.PermissionsType.RECORD_AUDIO, new PermissionActivity.OnResultListener() {
                @Override
                public void onFinish() {
                    VoIPService service = VoIPService.getSharedInstance();
                    if (service != null) {
                        service.acceptCall();
                    }
                }
            });
        }
    }

    private void setupCallStarted() {
        // Only incoming calls need the swap, because outgoing calls already show the in-call row
        // from onCreate.
        if (!mIsOutgoing) {
            mIncomingCallButtonsLayout.setVisibility(View.GONE);
            mCallButtonsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * From the listener allowRemoteVideo is false. In that case, if the small view held the remote
     * stream, setSmallVideoIsLocal(true) detaches both streams, flips the flag and reattaches
     * both, which attaches remote video too; if the flag was already true, remote video is left
     * unattached here.
     */
    private void setupCallAccepted(boolean allowRemoteVideo) {
        mToolbar.setVisibility(View.VISIBLE);

        if (mIsVideo) {
            if (allowRemoteVideo) {
                attachRemoteVideo();
            } else {
                setSmallVideoIsLocal(true);
            }
        }
    }

    private void removeChildViews(FrameLayout v) {
        if (v.getChildCount() > 0) {
            v.removeAllViews();
        }
    }

    /**
     * Local and remote always use opposite views: with mSmallVideoIsLocal true, local goes to the
     * small view and remote to the full view, and the reverse when false.
     */
    private FrameLayout getLocalVideoView() {
        return mSmallVideoIsLocal ? mSmallVideoView : mFullVideoView;
    }

    private FrameLayout getRemoteVideoView() {
        return mSmallVideoIsLocal ? mFullVideoView : mSmallVideoView;
    }

    /**
     * Builds a fresh SurfaceView, places it in the view that mSmallVideoIsLocal selects, and hands
     * it to the service as a VideoCanvas. RENDER_MODE_HIDDEN scales the video to fill the view and
     * crops the overflow.
     */
    private void attachLocalVideo() {
        if (!mLocalVideoPaused && !mLocalVideoAttached) {
            SurfaceView surfaceView = new SurfaceView(getBaseContext());
            if (mSmallVideoIsLocal) {
                // The surface in the small view gets media-overlay Z-order so it draws above the
                // full-size surface beneath it.
                surfaceView.setZOrderMediaOverlay(true);
            }
            FrameLayout v = getLocalVideoView();
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
            v.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            VoIPService service = VoIPService.getSharedInstance();
            if (service != null) {
                // uid 0 denotes the local user
                service.attachLocalVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, 0));
            }

            surfaceView.setVisibility(View.VISIBLE);

            mLocalVideoAttached = true;
        }
    }

    /**
     * Must run before mSmallVideoIsLocal changes, because getLocalVideoView uses the flag to find
     * the view that holds the surface. The view is emptied and hidden so no stale frame stays on
     * screen.
     */
    private void detachLocalVideo() {
        if (mLocalVideoAttached) {
            VoIPService service = VoIPService.getSharedInstance();
            if (service != null) {
                service.detachLocalVideo();
            }
            FrameLayout v = getLocalVideoView();
            removeChildViews(v);
            if (v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.GONE);
            }
            mLocalVideoAttached = false;
        }
    }

    private void attachRemoteVideo() {
        if (!mRemoteVideoPaused && !mRemoteVideoAttached) {
            SurfaceView surfaceView = new SurfaceView(getBaseContext());
            if (!mSmallVideoIsLocal) {
                surfaceView.setZOrderMediaOverlay(true);
            }
            FrameLayout v = getRemoteVideoView();
            if (v.getVisibility() != View.VISIBLE) {
                v.setVisibility(View.VISIBLE);
            }
            v.addView(surfaceView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            VoIPService service = VoIPService.getSharedInstance();
            if (service != null) {
                // Remote video is bound to the uid the service reports for the other user, unlike
                // the local canvas, which uses 0.
                service.attachRemoteVideo(new VideoCanvas(surfaceView, VideoCanvas.RENDER_MODE_HIDDEN, service.getRemoteUserId()));
            }

            surfaceView.setVisibility(View.VISIBLE);

            mRemoteVideoAttached = true;
        }
    }

    private void detachRemoteVideo() {
        if (mRemoteVideoAttached) {
            VoIPService service = VoIPService.getSharedInstance();
            if (service != null) {
                service.detachRemoteVideo();
            }
            FrameLayout v = getRemoteVideoView();
            removeChildViews(v);
            if (v.getVisibility() == View.VISIBLE) {
                v.setVisibility(View.GONE);
            }
            mRemoteVideoAttached = false;
        }
    }

    /**
     * The order matters. Both streams are detached while the flag still points at their current
     * views, then the flag flips and both are reattached in the swapped views. Paused streams stay
     * detached, and the method does nothing when the value is unchanged.
     */
    private void setSmallVideoIsLocal(boolean isLocal) {
        if (mSmallVideoIsLocal != isLocal) {
            detachLocalVideo();
            detachRemoteVideo();
            mSmallVideoIsLocal = isLocal;
            attachLocalVideo();
            attachRemoteVideo();
        }
    }

    /**
     * Replaces every in-call control with cancel, plus call back when asked. The in-call row is
     * forced visible because an incoming call may still be showing decline/accept.
     */
    private void setupCancelState(boolean showCallBack) {
        mSwitchCameraLayout.setVisibility(View.GONE);
        mVideoLayout.setVisibility(View.GONE);
        mSpeakerLayout.setVisibility(View.GONE);
        mMicrophoneLayout.setVisibility(View.GONE);
        mEndCallLayout.setVisibility(View.GONE);
        mCancelLayout.setVisibility(View.VISIBLE);
        mCallBackLayout.setVisibility(showCallBack ? View.VISIBLE : View.GONE);

        mIncomingCallButtonsLayout.setVisibility(View.GONE);
        mCallButtonsLayout.setVisibility(View.VISIBLE);
    }

    private void setupUI() {
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            if (service.getCallStarted()) {
                setupCallStarted();
            }
            if (service.getCallAccepted()) {
                setupCallAccepted(true);
            }
        }
    }

    /**
     * Only STARTING, CONNECTING and CALLING set text, so any other status leaves the current text
     * in place. For an incoming call, STARTING shows the voice or video call string formatted with
     * the app name.
     */
    private void setupStatus(VoIPService.Status status) {
        if (status == VoIPService.Status.STARTING) {
            if (mIsOutgoing) {
                mStatus.setText(getString(R.string.text_connecting));
            } else {
                mStatus.setText(getString(mIsVideo ? R.string.text_video_call : R.string.text_voice_call, getString(R.string.app_name)));
            }
        } else if (status == VoIPService.Status.CONNECTING) {
            mStatus.setText(getString(R.string.text_connecting));
        } else if (status == VoIPService.Status.CALLING) {
            mStatus.setText(getString(R.string.text_calling));
        }
    }

    /**
     * A disabled button is drawn at 25% opacity, and an enabled one at full opacity.
     */
    private void enableButton(ImageButton button, boolean enabled) {
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1 : 0.25f);
    }

    /**
     * Takes the on colour when the flag is true. The video and microphone setters pass their off
     * flags, so for those buttons the on colour means video off or microphone muted.
     */
    private ColorStateList getButtonColor(boolean on) {
        return ColorStateList.valueOf(ContextCompat.getColor(VoIPActivity.this, on ? R.color.voip_button_on : R.color.voip_button_off));
    }

    private void setCameraSwitched(boolean switched) {
        ViewCompat.setBackgroundTintList(mBtnSwitchCamera, getButtonColor(switched));
    }

    private void setVideoOff(boolean videoOff) {
        ViewCompat.setBackgroundTintList(mBtnVideo, getButtonColor(videoOff));
    }

    private void setSpeakerOn(boolean speakerOn) {
        ViewCompat.setBackgroundTintList(mBtnSpeaker, getButtonColor(speakerOn));
    }

    private void setMicrophoneOff(boolean microphoneOff) {
        ViewCompat.setBackgroundTintList(mBtnMicrophone, getButtonColor(microphoneOff));
    }
}
