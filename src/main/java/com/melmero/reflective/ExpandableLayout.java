/*
 * Collapsible LinearLayout that needs child views with ids expand_button and content_layout.
 * Clicking the button or the layout toggles it with a 300 ms animation that rotates the button
 * between 0 and 180 degrees. The same animation fades the content between alpha 0.5 and 1 and
 * changes its height between 0 and its measured height. setExpanded applies a state at once with
 * no animation and no listener call. While mAnimating is true, onInterceptTouchEvent takes every
 * touch away from the children. The listener hears only of changes finished by an animation.
 */
package com.melmero.reflective;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class ExpandableLayout extends LinearLayout implements View.OnClickListener {
    private static final float START_ALPHA = 0.5f;

    private static final int ANIMATION_DURATION = 300;

    private View mContentLayout;
    private ImageButton mButton;
    /**
     * Holds the target state, which is flipped at the start of a toggle rather than at its end.
     */
    private boolean mExpanded;
    private boolean mAnimating;
    private OnExpandStateChangeListener mListener;

    public interface OnExpandStateChangeListener {
        void onExpandStateChanged(boolean expanded);
    }

    public ExpandableLayout(Context context) {
        super(context);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ExpandableLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setExpanded(boolean expanded) {
        // Returns early only if an animation is already heading to the requested state. Otherwise
        // any running animation is cleared and the state is applied at once.
        if (mAnimating && mExpanded == expanded) {
            return;
        }

        clearAnimation();

        mExpanded = expanded;
        mButton.setRotation(expanded ? 180 : 0);
        mContentLayout.setAlpha(1.0f);
        mContentLayout.setVisibility(expanded ? VISIBLE : GONE);

        ViewGroup.LayoutParams params = mContentLayout.getLayoutParams();
            // Restores the natural height after animation frames have set fixed pixel heights.
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mContentLayout.requestLayout();
    }

    public void setOnExpandStateChangeListener(OnExpandStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Both views must be among the inflated children, because later calls use them without
        // null checks.
        mButton = findViewById(R.id.expand_button);
        mContentLayout = findViewById(R.id.content_layout);

        mButton.setOnClickListener(this);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        mExpanded = !mExpanded;
        mAnimating = true;

        // The content stays visible in both directions, so it can be measured and drawn while it
        // shrinks. After collapsing it remains visible with height 0.
        mContentLayout.setVisibility(View.VISIBLE);
        float startAngle, endAngle, startAlpha, endAlpha;
        final int startHeight, endHeight;

        if (mExpanded) {
            // v is the clicked view, either the button or this layout. Its layout params must be
            // LinearLayout.LayoutParams for this cast, and its margins are subtracted from the
            // available width.
            final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            int width = getWidth() - lp.leftMargin - lp.rightMargin;

            // An AT_MOST width with an UNSPECIFIED height measures the full natural height of the
            // content.
            mContentLayout.measure(
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            startAngle = 0;
            endAngle = 180;
            startAlpha = START_ALPHA;
            endAlpha = 1.0f;
            startHeight = 0;
            endHeight = mContentLayout.getMeasuredHeight();

            ViewGroup.LayoutParams params = mContentLayout.getLayoutParams();
                // Starting from height 0 keeps the content from flashing at full size on the first
                // frame.
                params.height = 0;

        } else {

            // Collapsing starts from the last measured height, not from a new measurement.
            final int h = mContentLayout.getMeasuredHeight();
            startAngle = 180;
            endAngle = 0;
            startHeight = h;
            endHeight = 0;
            startAlpha = 1.0f;
            endAlpha = START_ALPHA;
        }
        Animation animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                mButton.setRotation(startAngle + (endAngle - startAngle) * interpolatedTime);
                mContentLayout.setAlpha(startAlpha + (endAlpha - startAlpha) * interpolatedTime);

                ViewGroup.LayoutParams params = mContentLayout.getLayoutParams();
                    // Example: with endHeight 400 and interpolatedTime 0.25, the height is 0 + 400
                    // × 0.25 = 100 px.
                    params.height = (int)(startHeight +
                            (endHeight - startHeight) * interpolatedTime);
                mContentLayout.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        animation.setDuration(ANIMATION_DURATION);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                clearAnimation();
                setHasTransientState(false);
                mAnimating = false;

                if (mListener != null) {
                    mListener.onExpandStateChanged(mExpanded);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        clearAnimation();
        // Transient state is kept until onAnimationEnd so the view is not recycled or discarded in
        // the middle of the animation.
        setHasTransientState(true);
        startAnimation(animation);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return mAnimating;
    }
}
