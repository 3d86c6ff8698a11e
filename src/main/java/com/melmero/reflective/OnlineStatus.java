/*
 * Tracks one user's presence value and pushes each setOnlineStatus result to the avatar views
 * bound to it and to local broadcast receivers. Views and contexts are held through weak
 * references. Cleared view references are pruned during updates, and cleared context references
 * are pruned whenever a context is added or removed. The context set records who still uses this
 * entry, and removeContextReference reports when none is left.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class OnlineStatus implements Serializable {
    static public final int OFFLINE = 0;
    static public final int ONLINE = 1;
    static public final int AWAY = 2;

    public int id;
    public int online_status;
    public int last_seen_at;

    private transient ArrayList<WeakReference<AvatarView>> mViews = new ArrayList<>();
    private transient HashSet<WeakReference<Context>> mContextReferences = new HashSet<>();

    /**
     * Binding the same view twice does nothing; a newly bound view immediately shows the current
     * status.
     */
    public void bind(AvatarView view) {
        boolean added = false;
        for (WeakReference<AvatarView> e : mViews) {
            if (e.get() == view) {
                added = true;
                break;
            }
        }
        if (!added) {
            mViews.add(new WeakReference<>(view));
            view.setOnlineStatus(online_status);
        }
    }

    /**
     * Removes every reference to this view and resets it to offline, even if it was never bound.
     */
    public void unbind(AvatarView view) {
        for (int i = mViews.size() - 1; i >= 0; --i) {
            if (mViews.get(i).get() == view) {
                mViews.remove(i);
            }
        }
        view.setOnlineStatus(OFFLINE);
    }

    public void setOnlineStatus(OnlineStatus status) {
        // last_seen_at only moves forward and is capped at the current time: with 100 stored, 500
        // incoming and a clock of 300, it becomes 300.
        if (last_seen_at < status.last_seen_at) {
            // Ignore "last seen" time which is greater than current time:
            last_seen_at = Math.min(status.last_seen_at, Utils.getCreatedAt());
        }
        if (online_status != status.online_status) {
            // When leaving ONLINE, the switch time replaces any last-seen value just taken from
            // the incoming status.
            if (online_status == ONLINE) {
                // Update "last seen" time in transition:
                last_seen_at = Utils.getCreatedAt();
            }
            online_status = status.online_status;
        }
        // Walks backwards so that removing a cleared reference does not skip the next entry.
        for (int i = mViews.size() - 1; i >= 0; --i) {
            AvatarView view = mViews.get(i).get();
            if (view != null) {
                view.setOnlineStatus(online_status);
            } else {
                // Remove non-alive view reference:
                mViews.remove(i);
            }
        }
        Intent intent = new Intent("com.melmero.reflective.ONLINE_STATUS");
        // The whole updated object travels as a Serializable extra, so receivers get the status as
        // it is after this change.
        intent.putExtra("ONLINE_STATUS", this);
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Returns a new weak reference even when the context is already registered; in that case the
     * returned reference is not the one kept in the set.
     */
    public WeakReference<Context> addContextReference(Context context) {
        WeakReference<Context> reference = new WeakReference<>(context);
        boolean existingContext = false;
        for (Iterator<WeakReference<Context>> it = mContextReferences.iterator(); it.hasNext(); ) {
            Context existing = it.next().get();
            if (existing == null) {
                it.remove();
            } else if (existing == context) {
                existingContext = true;
            }
        }
        if (!existingContext) {
            mContextReferences.add(reference);
        }
        return reference;
    }

    public boolean removeContextReference(Context context) {
        for (Iterator<WeakReference<Context>> it = mContextReferences.iterator(); it.hasNext(); ) {
            Context existing = it.next().get();
            if (existing == null || existing == context) {
                it.remove();
            }
        }
        // True once no live context remains, which tells the caller the entry can be dropped.
        return mContextReferences.size() == 0;
    }
}
