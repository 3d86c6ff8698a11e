/*
 * Keeps per-user draft text in SharedPreferences, one entry per chat or reflection, keyed by type
 * and ID. Every write or clear is passed to the registered listeners. cleanup removes any entry
 * whose companion "_timestamp" value is more than seven days old, together with that timestamp.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Map;

public class SavedMessage {
    public static final int TYPE_CHAT = 0;
    public static final int TYPE_REFLECTION = 1;

    /**
     * 1000 * 60 * 60 * 24 * 7 is 604,800,000 ms, which fits in an int before it widens to long.
     */
    private static final long CLEANUP_AFTER_MS = 1000 * 60 * 60 * 24 * 7; //7 days
    private static final String TIMESTAMP_SUFFIX = "_timestamp";

    /**
     * Static and shared across the process; a listener stays registered until removeListener is
     * called with it.
     */
    private static ArrayList<EventListener> mListeners = new ArrayList<>();

    public static void addListener(EventListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public static void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    public static String get(int identifier, String id) {
        SharedPreferences pref = getPreferences();

        // A missing draft reads as an empty string, never null.
        return pref.getString(getKey(identifier, id), "");
    }

    public static void put(int identifier, String id, String message) {
        SharedPreferences pref = getPreferences();

        SharedPreferences.Editor edit = pref.edit();

        // An empty or null message deletes the entry instead of storing it, and listeners are
        // still notified with that message.
        if (TextUtils.isEmpty(message)) {
            edit.remove(getKey(identifier, id));
        } else {
            edit.putString(getKey(identifier, id), message);
            edit.putLong(getKey(identifier, id) + TIMESTAMP_SUFFIX, System.currentTimeMillis());
        }
        edit.apply();

        // Listeners are called on the caller's thread after apply, in the order they registered.
        for (EventListener listener : mListeners) {
            listener.onChange(identifier, id, message);
        }
    }

    public static void cleanup() {
        ArrayList<String> removeIds = new ArrayList<>();

        SharedPreferences pref = getPreferences();

        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            String key = entry.getKey();

            if (key.endsWith(TIMESTAMP_SUFFIX)) {
                // The cast requires every timestamp entry to be stored as a long.
                long timestamp = (long) entry.getValue();

                if (timestamp + CLEANUP_AFTER_MS < System.currentTimeMillis()) {
                    // Strips the suffix to get the draft key; "1-abc_timestamp" gives "1-abc".
                    removeIds.add(key.substring(0, key.length() - TIMESTAMP_SUFFIX.length()));
                }
            }
        }

        //clean up removed IDs
        SharedPreferences.Editor edit = pref.edit();

        // Removal runs after the loop over getAll has finished, and it drops both the draft and
        // its timestamp.
        for (String removeId : removeIds) {
            edit.remove(removeId);
            edit.remove(removeId + TIMESTAMP_SUFFIX);
        }
        edit.apply();
    }

    private static SharedPreferences getPreferences() {
        // Uses a separate preferences file per signed-in user, named from the package name and
        // Utils.getUser().id, so different users' drafts on one device never mix.
        return App.getAppContext().getSharedPreferences(
                App.getAppContext().getPackageName() + "_saved_message_" + Utils.getUser().id, Context.MODE_PRIVATE);
    }

    private static String getKey(int identifier, String id) {
        // TYPE_REFLECTION with id "abc" gives "1-abc".
        return Integer.toString(identifier) + "-" + id;
    }

    public interface EventListener {
        void onChange(int identifier, String id, String message);
    }
}
