/*
 * Draws a circular progress badge: a translucent disc, a spinning white arc that grows and
 * shrinks, the progress value as a percentage in the centre, and, for the download, upload and
 * encode states, a small animated icon in the bottom-right corner. setSizeInternal turns the size
 * constants into pixels, setStateInternal pre-renders the state icon into a bitmap shader, and
 * onDraw reads the fields that the animators write. Only the rotation animator calls invalidate,
 * so its updates drive every redraw, including the arc and icon motion. updateAnimators runs the
 * animators only while the view is attached and VISIBLE, and onDetachedFromWindow cancels them
 * all.
 */
package com.melmero.reflective;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.animation.PathInterpolatorCompat;

/**
 * 操作进度环形显示
 */
public class ProgressView extends View {
    // 尺寸
    private static final int SIZE_NORMAL_DP = 48;
    private static final int SIZE_SMALL_DP = 32;
    // 环形边线宽度
    private static final float STROKE_WIDTH_NORMAL_DP = 4f;
    private static final float STROKE_WIDTH_SMALL_DP = 2.6f;
    // 状态图标尺寸
    private static final int ICON_SIZE_NORMAL_DP = 16;
    private static final int ICON_SIZE_SMALL_DP = 12;
    // 文字尺寸
    private static final int TEXT_SIZE_NORMAL_SP = 12;
    private static final int TEXT_SIZE_SMALL_SP = 8;
    // 留空
    private static final int PADDING_NORMAL_DP = 6;
    private static final int PADDING_SMALL_DP = 4;

    // 用于测量 xml 值的数字定义
    public static final int SIZE_NORMAL = 0;
    public static final int SIZE_SMALL = 1;
    public static final int STATE_ENQUEUE = 0;
    public static final int STATE_DOWNLOAD = 1;
    public static final int STATE_UPLOAD = 2;
    public static final int STATE_ENCODE = 3;

    // 设定
    private DisplayMetrics mDisplayMetrics; // 用于转换 dp
    private int mSize; // 0：普通；1：小号
    private int mIconSize; // 状态图标尺寸 px
    private int mPadding; // 留空 px

    // 画笔
    private Paint mTranslucentPaint = new Paint(); // 背景色
    private Paint mRingPaint = new Paint(); // 环形图
    private Paint mTextPaint = new Paint(); // 进度文字
    private Paint mStatePaint = new Paint(); // 状态图案
    
    /**
     * updateAnimators starts and cancels this set as a whole; its three children share one 1333 ms
     * cycle.
     */
    private AnimatorSet mRingAnimatorSet = new AnimatorSet(); // 环形边线动画
    private ValueAnimator mRotateAnimator = new ValueAnimator(); // 旋转动画
    private ValueAnimator mStateAnimator = new ValueAnimator(); // 状态图案动画

    // 属性
    private float mTrimPathStart;
    private float mTrimPathEnd;
    private float mTrimPathOffset;
    private float mRotation;
    private Rect mTextBounds = new Rect(); // 文字尺寸

    // 状态图标
    private Drawable mStateDrawable;
    private BitmapShader mStateShader;
    private float mStateAnimatorValue; // 状态图案动画属性
    private int mState; // 0：待下载；1：下载中；2：上传中；3：编码中
    private int mDrawableSize; // 图标固有大小（宽=高）
    private RectF mSrcRect = new RectF(); // 用于计算状态图案移动距离
    private RectF mDstRect = new RectF(); // 用于计算状态图案移动距离
    private Matrix mMatrix = new Matrix();

    /**
     * The progress value is stored as given, with no clamping, so 150 is drawn as "150%".
     */
    private int mValue; // 处理进度
    private int mViewSize; // View 宽（=高）
    private RectF mRingRect = new RectF(); // 环形边线所在矩形
    private static final Path PATH_TRIM_PATH_START = new Path();
    private static final Interpolator INTERPOLATOR_TRIM_PATH_START;
    private static final Path PATH_TRIM_PATH_END;
    private static final Interpolator INTERPOLATOR_TRIM_PATH_END;
    private static final Interpolator INTERPOLATOR_LINEAR;
    static {
        // The start curve holds 0 for the first half of the cycle and then rises to 1, while the
        // end curve rises in the first half and holds 1 in the second. The arc therefore lengthens
        // while only its head moves, then shortens as its tail catches up. After scaling to 0.75,
        // fraction 0.5 gives start 0 and end 0.75, a 270° sweep; fraction 1.0 gives both 0.75, a
        // zero sweep.
        PATH_TRIM_PATH_START.lineTo(0.5f, 0f);
        PATH_TRIM_PATH_START.cubicTo(0.7f, 0f, 0.6f, 1f, 1f, 1f);
        INTERPOLATOR_TRIM_PATH_START = PathInterpolatorCompat.create(PATH_TRIM_PATH_START);

        PATH_TRIM_PATH_END = new Path();
        PATH_TRIM_PATH_END.cubicTo(0.2f, 0f, 0.1f, 1.0f, 0.5f, 1.0f);
        PATH_TRIM_PATH_END.lineTo(1.0f, 1.0f);
        INTERPOLATOR_TRIM_PATH_END = PathInterpolatorCompat.create(PATH_TRIM_PATH_END);

        INTERPOLATOR_LINEAR = new LinearInterpolator();
    }
    
    public ProgressView(Context context) {
        super(context);
        init(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public ProgressView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Every constructor runs this after the superclass constructor. It must use setSizeInternal
     * and setStateInternal rather than the public setters, because those return early when the new
     * value equals the field. Both fields start at 0, so setSize(SIZE_NORMAL) or
     * setState(STATE_ENQUEUE) would skip computing the pixel sizes and text bounds.
     */
    private void init(Context context, AttributeSet attrs) {
        mDisplayMetrics = context.getResources().getDisplayMetrics();

        mTranslucentPaint.setAntiAlias(true);
        mTranslucentPaint.setColor(ContextCompat.getColor(context, R.color.translucent));

        mRingPaint.setAntiAlias(true);
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeCap(Paint.Cap.SQUARE);
        mRingPaint.setStrokeJoin(Paint.Join.MITER);

        mTextPaint.setAntiAlias(true);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        mStatePaint.setAntiAlias(true);
        // DST_OVER puts the white filter colour beneath the shader's pixels, so transparent parts
        // of the pre-rendered icon come out white and the black-tinted glyph stays on top.
        mStatePaint.setColorFilter(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.DST_OVER));

        // 初始化动画
        ValueAnimator animator;
        animator = new ValueAnimator();
        animator.setInterpolator(INTERPOLATOR_TRIM_PATH_START);
        animator.setFloatValues(0f, 0.75f);
        animator.setDuration(1333L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                mTrimPathStart = (float) animation.getAnimatedValue();
            }
        });
        ValueAnimator animator2 = new ValueAnimator();
        animator2.setInterpolator(INTERPOLATOR_TRIM_PATH_END);
        animator2.setFloatValues(0f, 0.75f);
        animator2.setDuration(1333L);
        animator2.setRepeatCount(ValueAnimator.INFINITE);
        animator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                mTrimPathEnd = (float) animation.getAnimatedValue();
            }
        });
        ValueAnimator animator3 = new ValueAnimator();
        animator3.setInterpolator(INTERPOLATOR_LINEAR);
        animator3.setFloatValues(0f, 0.25f);
        animator3.setDuration(1333L);
        animator3.setRepeatCount(ValueAnimator.INFINITE);
        animator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                mTrimPathOffset = (float) animation.getAnimatedValue();
            }
        });
        mRingAnimatorSet.playTogether(animator, animator2, animator3);

        mRotateAnimator.setInterpolator(INTERPOLATOR_LINEAR);
        // The canvas makes two full turns over 6665 ms, exactly five 1333 ms ring cycles, and this
        // rotation adds to the arc's own moving start angle.
        mRotateAnimator.setFloatValues(0f, 720f);
        mRotateAnimator.setDuration(6665L);
        mRotateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mRotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                mRotation = (float) animation.getAnimatedValue();
                // This is the only invalidate among the animators; without it the arc and the
                // state icon would freeze as well.
                invalidate();
            }
        });

        mStateAnimator.setInterpolator(INTERPOLATOR_LINEAR);
        mStateAnimator.setFloatValues(0f, 1f);
        mStateAnimator.setDuration(1000L);
        mStateAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mStateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                mStateAnimatorValue = (float) animation.getAnimatedValue();
            }
        });

        // The size comes from the styled attribute and falls back to SIZE_NORMAL when there is no
        // AttributeSet or the attribute is unset.
        int size = SIZE_NORMAL;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressView);
            size = a.getInt(0, size);
            a.recycle();
        }

        // 初始化设定及状态
        setSizeInternal(size);
        setStateInternal(STATE_ENQUEUE);
        // The view is not attached yet, so this call cancels everything; onAttachedToWindow starts
        // the animators later.
        updateAnimators();
    }

    public int getSize() {
        return mSize;
    }

    /**
     * 设定控件尺寸，0：普通；1：小号，默认为普通
     * @param size 尺寸
     */
    public void setSize(int size) {
        if (mSize != size) {
            setSizeInternal(size);
            requestLayout(); // 尺寸已变更，所以要重新布局
            invalidate();
        }
    }

    /**
     * Recomputes every size-dependent pixel value from the constants. For example, at density 2,
     * SIZE_SMALL gives a 2.6 dp stroke of 5.2 px, a 12 dp icon of 24 px and a 4 dp padding of 8
     * px; the int casts truncate.
     */
    private void setSizeInternal(int size) {
        mSize = size;

        mTextPaint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                (mSize == SIZE_SMALL) ? TEXT_SIZE_SMALL_SP : TEXT_SIZE_NORMAL_SP,
                mDisplayMetrics));
        mRingPaint.setStrokeWidth(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (mSize == SIZE_SMALL) ? STROKE_WIDTH_SMALL_DP : STROKE_WIDTH_NORMAL_DP,
                mDisplayMetrics));

        mIconSize = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (mSize == SIZE_SMALL) ? ICON_SIZE_SMALL_DP : ICON_SIZE_NORMAL_DP,
                mDisplayMetrics);

        mPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                (mSize == SIZE_SMALL) ? PADDING_SMALL_DP : PADDING_NORMAL_DP,
                mDisplayMetrics);

        // Measures the bounds of "100%" at the new text size. onDraw uses only their vertical
        // centre, so the baseline stays fixed as the digits change. exactCenterY is negative
        // because the bounds are relative to the baseline, so half minus exactCenterY moves the
        // baseline down: bounds from −20 to 0 put it 10 px below the centre.
        mTextPaint.getTextBounds("100%", 0, 4, mTextBounds);
    }

    public int getState() {
        return mState;
    }

    /**
     * 设定状态，可选值：STATE_ENQUEUE, STATE_DOWNLOAD, STATE_UPLOAD, STATE_ENCODE
     * @param state 状态值
     */
    public void setState(int state) {
        if (mState != state) {
            setStateInternal(state);
            invalidate();
        }
    }

    /**
     * Maps the state to an icon, or clears it for STATE_ENQUEUE and unknown values, then
     * re-evaluates the animators because mStateAnimator runs only while an icon exists. Clearing
     * the icon leaves mStateShader as it was, and onDraw checks mStateDrawable as well.
     */
    private void setStateInternal(int state) {
        mState = state;

        int resId = 0;
        if (mState == STATE_DOWNLOAD) {
            resId = R.drawable.ic_downloading;
        } else if (mState == STATE_UPLOAD) {
            resId = R.drawable.ic_uploading;
        } else if (mState == STATE_ENCODE) {
            resId = R.drawable.ic_encoding;
        }
        if (resId == 0) {
            mStateDrawable = null;
        } else {
            mStateDrawable = ContextCompat.getDrawable(getContext(), resId);
            // The bitmap is a square whose side is the smaller intrinsic dimension, so the
            // drawable must report a positive intrinsic width and height or createBitmap throws.
            mDrawableSize = Math.min(
                    mStateDrawable.getIntrinsicWidth(), mStateDrawable.getIntrinsicHeight());
            Bitmap bitmap = Bitmap.createBitmap(mDrawableSize, mDrawableSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // SRC_ATOP keeps the drawable's alpha but makes each opaque pixel black, giving a
            // black glyph on a transparent background.
            mStateDrawable.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP);
            mStateDrawable.setBounds(0, 0, mDrawableSize, mDrawableSize);
            mStateDrawable.draw(canvas);
            // CLAMP repeats the bitmap's edge pixels wherever the animated matrix moves the glyph
            // away from the drawn circle.
            mStateShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            mStatePaint.setShader(mStateShader);
        }
        updateAnimators();
    }

    public int getValue() {
        return mValue;
    }

    /**
     * 设定进度 0 - 100
     * @param value 进度值
     */
    public void setValue(int value) {
        if (mValue != value) {
            mValue = value;
            invalidate();
        }
    }

    /**
     * Overridden so that showing or hiding the view also starts or stops the animators.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updateAnimators();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimators();
    }

    @Override
    protected void onDetachedFromWindow() {
        mRingAnimatorSet.cancel();
        mRotateAnimator.cancel();
        mStateAnimator.cancel();
        super.onDetachedFromWindow();
    }

    private void updateAnimators() {
        // A detached view counts as GONE, so the animators run only while the view is attached and
        // VISIBLE; INVISIBLE stops them just as GONE does.
        int visibility = ViewCompat.isAttachedToWindow(this) ? getVisibility() : GONE;
        if (visibility == VISIBLE) {
            // The isStarted checks stop repeated calls, such as several setVisibility(VISIBLE)
            // calls, from calling start on animators that are already running.
            if (!mRingAnimatorSet.isStarted()) {
                mRingAnimatorSet.start();
            }
            if (!mRotateAnimator.isStarted()) {
                mRotateAnimator.start();
            }
        } else {
            mRingAnimatorSet.cancel();
            mRotateAnimator.cancel();
        }
        // The icon animator also needs an icon, so switching to STATE_ENQUEUE stops it.
        if (visibility == VISIBLE && mStateDrawable != null) {
            if (!mStateAnimator.isStarted()) {
                mStateAnimator.start();
            }
        } else {
            mStateAnimator.cancel();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view asks for 48 dp, or 32 dp when small, in both directions. resolveSizeAndState
        // lets EXACTLY specs override this and AT_MOST specs cap it: 96 px at density 2 inside an
        // AT_MOST of 80 px becomes 80.
        int sizeDp = (mSize == SIZE_SMALL) ? SIZE_SMALL_DP : SIZE_NORMAL_DP;
        int sizePx = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, sizeDp, mDisplayMetrics);
        setMeasuredDimension(
                resolveSizeAndState(sizePx, widthMeasureSpec, 0),
                resolveSizeAndState(sizePx, heightMeasureSpec, 0));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Drawing uses the smaller side, so in a non-square view the badge sits in the top-left
        // square.
        mViewSize = Math.min(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn before the first size change, or when the view has zero size.
        if (mViewSize == 0) {
            return;
        }

        float half = mViewSize / 2f; // View 尺寸一半

        // 背景
        canvas.drawCircle(half, half, half, mTranslucentPaint);

        // 环形边线
        mRingRect.set(mPadding, mPadding, mViewSize - mPadding, mViewSize - mPadding);
        // The rotation applies only to the arc; restoreToCount keeps the text and icon upright.
        int saveCount = canvas.save();
        canvas.rotate(mRotation, half, half);
        // Subtracting 90° puts trim 0 at twelve o'clock. Mid-cycle, start 0, end 0.75 and offset
        // 0.125 give a start angle of 0.125 × 360 − 90 = −45° and a 270° clockwise sweep, before
        // the canvas rotation is added.
        canvas.drawArc(
                mRingRect,
                (mTrimPathOffset + mTrimPathStart) * 360f - 90f,
                (mTrimPathEnd - mTrimPathStart) * 360f,
                false,
                mRingPaint);
        canvas.restoreToCount(saveCount);

        // 进度文字
        canvas.drawText(Integer.toString(mValue) + "%", half, half - mTextBounds.exactCenterY(), mTextPaint);

        // 状态图案
        if (mStateDrawable != null && mStateShader != null) {
            // 将图标矩形定位到画布右下角
            mSrcRect.set(0, 0, mDrawableSize, mDrawableSize);
            // The target is a square of mIconSize in the bottom-right corner, and setRectToRect
            // scales the drawable-sized bitmap into it; a 48 px bitmap in a 32 px square is scaled
            // by 2/3.
            mDstRect.set(mViewSize - mIconSize, mViewSize - mIconSize, mViewSize, mViewSize);
            mMatrix.setRectToRect(mSrcRect, mDstRect, Matrix.ScaleToFit.CENTER);
            // 制作动画效果
            if (mState == STATE_DOWNLOAD) {
                // 下载中：从上向下移动
                mMatrix.preTranslate(
                        0,
                        (mStateAnimatorValue * 2f - 1f) * mDrawableSize);
            }
            else if (mState == STATE_UPLOAD) {
                // 上传中：从下往上移动
                mMatrix.preTranslate(
                        0,
                        (1f - mStateAnimatorValue * 2f) * mDrawableSize);
            }
            else if (mState == STATE_ENCODE) {
                // 编码中：旋转
                mMatrix.preRotate(
                        mStateAnimatorValue * 360f,
                        mDrawableSize / 2f,
                        mDrawableSize / 2f);
            }
            // The translation and rotation are pre-concatenated, so they act in bitmap pixels
            // before the scale. For download, the offset runs from −mDrawableSize at value 0,
            // through 0 at 0.5, to +mDrawableSize at 1, sliding the glyph through the circle once
            // per second. Upload runs the other way, and encode turns the glyph once per second
            // about its centre.
            mStateShader.setLocalMatrix(mMatrix);
            // Drawing a circle the size of the icon with the shader paint clips the square bitmap
            // to a round badge.
            float iconHalf = mIconSize / 2f;
            canvas.drawCircle(
                    mViewSize - iconHalf,
                    mViewSize - iconHalf,
                    iconHalf, mStatePaint);
        }
    }
}
