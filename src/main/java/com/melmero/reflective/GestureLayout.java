/*
 * Watches touches passing through a FrameLayout and reports drags and flings to an
 * OnGestureListener. Events are fed to a GestureDetector from onInterceptTouchEvent and never
 * intercepted, so children still receive every touch. The listener is optional and can be set or
 * replaced at any time.
 */
package com.melmero.reflective;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class GestureLayout extends FrameLayout {

    private GestureDetector mGestureDetector;
    private OnGestureListener mListener;

    public interface OnGestureListener {
        void onDrag();
        void onFling();
    }

    public GestureLayout(Context context) {
        super(context);
        init(context);
    }

    public GestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GestureLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public GestureLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    public void setOnGestureListener(OnGestureListener listener) {
        mListener = listener;
    }

    /**
     * All four constructors end here, so the detector exists before any touch arrives.
     */
    private void init(Context context) {
        GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                // onScroll fires on each movement step of a drag, so onDrag can be called many
                // times per gesture.
                if (mListener != null)
                    mListener.onDrag();
                // The detector's return value is ignored by onInterceptTouchEvent, so these false
                // results don't affect touch handling.
                return false;
            }

            @Override
            public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent1, float v, float v1) {
                if (mListener != null)
                    mListener.onFling();
                return false;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {
            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                return false;
            }
        };
        mGestureDetector = new GestureDetector(context, gestureListener);
    }

    /**
     * This only sees events routed through interception, so once a child calls
     * requestDisallowInterceptTouchEvent, further moves of that gesture don't reach the detector.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Only observe gestures; never steal touches from children
        mGestureDetector.onTouchEvent(motionEvent);
        return false;
    }
}
