package com.melmero.reflective;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.widget.ImageView;

/**
 * BitmapDrawable that fades in from transparent to opaque over 200 ms, measured from when it was
 * constructed. setBitmap installs one on an ImageView, ignoring null or recycled bitmaps.
 */
public class FadingDrawable extends BitmapDrawable {
    private static final float FADE_DURATION = 200.0f;
    private long mStartTimeMillis;
    private boolean mAnimating;

    FadingDrawable(Context context, Bitmap bitmap) {
        super(context.getResources(), bitmap);

        mAnimating = true;
        mStartTimeMillis = SystemClock.uptimeMillis();
    }

    public static void setBitmap(ImageView v, Context context, Bitmap b) {
        if (b != null && !b.isRecycled()) {
            v.setImageDrawable(new FadingDrawable(context, b));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (!mAnimating) {
            super.draw(canvas);
        } else {
            // Example: 50 ms after construction, f = 0.25, so the bitmap is drawn with alpha
            // (int)(255 × 0.25) = 63.
            float f = (SystemClock.uptimeMillis() - mStartTimeMillis) / FADE_DURATION;
            if (f >= 1) {
                mAnimating = false;
                super.draw(canvas);

            } else {
                super.setAlpha((int) (255 * f));
                super.draw(canvas);
                // Alpha is reset after each faded draw, so the drawable's stored alpha stays 255
                // between draws.
                super.setAlpha(255);
            }
        }
    }
}
