// Stand-in for Play services' ActivityTransition (activity recognition is a device sensor host that is not here).
package com.google.android.gms.location;

public class ActivityTransition {
    public static final int ACTIVITY_TRANSITION_ENTER = 0;
    public static final int ACTIVITY_TRANSITION_EXIT = 1;

    private final int mActivityType;
    private final int mTransitionType;

    private ActivityTransition(int activityType, int transitionType) {
        mActivityType = activityType;
        mTransitionType = transitionType;
    }

    public static class Builder {
        private int mActivityType = -1;
        private int mTransitionType = -1;

        public Builder setActivityType(int activityType) {
            mActivityType = activityType;
            return this;
        }

        public Builder setActivityTransition(int transitionType) {
            mTransitionType = transitionType;
            return this;
        }

        public ActivityTransition build() {
            if (mActivityType == -1 || mTransitionType == -1) {
                throw new IllegalStateException("Activity type and transition type must be set.");
            }
            return new ActivityTransition(mActivityType, mTransitionType);
        }
    }
}
