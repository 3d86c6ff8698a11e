/*
 * A serializable base for list entries. Subclasses supply an id and key equality. An item can be
 * flagged as a progress placeholder, and copyArrayList filters those out.
 */
package com.melmero.reflective;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class BaseListItem implements Serializable {
    /**
     * Transient, so the flag is not serialized and reads back as false.
     */
    private transient boolean mIsProgress;

    public abstract int getItemId();
    public abstract boolean isEqualKey(BaseListItem arg);

    public void setProgress() {
        mIsProgress = true;
    }
    public boolean isProgress() {
        return mIsProgress;
    }

    /**
     * Null on either side counts as not equal.
     */
    public static boolean compare(BaseListItem arg1, BaseListItem arg2) {
        if (arg1 == null || arg2 == null) {
            return false;
        }
        return arg1.isEqualKey(arg2);
    }

    /**
     * Keeps the order and drops progress placeholders; a null list throws.
     */
    public static ArrayList<BaseListItem> copyArrayList(ArrayList<? extends BaseListItem> list) {
        ArrayList<BaseListItem> ret = new ArrayList<>();
        for (BaseListItem item : list) {
            if (!item.isProgress()) {
                ret.add(item);
            }
        }
        return ret;
    }
}
