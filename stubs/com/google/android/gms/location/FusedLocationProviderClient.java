// Stand-in for Play services' FusedLocationProviderClient (Play services location is a device host that is not here): hands on to android.location.LocationManager, GPS for high accuracy, else the network provider, else the passive one.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

public class FusedLocationProviderClient {
    // The listeners registered for each callback, shared by all clients as with the one fused provider.
    private static final Map<LocationCallback, LocationListener> sListeners = new HashMap<>();

    private final LocationManager mManager;

    FusedLocationProviderClient(Context context) {
        mManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    private String provider(int priority) {
        List<String> enabled = mManager.getProviders(true);
        String first = (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        String second = (priority == LocationRequest.PRIORITY_HIGH_ACCURACY) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        if (enabled.contains(first)) {
            return first;
        }
        return enabled.contains(second) ? second : LocationManager.PASSIVE_PROVIDER;
    }

    // The newest last known location of all providers.
    public Task<Location> getLastLocation() {
        try {
            Location last = null;
            for (String provider : mManager.getProviders(true)) {
                Location location = mManager.getLastKnownLocation(provider);
                if (location != null && (last == null || location.getTime() > last.getTime())) {
                    last = location;
                }
            }
            return Tasks.forResult(last);
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
        final TaskCompletionSource<Location> source = (token == null) ? new TaskCompletionSource<>() : new TaskCompletionSource<>(token);
        final androidx.core.os.CancellationSignal signal = new androidx.core.os.CancellationSignal();
        if (token != null) {
            token.onCanceledRequested(signal::cancel);
        }
        Executor main = command -> new android.os.Handler(Looper.getMainLooper()).post(command);
        try {
            LocationManagerCompat.getCurrentLocation(mManager, provider(priority), signal, main, source::trySetResult);
        } catch (SecurityException e) {
            source.trySetException(e);
        }
        return source.getTask();
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = location -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
        synchronized (sListeners) {
            LocationListener old = sListeners.put(callback, listener);
            if (old != null) {
                mManager.removeUpdates(old);
            }
        }
        try {
            mManager.requestLocationUpdates(provider(request.getPriority()), request.getInterval(), 0f, listener,
                    (looper != null) ? looper : Looper.getMainLooper());
            return Tasks.forResult(null);
        } catch (SecurityException e) {
            synchronized (sListeners) {
                sListeners.remove(callback);
            }
            return Tasks.forException(e);
        }
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener;
        synchronized (sListeners) {
            listener = sListeners.remove(callback);
        }
        if (listener != null) {
            mManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }
}
