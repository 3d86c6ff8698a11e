package com.melmero.reflective;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * The bar a screen shows while a voice or video call is going on (VoIPService running), naming
 * the call; its owner opens the call screen when it is tapped. Between start() and stop() it
 * follows the service's VOIP_STATE_CHANGED broadcasts; it is hidden when there is no call.
 */
public class CallLayoutView extends FrameLayout {
    private TextView mTextView;
    private boolean mStarted;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public CallLayoutView(Context context) {
        super(context);
        init(context);
    }

    public CallLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        if (getBackground() == null) {
            setBackgroundColor(ContextCompat.getColor(context, R.color.colorAccent));
        }
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());
        mTextView = new TextView(context);
        mTextView.setTextColor(Color.WHITE);
        mTextView.setGravity(Gravity.CENTER);
        mTextView.setPadding(padding, padding, padding, padding);
        addView(mTextView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setVisibility(GONE);
    }

    public void start() {
        if (!mStarted) {
            mStarted = true;
            LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver,
                    new IntentFilter("com.melmero.reflective.VOIP_STATE_CHANGED"));
        }
        refresh();
    }

    public void stop() {
        if (mStarted) {
            mStarted = false;
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        }
    }

    private void refresh() {
        VoIPService service = VoIPService.getSharedInstance();
        if (service != null) {
            Context context = getContext();
            mTextView.setText(context.getString(service.isVideo() ? R.string.text_video_call : R.string.text_voice_call,
                    context.getString(R.string.app_name)));
        }
        setVisibility(service != null ? VISIBLE : GONE);
    }
}
