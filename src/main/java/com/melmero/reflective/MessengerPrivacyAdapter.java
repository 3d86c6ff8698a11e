package com.melmero.reflective;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * List adapter over the messenger privacy options, one row per MessengerPrivacyItem showing its
 * current value as text.
 */
public class MessengerPrivacyAdapter extends ArrayAdapter<MessengerPrivacyItem> {
    public MessengerPrivacyAdapter(Context context, List<MessengerPrivacyItem> list) {
        super(context, android.R.layout.simple_list_item_1, list);
    }
}
