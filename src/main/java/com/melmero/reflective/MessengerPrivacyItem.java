/*
 * Holds one per-user messenger privacy setting, chosen by type, as an int stored in a
 * SharedPreferences file named from the package name and the current user's id. The constructor
 * loads the stored value and falls back to a default. Callers then change value and call save() to
 * write it back. toString turns the disappearing-messages values into localized labels.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.SharedPreferences;

public class MessengerPrivacyItem {

    public static final int TYPE_DISAPPEARING_MESSAGES = 0;

    public static final int DISAPPEARING_MESSAGES_OFF = 0;
    public static final int DISAPPEARING_MESSAGES_1_DAY = 1;
    public static final int DISAPPEARING_MESSAGES_1_WEEK = 2;
    public static final int DISAPPEARING_MESSAGES_90_DAYS = 3;

    public int type;
    public int value;

    public MessengerPrivacyItem(int type) {
        this.type = type;
        // The value is read here, so Utils.getUser() must already return a user when an item is
        // built.
        this.value = getPrefs().getInt(getKey(), getDefaultValue());
    }

    public void save() {
        getPrefs().edit().putInt(getKey(), value).apply();
    }

    private SharedPreferences getPrefs() {
        // Each user id gets its own preferences file, so the same type can hold different values
        // for different users.
        return App.getAppContext().getSharedPreferences(App.getAppContext().getPackageName() + "_messenger_privacy_" + Utils.getUser().id, Context.MODE_PRIVATE);
    }

    private String getKey() {
        // The key comes only from the type; for example, TYPE_DISAPPEARING_MESSAGES is stored
        // under "key_0".
        return "key_" + type;
    }

    private int getDefaultValue() {
        int defaultValue = 0;
        switch (type) {
            case TYPE_DISAPPEARING_MESSAGES:
                defaultValue = 0;
                break;
        }
        return defaultValue;
    }

    @Override
    public String toString() {
        if (type == TYPE_DISAPPEARING_MESSAGES) {
            if (value == DISAPPEARING_MESSAGES_OFF) {
                return App.getAppContext().getString(R.string.text_disappearing_messages_off);
            } else if (value == DISAPPEARING_MESSAGES_1_DAY) {
                return App.getAppContext().getString(R.string.text_disappearing_messages_1_day);
            } else if (value == DISAPPEARING_MESSAGES_1_WEEK) {
                return App.getAppContext().getString(R.string.text_disappearing_messages_1_week);
            } else if (value == DISAPPEARING_MESSAGES_90_DAYS) {
                return App.getAppContext().getString(R.string.text_disappearing_messages_90_days);
            }
        }
        // An unknown type, or a value outside the four constants, gives an empty label.
        return "";
    }
}
