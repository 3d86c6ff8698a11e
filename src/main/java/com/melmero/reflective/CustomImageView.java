package com.melmero.reflective;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An ImageView that, given an aspect ratio (width / height) above 0, takes the height that ratio
 * gives its measured width, so the space of an image is kept before the image is loaded. A ratio
 * of 0 measures as a plain ImageView.
 */
public class CustomImageView extends AppCompatImageView {
    private double mAspectRatio;

    public CustomImageView(Context context) {
        super(context);
    }

    public CustomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspectRatio) {
        if (mAspectRatio != aspectRatio) {
            mAspectRatio = aspectRatio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mAspectRatio > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) Math.round(width / mAspectRatio));
        }
    }
}
