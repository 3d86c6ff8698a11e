/*
 * Counts user activity in static state and notifies listeners once scrolling, distinct rays or
 * distinct reflections reach a threshold. Counting happens only while enabled, and reaching any
 * threshold clears all three counters before listeners run, so counting starts over.
 */
package com.melmero.reflective;

import java.util.ArrayList;
import java.util.HashSet;

public class SignInHelper {
    private static final int SCROLL_THRESHOLD = 3;
    private static final int RAYS_THRESHOLD = 5;
    private static final int REFLECTIONS_THRESHOLD = 5;

    private static ArrayList<EventListener> mListeners = new ArrayList<>();
    private static HashSet<String> mRays = new HashSet<>();
    private static HashSet<String> mReflections = new HashSet<>();
    private static float mScroll;
    private static boolean mEnabled;

    public static void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public interface EventListener {
        void onThresholdReached();
    }

    public static void addListener(EventListener listener) {
        mListeners.add(listener);
    }

    public static void removeListener(EventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Adds progress as a fraction of maximum: e.g. 150 of 100 adds 1.5, so two such calls reach
     * the threshold of 3. Zero or negative progress and a zero maximum are ignored.
     */
    public static void addScroll(int progress, int maximum) {
        if (!mEnabled) return;

        if (progress > 0 && maximum != 0) {
            mScroll += (float) progress / maximum;
            if (mScroll >= SCROLL_THRESHOLD) {
                clear();
                callListeners();
            }
        }
    }

    public static void addRay(String rayId) {
        if (!mEnabled) return;

        // Ids are kept in a set, so the same ray seen twice counts once; the fifth distinct id
        // triggers.
        mRays.add(rayId);
        if (mRays.size() >= RAYS_THRESHOLD) {
            clear();
            callListeners();
        }
    }

    public static void addReflection(String reflectionId) {
        if (!mEnabled) return;

        mReflections.add(reflectionId);
        if (mReflections.size() >= REFLECTIONS_THRESHOLD) {
            clear();
            callListeners();
        }
    }

    /**
     * Resets all three counters without notifying anyone; listeners and the enabled flag stay as
     * they are.
     */
    public static void clear() {
        mScroll = 0;
        mRays.clear();
        mReflections.clear();
    }

    /**
     * Listeners are called in the order they were added.
     */
    private static void callListeners() {
        for (EventListener listener : mListeners) {
            listener.onThresholdReached();
        }
    }
}
