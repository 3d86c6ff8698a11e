/*
 * Foreground service that runs one DownloadManager.download pass on a network executor and then
 * stops itself. start first checks connectivity on the UI thread, then checks in the background
 * that the queue has rows, and only then calls startNow. mIsRunning keeps repeated start commands
 * from launching a second pass while one is running. If the pass ends for lack of connectivity or
 * is cancelled, NetworkWatcher.monitorConnectivity is called.
 */
package com.melmero.reflective;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * Set when a pass starts and cleared only in onDestroy, so it lasts for the life of this
     * service instance.
     */
    private boolean mIsRunning = false;

    public static void start() {

        Utils.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (!Utils.isConnected()) {
                    return;
                }
                Utils.execute(new AsyncTask<Void, Void, Boolean>() {

                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        return DownloadManager.hasPendingData();
                    }

                    @Override
                    protected void onPostExecute(Boolean b) {
                        // Starts the service only when the queue is not empty. This avoids a
                        // foreground notification when there is nothing to download.
                        if (b) {
                            startNow();
                        }
                    }
                });
            }
        });

    }

    public static void startNow() {
        Context context = App.getAppContext();
        try {
            ContextCompat.startForegroundService(context, new Intent(context, DownloadService.class));
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }
    }

    @Override
    public void onDestroy() {
        mIsRunning = false;
        try {
            stopForeground(true);
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {

            // A start request during a running pass just keeps the service alive and does not
            // start a new pass.
            if (mIsRunning) {
                return START_STICKY;
            }
            mIsRunning = true;

            String title = getString(R.string.text_downloading_reflections);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this,
                    Notification.getChannelId(7));

            builder.setSmallIcon(android.R.drawable.stat_sys_download)
                    .setContentTitle(title)
                    .setTicker(title)
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, MainActivity.class), Utils.getIntentFlags()))
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET);

            // API 30 and above get the data sync foreground type. Below that, type stays 0.
            int type = 0;
            if (Build.VERSION.SDK_INT >= 30) {
                type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
            }
            // The notification id 7 matches the channel index passed to Notification.getChannelId
            // above.
            startForeground(7,
                    builder.build(), type);

            Utils.executeNetwork(new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    return DownloadManager.download();
                }

                @Override
                protected void onPostExecute(Boolean b) {
                    stopSelf();

                    // A false result means the pass stopped for lack of connectivity, so
                    // connectivity monitoring is requested.
                    if (!b.booleanValue()) {
                        NetworkWatcher.monitorConnectivity();
                    }
                }

                @Override
                protected void onCancelled() {
                    stopSelf();

                    NetworkWatcher.monitorConnectivity();
                }
            });

        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }

        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
