/*
 * Keeps a weak reference to the latest task and cancels the previous one if it is still running
 * whenever a new task is put.
 */
package com.melmero.reflective;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

public class AsyncTaskHelper {
    private WeakReference<AsyncTask> mTask;

    public void put(AsyncTask task) {
        if (mTask != null) {
            AsyncTask t = mTask.get();
            if (t != null && t.getStatus() != AsyncTask.Status.FINISHED) {
                t.cancel(true);
            }
        }
        // A null task still cancels the previous one but keeps the old reference.
        if (task != null) {
            mTask = new WeakReference<AsyncTask>(task);
        }
    }
}
