/*
 * RayAttribute is one typed entry in a ray's attribute_list. Each instance gets its id at
 * construction, and that id serves as its list key. sort groups entries by type in a fixed order,
 * then by sort_order within each type.
 */
package com.melmero.reflective;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class RayAttribute extends BaseListItem implements Serializable {
    public static final int TYPE_HEADER = 100;
    public static final int TYPE_TEXT  = 0;
    public static final int TYPE_PHONE = 1;
    public static final int TYPE_EMAIL = 2;
    public static final int TYPE_WEB   = 3;
    public static final int TYPE_ADDRESS     = 4;
    public static final int TYPE_HOURS       = 5;
    public static final int TYPE_FOOTER = 101;

    /**
     * Header comes first and footer last, and TEXT sorts after HOURS even though its code is 0. A
     * type missing from this list gets indexOf -1 and sorts ahead of the header.
     */
    public static final transient List<Integer> typeSortOrder = Arrays.asList(TYPE_HEADER, TYPE_PHONE, TYPE_EMAIL, TYPE_WEB, TYPE_ADDRESS, TYPE_HOURS, TYPE_TEXT, TYPE_FOOTER);

    public String id = App.getCache().getId();
    public int type;
    public int sort_order;
    public String value;

    public RayAttribute(int type, int sort_order) {
        this.type = type;
        this.sort_order = sort_order;
    }

    public static void sort(ArrayList<RayAttribute> list) {
        Collections.sort(list, new Comparator<RayAttribute>() {
            public int compare(final RayAttribute a, final RayAttribute b) {
                // Phone against text gives 1 - 6 = -5, so the phone entry comes first.
                int result = typeSortOrder.indexOf(a.type) - typeSortOrder.indexOf(b.type);
                if (result == 0) {
                    result = a.sort_order - b.sort_order;
                }

                return result;
            }
        });
    }

    @Override
    public boolean isEqualKey(BaseListItem item) {
        // Casts without checking the type, so passing another BaseListItem subclass throws
        // ClassCastException.
        return item != null && TextUtils.equals(id, ((RayAttribute)item).id);
    }

    @Override
    public int getItemId() {
        // A null id gives -1. Different ids can share a hashCode, so the value is not guaranteed
        // to be unique.
        return id == null? -1 : id.hashCode();
    }
}
