/*
 * Describes a visual preset for a TextView: text colour, a solid or two-colour gradient
 * background, text size, gravity, and bold or italic. The id-only constructor gives plain black
 * text on white at the default size. The colour constructors give white, bold, italic, centred,
 * medium text over the given background. apply() pushes all of this onto a view, with flag bits
 * that skip the font size or add vertical centring. getBackgroundDrawable() builds a fresh
 * drawable on each call, or returns null when there is no background.
 */
package com.melmero.reflective;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

public class TextStyle {

    public enum TextSize {
        DEFAULT,
        MEDIUM
    }

    public int id;

    public int textColor;
    public int backgroundColor;
    public int backgroundSecondColor;
    /**
     * The orientation is only used when backgroundSecondColor is non-transparent.
     */
    public GradientDrawable.Orientation gradientOrientation = GradientDrawable.Orientation.TOP_BOTTOM;
    public TextSize textSize = TextSize.DEFAULT;
    public int gravity = Gravity.LEFT | Gravity.START;
    public boolean bold;
    public boolean italic;

    public TextStyle(int id) {
        this.id = id;
        this.textColor = Color.BLACK;
        this.backgroundColor = Color.WHITE;
    }

    public TextStyle(int id, int backgroundColor) {
        // A second colour of 0 equals Color.TRANSPARENT, so getBackgroundDrawable produces a solid
        // fill instead of a gradient.
        this(id, backgroundColor, 0, GradientDrawable.Orientation.TOP_BOTTOM);
    }

    public TextStyle(int id, int backgroundColor, int backgroundSecondColor, GradientDrawable.Orientation gradientOrientation) {
        this.id = id;
        this.textColor = Color.WHITE;
        this.backgroundColor = backgroundColor;
        this.backgroundSecondColor = backgroundSecondColor;
        this.gradientOrientation = gradientOrientation;
        this.textSize = TextSize.MEDIUM;
        this.bold = true;
        this.italic = true;
        this.gravity = Gravity.CENTER_HORIZONTAL;
    }

    public void apply(TextView view) {
        apply(view, 0);
    }

    public void apply(TextView view, int flags) {
        applyColor(view);
        view.setBackground(getBackgroundDrawable());

        // MEDIUM maps to 20sp and DEFAULT to 16sp; with FLAG_NO_FONT_SIZE the view keeps its
        // current size.
        if ((flags & FLAG_NO_FONT_SIZE) == 0)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP,
                    (textSize == TextSize.MEDIUM) ? 20 : 16);
        // For example, bold true and italic false gives BOLD, and both false gives NORMAL.
        view.setTypeface(null, (bold && italic) ? Typeface.BOLD_ITALIC :
                (bold ? Typeface.BOLD : (italic ? Typeface.ITALIC : Typeface.NORMAL)));
        // CENTER_VERTICAL is OR'd onto the stored gravity, so CENTER_HORIZONTAL plus the flag
        // gives both axes centred.
        view.setGravity(gravity | (((flags & FLAG_CENTER_VERTICAL) != 0) ?
                Gravity.CENTER_VERTICAL : 0));
    }

    public void applyColor(TextView view) {
        view.setTextColor(textColor);
        // The hint uses the text colour with alpha 97 of 255 for style 0 and 128 (about half) for
        // every other style.
        view.setHintTextColor(ColorUtils.
                setAlphaComponent(textColor, (id == 0) ? 97 : 128));
    }

    /**
     * These are bit values and can be combined, so 3 means both skip the font size and centre
     * vertically.
     */
    public final static int FLAG_NO_FONT_SIZE = 1;
    public final static int FLAG_CENTER_VERTICAL = 2;

    public GradientDrawable getBackgroundDrawable() {
        // A transparent background returns null, and apply() then clears the view's background.
        if (backgroundColor == Color.TRANSPARENT)
            return null;

        if (backgroundSecondColor == Color.TRANSPARENT) {
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(backgroundColor);
            return gd;
        }

        // The gradient runs from backgroundColor to backgroundSecondColor along
        // gradientOrientation.
        return new GradientDrawable(
                gradientOrientation,
                new int[] { backgroundColor, backgroundSecondColor });
    }

}
