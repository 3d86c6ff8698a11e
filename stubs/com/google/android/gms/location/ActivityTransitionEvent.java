// Stand-in for Play services' ActivityTransitionEvent (activity recognition is a device sensor host that is not here).
package com.google.android.gms.location;

import java.io.Serializable;

public class ActivityTransitionEvent implements Serializable {
    private final int mActivityType;
    private final int mTransitionType;
    private final long mElapsedRealTimeNanos;

    public ActivityTransitionEvent(int activityType, int transitionType, long elapsedRealTimeNanos) {
        mActivityType = activityType;
        mTransitionType = transitionType;
        mElapsedRealTimeNanos = elapsedRealTimeNanos;
    }

    public int getActivityType() {
        return mActivityType;
    }
}
