package com.melmero.reflective;

import java.io.Serializable;

/**
 * One entry of business-type-list's category_list; the spinner shows its name.
 */
public class BusinessCategory implements Serializable {
    public int id;
    public String name;

    public BusinessCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
