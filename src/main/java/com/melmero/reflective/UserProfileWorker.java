/*
 * Background job that fetches the signed-in user's profile from the REST service by device id and
 * merges it into the shared user object on the UI thread. A null response makes the job retry,
 * while any exception fails it without retry. start and stopWorker pass TAG to Utils helpers that
 * request and cancel this work.
 */
package com.melmero.reflective;

import android.content.Context;
import android.util.Log;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class UserProfileWorker extends Worker
{
    public static final String TAG = "UserProfileWorker";

    public UserProfileWorker(Context context, WorkerParameters params)
    {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork()
    {
        try
        {
            final User user = App.getREST().userProfile(Utils.getDeviceId());
            boolean success = (user != null);

            if (success)
            {
                Utils.runOnUIThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // setId is used only when the fetched profile is both verified and
                        // confirmed while the local user is not yet both; otherwise its fields are
                        // loaded into the existing user.
                        if (user.verified == 1 && user.confirmed && (Utils.getUser().verified != 1 || !Utils.getUser().confirmed))
                            Utils.getUser().setId(user, true);
                        else
                            Utils.getUser().load(user);

                        Utils.getUser().saveToCache();
                    }
                });
            }

            return success ? ListenableWorker.Result.success() : ListenableWorker.Result.retry();
        }
        catch (Exception e)
        {
            Log.e(TAG, e.toString(), e);
            return ListenableWorker.Result.failure();
        }
    }

    public static void start()
    {
        Utils.requestWork(TAG);
    }

    public static void stopWorker()
    {
        Utils.cancelWork(TAG);
    }
}
