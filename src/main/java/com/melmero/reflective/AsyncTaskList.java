/*
 * Tracks running tasks together with the context that started them, both held weakly, so that all
 * of a context's tasks can be cancelled at once. Entries whose task or context has been collected
 * are pruned at the start of each add and cancel.
 */
package com.melmero.reflective;

import android.content.Context;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AsyncTaskList {
    private ArrayList<TaskInfo> mList = new ArrayList<>();

    private class TaskInfo {
        private WeakReference<AsyncTask> mTaskReference;
        private WeakReference<Context> mContextReference;

        TaskInfo(WeakReference<AsyncTask> taskReference, WeakReference<Context> contextReference) {
            mTaskReference = taskReference;
            mContextReference = contextReference;
        }
    }

    /**
     * A null reference counts as valid; otherwise the context must still be alive.
     */
    public static boolean checkContextReference(WeakReference<Context> contextReference) {
        if (contextReference == null) {
            return true;
        }
        Context context = contextReference.get();
        return (context != null);
    }

    public void add(AsyncTask task, WeakReference<Context> contextReference) {
        cleanup();
        // Tasks without a context reference are not tracked, so cancel can never reach them.
        if (contextReference == null) {
            return;
        }
        mList.add(new TaskInfo(new WeakReference<AsyncTask>(task), contextReference));
    }

    public void cancel(Context context) {
        cleanup();
        // Walks backwards, so removing index i does not skip the next entry; matching is by
        // identity, and finished tasks are removed without being cancelled.
        for (int i = mList.size() - 1; i >= 0; i--) {
            TaskInfo info = mList.get(i);
            Context c = info.mContextReference.get();
            if (c != context) {
                continue;
            }
            AsyncTask task = info.mTaskReference.get();
            if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
                task.cancel(true);
            }
            mList.remove(i);
        }
    }

    /**
     * Drops entries whose task or context has been collected; a later cancel cannot match them
     * anyway.
     */
    private void cleanup() {
        for (int i = mList.size() - 1; i >= 0; i--) {
            TaskInfo info = mList.get(i);
            if (info.mTaskReference.get() == null ||
                    info.mContextReference.get() == null) {
                mList.remove(i);
            }
        }
    }
}
