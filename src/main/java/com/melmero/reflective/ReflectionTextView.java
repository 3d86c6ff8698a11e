/*
 * A text view for reflection text that passes plain taps up to its ancestors, can copy its text on
 * long press, and can move its background onto a tagged ancestor. A relaying click listener is
 * installed at construction and reinstalled whenever a null listener is set. apply styles the text
 * from a style id and mode, then sets the text.
 */
package com.melmero.reflective;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.RecyclerView;

public class ReflectionTextView extends CustomTextView
{
    private String mBackgroundViewTag;

    public ReflectionTextView(Context context)
    {
        super(context);
        init();
    }

    public ReflectionTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public ReflectionTextView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        setDefaultOnClickListener();
    }

    @Override
    public void setOnClickListener(OnClickListener l)
    {
        super.setOnClickListener(l);

        // Clearing the listener brings back the relaying one instead of leaving clicks unhandled.
        // The recursive call passes a non-null listener, so it ends after one step.
        if (l == null) {
            setDefaultOnClickListener();
        }
    }

    private void setDefaultOnClickListener()
    {
        setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Walks up the parents and calls performClick on each View until one reports a
                // handled click. The walk stops once it reaches a RecyclerView, after trying it,
                // so the tap does not spread beyond the list.
                ViewParent viewParent = getParent();
                while (viewParent != null) {
                    if (viewParent instanceof View && ((View) viewParent).performClick()) {
                        break;
                    }

                    if (viewParent instanceof RecyclerView) {
                        break;
                    }
                    viewParent = viewParent.getParent();
                }
            }
        });
    }

    public void setCopyByLongClick(boolean copyByLongClick)
    {
        if (copyByLongClick) {
            setOnLongClickListener(new OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Returns true even for empty text, which consumes the long press without
                    // copying or showing a toast.
                    String text = getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        Utils.copyToClipboard(text);
                        Utils.showToast(getContext().getString(R.string.text_text_copied));
                    }
                    return true;
                }
            });
        } else {
            setOnLongClickListener(null);
        }
    }

    public void setBackgroundViewTag(String backgroundViewTag)
    {
        mBackgroundViewTag = backgroundViewTag;
    }

    @Override
    public void setBackground(Drawable background)
    {
        // With a tag set, the background goes to the nearest ancestor whose String tag equals it.
        // If no ancestor matches, the background is dropped and this view's own background is left
        // unchanged.
        if (!TextUtils.isEmpty(mBackgroundViewTag)) {
            ViewParent viewParent = getParent();
            View view = null;
            while (viewParent != null) {
                if (viewParent instanceof View) {
                    View tmp = (View) viewParent;
                    if (tmp.getTag() != null && tmp.getTag() instanceof String
                            && TextUtils.equals((String) tmp.getTag(), mBackgroundViewTag)) {
                        view = tmp;
                        break;
                    }
                }
                viewParent = viewParent.getParent();
            }
            if (view != null) {
                view.setBackground(background);
            }
        } else {
            super.setBackground(background);
        }
    }

    public void apply(String description, int styleId, int mode)
    {
        // An unknown style id skips styling, but the text is set regardless.
        TextStyle style = TextStyleList.get(styleId);
        if (style != null) {
            style.apply(this, mode);
        }
        setText(description);
    }
}
