/*
 * A WorkManager worker that refreshes and uploads user state in the background. When location is
 * enabled and either location permission is granted, it waits up to 15 seconds for the fused
 * provider's last known location and stores it through UserState.initLocation. It then pushes the
 * user state synchronously and maps the outcome to a WorkManager result. start and stopWorker pass
 * TAG to the Utils work helpers.
 */
package com.melmero.reflective;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.TimeUnit;

public class UserStateWorker extends Worker {

    public static final String TAG = "UserStateWorker";

    public UserStateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            Context context = App.getAppContext();
            Location location = null;
            if (Utils.isLocationEnabled()) {
                if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    FusedLocationProviderClient mFusedLocationClient = LocationServices.getFusedLocationProviderClient(context);
                    Task<Location> task = mFusedLocationClient.getLastLocation();
                    try {
                        // Blocks this background worker thread. A timeout or failure leaves
                        // location null, and the provider itself may also return null.
                        location = Tasks.await(task, 15, TimeUnit.SECONDS);
                    } catch (Exception e) {
                        // Continue without a location
                    }
                }
            }
            // A null location is ignored here, so the last stored location is pushed.
            UserState.initLocation(location);
            RESTObject object = App.getREST().userStateSetSync(false);
            // Only a SUCCESS result counts as success; a null or other result asks WorkManager to
            // retry, while any exception above yields failure.
            return (object != null && object.getResult() == RESTClient.RESTResult.SUCCESS ? Result.success() : Result.retry());
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return (Result.failure());
        }
    }

    public static void start() {
        Utils.requestWork(TAG);
    }

    public static void stopWorker() {
        Utils.cancelWork(TAG);
    }

}
