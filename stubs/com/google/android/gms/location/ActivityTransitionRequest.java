// Stand-in for Play services' ActivityTransitionRequest (activity recognition is a device sensor host that is not here).
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class ActivityTransitionRequest {
    private final List<ActivityTransition> mTransitions;

    public ActivityTransitionRequest(List<ActivityTransition> transitions) {
        mTransitions = new ArrayList<>(transitions);
    }
}
