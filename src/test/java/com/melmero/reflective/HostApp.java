package com.melmero.reflective;

import android.content.Intent;
import android.os.BatteryManager;

// The app as Robolectric hosts it, plus what every Android device has before an app starts and Robolectric
// lacks: the sticky battery broadcast (UserState reads it at start).
public class HostApp extends App {
    @Override
    public void onCreate() {
        sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        super.onCreate();
    }
}
