/*
 * WorkManager job that registers an FCM token with the backend under this device id. The token
 * comes from the input data or, if there is none, from FirebaseMessaging, waiting up to 30
 * seconds. A failed registration or no token returns retry, so WorkManager runs the job again. An
 * exception returns failure. start supplies the token only when it is non-empty and queues the
 * work under TAG.
 */
package com.melmero.reflective;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;

public class FCMRegistrationWorker extends Worker {
    public static final String TAG = FCMRegistrationWorker.class.getSimpleName();

    private static final String ARG_TOKEN = "TOKEN";

    public FCMRegistrationWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        boolean f;
        try {
            String s = getInputData().getString(ARG_TOKEN);
            if (s == null) {

                Task<String> task = FirebaseMessaging.getInstance().getToken();
                try {
                    // A timeout or task error is swallowed and leaves s null, which leads to
                    // Result.retry.
                    s = Tasks.await(task, 30, TimeUnit.SECONDS);

                } catch (Exception ex) { }
            }
            if (s != null) {
                f = App.getREST().fcmRegister(Utils.getDeviceId(), s).getResult() == RESTClient.RESTResult.SUCCESS;
            } else {
                f = false;
            }
            return f ? Result.success() : Result.retry();

        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
            return Result.failure();
        }
    }

    public static void start(String token) {
        Data data = null;
        // An empty token sends no input data, so doWork fetches the current token itself.
        if (!TextUtils.isEmpty(token)) {
            data = new Data.Builder()
                    .putString(ARG_TOKEN, token)
                    .build();
        }
        Utils.requestWork(TAG, data);
    }

    public static void stopWorker() {
        Utils.cancelWork(TAG);
    }
}
