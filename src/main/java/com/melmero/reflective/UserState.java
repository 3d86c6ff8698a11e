/*
 * Keeps the user's device state in static fields: screen status, power connection, detected
 * activity, last location, the times the screen last turned on and off, and a bitmask of which of
 * these changed. init requests activity-transition updates delivered to a broadcast receiver,
 * reads the starting screen and power state, and listens for screen, shutdown and power
 * broadcasts. It also starts a main-thread ping loop. Setters record a change flag, start or stop
 * services, and push state over REST for non-guest users. Callers read the flags with
 * getUpdateFlags and clear them with resetUpdateFlags. init must run before any status change,
 * because schedulePeriodicUpdates posts to the handler that init creates.
 */
package com.melmero.reflective;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionClient;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class UserState {

    private static ActivityRecognitionClient mActivityRecognitionClient;

    private static volatile boolean mScreenOn;
    private static volatile boolean mPowerConnected;
    private static volatile boolean mShuttingDown;
    // 0 = shutting down, 1 = screen on, 2 = screen off
    private static volatile int mStatus;
    /**
     * Starts as STILL, so no recognition service runs until setActivity reports a different
     * activity.
     */
    private static volatile int mActivity = DetectedActivity.STILL;
    /**
     * Holds the FLAG_* bits set since the last resetUpdateFlags; for example, a location change
     * followed by a screen-off gives 1 | 4 = 5.
     */
    private static volatile int mUpdateFlags;
    private static volatile Location mLocation;
    /**
     * Both times are elapsedRealtime values; 0 means not yet stamped, which the interval getters
     * either fill in or report as -1.
     */
    private static volatile long mPresentTime;
    private static volatile long mScreenOffTime;

    /**
     * Runs the ping loop on the main looper; when the screen is not on, schedulePeriodicUpdates
     * clears every pending callback on it.
     */
    private static Handler mHandler;

    /**
     * Each flag is a distinct bit so several can be OR-ed into mUpdateFlags at once.
     */
    public static final int FLAG_LOCATION = 1;
    public static final int FLAG_ACTIVITY = 2;
    public static final int FLAG_STATUS = 4;

    public static void init() {

        Context context = App.getAppContext();

        mActivityRecognitionClient = ActivityRecognition.getClient(context);

        mHandler = new Handler(Looper.getMainLooper());

        // Create ActivityTransitionRequest
        List<ActivityTransition> transitions = new ArrayList<>();

        // Only ENTER transitions are requested for these five types, so the receiver is told when
        // an activity starts, not when it ends.
        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.IN_VEHICLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.ON_BICYCLE)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.RUNNING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.WALKING)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        transitions.add(new ActivityTransition.Builder()
                .setActivityType(DetectedActivity.STILL)
                .setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
                .build());

        ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

        // Create Intent for DetectedActivityBroadcastReceiver
        Intent intent = new Intent(context, DetectedActivityBroadcastReceiver.class);

        PendingIntent activityIntent =
                PendingIntent.getBroadcast(context, 0, intent, Utils.getIntentFlags(true));

        mActivityRecognitionClient.requestActivityTransitionUpdates(request, activityIntent);

        // Set current screen and power states. The receiver registered below listens for
        // screen on, screen off, shutting down, power connected and disconnected messages.
        // See which state we are in initially.

        mScreenOn = isInteractive(); // Will return true for on
        // Shutdown (0) is never the starting state; only the receiver sets it.
        mStatus = (mScreenOn ? 1 : 2);

        mPowerConnected = isPowerConnected();

        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                // Each screen event updates mScreenOn before setStatus, and the interval getters
                // rely on that flag.
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    mScreenOn = true;
                    NetworkWatcher.refresh();
                    setStatus(1);
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    mScreenOn = false;
                    setStatus(2);
                    // The cleanups run only after the status change has been recorded and pushed.
                    BundleHelper.cleanup();
                    SavedMessage.cleanup();
                } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                    mScreenOn = false;
                    setStatus(0);
                    // Once set, this makes setLocation skip REST pushes; nothing shown here resets
                    // it.
                    mShuttingDown = true;
                } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    setPowerConnected(true);
                } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    setPowerConnected(false);
                }
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SHUTDOWN);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);

        // Registered at runtime, because Android does not deliver screen on/off broadcasts to
        // receivers declared in the manifest.
        context.registerReceiver(receiver, filter);

        // Starts the ping loop only if the screen is already on.
        schedulePeriodicUpdates();

    }

    private static boolean isInteractive() {

        Context context = App.getAppContext();
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

        return (pm.isInteractive());

    }

    private static boolean isPowerConnected() {

        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // With a null receiver this returns the last sticky battery intent without registering
        // anything. EXTRA_PLUGGED is 0 on battery, and the -1 default covers a missing extra; both
        // give false.
        Intent batteryStatus = App.getAppContext().registerReceiver(null, ifilter);
        int plugged = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return (plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB
                || plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS);

    }

    /**
     * While status is 1, posts a runnable that pings for non-guest users and then reschedules
     * itself. The delay is pingInterval seconds converted to milliseconds, e.g. 60 gives 60000 ms.
     * Any other status removes all callbacks and messages on the handler, which ends the loop.
     */
    private static void schedulePeriodicUpdates() {

        if (mStatus == 1) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!Utils.getUser().isGuest()) {
                        App.getREST().userStateSet(false);
                    }
                    schedulePeriodicUpdates();
                }
            }, Settings.getInt("Core.pingInterval") * 1000);
        } else {
            mHandler.removeCallbacksAndMessages(null);
        }

    }

    public static int getActivity() {
        return (mActivity);
    }

    /**
     * Acts only on a real change. STILL stops the recognition service; any other activity starts
     * it with the current power state, then the new activity is pushed for non-guest users.
     */
    public static void setActivity(int activity) {
        if (mActivity != activity) {
            mActivity = activity;
            addUpdateFlag(FLAG_ACTIVITY);
            if (mActivity == DetectedActivity.STILL) {
                ActivityRecognitionService.stop();
            } else {
                ActivityRecognitionService.start(mActivity, mPowerConnected);
            }
            if (!Utils.getUser().isGuest()) {
                App.getREST().userStateSet(false);
            }
        }
    }

    public static void requestHighAccuracy(String tag) {
        LocationService.start(tag);
    }

    public static LatLng getLastLocation() {
        // Copies the coordinates into a new LatLng; this stays null until initLocation or
        // setLocation receives a non-null location.
        return (mLocation == null ? null : new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
    }

    public interface OnLocation {
        void onFinish(LatLng location);
    }

    /**
     * With a location already stored, calls back immediately. Otherwise it polls every 100 ms on a
     * Handler bound to the caller's looper, so the calling thread needs one. If a location arrives
     * after 2.3 s, the callback fires on about the 23rd poll. If none arrives within 15 s, the
     * polling stops and the callback is never called.
     */
    public static void getLastLocation(OnLocation onLocation) {
        if (onLocation == null) {
            return;
        }
        if (mLocation == null) {
            final long startTime = SystemClock.elapsedRealtime();
            final Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    long currentTime = SystemClock.elapsedRealtime();
                    if ((currentTime - startTime) < 15000) { // Poll for up to 15 seconds
                        if (mLocation == null) {
                            handler.postDelayed(this, 100);
                        } else {
                            onLocation.onFinish(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
                        }
                    }
                }
            });
        } else {
            onLocation.onFinish(new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
        }
    }

    public static Location getLocation() {
        return mLocation;
    }

    /**
     * Stores and flags the location without the local broadcast or REST push that setLocation
     * performs. A null location leaves the previous one in place.
     */
    public static void initLocation(Location location) {
        if (location != null) {
            mLocation = location;
            addUpdateFlag(FLAG_LOCATION);
        }
    }

    public static void setLocation(Location location) {
        if (location != null) {
            mLocation = location;
            addUpdateFlag(FLAG_LOCATION);
            // Sent through LocalBroadcastManager, so only receivers inside this app see the new
            // LatLng.
            Intent intent = new Intent("com.melmero.reflective.LOCATION_CHANGED");
            intent.putExtra("LATLNG", new LatLng(mLocation.getLatitude(), mLocation.getLongitude()));
            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
            if (!Utils.getUser().isGuest() && !mShuttingDown) {
                PreferenceHelper preferences = new PreferenceHelper();
                // Unlike the other pushes, which pass false, this one passes the
                // notifications_ray_near preference.
                App.getREST().userStateSet(preferences.getBoolean("notifications_ray_near"));
                Notification.refresh();
            }
        }
    }

    public static int getStatus() {
        return (mStatus);
    }

    /**
     * Ignores repeats. Status 1 stamps the present time; both 0 and 2 stamp the screen-off time.
     * The loop is then restarted or stopped to match.
     */
    private static void setStatus(int status) {
        if (mStatus != status) {
            mStatus = status;
            addUpdateFlag(FLAG_STATUS);
            setPresenceTime((status == 1));
            if (!Utils.getUser().isGuest()) {
                App.getREST().userStateSet(false);
            }
            schedulePeriodicUpdates();
        }
    }

    private static void setPresenceTime(boolean onLine) {
        if (onLine) {
            mPresentTime = SystemClock.elapsedRealtime();
        } else {
            mScreenOffTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * Returns whole seconds since the screen turned on, capped at Integer.MAX_VALUE. If no stamp
     * exists yet but the screen is on, it stamps now and returns 0; otherwise it returns -1. For
     * example, a stamp at 10000 ms read at 75500 ms gives 65.
     */
    public static int getPresentInterval() {
        if (mPresentTime == 0 && mScreenOn) {
            setPresenceTime(true);
        }
        if (mPresentTime == 0) {
            return -1;
        } else {
            long time = (SystemClock.elapsedRealtime() - mPresentTime) / 1000;
            return (time > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)time);
        }
    }

    /**
     * Mirrors getPresentInterval, using the screen-off stamp and mScreenOn being false.
     */
    public static int getScreenOffInterval() {
        if (mScreenOffTime == 0 && !mScreenOn) {
            setPresenceTime(false);
        }
        if (mScreenOffTime == 0) {
            return -1;
        } else {
            long time = (SystemClock.elapsedRealtime() - mScreenOffTime) / 1000;
            return (time > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) time);
        }
    }

    /**
     * The service is updated only when the activity is not STILL, because only then has
     * setActivity started it.
     */
    private static void setPowerConnected(boolean powerConnected) {
        if (mPowerConnected != powerConnected) {
            mPowerConnected = powerConnected;
            if (mActivity != DetectedActivity.STILL) {
                ActivityRecognitionService.update(mPowerConnected);
            }
        }
    }

    public static int getUpdateFlags() {
        return (mUpdateFlags);
    }

    /**
     * Synchronized so that OR-updates from different threads cannot overwrite each other's bits.
     */
    private static synchronized void addUpdateFlag(int flag) {
        mUpdateFlags = mUpdateFlags | flag;
    }

    public static void resetUpdateFlags() {
        mUpdateFlags = 0;
    }

}
