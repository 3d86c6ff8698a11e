/*
 * Uploads pending cached data in a foreground service. start checks connectivity and, off the main
 * thread, whether the cache has pending data, and only then starts the service. onStartCommand
 * posts a notification, runs App.getCache().sync() on a network task and stops the service when it
 * ends. A failed or cancelled sync hands off to NetworkWatcher.monitorConnectivity, and mIsRunning
 * keeps a repeat start request from launching a second sync.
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

public class SyncService extends Service
{
    private static final String TAG = "SyncService";
    private boolean mIsRunning = false;

    public static void start()
    {
        // Posted to the UI thread because the AsyncTask created here must be started from it.
        Utils.runOnUIThread(new Runnable()
        {
            @Override
            public void run()
            {
                // With no connection nothing is checked or started.
                if (!Utils.isConnected())
                    return;

                Utils.execute(new AsyncTask<Void, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(Void[] params)
                    {
                        return App.getCache().hasPendingData();
                    }

                    @Override
                    protected void onPostExecute(Boolean hasData)
                    {
                        if (hasData)
                        {
                            Context context = App.getAppContext();
                            try
                            {
                                // Starting can throw when the platform refuses a foreground
                                // service start; the error is only logged.
                                ContextCompat.startForegroundService(context,
                                        new Intent(context, SyncService.class));
                            }
                            catch (Exception e)
                            {
                                Log.e(TAG, e.toString(), e);
                            }
                        }
                    }
                });
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onDestroy()
    {
        // Cleared so a later start command begins a new sync.
        mIsRunning = false;
        try
        {
            // Passing true also removes the notification.
            stopForeground(true);
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        try
        {
            // A repeat start while a sync runs returns without posting a second task.
            if (mIsRunning)
                return START_STICKY;
            mIsRunning = true;

            String title = getString(R.string.text_uploading_reflections);

            NotificationCompat.Builder builder = new NotificationCompat.
                    Builder(this, Notification.getChannelId(6));
            builder.setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle(title)
                    .setTicker(title)
                    .setContentIntent(PendingIntent.getActivity(this, 0,
                            new Intent(this, MainActivity.class), Utils.getIntentFlags()))
                    .setVisibility(NotificationCompat.VISIBILITY_SECRET);

            // The data-sync foreground type is passed only on API 30 and up; older versions get 0.
            int type = (Build.VERSION.SDK_INT >= 30 ?
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC : 0);
            startForeground(6, builder.build(), type);

            Utils.executeNetwork(new AsyncTask<Void, Void, Boolean>()
            {
                @Override
                protected Boolean doInBackground(Void[] params)
                {
                    return App.getCache().sync();
                }

                @Override
                protected void onPostExecute(Boolean success)
                {
                    // The service stops after every run; only a failed sync asks NetworkWatcher to
                    // watch for connectivity.
                    stopSelf();
                    if (!success)
                        NetworkWatcher.monitorConnectivity();
                }

                @Override
                protected void onCancelled()
                {
                    stopSelf();
                    NetworkWatcher.monitorConnectivity();
                }
            });

        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString(), e);
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }
}
