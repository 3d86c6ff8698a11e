/*
 * Receives activity-transition broadcasts from Google Play services and stores the activity type
 * of the last event in the list in UserState. Any failure is logged instead of thrown.
 */
package com.melmero.reflective;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;

import java.util.List;

public class DetectedActivityBroadcastReceiver extends BroadcastReceiver {

	private final String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// hasResult rejects intents that carry no transition result, so unrelated broadcasts
			// are ignored.
			if (ActivityTransitionResult.hasResult(intent)) {
				ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);

				List<ActivityTransitionEvent> events = result.getTransitionEvents();

				if (events.size() > 0) {
					// Only the final list entry is used; with three events, the one at index 2 is
					// stored.
					UserState.setActivity(events.get(events.size() - 1).getActivityType());
				}
			}
		} catch (Exception exception) {
			Log.e(TAG, exception.toString(), exception);
		}
	}
}
