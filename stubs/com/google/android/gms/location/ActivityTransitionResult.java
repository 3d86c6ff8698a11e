// Stand-in for Play services' ActivityTransitionResult (activity recognition is a device sensor host that is not here): the transitions that a sender puts into the receiver's Intent under EXTRA_ACTIVITY_TRANSITION_RESULT.
package com.google.android.gms.location;

import android.content.Intent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionResult implements Serializable {
    public static final String EXTRA_ACTIVITY_TRANSITION_RESULT = "com.google.android.gms.location.EXTRA_ACTIVITY_TRANSITION_RESULT";

    private final ArrayList<ActivityTransitionEvent> mTransitionEvents;

    public ActivityTransitionResult(List<ActivityTransitionEvent> transitionEvents) {
        mTransitionEvents = new ArrayList<>(transitionEvents);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.hasExtra(EXTRA_ACTIVITY_TRANSITION_RESULT);
    }

    public static ActivityTransitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityTransitionResult) intent.getSerializableExtra(EXTRA_ACTIVITY_TRANSITION_RESULT) : null;
    }

    public List<ActivityTransitionEvent> getTransitionEvents() {
        return mTransitionEvents;
    }
}
