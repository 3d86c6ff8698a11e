/*
 * Wraps child views so taps and long presses anywhere inside reach one OnEventListener, and paints
 * a tinted foreground while selected. Every touch is fed to a GestureDetector in
 * dispatchTouchEvent before normal dispatch, so gestures are seen even when a child consumes them.
 * When the listener asks, the layout intercepts touches and its children stop receiving them.
 */
package com.melmero.reflective;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

public class SelectionLayout extends FrameLayout {

    /**
     * onShouldInterceptClicks is asked on each intercept check; returning true keeps touch events
     * away from the children.
     */
    public interface OnEventListener {
        void onClick();
        void onLongClick();
        boolean onShouldInterceptClicks();
    }

    private GestureDetector mGestureDetector;
    private OnEventListener mListener;

    public SelectionLayout(Context context) {
        super(context);
        init(context);
    }

    public SelectionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SelectionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public SelectionLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        // dispatchTouchEvent ignores what the detector returns, so the false returns below matter
        // only inside the detector.
        mGestureDetector = new GestureDetector(context, new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (mListener != null)
                    mListener.onClick();
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mListener != null)
                    mListener.onLongClick();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    public void setOnEventListener(OnEventListener listener) {
        mListener = listener;
    }

    @Override
    public void setSelected(boolean isSelected) {
        // Replaces the foreground drawable on each call; deselecting sets a transparent drawable
        // rather than removing it.
        setForeground(new ColorDrawable(isSelected ? ContextCompat.getColor(getContext(), R.color.chat_selected) : Color.TRANSPARENT));
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Runs before super, so the listener sees gestures whichever child handles the event.
        mGestureDetector.onTouchEvent(ev);

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Reads as (listener set and it wants interception) or FrameLayout's default; with no
        // listener only the default applies.
        return mListener != null && mListener.onShouldInterceptClicks() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claiming ACTION_DOWN makes this layout the touch target when no child takes the touch.
        // Later events of the gesture then still come through dispatchTouchEvent to the detector.
        return (event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN;
    }
}
