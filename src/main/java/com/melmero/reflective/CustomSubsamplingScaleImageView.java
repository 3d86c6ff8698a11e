package com.melmero.reflective;

import android.content.Context;
import android.util.AttributeSet;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

/**
 * The zoomable full-size photo of a reflection page.
 */
public class CustomSubsamplingScaleImageView extends SubsamplingScaleImageView {
    public CustomSubsamplingScaleImageView(Context context) {
        super(context);
    }

    public CustomSubsamplingScaleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
