/*
 * Tracks the device's network state through static state. init stores a listener and registers a
 * doze-mode receiver and a network callback. Each of these recomputes the status with
 * getNetworkStatus and reports the new and previous status to the listener. monitorConnectivity
 * adds a loop that sends an HTTP probe every 5 seconds until one succeeds; it then reports with
 * connectivityChecked true and stops. init should run first, because it sets the listener and the
 * baseline status that every report compares against.
 */
package com.melmero.reflective;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkWatcher {

    /**
     * This is used as both the connect timeout and the read timeout of the probe.
     */
    private static final int CONNECTIVITY_WAIT_INTERVAL = 1500;//ms
    /**
     * This is the delay between successive probes in the monitoring loop.
     */
    private static final int CONNECTIVITY_CHECK_INTERVAL = 5000;//ms

    public enum NetworkStatus {
        DISCONNECTED,
        METERED,
        UNMETERED
    }

    private static OnNetworkChangeListener mListener;
    /**
     * This is passed to the listener as the previous status and replaced after each report.
     */
    private static NetworkStatus mLastNetworkStatus;

    /**
     * It is non-null only while a monitoring loop is running, and it also stops a second loop from
     * starting.
     */
    private static Handler mHandler;
    private static AsyncTaskHelper mTaskConnectivity = new AsyncTaskHelper();

    public interface OnNetworkChangeListener {
        void onChange(NetworkStatus currentNetworkStatus, NetworkStatus previousNetworkStatus, boolean connectivityChecked);
    }

    private interface OnCheckConnectivityListener {
        void onFinish(boolean connected);
    }

    public static void init(OnNetworkChangeListener listener) {
        mListener = listener;
        Context context = App.getAppContext();

        // The doze broadcast exists from API 23. It matters because getNetworkStatus reports
        // DISCONNECTED while the device is dozing.
        if (Build.VERSION.SDK_INT >= 23) {
            context.registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    doOnNetworkChange();
                }
            }, new IntentFilter(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED));
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .build();
        // Both availability and loss are forwarded through Utils.runOnUIThread rather than calling
        // doOnNetworkChange directly from the callback.
        connectivityManager.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        doOnNetworkChange();
                    }
                });
            }

            @Override
            public void onLost(Network network) {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        doOnNetworkChange();
                    }
                });
            }
        });

        // This only sets the baseline; no listener call is made during init.
        mLastNetworkStatus = getNetworkStatus();
    }

    public static void refresh() {
        doOnNetworkChange();
    }

    public static void monitorConnectivity() {
        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // No loop starts while Utils.isConnected() is false.
                if (!Utils.isConnected()) {
                    return;
                }

                // If a loop is already running, a repeated call does nothing.
                if (mHandler == null) {
                    mHandler = new Handler();
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            checkConnectivity(new OnCheckConnectivityListener() {
                                @Override
                                public void onFinish(boolean connected) {
                                    if (connected) {
                                        if (mHandler != null) {
                                            // A probe result arrives after the next run has
                                            // already been scheduled. Removing callbacks cancels
                                            // that run, and clearing mHandler stops the check
                                            // below from rescheduling.
                                            mHandler.removeCallbacksAndMessages(null);
                                            mHandler = null;
                                        }
                                        doOnNetworkChange(true);
                                    }
                                }
                            });
                            // Each run schedules the next one, so probes repeat every
                            // CONNECTIVITY_CHECK_INTERVAL until a probe succeeds.
                            if (mHandler != null) {
                                mHandler.postDelayed(this, CONNECTIVITY_CHECK_INTERVAL);
                            }
                        }
                    });
                }
            }
        });
    }

    @SuppressLint("StaticFieldLeak")
    private static void checkConnectivity(final OnCheckConnectivityListener listener) {
        AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL("http://www.gstatic.com/generate_204");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestProperty("User-Agent", "Android");
                    urlConnection.setRequestProperty("Connection", "close");
                    urlConnection.setConnectTimeout(CONNECTIVITY_WAIT_INTERVAL);
                    urlConnection.setReadTimeout(CONNECTIVITY_WAIT_INTERVAL);
                    urlConnection.connect();

                    // Both a 204 status and an empty body are required. A login or proxy page
                    // answering 200 counts as no connectivity.
                    if (urlConnection.getResponseCode() == 204 && urlConnection.getContentLength() == 0) {
                        return true;
                    }
                } catch (Exception e) {
                    // Any failure, such as a timeout after 1500 ms, counts as not connected.
                    return false;
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
                return false;
            }

            @Override
            protected void onPostExecute(final Boolean result) {
                if (listener != null) {
                    listener.onFinish(result);
                }
            }

            // A cancelled task still reports false, so the listener gets one result per probe.
            @Override
            protected void onCancelled() {
                if (listener != null) {
                    listener.onFinish(false);
                }
            }
        };
        mTaskConnectivity.put(Utils.executeNetwork(asyncTask));
    }

    private static boolean isDozing() {
        boolean isDozing = false;
        if (Build.VERSION.SDK_INT >= 23) {
            Context context = App.getAppContext();
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // Dozing counts only while the device is in idle mode and the app is not exempt from
            // battery optimizations.
            if (powerManager.isDeviceIdleMode() && !powerManager.isIgnoringBatteryOptimizations(context.getPackageName())) {
                isDozing = true;
            }
        }
        return isDozing;
    }

    private static NetworkStatus getNetworkStatus() {
        if (isDozing()) {
            return NetworkStatus.DISCONNECTED;
        }

        NetworkStatus status = NetworkStatus.DISCONNECTED;

        ConnectivityManager connectivityManager = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        // The status depends on the network type, not on a metered flag. Wi-Fi and Ethernet count
        // as UNMETERED, and any other type, such as mobile, counts as METERED.
        if (networkInfo == null) {
            status = NetworkStatus.DISCONNECTED;
        } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI || networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
            status = NetworkStatus.UNMETERED;
        } else {
            status = NetworkStatus.METERED;
        }

        return status;
    }

    private static void doOnNetworkChange() {
        doOnNetworkChange(false);
    }

    /**
     * The listener is called even when the status has not changed, and the baseline is updated
     * afterwards.
     */
    private static void doOnNetworkChange(boolean connectivityChecked) {
        NetworkStatus networkStatus = getNetworkStatus();
        if (mListener != null) {
            mListener.onChange(networkStatus, mLastNetworkStatus, connectivityChecked);
        }
        mLastNetworkStatus = networkStatus;
    }
}
