// Plain stand-in for Agora RTC (io.agora.rtc2): no media, Agora's media servers are not here.
package io.agora.rtc2.video;

import android.view.View;

// The view a user's video would be drawn into.
public class VideoCanvas {
    public static final int RENDER_MODE_HIDDEN = 1;

    public View view;
    public int renderMode;
    public int uid;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
