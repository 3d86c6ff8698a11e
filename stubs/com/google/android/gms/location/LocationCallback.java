// Stand-in for Play services' LocationCallback (Play services location is a device host that is not here).
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
