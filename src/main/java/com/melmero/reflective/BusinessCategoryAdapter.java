package com.melmero.reflective;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter over the business categories, showing each category's name.
 */
public class BusinessCategoryAdapter extends ArrayAdapter<BusinessCategory> {
    public BusinessCategoryAdapter(Context context, List<BusinessCategory> list) {
        super(context, android.R.layout.simple_spinner_item, list);
    }
}
