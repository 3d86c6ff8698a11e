/*
 * Handles broadcasts by action string: two cancel actions stop audio recording or playback, and
 * Notification.resetNotificationCounter receives every other action.
 */
package com.melmero.reflective;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DeleteNotificationReceiver extends BroadcastReceiver {

	private final String TAG = getClass().getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();

			// A null action makes this switch throw NullPointerException, which the catch below
			// logs.
			switch (action) {
				case "ACTION_RECORDER_CANCEL": {
					AudioRecorderService.deleteMedia();
					AudioRecorderService.resetFinished();
					break;
				}
				case "ACTION_PLAYER_CANCEL": {
					AudioPlayerService.stop();
					break;
				}
				default: {
					Notification.resetNotificationCounter(action);
					break;
				}
			}
		} catch (Exception exception) {
			// Exceptions are logged and not rethrown, so they never escape onReceive.
			Log.e(TAG, exception.toString(), exception);
		}
	}
}
