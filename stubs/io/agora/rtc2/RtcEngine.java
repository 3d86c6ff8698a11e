// Plain stand-in for Agora RTC (io.agora.rtc2): no media, Agora's media servers are not here.
package io.agora.rtc2;

import android.content.Context;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.agora.rtc2.video.VideoCanvas;

// Joins and leaves channels (reporting both to the handler, and to the other engines of this process in the same
// channel as onUserJoined / onUserOffline); no audio or video flows.
public class RtcEngine {
    private static RtcEngine sInstance;
    private static final Map<String, List<RtcEngine>> sChannels = new HashMap<>();

    private final IRtcEngineEventHandler mHandler;
    private String mChannel;
    private int mUid;
    private long mJoinedAt;

    private RtcEngine(IRtcEngineEventHandler handler) {
        mHandler = handler;
    }

    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) {
        sInstance = new RtcEngine(handler);
        return sInstance;
    }

    public static synchronized void destroy() {
        sInstance = null;
    }

    // uid 0 lets the engine pick one
    public synchronized int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        mChannel = channelName;
        mUid = optionalUid != 0 ? optionalUid : 1 + (int) (Math.random() * (Integer.MAX_VALUE - 1));
        mJoinedAt = SystemClock.elapsedRealtime();
        final String channel = mChannel;
        final int uid = mUid;
        final List<RtcEngine> others;
        synchronized (sChannels) {
            List<RtcEngine> members = sChannels.computeIfAbsent(channel, k -> new ArrayList<>());
            others = new ArrayList<>(members);
            members.add(this);
        }
        new Thread(() -> {
            mHandler.onJoinChannelSuccess(channel, uid, 0);
            for (RtcEngine other : others) {
                other.mHandler.onUserJoined(uid, 0);
                mHandler.onUserJoined(other.mUid, 0);
            }
        }).start();
        return 0;
    }

    public synchronized int leaveChannel() {
        if (mChannel != null) {
            final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - mJoinedAt) / 1000);
            final List<RtcEngine> others;
            synchronized (sChannels) {
                List<RtcEngine> members = sChannels.get(mChannel);
                members.remove(this);
                others = new ArrayList<>(members);
                if (members.isEmpty()) {
                    sChannels.remove(mChannel);
                }
            }
            mChannel = null;
            final int uid = mUid;
            new Thread(() -> {
                mHandler.onLeaveChannel(stats);
                for (RtcEngine other : others) {
                    other.mHandler.onUserOffline(uid, Constants.USER_OFFLINE_QUIT);
                }
            }).start();
        }
        return 0;
    }

    public int setChannelProfile(int profile) {
        return 0;
    }

    public int setClientRole(int role) {
        return 0;
    }

    public int enableVideo() {
        return 0;
    }

    public int disableVideo() {
        return 0;
    }

    public int enableLocalVideo(boolean enabled) {
        return 0;
    }

    public int muteLocalAudioStream(boolean muted) {
        return 0;
    }

    public int muteLocalVideoStream(boolean muted) {
        return 0;
    }

    public int setEnableSpeakerphone(boolean enabled) {
        return 0;
    }

    public int switchCamera() {
        return 0;
    }

    public int setupLocalVideo(VideoCanvas local) {
        return 0;
    }

    public int setupRemoteVideo(VideoCanvas remote) {
        return 0;
    }

    public int startPreview() {
        return 0;
    }

    public int stopPreview() {
        return 0;
    }
}
