/*
 * Periodic WorkManager job that only asks SyncService to start and reports success right away,
 * before any upload runs. TAG_PERIODIC names the work both when it is requested and when it is
 * cancelled.
 */
package com.melmero.reflective;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class SyncWorker extends Worker
{
    public static final String TAG_PERIODIC = "SyncWorkerPeriodic";

    public SyncWorker(Context appContext, WorkerParameters params)
    {
        super(appContext, params);
    }

    @Override
    public Result doWork()
    {
        SyncService.start();
        return Result.success();
    }

    public static void startPeriodic()
    {
        Utils.requestPeriodicWork(TAG_PERIODIC);
    }

    public static void stopWorker()
    {
        Utils.cancelWork(TAG_PERIODIC);
    }
}
