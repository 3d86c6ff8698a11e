// Stand-in for maps-utils' IconGenerator: draws its content view on a plain white rounded box into a Bitmap for a marker icon.
package com.google.maps.android.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class IconGenerator {
    private final Context mContext;
    private View mContentView;

    public IconGenerator(Context context) {
        mContext = context;
    }

    public void setContentView(View contentView) {
        mContentView = contentView;
    }

    public Bitmap makeIcon() {
        int padding = Math.round(6 * mContext.getResources().getDisplayMetrics().density);
        int width = 0;
        int height = 0;
        if (mContentView != null) {
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mContentView.measure(unspecified, unspecified);
            width = mContentView.getMeasuredWidth();
            height = mContentView.getMeasuredHeight();
            mContentView.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width + 2 * padding, height + 2 * padding, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), padding, padding, paint);
        if (mContentView != null) {
            canvas.translate(padding, padding);
            mContentView.draw(canvas);
        }
        return bitmap;
    }
}
