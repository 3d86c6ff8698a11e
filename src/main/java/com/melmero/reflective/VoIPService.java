package com.melmero.reflective;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.UUID;

import io.agora.rtc2.Constants;
import io.agora.rtc2.IRtcEngineEventHandler;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.VideoCanvas;

// A voice or video call (one at a time) with the other user of a chat: the call's state, its
// notifications and the media engine. A call item carries the other party in user_id.
public class VoIPService extends Service {
    private static final String TAG = VoIPService.class.getSimpleName();

    private static final String AGORA_APP_ID = "";

    private static final String ARG_CHAT_ITEM = "CHAT_ITEM";
    private static final String ACTION_DECLINE_CALL = "ACTION_DECLINE_CALL";

    public enum Status {
        STARTING,
        CONNECTING,
        CALLING,
        IN_CALL,
        ENDED
    }

    public interface VoIPListener {
        void onCallStarted();

        void onCallAccepted();

        // the time in the call, in milliseconds as Utils.intToTimeString takes it
        void onChronometerTick(int millis);

        void onLocalVideoPaused();

        void onLocalVideoResumed();

        void onRemoteVideoPaused();

        void onRemoteVideoResumed();

        void onUserOffline();

        void onDecline();

        void onBusy();

        void onNoAnswer();

        void onStatusChange(Status status);

        void onActivityNotNeeded();
    }

    private static VoIPService sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ChatItem mChatItem;
    private boolean mIsOutgoing;
    private boolean mIsVideo;
    private Status mStatus = Status.STARTING;
    private VoIPListener mListener;
    private RtcEngine mEngine;
    private AsyncTask mStartTask;
    private int mRemoteUserId;
    private boolean mCallStarted;
    private boolean mCallAccepted;
    private long mAcceptedAt;

    private boolean mSmallVideoIsLocal;
    private boolean mCameraSwitched;
    private boolean mVideoOff;
    private boolean mSpeakerOn;
    private boolean mMicrophoneOff;

    private int mNotificationId;
    private android.app.Notification mNotification;
    private int mForegroundServiceType;

    private final Runnable mNoAnswerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mIsOutgoing) {
                App.getREST().voipCallEnd(mChatItem.user_id, mChatItem.channel_name);
                setEnded();
                if (mListener != null) {
                    mListener.onNoAnswer();
                }
            } else {
                Notification.notifyMissedCall(mChatItem);
                stopSelf();
            }
        }
    };

    private final Runnable mChronometerRunnable = new Runnable() {
        @Override
        public void run() {
            if (mListener != null) {
                mListener.onChronometerTick((int) (SystemClock.elapsedRealtime() - mAcceptedAt));
            }
            mHandler.postDelayed(this, 1000);
        }
    };

    private final Runnable mStopRunnable = new Runnable() {
        @Override
        public void run() {
            stopSelf();
        }
    };

    // VOIP_CALL_CANCEL / VOIP_CALL_DECLINE / VOIP_CALL_BUSY pushes (Notification) for this call's channel
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mChatItem == null || mStatus == Status.ENDED
                    || !TextUtils.equals(intent.getStringExtra("CHANNEL_NAME"), mChatItem.channel_name)) {
                return;
            }
            String action = intent.getAction();
            if ("com.melmero.reflective.VOIP_CALL_CANCEL".equals(action)) {
                if (intent.getIntExtra("REASON", Notification.CALL_END_REASON_END) == Notification.CALL_END_REASON_END) {
                    if (mIsOutgoing || mCallStarted) {
                        if (mListener != null) {
                            mListener.onUserOffline();
                        }
                    } else {
                        Notification.notifyMissedCall(mChatItem);
                    }
                }
                // accepted or declined on another device of this user
                stopSelf();
            } else if (mIsOutgoing && !mCallAccepted) {
                setEnded();
                if (mListener != null) {
                    if ("com.melmero.reflective.VOIP_CALL_DECLINE".equals(action)) {
                        mListener.onDecline();
                    } else {
                        mListener.onBusy();
                    }
                }
            }
        }
    };

    // The engine reports on its own threads; everything is handed to the main thread.
    private final IRtcEngineEventHandler mEngineHandler = new IRtcEngineEventHandler() {
        @Override
        public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mIsOutgoing) {
                        mCallStarted = true;
                        if (mListener != null) {
                            mListener.onCallStarted();
                        }
                        setStatus(Status.CALLING);
                    } else {
                        // the caller is already in the channel
                        setCallAccepted();
                    }
                }
            });
        }

        @Override
        public void onUserJoined(final int uid, int elapsed) {
            post(new Runnable() {
                @Override
                public void run() {
                    mRemoteUserId = uid;
                    setCallAccepted();
                }
            });
        }

        @Override
        public void onUserOffline(int uid, int reason) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mCallAccepted) {
                        if (mListener != null) {
                            mListener.onUserOffline();
                        }
                        stopSelf();
                    }
                }
            });
        }

        @Override
        public void onRemoteVideoStateChanged(int uid, int state, final int reason, int elapsed) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (mListener != null) {
                        if (reason == Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_MUTED) {
                            mListener.onRemoteVideoPaused();
                        } else if (reason == Constants.REMOTE_VIDEO_STATE_REASON_REMOTE_UNMUTED) {
                            mListener.onRemoteVideoResumed();
                        }
                    }
                }
            });
        }

        private void post(final Runnable runnable) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (sInstance == VoIPService.this && mStatus != Status.ENDED) {
                        runnable.run();
                    }
                }
            });
        }
    };

    public static VoIPService getSharedInstance() {
        return sInstance;
    }

    public static ChatItem createOutgoingCallChatItem(Chat chat, int mediaType) {
        ChatItem item = new ChatItem();
        item.id = App.getCache().getId();
        item.chat_id = chat.id;
        item.chat_name = chat.name;
        item.chat_avatar = chat.avatar;
        item.chat_type = chat.type;
        item.user_id = Chat.chatIdToUserId(chat.id);
        item.username = chat.name;
        item.avatar = chat.avatar;
        item.type = ChatItem.TYPE_OUTGOING_MESSAGE;
        item.media_type = mediaType;
        item.created_at = Utils.getCreatedAt();
        item.channel_name = UUID.randomUUID().toString();
        item.device_id = Utils.getDeviceId();
        return item;
    }

    // An outgoing call asks for the microphone (and camera) first; an incoming one rings without them.
    public static void start(final Context context, ChatItem chatItem) {
        final Intent intent = new Intent(context, VoIPService.class);
        intent.putExtra(ARG_CHAT_ITEM, chatItem);
        if (chatItem.type == ChatItem.TYPE_OUTGOING_MESSAGE) {
            PermissionActivity.requestPermissions(context, chatItem.isVideo() ? PermissionActivity.PermissionsType.VIDEO_CALL : PermissionActivity.PermissionsType.RECORD_AUDIO, new PermissionActivity.OnResultListener() {
                @Override
                public void onFinish() {
                    startService(context, intent);
                }
            });
        } else {
            startService(context, intent);
        }
    }

    private static void startService(Context context, Intent intent) {
        try {
            ContextCompat.startForegroundService(context, intent);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    public static void callBack(Context context, ChatItem chatItem) {
        start(context, createOutgoingCallChatItem(chatItem.getChat(), chatItem.media_type));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            if (mChatItem == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        if (ACTION_DECLINE_CALL.equals(intent.getAction())) {
            declineCall();
            if (mChatItem == null) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        // one call at a time
        if (mChatItem != null) {
            return START_NOT_STICKY;
        }

        mChatItem = (ChatItem) intent.getSerializableExtra(ARG_CHAT_ITEM);
        if (mChatItem == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        mIsOutgoing = (mChatItem.type == ChatItem.TYPE_OUTGOING_MESSAGE);
        mIsVideo = mChatItem.isVideo();
        mSpeakerOn = mIsVideo;
        mRemoteUserId = mChatItem.user_id;
        sInstance = this;

        showForegroundNotification(mIsOutgoing ? Notification.NOTIFICATION_ID_ONGOING_CALL : Notification.NOTIFICATION_ID_INCOMING_CALL);

        IntentFilter intentFilter = new IntentFilter("com.melmero.reflective.VOIP_CALL_CANCEL");
        intentFilter.addAction("com.melmero.reflective.VOIP_CALL_DECLINE");
        intentFilter.addAction("com.melmero.reflective.VOIP_CALL_BUSY");
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);

        try {
            mEngine = RtcEngine.create(getApplicationContext(), AGORA_APP_ID, mEngineHandler);
            if (mIsVideo) {
                mEngine.enableVideo();
            } else {
                mEngine.disableVideo();
            }
            mEngine.setEnableSpeakerphone(mSpeakerOn);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        setStatus(Status.STARTING);
        mHandler.postDelayed(mNoAnswerRunnable, Settings.getInt("VoIP.noAnswerTimeout") * 1000L);

        if (mIsOutgoing) {
            setStatus(Status.CONNECTING);
            mStartTask = App.getREST().voipCallStart(mChatItem, Constants.CLIENT_ROLE_BROADCASTER, new RESTClient.OnVoipTokenListener() {
                @Override
                public void onFinish(RESTObject obj, String token) {
                    if (sInstance != VoIPService.this || mStatus == Status.ENDED) {
                        return;
                    }
                    if (obj.getResult() == RESTClient.RESTResult.SUCCESS && !TextUtils.isEmpty(token)) {
                        joinChannel(token);
                    } else {
                        if (!TextUtils.isEmpty(obj.getError())) {
                            Utils.showToast(obj.getError());
                        }
                        stopSelf();
                    }
                }
            });
        }

        Intent activityIntent = new Intent(this, VoIPActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(activityIntent);

        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        mHandler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);

        if (mStartTask != null) {
            mStartTask.cancel(true);
        }

        if (mEngine != null) {
            mEngine.leaveChannel();
            RtcEngine.destroy();
            mEngine = null;
        }

        try {
            stopForeground(true);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        if (mListener != null) {
            mListener.onActivityNotNeeded();
            mListener = null;
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melmero.reflective.VOIP_STATE_CHANGED"));
    }

    private void joinChannel(String token) {
        if (mEngine != null) {
            mEngine.joinChannel(token, mChatItem.channel_name, "", Utils.getUser().id);
        }
    }

    private void setStatus(Status status) {
        mStatus = status;
        if (mListener != null) {
            mListener.onStatusChange(status);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.melmero.reflective.VOIP_STATE_CHANGED"));
    }

    private void setCallAccepted() {
        if (mCallAccepted) {
            return;
        }
        mCallAccepted = true;
        mSmallVideoIsLocal = true;
        mHandler.removeCallbacks(mNoAnswerRunnable);
        mAcceptedAt = SystemClock.elapsedRealtime();
        setStatus(Status.IN_CALL);
        if (mListener != null) {
            mListener.onCallAccepted();
        }
        mHandler.post(mChronometerRunnable);
    }

    // An outgoing call that was declined, busy or not answered: the screen offers to call back for a while.
    private void setEnded() {
        mHandler.removeCallbacks(mNoAnswerRunnable);
        if (mEngine != null) {
            mEngine.leaveChannel();
        }
        setStatus(Status.ENDED);
        mHandler.postDelayed(mStopRunnable, Settings.getInt("VoIP.busyTimeout") * 1000L);
    }

    private void showForegroundNotification(int id) {
        String text = getString(mIsVideo ? R.string.text_video_call : R.string.text_voice_call, getString(R.string.app_name));
        int icon = mIsVideo ? R.drawable.ic_videocam : R.drawable.ic_call;

        Intent activityIntent = new Intent(this, VoIPActivity.class);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, activityIntent, Utils.getIntentFlags());

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Notification.getChannelId(id))
                .setSmallIcon(icon)
                .setContentTitle(mChatItem.chat_name)
                .setContentText(text)
                .setTicker(text)
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_CALL);

        if (id == Notification.NOTIFICATION_ID_INCOMING_CALL) {
            Intent acceptIntent = new Intent(this, VoIPActivity.class);
            acceptIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            acceptIntent.putExtra("ACCEPT_CALL", true);

            Intent declineIntent = new Intent(this, VoIPService.class);
            declineIntent.setAction(ACTION_DECLINE_CALL);

            builder.setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setFullScreenIntent(contentIntent, true)
                    .addAction(R.drawable.ic_close, getString(R.string.action_decline_call),
                            PendingIntent.getService(this, 2, declineIntent, Utils.getIntentFlags()))
                    .addAction(icon, getString(R.string.action_accept_call),
                            PendingIntent.getActivity(this, 1, acceptIntent, Utils.getIntentFlags()));
        }

        android.app.Notification notification = builder.build();
        if (id == Notification.NOTIFICATION_ID_INCOMING_CALL) {
            // ring until answered
            notification.flags |= android.app.Notification.FLAG_INSISTENT;
        } else if (mNotificationId == Notification.NOTIFICATION_ID_INCOMING_CALL) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(mNotificationId);
        }

        mNotificationId = id;
        mNotification = notification;
        updateCurrentForegroundType();
    }

    // The camera and microphone types need their permissions; an incoming call gets them on accept.
    private int getRequiredForegroundServiceType() {
        int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
            }
            if (mIsVideo && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA;
            }
        }
        return type;
    }

    public boolean needToUpdateForegroundType() {
        return mNotification != null && mForegroundServiceType != getRequiredForegroundServiceType();
    }

    public void updateCurrentForegroundType() {
        mForegroundServiceType = getRequiredForegroundServiceType();
        try {
            startForeground(mNotificationId, mNotification, mForegroundServiceType);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    public void acceptCall() {
        if (mIsOutgoing || mCallStarted || mStatus == Status.ENDED) {
            return;
        }
        mCallStarted = true;
        mHandler.removeCallbacks(mNoAnswerRunnable);
        App.getREST().voipCallAccept(mChatItem.channel_name);
        showForegroundNotification(Notification.NOTIFICATION_ID_ONGOING_CALL);
        if (mListener != null) {
            mListener.onCallStarted();
        }
        setStatus(Status.CONNECTING);

        if (!TextUtils.isEmpty(mChatItem.token)) {
            joinChannel(mChatItem.token);
        } else {
            App.getREST().voipTokenGet(this, mChatItem.channel_name, Constants.CLIENT_ROLE_BROADCASTER, new RESTClient.OnVoipTokenListener() {
                @Override
                public void onFinish(RESTObject obj, String token) {
                    if (sInstance == VoIPService.this && mStatus != Status.ENDED) {
                        if (TextUtils.isEmpty(token)) {
                            endCall();
                        } else {
                            joinChannel(token);
                        }
                    }
                }
            });
        }
    }

    public void declineCall() {
        if (!mIsOutgoing && !mCallStarted && mChatItem != null) {
            App.getREST().voipCallDecline(mChatItem.user_id, mChatItem.device_id, mChatItem.channel_name);
            stopSelf();
        }
    }

    public void endCall() {
        if (mChatItem != null && mStatus != Status.ENDED) {
            App.getREST().voipCallEnd(mChatItem.user_id, mChatItem.channel_name);
        }
        stopSelf();
    }

    public void startPreview() {
        if (mEngine != null) {
            mEngine.startPreview();
        }
    }

    public void attachLocalVideo(VideoCanvas canvas) {
        if (mEngine != null) {
            mEngine.setupLocalVideo(canvas);
        }
    }

    public void detachLocalVideo() {
        attachLocalVideo(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, 0));
    }

    public void attachRemoteVideo(VideoCanvas canvas) {
        if (mEngine != null) {
            mEngine.setupRemoteVideo(canvas);
        }
    }

    public void detachRemoteVideo() {
        attachRemoteVideo(new VideoCanvas(null, VideoCanvas.RENDER_MODE_HIDDEN, mRemoteUserId));
    }

    public void setListener(VoIPListener listener) {
        mListener = listener;
    }

    public ChatItem getChatItem() {
        return mChatItem;
    }

    public boolean isOutgoing() {
        return mIsOutgoing;
    }

    public boolean isVideo() {
        return mIsVideo;
    }

    public Status getStatus() {
        return mStatus;
    }

    public boolean getCallStarted() {
        return mCallStarted;
    }

    public boolean getCallAccepted() {
        return mCallAccepted;
    }

    public int getRemoteUserId() {
        return mRemoteUserId;
    }

    public boolean getSmallVideoIsLocal() {
        return mSmallVideoIsLocal;
    }

    public void setSmallVideoIsLocal(boolean isLocal) {
        mSmallVideoIsLocal = isLocal;
    }

    public boolean getCameraSwitched() {
        return mCameraSwitched;
    }

    public void setCameraSwitched(boolean switched) {
        if (mCameraSwitched != switched && mEngine != null) {
            mEngine.switchCamera();
        }
        mCameraSwitched = switched;
    }

    public boolean getVideoOff() {
        return mVideoOff;
    }

    public void setVideoOff(boolean videoOff) {
        mVideoOff = videoOff;
        if (mEngine != null) {
            mEngine.enableLocalVideo(!videoOff);
            mEngine.muteLocalVideoStream(videoOff);
        }
        if (mListener != null) {
            if (videoOff) {
                mListener.onLocalVideoPaused();
            } else {
                mListener.onLocalVideoResumed();
            }
        }
    }

    public boolean getSpeakerOn() {
        return mSpeakerOn;
    }

    public void setSpeakerOn(boolean speakerOn) {
        mSpeakerOn = speakerOn;
        if (mEngine != null) {
            mEngine.setEnableSpeakerphone(speakerOn);
        }
    }

    public boolean getMicrophoneOff() {
        return mMicrophoneOff;
    }

    public void setMicrophoneOff(boolean microphoneOff) {
        mMicrophoneOff = microphoneOff;
        if (mEngine != null) {
            mEngine.muteLocalAudioStream(microphoneOff);
        }
    }
}
