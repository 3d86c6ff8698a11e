/*
 * Background job that fetches all settings from the REST client and stores them through
 * Settings.update.
 */
package com.melmero.reflective;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SettingsWorker extends Worker {
    public static final String TAG = "SettingsWorker";

    public SettingsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @Override
    public Result doWork() {
        try {
            Setting[] settings = App.getREST().settingGetAll();

            boolean success = settings != null;

            if (success) {
                Settings.update(settings);
            }

            // A null response is retried later, while any thrown exception is logged and ends the
            // work as failed with no retry.
            return success ? Result.success() : Result.retry();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);

            return Result.failure();
        }
    }

    public static void start() {
        // Scheduling is handed to Utils.requestWork, using TAG as the name.
        Utils.requestWork(TAG);
    }
}
