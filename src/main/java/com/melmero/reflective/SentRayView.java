/*
 * Draws an animated ray that travels from one point to another as a line of segments that grow
 * thicker toward the leading end. start runs a ValueAnimator whose value is split into three
 * phases: the ray grows out of the start point, slides along at a fixed length, then shrinks into
 * the end point. Each frame rebuilds the segment paths and widths through line, and onDraw strokes
 * them with one shared paint. When the animation ends the lists are cleared and the listener is
 * told.
 */
package com.melmero.reflective;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class SentRayView extends View {

    /**
     * onAnimationLastPart is called once per run, on the first frame of the sliding phase;
     * onAnimationEnd is called after the ray has been cleared.
     */
    public interface AnimationListener {
        void onAnimationLastPart();
        void onAnimationEnd();
    }

    /**
     * The ray is drawn as this many pieces, each with its own stroke width.
     */
    private static final int LINE_SEGMENTS = 10;
    /**
     * Fraction of the start-to-end distance that the ray covers at full length.
     */
    private static final float RAY_LENGTH = 0.7f;

    private Paint mPaint;
    /**
     * Parallel lists: mStrokes.get(i) is the width for mPaths.get(i), and line rebuilds both
     * together.
     */
    ArrayList<Path> mPaths = new ArrayList<>();
    ArrayList<Float> mStrokes = new ArrayList<>();

    private boolean mAnimationLastPartStarted ;
    private int mMinStroke;
    private int mMaxStroke;

    public SentRayView(Context context) {
        super(context);
        init();
    }

    public SentRayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SentRayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public SentRayView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // Software layer, because BlurMaskFilter is not applied under hardware acceleration.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mMinStroke = getResources().getDimensionPixelSize(R.dimen.sent_ray_stroke_min_width);
        mMaxStroke = getResources().getDimensionPixelSize(R.dimen.sent_ray_stroke_max_width);

        mPaint = new Paint();
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.sent_ray_stroke));
        mPaint.setStrokeWidth(mMaxStroke);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        // SOLID blur keeps the stroke opaque and adds a glow outside it, with a radius equal to
        // the maximum stroke width.
        mPaint.setMaskFilter(new BlurMaskFilter(mMaxStroke, BlurMaskFilter.Blur.SOLID));
    }

    public void start(final int startX, final int startY, final int endX, final int endY, final AnimationListener listener) {
        final int dx = endX - startX;
        final int dy = endY - startY;

        // A zero-length ray is skipped without animating or calling the listener.
        if (dx == 0 && dy == 0)
            return;

        // Reset so that the sliding-phase callback fires again on this run.
        mAnimationLastPartStarted = false;

        // The sign is kept: for dx = 100 the ray is 70 px long, and for dx = -100 it reaches 70 px
        // leftward.
        final float rayWidth = dx * RAY_LENGTH;
        final float rayHeight = dy * RAY_LENGTH;

        ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(Settings.getInt("MainScreen.sentRayAnimationDuration"));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float)animation.getAnimatedValue();

                float t;

                float x1;
                float y1;
                float x2;
                float y2;

                // The ray grows from the start, moves along, then shrinks into the end
                if (value < 0.41176468f) {
                    // In the first phase t goes from 0 to 1 while the tail stays at the start and
                    // the head moves out to the full ray length.
                    t = value / 0.41176468f;

                    x1 = startX;
                    y1 = startY;
                    x2 = startX + t * rayWidth;
                    y2 = startY + t * rayHeight;
                } else if (value >= 0.41176468f && value < 0.5882353f) {
                    // The divisor is the middle phase's width, so t again goes from 0 to 1. With
                    // dx = 100 the tail moves from startX to startX + 30 and the head from startX
                    // + 70 to startX + 100.
                    t = (value - 0.41176468f) / 0.17647064f;

                    x1 = startX + t * (dx - rayWidth);
                    y1 = startY + t * (dy - rayHeight);
                    x2 = x1 + rayWidth;
                    y2 = y1 + rayHeight;

                    // Several frames can land in this phase; the flag limits the callback to the
                    // first of them.
                    if (!mAnimationLastPartStarted) {
                        mAnimationLastPartStarted = true;

                        if (listener != null)
                            listener.onAnimationLastPart();
                    }
                } else {
                    // t runs from about 1 back to 0 as value nears 1, so the tail closes in on the
                    // end point while the head stays there.
                    t = (1f - value) / 0.41176468f;

                    x1 = endX - t * rayWidth;
                    y1 = endY - t * rayHeight;
                    x2 = endX;
                    y2 = endY;
                }

                line(x1, y1, x2, y2);

                invalidate();
            }
        });

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // With the paths cleared nothing is drawn once the ray has arrived.
                mPaths.clear();
                mStrokes.clear();
                invalidate();

                if (listener != null)
                    listener.onAnimationEnd();
            }
        });

        animator.start();
    }

    private void line(float x1, float y1, float x2, float y2) {
        mPaths.clear();
        mStrokes.clear();

        float dx = x2 - x1;
        float dy = y2 - y1;

        // Segment i covers the i-th tenth of the line from (x1, y1) to (x2, y2).
        for (int i = 0; i < LINE_SEGMENTS; i ++) {
            Path path = new Path();
            path.moveTo(x1 + i * dx / LINE_SEGMENTS, y1 + i * dy / LINE_SEGMENTS);
            path.lineTo(x1 + (i + 1) * dx / LINE_SEGMENTS, y1 + (i + 1) * dy / LINE_SEGMENTS);

            mPaths.add(path);
            // Widths rise linearly from mMinStroke at segment 0 to mMaxStroke at segment 9, the
            // head end; with 2 and 11 px each segment is 1 px thicker than the one before.
            mStrokes.add(mMinStroke + i * (mMaxStroke - mMinStroke) / (LINE_SEGMENTS - 1f));
        }

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for (int i = 0; i < mPaths.size(); i ++) {
            // The shared paint's width is set again before each segment, so each path is drawn
            // with its own width.
            mPaint.setStrokeWidth(mStrokes.get(i));
            canvas.drawPath(mPaths.get(i), mPaint);
        }
    }
}
