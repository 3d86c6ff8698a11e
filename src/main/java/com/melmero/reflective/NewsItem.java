/*
 * Models one news entry: a ray paired with one of its reflections, an optional comment, and the
 * reflection's place as number_index of number_total. It also holds type constants. Identity, both
 * for equality and for the item id, comes from the reflection's id alone.
 */
package com.melmero.reflective;

import android.text.TextUtils;

import java.io.Serializable;

public class NewsItem extends BaseListItem implements Serializable {
    public static final int OUT_TYPE_COMBINED = 0;
    public static final int OUT_TYPE_RAYS = 1;
    public static final int OUT_TYPE_REFLECTIONS = 2;

    public static final int TYPE_MOST_VIEWED = 1;
    public static final int TYPE_MOST_LIKED = 2;
    public static final int TYPE_FRIENDS = 3;
    public static final int TYPE_MAP = 4;
    public static final int TYPE_RAY = 5;
    public static final int TYPE_MAP_PREVIEW = 6;
    public static final int TYPE_MAIN = 7;
    public static final int TYPE_SEARCH = 8;

    public static final int TYPE_TRENDING = 0;

    public Ray ray = new Ray();
    public Reflection reflection = new Reflection();
    public String comment;
    public int number_index;
    public int number_total;
    public boolean in_progress;

    @Override
    public boolean isEqualKey(BaseListItem aItem) {
        // Equal reflection ids mean the same item, and two null ids also count as equal; a null
        // argument never does.
        return aItem != null && TextUtils.equals(reflection.id, ((NewsItem)aItem).reflection.id);
    }

    @Override
    public int getItemId() {
        // Returns -1 when the reflection has no id, otherwise the id string's hashCode.
        return reflection.id == null ? -1 : reflection.id.hashCode();
    }
}
