/*
 * Frame layout that measures itself square by passing one measure spec for both dimensions: the
 * width spec by default, or the height spec when the first SquareLayout styleable attribute is
 * true.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareLayout extends FrameLayout
{
    private boolean mByHeight;

    /**
     * Without attributes init is not called, so the layout follows the width.
     */
    public SquareLayout(Context context)
    {
        super(context);
    }

    public SquareLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public SquareLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
    {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        if (attrs != null)
        {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareLayout, 0, 0);
            // Index 0 is the first SquareLayout styleable attribute; it defaults to false.
            mByHeight = a.getBoolean(0, false);
            // The TypedArray must be recycled once read.
            a.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Example: following width with a width spec of exactly 300px and a height spec of 500px
        // measures as 300 by 300.
        super.onMeasure(mByHeight ? heightMeasureSpec : widthMeasureSpec,
                mByHeight ? heightMeasureSpec : widthMeasureSpec);
    }
}
