/*
 * Keeps the app's current location in UserState using static, process-wide state. Fixes come from
 * a continuous fused-provider subscription and from a one-shot current-location poll every 120 s.
 * Both pass through processLocation, which accepts a fix only if its request type matches the
 * active mode, and both sources here tag their fixes TYPE_EXTERNAL_REQUEST. When a fix has no
 * bearing, processLocationInternal derives one from the previous fix once the device has moved far
 * enough.
 */
package com.melmero.reflective;

import android.Manifest;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.CancellationTokenSource;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class LocationCore
{
    /**
     * Request types passed to processLocation; each mode flag accepts only its own type.
     */
    public static final int TYPE_EXTERNAL_REQUEST  = 0;
    public static final int TYPE_MOTION            = 1;
    public static final int TYPE_HIGH_ACCURACY     = 2;

    /**
     * In seconds; multiplied by 1000 for the handler delay.
     */
    private static final int PERIODIC_REFRESH_INTERVAL = 120;

    private static boolean mExternalRequest = false;
    private static boolean mPeriodicRequest = false;
    private static boolean mHighAccuracy    = false;
    private static boolean mMotion          = false;

    /**
     * True while the callback is registered with the fused client; it guards against double
     * registration and unneeded removal.
     */
    private static boolean mLocationUpdates = false;
    private static FusedLocationProviderClient  mFusedLocationClient;

    /**
     * Shared by successive polls, so one cancel stops any poll in flight.
     */
    private static CancellationTokenSource      mCancellationSource;

    private static LocationRequest              mLocationRequest;
    private static LocationCallback             mLocationCallback = new LocationCallback()
    {
        @Override
        public void onLocationResult( LocationResult locationResult )
        {
            super.onLocationResult( locationResult );
            // Only the last fix of each batch is used.
            processLocation( locationResult.getLastLocation(), TYPE_EXTERNAL_REQUEST );
        }
    };

    /**
     * Private to this class, so clearing all its callbacks affects only the periodic refresh.
     */
    private static Handler  mHandler = new Handler( Looper.getMainLooper() );

    private static FusedLocationProviderClient getFusedLocationClient()
    {
        if ( mFusedLocationClient == null )
        {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient( App.getAppContext() );
        }
        return mFusedLocationClient;
    }

    public static void startLocationUpdates()
    {
        // The flag stays set even if permission is missing and no subscription is registered; a
        // later call retries the registration.
        mExternalRequest = true;

        setupLocationRequest();
        requestLocationUpdates();
    }

    public static void stopLocationUpdates()
    {
        mExternalRequest = false;
        stop();
    }

    public static void startPeriodicLocationRefresh()
    {
        mPeriodicRequest = true;

        // Each run schedules the next one, so polling repeats every 120 s until
        // stopPeriodicLocationRefresh.
        mHandler.postDelayed( new Runnable()
        {
            @Override
            public void run()
            {
                if ( ContextCompat.checkSelfPermission( App.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION   ) != PackageManager.PERMISSION_GRANTED &&
                     ContextCompat.checkSelfPermission( App.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
                {
                    // Without any location permission this reschedules and tries again on the next
                    // interval.
                    startPeriodicLocationRefresh();
                    return;
                }

                if ( mCancellationSource == null )
                {
                    mCancellationSource = new CancellationTokenSource();
                }

                LocationCore.getFusedLocationClient().getCurrentLocation( LocationRequest.PRIORITY_HIGH_ACCURACY, mCancellationSource.getToken() ).addOnCompleteListener( new OnCompleteListener<Location>()
                {
                    @Override
                    public void onComplete( @NonNull Task<Location> task )
                    {
                        if ( task.isSuccessful() )
                        {
                            Location loc = task.getResult();
                            if ( loc != null ) processLocation( loc, TYPE_EXTERNAL_REQUEST );
                        }
                    }
                } );

                // Rescheduled right away, without waiting for the current-location result.
                startPeriodicLocationRefresh();
            }
        }, PERIODIC_REFRESH_INTERVAL * 1000 );
    }

    public static void stopPeriodicLocationRefresh()
    {
        mPeriodicRequest = false;

        // Drops the pending next run so the self-rescheduling chain ends.
        mHandler.removeCallbacksAndMessages( null );

        if ( mCancellationSource != null )
        {
            mCancellationSource.cancel();
            mCancellationSource = null;
        }
    }

    public static void setHighAccuracy( boolean active )
    {
        mHighAccuracy = active;
    }

    public static void setMotion( boolean active )
    {
        mMotion = active;
    }

    /**
     * Mode precedence is high accuracy, then motion, then external or periodic; with both
     * mHighAccuracy and mMotion set, only TYPE_HIGH_ACCURACY fixes are stored, and with no flag
     * set every fix is dropped.
     */
    public static synchronized void processLocation( Location location, int requestType )
    {
        if ( mHighAccuracy )
        {
            if ( requestType == TYPE_HIGH_ACCURACY ) processLocationInternal( location );
        }
        else if ( mMotion )
        {
            if ( requestType == TYPE_MOTION ) processLocationInternal( location );
        }
        else if  ( mExternalRequest || mPeriodicRequest )
        {
            if ( requestType == TYPE_EXTERNAL_REQUEST ) processLocationInternal( location );
        }
    }

    private static void processLocationInternal( Location location )
    {
        // A bearing of exactly 0 is treated as missing and replaced by the bearing from the
        // previous fix, but only once the distance reaches the configured minimum.
        if ( location != null && location.getBearing() == 0.0f )
        {
            Location prev = UserState.getLocation();

            if ( prev != null )
            {
                double distance = Utils.calculateDistance( new LatLng( prev.getLatitude(), prev.getLongitude() ), new LatLng( location.getLatitude(), location.getLongitude() ) );
                if ( distance >= Settings.getInt( "Core.minDistanceForBearingCalculation" ))
                {
                    location.setBearing( prev.bearingTo( location ) );
                }
            }
        }

        // Stored whether or not a bearing was derived.
        UserState.setLocation( location );
    }

    private static void setupLocationRequest()
    {
        if ( mLocationRequest == null )
        {
            // Built once with high accuracy, a 5 s interval and a 3 s fastest interval, then
            // reused until stop clears it.
            mLocationRequest = LocationRequest.create().setPriority( LocationRequest.PRIORITY_HIGH_ACCURACY ).setInterval( 5000 ).setFastestInterval( 3000 );
        }
    }

    private static void requestLocationUpdates()
    {
        if ( mLocationUpdates) return;

        if ( ContextCompat.checkSelfPermission( App.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION   ) != PackageManager.PERMISSION_GRANTED &&
             ContextCompat.checkSelfPermission( App.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED )
        {
            return;
        }

        // Seeds UserState from the last known fix so a location is available before the first
        // update arrives.
        if ( UserState.getLocation() == null )
        {
            getFusedLocationClient().getLastLocation().addOnCompleteListener( new OnCompleteListener<Location>()
            {
                @Override
                public void onComplete( @NonNull Task<Location> task )
                {
                    if ( task.isSuccessful() )
                    {
                        Location loc = task.getResult();
                        if ( loc != null ) processLocation( loc, TYPE_EXTERNAL_REQUEST );
                    }
                }
            } );
        }

        // Callbacks run on the main looper.
        getFusedLocationClient().requestLocationUpdates( mLocationRequest, mLocationCallback, Looper.getMainLooper() );

        mLocationUpdates = true;
    }

    private static void stop()
    {
        if ( !mLocationUpdates ) return;

        getFusedLocationClient().removeLocationUpdates( mLocationCallback );

        mLocationUpdates = false;

        // Cleared so the next startLocationUpdates builds the request again.
        mLocationRequest = null;
    }
}
