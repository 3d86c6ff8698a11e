/*
 * Keeps a process-wide map from task id to ProgressInfo and tells registered listeners when a
 * task's state or progress changes. put sets a state and resets progress, putEnqueue adds a task
 * with state 0 only if it is unknown, setProgress updates the value of a known task, and remove
 * drops it. All members are static, so every caller shares the same map and listener list, and
 * listeners receive only the id and read details through get.
 */
package com.melmero.reflective;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ProgressManager {
    public interface EventListener {
        void onStateChange(final String id);
        void onProgress(final String id);
    }

    /**
     * Entries live until remove is called; nothing else clears the map.
     */
    private static HashMap<String, ProgressInfo> mList = new HashMap<>();
    private static ArrayList<EventListener> mListeners = new ArrayList<>();

    public static void addListener(final EventListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called at most once per
        // event.
        if (listener == null || mListeners.contains(listener)) {
            return;
        }

        mListeners.add(listener);
    }

    public static void removeListener(final EventListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Empty or null ids are never stored, so they always return null.
     */
    public static ProgressInfo get(final String id) {
        return TextUtils.isEmpty(id) ? null : mList.get(id);
    }

    /**
     * Each call to put on an existing id starts progress again from 0; a new entry gets 0 from the
     * field default, and both listener events fire.
     */
    public static void put(final String id, final int state) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        ProgressInfo progressInfo = mList.get(id);
        if (progressInfo == null) {
            progressInfo = new ProgressInfo();
            progressInfo.state = state;
            mList.put(id, progressInfo);
        } else {
            progressInfo.state = state;
            progressInfo.progress = 0;
        }
        updateState(id);
        updateProgress(id);
    }

    /**
     * A task already present keeps its state and progress, and no events are sent.
     */
    public static void putEnqueue(final String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        if (!mList.containsKey(id)) {
            final ProgressInfo progressInfo = new ProgressInfo();
            progressInfo.state = 0;
            mList.put(id, progressInfo);
            updateState(id);
            updateProgress(id);
        }
    }

    /**
     * Only onStateChange fires; listeners then see null from get for this id.
     */
    public static void remove(final String id) {
        if (TextUtils.isEmpty(id)) {
            return;
        }

        mList.remove(id);
        updateState(id);
    }

    /**
     * Progress for an unknown or empty id is dropped, so put or putEnqueue must come first.
     */
    public static void setProgress(final String id, final int progress) {
        ProgressInfo progressInfo = get(id);
        if (progressInfo == null) {
            return;
        }

        progressInfo.progress = progress;
        updateProgress(id);
    }

    private static void updateState(final String id) {
        // The list is iterated directly, so a listener must not add or remove listeners from
        // inside a callback.
        for (EventListener listener : mListeners) {
            listener.onStateChange(id);
        }
    }

    private static void updateProgress(final String id) {
        for (EventListener listener : mListeners) {
            listener.onProgress(id);
        }
    }
}
