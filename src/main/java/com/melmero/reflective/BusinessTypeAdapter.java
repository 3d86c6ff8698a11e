package com.melmero.reflective;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Spinner adapter over the business types of the selected category, showing each type's name.
 */
public class BusinessTypeAdapter extends ArrayAdapter<BusinessType> {
    public BusinessTypeAdapter(Context context, List<BusinessType> list) {
        super(context, android.R.layout.simple_spinner_item, list);
    }
}
