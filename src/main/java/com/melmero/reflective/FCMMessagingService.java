/*
 * Handles Firebase Cloud Messaging callbacks. On a new token, a non-guest or not-confirmed user
 * registers it with the backend. If that registration fails, the token is handed to
 * FCMRegistrationWorker on the UI thread to retry. Notification.subscribe runs afterwards unless
 * something threw first. Each incoming message's data map goes to Notification.notify, and
 * exceptions are only logged.
 */
package com.melmero.reflective;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FCMMessagingService extends FirebaseMessagingService {
    private final String TAG = getClass().getSimpleName();

    public void onNewToken(@NonNull String token) {
        try {
            if (!Utils.getUser().isGuest() || Utils.getUser().isNotConfirmedUser()) {
                if (App.getREST().fcmRegister(Utils.getDeviceId(), token).getResult() != RESTClient.RESTResult.SUCCESS) {
                    Utils.runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            FCMRegistrationWorker.start(token);
                        }
                    });
                }
            }
            Notification.subscribe();

        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }
    }

    public void onMessageReceived(@NonNull RemoteMessage message) {
        try {
            Notification.notify(message.getData());

        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }
    }
}
