package com.melmero.reflective;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Configuration;

import com.melmero.reflective.videocache.HttpProxyCacheServer;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class App extends Application implements Configuration.Provider {
    private static final String TAG = "App";

    public static String BASE_URL;
    public static String REST_API_URL;

    private static Context mContext;
    private static Handler mAppHandler;
    private static RESTClient mREST;
    private static CacheClient mCache;
    private static DbClient mDbClient;
    private static MediaObserver mMediaObserver;
    private static HttpProxyCacheServer mProxyCache;
    private static DbHelper mDbHelper;
    private static CryptDbHelper mCryptDbHelper;
    private static Activity mCurrentActivity;

    private static boolean mMaintenance;
    private static String mMaintenanceInfo;

    private static int mVersionCheck;
    private static String mVersionCheckInfo;

    // Notification.notify does network I/O, so polled notifications are handled here, one at a time
    private static ExecutorService mPollExecutor;

    @Override
    public void onCreate() {
        super.onCreate();

        mContext = getApplicationContext();
        mAppHandler = new Handler(Looper.getMainLooper());

        BASE_URL = getString(R.string.server_url);
        REST_API_URL = BASE_URL + "/api";

        mREST = new RESTClient();
        mCache = new CacheClient();
        mDbClient = new DbClient();
        mMediaObserver = new MediaObserver();
        final Handler handler = mAppHandler;
        mProxyCache = new HttpProxyCacheServer(new File(getCacheDir(), "video-cache"), new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        });
        mPollExecutor = Executors.newSingleThreadExecutor();
        releaseDbHelpers();

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(@NonNull Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {
            }

            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                mCurrentActivity = activity;
                if (mMaintenance) {
                    MaintenanceDialog.display();
                }
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
                // the dialog belongs to the activity it was shown on: the next resumed one shows it again
                MaintenanceDialog.close();
            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {
                if (mCurrentActivity == activity) {
                    mCurrentActivity = null;
                }
            }
        });

        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Utils.forcedLogout();
            }
        }, new IntentFilter("com.melmero.reflective.AUTHORIZATION_FAILED"));

        Notification.deleteOldNotificationChannels();
        Notification.createNotificationChannels();

        NetworkWatcher.init(new NetworkWatcher.OnNetworkChangeListener() {
            @Override
            public void onChange(NetworkWatcher.NetworkStatus currentNetworkStatus,
                                 NetworkWatcher.NetworkStatus previousNetworkStatus, boolean connectivityChecked) {
                OnlineStatusManager.refreshCurrentUser();
                OnlineStatusManager.checkOffline();
                if (currentNetworkStatus != NetworkWatcher.NetworkStatus.DISCONNECTED &&
                        (currentNetworkStatus != previousNetworkStatus || connectivityChecked)) {
                    // pending uploads and downloads wait for the connection to come back
                    SyncService.start();
                    DownloadService.start();
                }
            }
        });

        Utils.getUser().loadFromPrefs();
        Notification.subscribe();
        Settings.request();
        UserState.init();

        mAppHandler.post(mPollRunnable);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        // library manifests are not merged, so WorkManager is initialized on demand from here
        return new Configuration.Builder().build();
    }

    private static final Runnable mPollRunnable = new Runnable() {
        @Override
        public void run() {
            if (Utils.getUser().isNotSignedIn()) {
                schedulePoll();
                return;
            }
            mREST.notificationPoll(new RESTClient.OnNotificationPollListener() {
                @Override
                public void onFinish(RESTObject obj, final PollItem[] list) {
                    if (list == null || list.length == 0) {
                        schedulePoll();
                        return;
                    }
                    mPollExecutor.execute(new Runnable() {
                        @Override
                        public void run() {
                            final ArrayList<String> ids = new ArrayList<>();
                            for (PollItem item : list) {
                                try {
                                    Notification.notify(item.data);
                                } catch (Exception e) {
                                    Log.e(TAG, e.toString(), e);
                                }
                                if (item.needs_ack) {
                                    ids.add(item.id);
                                }
                            }
                            mAppHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (!ids.isEmpty()) {
                                        mREST.notificationAck(TextUtils.join(",", ids));
                                    }
                                    schedulePoll();
                                }
                            });
                        }
                    });
                }
            });
        }
    };

    private static void schedulePoll() {
        mAppHandler.removeCallbacks(mPollRunnable);
        mAppHandler.postDelayed(mPollRunnable, Math.max(1, Settings.getInt("Core.pollInterval")) * 1000L);
    }

    public static Context getAppContext() {
        return mContext;
    }

    public static Handler getAppHandler() {
        return mAppHandler;
    }

    public static RESTClient getREST() {
        return mREST;
    }

    public static CacheClient getCache() {
        return mCache;
    }

    public static DbClient getDbClient() {
        return mDbClient;
    }

    public static MediaObserver getMediaObserver() {
        return mMediaObserver;
    }

    public static HttpProxyCacheServer getProxyCache() {
        return mProxyCache;
    }

    public static Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    // The per-user databases are named after the current user id, so they are opened on first use
    public static synchronized DbHelper getDbHelper() {
        if (mDbHelper == null) {
            mDbHelper = new DbHelper(mContext);
        }
        return mDbHelper;
    }

    public static synchronized CryptDbHelper getCryptDbHelper() {
        if (mCryptDbHelper == null) {
            mCryptDbHelper = new CryptDbHelper(mContext);
        }
        return mCryptDbHelper;
    }

    public static synchronized void releaseDbHelpers() {
        if (mDbHelper != null) {
            mDbHelper.close();
            mDbHelper = null;
        }
        if (mCryptDbHelper != null) {
            mCryptDbHelper.close();
            mCryptDbHelper = null;
        }
    }

    public static void setMaintenance(final boolean maintenance, String info) {
        mMaintenanceInfo = info;
        if (mMaintenance == maintenance) {
            return;
        }
        mMaintenance = maintenance;
        mAppHandler.post(new Runnable() {
            @Override
            public void run() {
                if (maintenance) {
                    MaintenanceDialog.display();
                } else {
                    MaintenanceDialog.close();
                }
            }
        });
    }

    public static String getMaintenanceInfo() {
        return mMaintenanceInfo;
    }

    // Read on the CHECK_VERSION broadcast that NewsFragment sends after a news response
    public static void setVersionCheck(int check, int days, String info) {
        mVersionCheck = check;
        mVersionCheckInfo = info;
    }

    public static int getVersionCheck() {
        return mVersionCheck;
    }

    public static String getVersionCheckInfo() {
        return mVersionCheckInfo;
    }
}
