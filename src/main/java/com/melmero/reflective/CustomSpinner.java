package com.melmero.reflective;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * The privacy spinner of a ray: its dropdown opens only once the ray it edits has been given with
 * setRay, and not while a privacy change is being saved (showProgress), during which the spinner
 * is dimmed.
 */
public class CustomSpinner extends AppCompatSpinner {
    private Ray mRay;
    private boolean mInProgress;

    public CustomSpinner(Context context) {
        super(context);
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRay(Ray ray) {
        mRay = ray;
    }

    public void showProgress(boolean show) {
        mInProgress = show;
        setAlpha(show ? 0.5f : 1f);
    }

    @Override
    public boolean performClick() {
        if (mRay == null || mInProgress) {
            return true;
        }
        return super.performClick();
    }
}
