/*
 * A checked text view that works like a checkbox: a click toggles it, its text is centred
 * vertically, and its ripple background and multiple-choice check mark come from the current
 * theme.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SoundEffectConstants;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckedTextView;
import androidx.appcompat.widget.TintTypedArray;

public class CustomCheckBox extends AppCompatCheckedTextView
{
    @Override
    public boolean performClick()
    {
        // Toggling before super.performClick lets click listeners read the new checked state.
        toggle();

        final boolean handled = super.performClick();

        if (!handled)
        {
            // The click sound is played here only when no OnClickListener handled the click,
            // because View.performClick already plays it for a handled click.
            playSoundEffect(SoundEffectConstants.CLICK);
        }

        return handled;
    }

    public CustomCheckBox(Context context)
    {
        this(context, null);
    }

    public CustomCheckBox(Context context, @Nullable AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CustomCheckBox(Context context, @Nullable AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);

        // Keeps any horizontal gravity from attributes but replaces the vertical part with centre.
        setGravity((getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL);
        setClickable(true);

        TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.selectableItemBackground });
        setBackground(a.getDrawable(0));
        a.recycle();

        TintTypedArray ta = TintTypedArray.obtainStyledAttributes(context, null,
            new int[] { android.R.attr.listChoiceIndicatorMultiple });
        setCheckMarkDrawable(ta.getDrawable(0));
        ta.recycle();
    }
}
