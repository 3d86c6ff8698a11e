/*
 * Runs as a foreground service while motion is detected, requesting fused location updates and
 * passing each fix to LocationCore. The update rate is chosen from the detected activity and the
 * power state. start() puts the activity, power flag and a wake-lock id into the intent;
 * onStartCommand reads them, posts a notification, builds the request, starts updates and turns
 * motion on. update() sends a local broadcast, which the receiver registered in onCreate applies
 * by rebuilding the request. mLocationUpdates records whether the callback is registered, so
 * updates are never added twice or left running after onDestroy.
 */
package com.melmero.reflective;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class ActivityRecognitionService extends Service {
  private static final String TAG = ActivityRecognitionService.class.getSimpleName();

  /**
   * Intent extra keys shared by start() and onStartCommand(); update() reuses ARG_POWER_CONNECTED
   * in its broadcast.
   */
  private static final String ARG_ACTIVITY         = "ACTIVITY";
  private static final String ARG_POWER_CONNECTED = "POWER_CONNECTED";
  private static final String ARG_WAKE_LOCK_ID     = "WAKE_LOCK_ID";

  /**
   * Main-thread handler used for the delayed wake-lock release; onDestroy clears all its pending
   * callbacks.
   */
  private Handler                    mHandler    = new Handler(Looper.getMainLooper());
  private FusedLocationProviderClient mFusedLocationClient;
  private LocationCallback            mLocationCallback;

  private LocationRequest      mLocationRequest;
  private int                  mActivity;
  private boolean              mPowerConnected;
  /**
   * True while mLocationCallback is registered with the fused client; setupLocationRequest and
   * onDestroy check it before removing updates.
   */
  private boolean              mLocationUpdates;
  private BroadcastReceiver    mNotificationReceiver;
  /**
   * Id from WakeLockManager.acquire, carried in the start intent; 0 means no lock is held.
   */
  private int                  mLaunchWakeLockId;

  /*===============================================================================================
   * Static methods
   ===============================================================================================*/

  public static void start(int activity, boolean powerConnected) {
    // Guest users never get the service.
    if (Utils.getUser().isGuest())
      return;

    Context context = App.getAppContext();
    // When no activity is in the foreground, API 30 and later require background location
    // permission; without it the service is not started.
    if (App.getCurrentActivity() == null) {
      if (Build.VERSION.SDK_INT >= 30) {
        if (ContextCompat.checkSelfPermission(context,
                                              Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
          return;
        }
      }
    }

    Intent i = new Intent(context, ActivityRecognitionService.class);
    i.putExtra(ARG_ACTIVITY, activity);
    i.putExtra(ARG_POWER_CONNECTED, powerConnected);
    // The wake lock is acquired before the service starts, and its id travels in the intent so the
    // service can release it.
    i.putExtra(ARG_WAKE_LOCK_ID, WakeLockManager.acquire(0, 60000L));

    // Any exception from the start call is logged and swallowed, so the caller is not told the
    // service did not start.
    try {
      ContextCompat.startForegroundService(context, i);
    }
    catch (Exception e) {
      Log.e(TAG, e.toString(), e);
    }
  }

  public static void stop() {
    Context context = App.getAppContext();
    context.stopService(new Intent(context, ActivityRecognitionService.class));
  }

  /**
   * Changes the power state of a running service without restarting it; only the receiver
   * registered in onCreate acts on this broadcast.
   */
  public static void update(boolean powerConnected) {
    Intent intent = new Intent("com.melmero.reflective.SERVICE_UPDATE");
    intent.putExtra(ARG_POWER_CONNECTED, powerConnected);
    LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
  }

  /*===============================================================================================
   * Private methods
   ===============================================================================================*/
  private void releaseWakeLock() {
    // Zeroing the id makes a second call a no-op, since both the delayed runnable and onDestroy
    // call this method.
    if (mLaunchWakeLockId != 0) {
      WakeLockManager.release(mLaunchWakeLockId);
      mLaunchWakeLockId = 0;
    }
  } // releaseWakeLock

  private void setupLocationRequest() {
    int priority;
    int interval;

    boolean highAccuracy = false;
    // && binds tighter than ||, so high accuracy is chosen when moving (anything but STILL) on
    // power, or in a vehicle with the driving setting on. Example: WALKING without power and with
    // the setting off gives balanced power.
    if (mActivity != DetectedActivity.STILL && mPowerConnected || Settings.getBoolean(
            "Core.useHighAccuracyForDriving") && mActivity == DetectedActivity.IN_VEHICLE)
      highAccuracy = true;

    if (highAccuracy) {
      priority = LocationRequest.PRIORITY_HIGH_ACCURACY;
    } else {
      priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    // Vehicle, bicycle, walking and running poll every 5000 ms on power and every 10000 ms
    // otherwise; any other activity uses 10000 ms.
    switch (mActivity) {
      case DetectedActivity.IN_VEHICLE:
        interval = mPowerConnected ? 5000 : 10000;
        break;

      case DetectedActivity.ON_BICYCLE:
        interval = mPowerConnected ? 5000 : 10000;
        break;

      case DetectedActivity.WALKING:
        interval = mPowerConnected ? 5000 : 10000;
        break;

      case DetectedActivity.RUNNING:
        interval = mPowerConnected ? 5000 : 10000;
        break;

      default:
        interval = 10000;
        break;
    }

    // The first call builds the request with a 3000 ms fastest interval; later calls change it
    // only when the priority or interval differs.
    if (mLocationRequest == null) {
      mLocationRequest = LocationRequest.create()
                                        .setPriority(priority)
                                        .setInterval(interval)
                                        .setFastestInterval(3000);
    }
    else if (priority != mLocationRequest.getPriority() || interval != mLocationRequest.getInterval()) {
      // Updates are removed before the request is changed. They are registered again only if they
      // were running and a location permission is still granted, so the new settings take effect.
      boolean updating = mLocationUpdates;
      if (mLocationUpdates) {
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        mLocationUpdates = false;
      }

      mLocationRequest.setPriority(priority);
      mLocationRequest.setInterval(interval);

      if (updating) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
          mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                                                      mLocationCallback,
                                                      Looper.getMainLooper());
          mLocationUpdates = true;
        }
      }
    }
  } // setupLocationRequest

  private void requestLocationUpdates() {
    // Returning when already registered keeps the callback from being added twice.
    if (mLocationUpdates)
      return;

    // Either fine or coarse permission is enough; with neither, nothing is requested and
    // mLocationUpdates stays false.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        != PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED)
      return;

    // Get last known location first even if that is not necessarily the current location
    if (UserState.getLocation() == null) {
      // Runs alongside the live request that follows; a failed task or a null location is ignored.
      mFusedLocationClient.getLastLocation()
                          .addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                              if (task.isSuccessful()) {
                                Location location = task.getResult();
                                if (location != null)
                                  LocationCore.processLocation(location, 1);
                              }
                            }
                          });
    }

    mFusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback,
                                                Looper.getMainLooper());
    mLocationUpdates = true;
  } // requestLocationUpdates

  /*===============================================================================================
   * Lifecycle methods
   ===============================================================================================*/
  @Override
  public void onCreate() {
    try {
      mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
      mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
          super.onLocationResult(locationResult);
          LocationCore.processLocation(locationResult.getLastLocation(), 1);
        }
      };

      // Only the power flag is updated here; the activity stays as given by the last start
      // command.
      mNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          if ("com.melmero.reflective.SERVICE_UPDATE".equals(intent.getAction())) {
            mPowerConnected = intent.getBooleanExtra(ARG_POWER_CONNECTED, false);
            setupLocationRequest();
          }
        }
      };

      IntentFilter intentFilter = new IntentFilter("com.melmero.reflective.SERVICE_UPDATE");
      LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, intentFilter);
    }
    catch (Exception e) {
      Log.e(TAG, e.toString(), e);
    }
  }

  @Override
  public void onDestroy() {
    try {
      // Teardown order: drop the notification, stop the update broadcasts, cancel the pending
      // release and release the wake lock now, clear motion, then remove location updates.
      stopForeground(true);
      LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
      mHandler.removeCallbacksAndMessages(null);

      releaseWakeLock();

      LocationCore.setMotion(false);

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
    // A null intent comes from the system restarting the sticky service; no extras are read and
    // the fields keep their current values.
    if (intent == null)
      return START_STICKY;

    try {
      // Missing extras default to WALKING, no power, and wake-lock id 0, which releaseWakeLock
      // treats as nothing to release.
      mActivity = intent.getIntExtra(ARG_ACTIVITY, DetectedActivity.WALKING);
      mPowerConnected = intent.getBooleanExtra(ARG_POWER_CONNECTED, false);
      mLaunchWakeLockId = intent.getIntExtra(ARG_WAKE_LOCK_ID, 0);

      int icon;
      // The icon follows the activity; any other value gets the generic location icon.
      switch (mActivity) {
        case DetectedActivity.WALKING:
          icon = R.drawable.ic_activity_walking;
          break;
        case DetectedActivity.ON_BICYCLE:
          icon = R.drawable.ic_activity_on_bicycle;
          break;
        case DetectedActivity.RUNNING:
          icon = R.drawable.ic_activity_running;
          break;
        case DetectedActivity.IN_VEHICLE:
          icon = R.drawable.ic_activity_in_vehicle;
          break;
        default:
          icon = R.drawable.ic_activity_location;
          break;
      }

      // The notification is hidden on the lock screen, has an empty title and ticker, and opens
      // MainActivity when tapped.
      NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Notification.getChannelId(5));
      builder.setSmallIcon(icon)
             .setContentTitle("")
             .setTicker("")
             .setContentIntent(PendingIntent.getActivity(this,
                                                         0,
                                                         new Intent(this, MainActivity.class),
                                                         Utils.getIntentFlags()))
             .setVisibility(NotificationCompat.VISIBILITY_SECRET);

      int foregroundServiceType = 0;
      // Service types are passed only from API 30; API 34 adds the health type alongside location.
      if (Build.VERSION.SDK_INT >= 34) {
        foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION | ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH;
      } else if (Build.VERSION.SDK_INT >= 30) {
        foregroundServiceType = ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
      }

      // Foreground state is entered before any location setup, because a service started with
      // startForegroundService must call startForeground promptly.
      startForeground(
                                    5,
                                    builder.build(),
                                    foregroundServiceType);

      // Order matters: setupLocationRequest creates mLocationRequest, which requestLocationUpdates
      // registers. On a repeat start with updates running, the second call returns early.
      setupLocationRequest();
      requestLocationUpdates();

      LocationCore.setMotion(true);

      // The launch wake lock is held for at most 10 seconds after the start command, or released
      // sooner in onDestroy.
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          releaseWakeLock();
        }
      }, 10000);
    }
    catch (Exception e) {
      Log.e(TAG, e.toString(), e);
    }

    // START_STICKY asks the system to recreate the service after it is killed, which is when the
    // null-intent branch applies.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Binding is not supported; the service is driven only through start, stop and update.
    return null;
  }
}
