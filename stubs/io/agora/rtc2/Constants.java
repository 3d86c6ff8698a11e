// Plain stand-in for Agora RTC (io.agora.rtc2): no media, Agora's media servers are not here.
package io.agora.rtc2;

public class Constants {
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;

    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CLIENT_ROLE_AUDIENCE = 2;

    public static final int USER_OFFLINE_QUIT = 0;
    public static final int USER_OFFLINE_DROPPED = 1;

    public static final int REMOTE_VIDEO_STATE_STOPPED = 0;
    public static final int REMOTE_VIDEO_STATE_STARTING = 1;
    public static final int REMOTE_VIDEO_STATE_DECODING = 2;
    public static final int REMOTE_VIDEO_STATE_FROZEN = 3;
    public static final int REMOTE_VIDEO_STATE_FAILED = 4;

    public static final int REMOTE_VIDEO_STATE_REASON_REMOTE_MUTED = 5;
    public static final int REMOTE_VIDEO_STATE_REASON_REMOTE_UNMUTED = 6;
}
