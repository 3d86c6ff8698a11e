package com.melmero.reflective;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.cardview.widget.CardView;

/**
 * A CardView that is never measured wider than the width given to setMaxWidth (no bound before).
 */
public class BoundedCardView extends CardView {
    private int mMaxWidth;

    public BoundedCardView(Context context) {
        super(context);
    }

    public BoundedCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMaxWidth(int maxWidth) {
        mMaxWidth = maxWidth;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int mode = View.MeasureSpec.getMode(widthMeasureSpec);
        if (mMaxWidth > 0 && (mode == View.MeasureSpec.UNSPECIFIED || View.MeasureSpec.getSize(widthMeasureSpec) > mMaxWidth)) {
            widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(mMaxWidth,
                    mode == View.MeasureSpec.EXACTLY ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
