package com.melmero.reflective;

import java.io.Serializable;

/**
 * One entry of business-type-list's list, belonging to the category category_id; the spinner
 * shows its name.
 */
public class BusinessType implements Serializable {
    public int id;
    public int category_id;
    public String name;

    public BusinessType(int id, int category_id, String name) {
        this.id = id;
        this.category_id = category_id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
