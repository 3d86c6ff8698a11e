/*
 * Draws the loader drawable stretched over the whole view and pulses its opacity while the view is
 * visible. The animation is started or cleared whenever visibility changes.
 */
package com.melmero.reflective;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

/**
 * Every constructor runs init, so the drawable and animation exist before the first draw.
 */
public class LoaderView extends View
{
    private Drawable        mDrawable;
    private AlphaAnimation  mAnimation;

    public LoaderView( Context context )
    {
        super( context );
        init( context );
    }

    public LoaderView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        init( context );
    }

    public LoaderView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
        init( context );
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public LoaderView( Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes )
    {
        super( context, attrs, defStyleAttr, defStyleRes );
        init( context );
    }

    private void init( Context context )
    {
        mDrawable  = ContextCompat.getDrawable( context, R.drawable.loader );
        mAnimation = new AlphaAnimation( 0.0F, 1.0F );

        mAnimation.setDuration( 700L );
        mAnimation.setRepeatCount( Animation.INFINITE );
        // Repeats forever and reverses direction, so it fades in over 700 ms, then out over 700
        // ms.
        mAnimation.setRepeatMode( Animation.REVERSE );

        // Runs at construction, so a view that is visible from the start begins pulsing
        // immediately.
        updateAnimation();
    }

    private void updateAnimation()
    {
        if ( getVisibility() == View.VISIBLE )
            startAnimation( mAnimation );
        else
            clearAnimation();
    }

    @Override
    public void setVisibility( int visibility )
    {
        super.setVisibility( visibility );
        // Keeps the animation in step with visibility, so hidden loaders don't keep animating.
        updateAnimation();
    }

    @Override
    protected void onSizeChanged( int w, int h, int oldw, int oldh )
    {
        super.onSizeChanged( w, h, oldw, oldh );
        // Until the first size change the drawable has empty bounds and draws nothing.
        mDrawable.setBounds( 0, 0, w, h );
    }

    @Override
    protected void onDraw( Canvas canvas )
    {
        super.onDraw( canvas );
        mDrawable.draw( canvas );
    }
}
