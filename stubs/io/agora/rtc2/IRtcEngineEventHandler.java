// Plain stand-in for Agora RTC (io.agora.rtc2): no media, Agora's media servers are not here.
package io.agora.rtc2;

// Callbacks of RtcEngine; they come on a background thread.
public abstract class IRtcEngineEventHandler {
    public static class RtcStats {
        // Seconds spent in the channel
        public int totalDuration;
    }

    public void onJoinChannelSuccess(String channel, int uid, int elapsed) {
    }

    public void onLeaveChannel(RtcStats stats) {
    }

    public void onUserJoined(int uid, int elapsed) {
    }

    public void onUserOffline(int uid, int reason) {
    }

    public void onRemoteVideoStateChanged(int uid, int state, int reason, int elapsed) {
    }
}
