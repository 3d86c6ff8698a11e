package com.melmero.reflective;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of a step-by-step wizard: pages change only through setCurrentItem (the wizard's next
 * and back actions), never by swiping.
 */
public class WizardPager extends ViewPager {
    public WizardPager(Context context) {
        super(context);
    }

    public WizardPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }
}
