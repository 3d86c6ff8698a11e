/*
 * Keeps one shared OnlineStatus per user id in static state and refreshes these entries from the
 * server. add registers a screen's context and an optional avatar for an id, remove(Context) drops
 * entries left with no live context, and remove(AvatarView) unbinds a view everywhere. Server
 * queries are debounced on the main looper, so a burst of add calls yields one request for all
 * tracked ids except the current user's. The current user's value comes from local connectivity
 * instead. Guests get no entries, and queries stop before sending for them.
 */
package com.melmero.reflective;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class OnlineStatusManager {
    /**
     * Keyed by user id and shared by every screen showing that user.
     */
    private static SparseArray<OnlineStatus> mList = new SparseArray<>();
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    public static OnlineStatus add(Context context, int id, AvatarView view) {
        if (Utils.getUser().isGuest()) {
            return null;
        }
        OnlineStatus status;
        WeakReference<Context> contextReference;
        status = mList.get(id);
        if (status == null) {
            status = new OnlineStatus();
            status.id = id;
            contextReference = status.addContextReference(context);
            mList.put(id, status);
        } else {
            contextReference = status.addContextReference(context);
        }
        if (view != null) {
            status.bind(view);
        }
        // The current user's id gets an immediate value from connectivity instead of a server
        // query.
        if (id == Utils.getUser().id) {
            status.setOnlineStatus(getCurrentUserOnlineStatus());
        } else {
            queryOnlineStatus(contextReference);
        }
        return status;
    }

    public static void remove(Context context) {
        // Set when at least one entry lost its last context, which triggers a fresh query for the
        // ids that remain.
        boolean hasMoreUsers = false;
        for (int i = mList.size() - 1; i >= 0; --i) {
            if (mList.valueAt(i).removeContextReference(context)) {
                mList.removeAt(i);
                hasMoreUsers = true;
            }
        }
        if (hasMoreUsers) {
            queryOnlineStatus(null);
        }
    }

    /**
     * Unbinding also resets the view to offline.
     */
    public static void remove(AvatarView view) {
        for (int i = 0; i < mList.size(); ++i) {
            mList.valueAt(i).unbind(view);
        }
    }

    public static void refresh(OnlineStatus status) {
        // Statuses for ids that are no longer tracked are ignored.
        OnlineStatus item = mList.get(status.id);
        if (item != null) {
            item.setOnlineStatus(status);
        }
    }

    public static void refreshCurrentUser() {
        OnlineStatus item = mList.get(Utils.getUser().id);
        if (item != null) {
            item.setOnlineStatus(getCurrentUserOnlineStatus());
        }
    }

    /**
     * When connected, the server is asked again; when not, every tracked user is marked offline
     * with last seen now, which also reaches bound views and broadcast receivers.
     */
    public static void checkOffline() {
        if (Utils.isConnected()) {
            if (mList.size() != 0) {
                queryOnlineStatus(null);
            }
        } else {
            for (int i = 0; i < mList.size(); ++i) {
                OnlineStatus status = new OnlineStatus();
                status.id = mList.keyAt(i);
                status.online_status = OnlineStatus.OFFLINE;
                status.last_seen_at = Utils.getCreatedAt();
                mList.valueAt(i).setOnlineStatus(status);
            }
        }
    }

    public static void clear() {
        mList.clear();
    }

    /**
     * Comma-separated ids without the current user: tracked ids 5 and 8 with current user 8 give
     * "5".
     */
    private static String getList() {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < mList.size(); ++i) {
            int id = mList.keyAt(i);
            if (id != Utils.getUser().id) {
                list.add(Integer.toString(id));
            }
        }
        return TextUtils.join(",", list);
    }

    private static void queryOnlineStatus(final WeakReference<Context> contextReference) {
        // Query performed with delay because users are added one by one, so all users will be
        // grouped in one query after adding
        mHandler.removeCallbacksAndMessages(null);
        // Each call cancels any pending query and restarts the 200 ms wait, so only the last
        // caller's context reference is used. If that context is gone by then, the query is
        // skipped; a null reference sends the request with a null context.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Utils.getUser().isGuest()) {
                    return;
                }
                Context context = null;
                if (contextReference != null) {
                    context = contextReference.get();
                    if (context == null) {
                        return;
                    }
                }
                App.getREST().userStatusQuery(context, getList(), new RESTClient.OnUserStatusQueryListener() {
                    @Override
                    public void onFinish(RESTObject restObject, OnlineStatus[] items) {
                        // Each returned status updates its tracked entry through refresh.
                        if (restObject.getResult() == RESTClient.RESTResult.SUCCESS && items != null) {
                            for (OnlineStatus c : items) {
                                OnlineStatusManager.refresh(c);
                            }
                        }
                    }
                });
            }
        }, 200);
    }

    /**
     * ONLINE when connected, OFFLINE otherwise. last_seen_at stays 0, so
     * OnlineStatus.setOnlineStatus keeps the stored time except when moving out of ONLINE.
     */
    private static OnlineStatus getCurrentUserOnlineStatus() {
        OnlineStatus c = new OnlineStatus();
        c.id = Utils.getUser().id;
        c.online_status = Utils.isConnected() ? OnlineStatus.ONLINE : OnlineStatus.OFFLINE;
        // Last seen time skipped on purpose
        return c;
    }
}
