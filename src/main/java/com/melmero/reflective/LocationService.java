package com.melmero.reflective;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

@Keep
public class LocationService extends Service {
    private static final String TAG = LocationService.class.getSimpleName();

    private static final String ARG_USERNAME = "USERNAME";
    private static final String ARG_WAKE_LOCK_ID = "WAKE_LOCK_ID";

    public static final String ACTION_LOCATION_SERVICE_CLOSE = "ACTION_LOCATION_SERVICE_CLOSE";

    private FusedLocationProviderClient mFusedLocationClient;
    private LocationCallback mLocationCallback;
    private LocationRequest mLocationRequest;
    private boolean mLocationUpdates;
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private int mLaunchWakeLockId;
    private int mRunWakeLockId;
    private long mHighAccuracyStartTime;

    public static void start(String username) {
        Context context = App.getAppContext();

        Activity activity = App.getCurrentActivity();
        if (activity == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    != PackageManager.PERMISSION_GRANTED)
                return;
        }

        Intent intent = new Intent(context, LocationService.class);
        intent.putExtra(ARG_USERNAME, username);

        int wakeLockId = WakeLockManager.acquire(1, 60000L);
        intent.putExtra(ARG_WAKE_LOCK_ID, wakeLockId);

        try {
            ContextCompat.startForegroundService(context, intent);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    public static void stop() {
        Context context = App.getAppContext();
        Intent intent = new Intent(context, LocationService.class);
        context.stopService(intent);
    }

    private void releaseWakeLock() {
        if (mLaunchWakeLockId != 0) {
            WakeLockManager.release(mLaunchWakeLockId);
            mLaunchWakeLockId = 0;
        }

        if (mRunWakeLockId != 0) {
            WakeLockManager.release(mRunWakeLockId);
            mRunWakeLockId = 0;
        }
    }

    private void setupLocationRequest() {
        if (mLocationRequest == null) {
            mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(5000)
                    .setFastestInterval(3000);
        }
    }

    private void requestLocationUpdates() {
        if (mLocationUpdates)
            return;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (UserState.getLocation() == null) {
            mFusedLocationClient.getLastLocation().addOnCompleteListener(new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful()) {
                        Location location = task.getResult();
                        if (location != null)
                            LocationCore.processLocation(location, 2);
                    }
                }
            });
        }

        mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
        mLocationUpdates = true;
    }

    @Override
    public void onCreate() {
        try {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

            mLocationCallback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    super.onLocationResult(locationResult);

                    LocationCore.processLocation(locationResult.getLastLocation(), 2);

                    long now = SystemClock.elapsedRealtime();
                    long checkInterval = Settings.getInt("Core.requestedHighAccuracyInterval") * 60000L;
                    if (now - mHighAccuracyStartTime > checkInterval) {
                        stopSelf();
                    }
                }
            };
        }
        catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            stopForeground(true);

            mHandler.removeCallbacksAndMessages(null);
            releaseWakeLock();

            LocationCore.setHighAccuracy(false);

            if (mLocationUpdates) {
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                mLocationUpdates = false;
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null)
            return START_STICKY;

        try {
            mHighAccuracyStartTime = SystemClock.elapsedRealtime();
            mLaunchWakeLockId = intent.getIntExtra(ARG_WAKE_LOCK_ID, 0);

            String username = intent.getStringExtra(ARG_USERNAME);
            String title = getString(R.string.text_location_requested, username);

            Intent closeIntent = new Intent(this, NotificationReceiver.class);
            closeIntent.setAction(ACTION_LOCATION_SERVICE_CLOSE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Notification.getChannelId(8));

            builder.setSmallIcon(R.drawable.ic_activity_location)
                    .setContentTitle(title)
                    .setTicker(title)
                    .setContentIntent(
                            PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                                    Utils.getIntentFlags()))
                    .addAction(
                            R.drawable.ic_close,
                            getString(R.string.action_cancel_request),
                            PendingIntent.getBroadcast(this, 0, closeIntent, Utils.getIntentFlags()));

            int foregroundServiceType = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) ?
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION : 0;

            startForeground(8, builder.build(), foregroundServiceType);

            setupLocationRequest();
            requestLocationUpdates();

            LocationCore.setHighAccuracy(true);

            long checkInterval = Settings.getInt("Core.requestedHighAccuracyInterval") * 60000L;

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                }
            }, checkInterval);

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    WakeLockManager.release(mLaunchWakeLockId);
                    mLaunchWakeLockId = 0;
                }
            }, 30000);

            mRunWakeLockId = WakeLockManager.acquire(0, checkInterval + 10000);
        }
        catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
