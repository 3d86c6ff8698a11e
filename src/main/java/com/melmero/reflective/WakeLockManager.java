/*
 * Hands out integer handles for wake locks, so callers can release a lock later without holding
 * the WakeLock object. acquire creates a partial or screen lock with a timeout, stores it under a
 * fresh id and returns that id, or returns 0 when creation throws. release looks up the id,
 * releases the lock if it is still held and removes the entry. Both methods synchronize on the
 * same map, so they can be called from any thread.
 */
package com.melmero.reflective;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;
import android.util.SparseArray;

public class WakeLockManager {
    public static final int TYPE_PARTIAL = 0;
    public static final int TYPE_SCREEN_ON = 1;

    private static final String TAG = "WakeLockManager";

    /**
     * Shared monitor for both methods; entries stay here until release, even after a lock's
     * timeout has passed.
     */
    private static final SparseArray<PowerManager.WakeLock> mWakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int mNextId = 1;

    public static int acquire(int type, long timeout) {
        synchronized (mWakeLocks) {
            // After an overflow, ids wrap back to 1 so that 0 stays reserved as the failure value.
            int id = mNextId++;
            if(mNextId <= 0) {
                mNextId = 1;
            }

            int flags;
            String flagsName;
            if(type == TYPE_PARTIAL) {
                flags = PowerManager.PARTIAL_WAKE_LOCK;
                flagsName = "partial";
            } else {
                // Any type other than TYPE_PARTIAL gets the dim screen lock that also wakes the
                // device.
                flags = PowerManager.SCREEN_DIM_WAKE_LOCK |
                        PowerManager.ACQUIRE_CAUSES_WAKEUP;
                flagsName = "screen";
            }

            try {
                PowerManager pm = (PowerManager) App.getAppContext().getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock wakeLock = pm.newWakeLock(flags, TAG + ":" + flagsName);
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire(timeout);

                mWakeLocks.put(id, wakeLock);

                return id;
            } catch(Exception e) {
                Log.e(TAG, e.toString(), e);
            }

            return 0;
        }
    }

    public static void release(int id) {
        // 0 is what a failed acquire returns, so there is nothing to release.
        if(id == 0) {
            return;
        }

        synchronized (mWakeLocks) {
            PowerManager.WakeLock wakeLock = mWakeLocks.get(id);
            if(wakeLock != null) {
                if(wakeLock.isHeld()) {
                    wakeLock.release();
                }

                mWakeLocks.remove(id);
            }
        }
    }
}
