/*
 * Holds the fixed table of selectable text styles and a lookup by id. The ids run 0 to 10 and
 * match their array positions. Entry 0 is the default black-on-white style, entries 1 to 5 use
 * solid colours, and entries 6 to 10 use two-colour gradients. get() returns null for an id that
 * is not in the table.
 */
package com.melmero.reflective;

import android.graphics.drawable.GradientDrawable;

public class TextStyleList {

    public final static TextStyle[] list = new TextStyle[] {
            new TextStyle(0),
            new TextStyle(1, 0xFF000000),
            new TextStyle(2, 0xFF1E4881),
            new TextStyle(3, 0xFFEB7131),
            new TextStyle(4, 0xFF397E74),
            new TextStyle(5, 0xFF800020),
            new TextStyle(6, 0xFF333399, 0xFFFF00CC, GradientDrawable.Orientation.TOP_BOTTOM),
            new TextStyle(7, 0xFF31B7C2, 0xFF7BC393, GradientDrawable.Orientation.TR_BL),
            new TextStyle(8, 0xFFFFD3A5, 0xFFFD6585, GradientDrawable.Orientation.TL_BR),
            new TextStyle(9, 0xFFFCCF31, 0xFFF55555, GradientDrawable.Orientation.TOP_BOTTOM),
            new TextStyle(10, 0xFF7F7FD5, 0xFF91EAE4, GradientDrawable.Orientation.TL_BR)
    };

    public static TextStyle get(int id) {
        for (TextStyle item : list) {
            if (item.id == id)
                return item;
        }
        return null;
    }

}
