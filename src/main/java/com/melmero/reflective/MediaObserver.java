/*
 * Watches the device media store for new photos and videos, and builds gallery item lists for the
 * rest of the app. Two content observers debounce change notifications onto the main looper and
 * then check the newest item. If it qualifies, they store its date, raise a publish-wizard flag in
 * shared preferences and send a local broadcast. Background tasks query the media store against a
 * ray's matching rules, resolve coordinates where needed and refresh a static location cache that
 * hasMedia reads. getGalleryItem turns a file or content URI into a GalleryItem, copying content
 * that is not in the media store into the app's files directory.
 */
package com.melmero.reflective;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import androidx.exifinterface.media.ExifInterface;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

public class MediaObserver {
    private static final String TAG = "MediaObserver";

    private static final String KEY_MEDIA_LAST_DATE = "media_last_date_taken";
    private static final String KEY_SHOW_PUBLISH_WIZARD = "show_publish_wizard";

    /**
     * Bound to the main looper, so every debounced process call runs on the main thread, whichever
     * thread delivered the change.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ImageObserver mImageObserver = new ImageObserver();
    private VideoObserver mVideoObserver = new VideoObserver();
    /**
     * Set only by start, and read by stop so that it unregisters only the observers that were
     * actually registered.
     */
    private boolean mImageObserverRegistered = false;
    private boolean mVideoObserverRegistered = false;

    //  Cached media locations
    //  Refreshes in asynchronous MediaListTask and MediaLocationTask
    private static LongSparseArray<LatLng> mLocations = new LongSparseArray<>();

    /**
     * Reacts to changes in the external images table by scheduling process(false).
     */
    private class ImageObserver extends ContentObserver {
        public ImageObserver() {
            // No handler is given, so the platform delivers onChange on a binder thread; the work
            // is posted to mHandler instead.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The observer itself is the token, so this drops any run still pending from an
            // earlier change. For example, changes at 0, 300 and 700 ms lead to a single process
            // call at about 1700 ms.
            mHandler.removeCallbacksAndMessages(this);
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    process(false);
                }
            }, this, SystemClock.uptimeMillis() + 1000);
        }
    };

    /**
     * Same debounce as ImageObserver, but it watches the external video table and calls
     * process(true).
     */
    private class VideoObserver extends ContentObserver {
        public VideoObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Cancels the previous pending run for this observer, so a burst of video changes
            // collapses into one check.
            mHandler.removeCallbacksAndMessages(this);
            mHandler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    process(true);
                }
            }, this, SystemClock.uptimeMillis() + 1000);
        }
    };

    /**
     * Registers both observers only when the wizard preference is on; otherwise nothing is watched
     * and stop has nothing to undo.
     */
    public void start() {
        PreferenceHelper ph = new PreferenceHelper();
        if (ph.getBoolean("multimedia_enable_publish_wizard")) {
            mImageObserverRegistered = true;
            // notifyForDescendants is true, so changes to single item URIs under the table also
            // trigger onChange.
            App.getAppContext().getContentResolver().registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mImageObserver);

            mVideoObserverRegistered = true;
            App.getAppContext().getContentResolver().registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mVideoObserver);
        }
    }

    public void stop() {
        if (mImageObserverRegistered)
            App.getAppContext().getContentResolver().unregisterContentObserver(mImageObserver);

        if (mVideoObserverRegistered)
            App.getAppContext().getContentResolver().unregisterContentObserver(mVideoObserver);
    }

    /**
     * Returns false until process or setShowPublishWizard has stored the flag.
     */
    public boolean getShowPublishWizard() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getBoolean(KEY_SHOW_PUBLISH_WIZARD, false);
    }

    public void setShowPublishWizard(boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(KEY_SHOW_PUBLISH_WIZARD, value);
        // apply writes in the background, so a read made right after this call in the same process
        // already sees the new value.
        editor.apply();
    }

    /**
     * Looks at only the single newest image or video and decides whether it counts as new content
     * for the wizard. The result is stored in preferences and announced by broadcast, not
     * returned.
     */
    private void process(boolean isVideo) {
        try {
            // Chooses the video or image table to match the observer that fired.
            final Uri CONTENT_URI = isVideo ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

            ArrayList<String> projection = new ArrayList<>();
            projection.add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
            projection.add("datetaken");
            if (isVideo)
                projection.add(MediaStore.Video.Media.DURATION);

            // Leaves out items dated after now. An item with a future timestamp would otherwise be
            // stored as the last date and hide real items taken before that time.
            String selection = "datetaken <= " + Long.toString(new Date().getTime());

            Cursor cursor;
            // From Android R onward, the sort and limit go through query-argument bundles. Older
            // versions append LIMIT 1 to the sort order string. Either way, at most one row comes
            // back, the newest by datetaken.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Bundle queryArgs = new Bundle();
                queryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, selection);
                queryArgs.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, new String[]{"datetaken"});
                queryArgs.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING);
                queryArgs.putInt(ContentResolver.QUERY_ARG_LIMIT, 1);

                cursor = App.getAppContext().getContentResolver().query(
                        CONTENT_URI, projection.toArray(new String[projection.size()]), queryArgs, null);
            } else
                cursor = App.getAppContext().getContentResolver().query(
                        CONTENT_URI, projection.toArray(new String[projection.size()]), selection, null, "datetaken DESC LIMIT 1");

            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        long date_taken = cursor.getLong(cursor.getColumnIndex("datetaken"));
                        // Stays 0 for images, so the duration limit below never rejects an image.
                        long duration = 0;
                        if (isVideo)
                            duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Video.Media.DURATION));

                        // Index 0 selects the image buckets and 1 the video buckets. These names
                        // feed isOwnContent, so the check can skip media in those buckets.
                        String sMainBucket = Utils.getBucketName(0, Utils.BucketType.MAIN);
                        String sMainVideoBucket = Utils.getBucketName(1, Utils.BucketType.MAIN);
                        String sSavedBucket = Utils.getBucketName(0, Utils.BucketType.SAVED);
                        String sSavedVideoBucket = Utils.getBucketName(1, Utils.BucketType.SAVED);

                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());

                        // Three conditions must all hold. The duration must not exceed the limit;
                        // with Media.videoDuration at 30, a 45000 ms video fails against 30000 ms.
                        // isOwnContent must be false for the item's bucket. The date must be later
                        // than the stored one, which defaults to 0, so the first qualifying item
                        // always passes.
                        if (duration <= Settings.getInt("Media.videoDuration") * 1000L
                                && !Utils.isOwnContent(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME)),
                                (isVideo ? sMainVideoBucket : sMainBucket), (isVideo ? sSavedVideoBucket : sSavedBucket))
                                && date_taken > prefs.getLong(KEY_MEDIA_LAST_DATE, 0)) {

                            // Storing the date means later change notifications for the same item
                            // fail the date check and do not fire again.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong(KEY_MEDIA_LAST_DATE, date_taken);
                            editor.putBoolean(KEY_SHOW_PUBLISH_WIZARD, true);
                            editor.apply();

                            //  Send broadcast
                            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(new Intent("com.melmero.reflective.NEW_CONTENT"));
                        }
                    }
                } finally {
                    // Closed in finally, so the cursor is released even if reading a column
                    // throws.
                    cursor.close();
                }
            }
        } catch (Exception e) {
            // Every failure is logged and swallowed, so an observer callback never throws.
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Receives items one by one on the main thread when results are published as progress, then a
     * single finish call with the result and any error text.
     */
    public interface OnMediaListListener {
        void onItemReady(GalleryItem item);
        void onFinish(Utils.ProcessResult result, String error);
    }

    /**
     * Lists media matching an optional ray, newest first. Depending on the API level and the ray,
     * items are either appended to mList on the background thread or handed to the listener one at
     * a time. useProgressPublishing tells callers which path applies.
     */
    private class MediaListTask extends AsyncTask<Void, GalleryItem, Void> {
        private final String TAG = getClass().getSimpleName();

        private WeakReference<Context> mContextReference;

        private Ray mRay;
        private boolean mCheckAge;
        private ArrayList<GalleryItem> mList;
        private boolean mSingleItem; //  Optimization feature: return only the first item
        private OnMediaListListener mListener;

        /**
         * Stays CANCEL unless doInBackground reaches its end or its catch block.
         */
        private Utils.ProcessResult mResult = Utils.ProcessResult.CANCEL;
        private String mError = null;

        public MediaListTask(WeakReference<Context> context_reference, Ray ray, boolean check_age, ArrayList<GalleryItem> list,
                             boolean single_item, OnMediaListListener listener) {
            mContextReference = context_reference;

            mRay = ray;
            mCheckAge = check_age;
            mList = list;
            mSingleItem = single_item;
            mListener = listener;

            // Registers the task with the shared task list under the same context reference that
            // the callbacks check.
            Utils.getTaskList().add(this, mContextReference);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The setting is read as seconds and converted to milliseconds, the unit of the
                // DURATION column.
                final long MAX_VIDEO_DURATION = Settings.getInt("Media.videoDuration") * 1000L;

                // Coordinates are needed either to filter against the ray, or because pre-Q
                // versions can read them straight from columns.
                boolean need_filter_by_latlng = needFilterByLatLng(mRay);
                boolean query_latlng = queryLatLng();

                //  Caching of locations
                LongSparseArray<LatLng> locations = new LongSparseArray<>();

                ArrayList<String> projection = new ArrayList<>();
                projection.add(MediaStore.Files.FileColumns._ID);
                projection.add(MediaStore.Files.FileColumns.MEDIA_TYPE);
                projection.add(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                projection.add(MediaStore.MediaColumns.ORIENTATION);
                projection.add(MediaStore.MediaColumns.DATE_TAKEN);
                projection.add(MediaStore.Video.Media.DURATION);

                if (query_latlng) {
                    projection.add(MediaStore.Images.Media.LATITUDE);
                    projection.add(MediaStore.Images.Media.LONGITUDE);
                }

                // Selects images, plus videos no longer than the limit. With mCheckAge it also
                // keeps only items taken within the last maxItemAgeToPublish days; 7 days means a
                // window of 604,800,000 ms before now.
                Cursor cursor = App.getAppContext().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                        projection.toArray(new String[projection.size()]),
                        "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE
                                + " OR (" + MediaStore.Files.FileColumns.MEDIA_TYPE + " = " + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO
                                + " AND " + MediaStore.Video.Media.DURATION + " <= " + Long.toString(MAX_VIDEO_DURATION) + "))"
                                + (mCheckAge ? " AND datetaken > "
                                + Long.toString(new Date().getTime() - Settings.getInt("Core.maxItemAgeToPublish") * 24 * 60 * 60 * 1000L) : ""),
                        null, MediaStore.MediaColumns.DATE_TAKEN + " DESC");
                if (cursor != null) {
                    try {
                        int idxId = cursor.getColumnIndex(MediaStore.Files.FileColumns._ID);
                        int idxMediaType = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);
                        int idxBucket = cursor.getColumnIndex(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME);
                        int idxOrientation = cursor.getColumnIndex(MediaStore.MediaColumns.ORIENTATION);
                        int idxDateTaken = cursor.getColumnIndex(MediaStore.MediaColumns.DATE_TAKEN);
                        int idxDuration = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);

                        // -1 marks the location columns as not queried, so they are only read when
                        // query_latlng is true.
                        int idxLatitude = -1;
                        int idxLongitude = -1;
                        if (query_latlng) {
                            idxLatitude = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                            idxLongitude = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
                        }

                        String sMainBucket = Utils.getBucketName(0, Utils.BucketType.MAIN);
                        String sMainVideoBucket = Utils.getBucketName(1, Utils.BucketType.MAIN);
                        String sSavedBucket = Utils.getBucketName(0, Utils.BucketType.SAVED);
                        String sSavedVideoBucket = Utils.getBucketName(1, Utils.BucketType.SAVED);

                        while (cursor.moveToNext()) {
                            // Checked on each row, so cancelling stops the scan early. That return
                            // skips the SUCCESS result and the cache update.
                            if (isCancelled())
                                return null;

                            long id = cursor.getLong(idxId);
                            boolean is_video = cursor.getInt(idxMediaType) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                            // The URI is built from the type-specific table rather than the Files
                            // table, so images and videos get their own content URIs.
                            String uri = ContentUris.withAppendedId((is_video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI), id).toString();
                            LatLng latlng;
                            // Before Q, coordinates come from cursor columns, or (0,0) if the
                            // provider lacks them. From Q on, they are read from each file only
                            // when the ray needs a location filter. Otherwise (0,0) is a
                            // placeholder.
                            if (query_latlng) {
                                if (idxLatitude == -1 || idxLongitude == -1)
                                    latlng = new LatLng(0, 0);
                                else
                                    latlng = new LatLng(cursor.getDouble(idxLatitude), cursor.getDouble(idxLongitude));
                            } else if (need_filter_by_latlng) {
                                //  Slow code
                                latlng = MediaUtils.getLatLng(Uri.parse(uri), is_video ? 1 : 0);
                            } else
                                latlng = new LatLng(0, 0);

                            // An item is kept only if isOwnContent is false and one of these
                            // holds. There is no ray. A type 0 ray is addressed to the current
                            // user. A type 0 ray has no recipient and the item lies close to its
                            // point. A type 1 ray was created by the user or is close. A type 2
                            // ray was created by the user. A type 0 ray addressed to someone else
                            // matches nothing.
                            if (!Utils.isOwnContent(cursor.getString(idxBucket), (is_video ? sMainVideoBucket : sMainBucket),
                                    (is_video ? sSavedVideoBucket : sSavedBucket))
                                    && (mRay == null || (mRay.type == 0 && mRay.to_user_id != 0 && mRay.to_user_id == Utils.getUser().id)
                                    || (mRay.type == 0 && mRay.to_user_id == 0 && Utils.isClose(latlng, mRay.getLatLng()))
                                        || (mRay.type == 1 && (mRay.creator_id == Utils.getUser().id || Utils.isClose(latlng, mRay)))
                                        || (mRay.type == 2 && mRay.creator_id == Utils.getUser().id))) {
                                GalleryItem item = new GalleryItem();
                                item.id = id;
                                item.uri = uri;
                                item.media_type = is_video ? 1 : 0;
                                item.orientation = cursor.getInt(idxOrientation);
                                // DATE_TAKEN is in milliseconds; it is stored here as whole
                                // seconds in an int.
                                item.taken_at = (int) (cursor.getLong(idxDateTaken) / 1000);
                                // Only videos carry a duration; images get 0.
                                item.duration = is_video ? cursor.getLong(idxDuration) : 0;

                                // The item goes to mList directly, unless it needed the slow
                                // per-file lookup. In that case it is published through
                                // onProgressUpdate, and the listener receives it on the main
                                // thread.
                                if (query_latlng) {
                                    item.setLatLng(latlng);

                                    mList.add(item);
                                } else {
                                    if (need_filter_by_latlng) {
                                        //  Presetting coordinates
                                        item.setLatLng(latlng);

                                        publishProgress(item);
                                    } else
                                        mList.add(item);
                                }

                                //  Add to cache
                                if (mCheckAge && mRay == null && !Utils.isNullLocation(item.getLatLng()))
                                    locations.put(item.id, item.getLatLng());

                                // In single-item mode the scan ends at the first match, whichever
                                // path received that item.
                                if (mSingleItem)
                                    break;
                            }
                        }
                    } finally {
                        cursor.close();
                    }

                    // Runs after the cursor is closed. updateLocationCache replaces the whole
                    // cache with what this scan collected.
                    if (mCheckAge && mRay == null) {
                        updateLocationCache(locations);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                mResult = Utils.ProcessResult.ERROR;
                mError = Utils.getErrorMessage(e);
                return null;
            }

            // A null cursor also reaches this point, so it reports SUCCESS with no items.
            mResult = Utils.ProcessResult.SUCCESS;
            return null;
        }

        @Override
        protected void onProgressUpdate(GalleryItem... values) {
            // Listener calls are dropped once checkContextReference rejects the context reference,
            // so a discarded screen is not called back.
            if (mListener != null && AsyncTaskList.checkContextReference(mContextReference))
                mListener.onItemReady(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mListener != null && AsyncTaskList.checkContextReference(mContextReference))
                mListener.onFinish(mResult, mError);
        }

        /**
         * A cancelled task reports CANCEL with no error, whatever mResult held.
         */
        @Override
        protected void onCancelled() {
            if (mListener != null && AsyncTaskList.checkContextReference(mContextReference))
                mListener.onFinish(Utils.ProcessResult.CANCEL, null);
        }
    }

    /**
     * Gets each item once its location has been resolved, then one final result.
     */
    public interface OnMediaLocationListener {
        void onItemReady(GalleryItem item);
        void onFinish(Utils.ProcessResult result);
    }

    /**
     * Fills in coordinates for list items whose location_set is false, reading each file through
     * MediaUtils. Each item is published as soon as it is done, and the static cache can be
     * refreshed at the end.
     */
    private class MediaLocationTask extends AsyncTask<Void, GalleryItem, Void> {
        private final String TAG = getClass().getSimpleName();

        private WeakReference<Context> mContextReference;

        private boolean mRefreshLocationCache;
        private ArrayList<GalleryItem> mList;
        private OnMediaLocationListener mListener;

        /**
         * Starts as SUCCESS, so a run that finds nothing to resolve still reports success.
         */
        private Utils.ProcessResult mResult = Utils.ProcessResult.SUCCESS;

        public MediaLocationTask(WeakReference<Context> context_reference, boolean refresh_location_cache,
                                 ArrayList<GalleryItem> list, OnMediaLocationListener listener) {
            mContextReference = context_reference;

            mRefreshLocationCache = refresh_location_cache;
            mList = list;
            mListener = listener;

            Utils.getTaskList().add(this, mContextReference);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                LongSparseArray<LatLng> locations = new LongSparseArray<>();

                // Iterates mList on the background thread. The caller must not change the list
                // meanwhile; a concurrent change would make the ArrayList iterator throw, and that
                // would be reported as ERROR.
                for (GalleryItem item : mList) {
                    if (!item.location_set) {
                        item.setLatLng(MediaUtils.getLatLng(Uri.parse(item.uri), item.media_type));
                        // Only items resolved in this run are collected. The cache refresh below
                        // therefore keeps only their locations.
                        if (mRefreshLocationCache && !Utils.isNullLocation(item.getLatLng()))
                            locations.put(item.id, item.getLatLng());

                        publishProgress(item);
                    }
                }

                // Replaces the cache with this run's locations, and only when the caller asked for
                // it.
                if (mRefreshLocationCache) {
                    updateLocationCache(locations);
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                mResult = Utils.ProcessResult.ERROR;
                return null;
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(GalleryItem... values) {
            if (mListener != null && AsyncTaskList.checkContextReference(mContextReference))
                mListener.onItemReady(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (mListener != null && AsyncTaskList.checkContextReference(mContextReference))
                mListener.onFinish(mResult);
        }

        @Override
        protected void onCancelled() {
            if (mListener != null && AsyncTaskList.checkContextReference(mContextReference))
                mListener.onFinish(Utils.ProcessResult.CANCEL);
        }
    }

    /**
     * Starts a full listing, not stopping at the first match. A null context gives a null
     * reference, which is passed on to the task list and the callback checks.
     */
    public void getMediaList(Context context, Ray ref_ray, boolean check_age, ArrayList<GalleryItem> list,
                             OnMediaListListener listener) {
        MediaListTask task = new MediaListTask((context == null ? null : new WeakReference<>(context)),
                ref_ray, check_age, list, false, listener);

        // Runs in the background. Results arrive through the list and the listener, as described
        // in MediaListTask.
        Utils.execute(task);
    }

    /**
     * Resolves missing locations only from Android Q onward. On older versions no task starts and
     * the listener is never called, because MediaListTask already read coordinates from columns.
     */
    public void getMediaLocation(Context context, boolean refresh_location_cache, ArrayList<GalleryItem> list,
                                 OnMediaLocationListener listener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            MediaLocationTask task = new MediaLocationTask((context == null ? null : new WeakReference<>(context)),
                    refresh_location_cache, list, listener);

            Utils.execute(task);
        }
    }

    public interface OnMediaExistsListener {
        void onFinish(boolean found);
    }

    /**
     * Checks whether at least one item matches by running MediaListTask in single-item mode. The
     * returned task lets the caller cancel it.
     */
    public AsyncTask checkMediaExists(Context context, Ray ref_ray, boolean check_age, OnMediaExistsListener listener) {
        final ArrayList<GalleryItem> list = new ArrayList<>();

        MediaListTask task = new MediaListTask((context == null ? null : new WeakReference<>(context)),
                ref_ray, check_age, list, true,
                new OnMediaListListener() {
                    @Override
                    public void onItemReady(GalleryItem item) {
                        // Covers items published as progress. Items added directly by the task
                        // already go into the same list, because it is passed as mList.
                        list.add(item);
                    }

                    @Override
                    public void onFinish(Utils.ProcessResult result, String error) {
                        // The answer is reported only on SUCCESS. After an error or a cancel, the
                        // listener is never called.
                        if (result == Utils.ProcessResult.SUCCESS && listener != null)
                            listener.onFinish(list.size() > 0);
                    }
                });

        return Utils.execute(task);
    }

    /**
     * Makes the cache equal to the given map. It first removes keys missing from the new map, then
     * adds or overwrites every new entry. For example, a cache of {1,2,3} with new entries {2,4}
     * becomes {2,4}.
     */
    private static void updateLocationCache(LongSparseArray<LatLng> locations) {
        // Both background tasks and hasMedia go through the static cache, so every access locks on
        // the same shared instance.
        synchronized (mLocations) {
            //  Update cache with latest locations
            for (int i = mLocations.size() - 1; i >= 0; i --) {
                if (locations.indexOfKey(mLocations.keyAt(i)) < 0)
                    mLocations.removeAt(i);
            }
            for (int i = 0; i < locations.size(); i ++) {
                mLocations.put(locations.keyAt(i), locations.valueAt(i));
            }
        }
    }

    /**
     * Checks whether any cached media location is close to the given point; a null location always
     * gives false.
     */
    public static boolean hasMedia(LatLng latlng) {
        if (Utils.isNullLocation(latlng)) {
            return false;
        }

        synchronized (mLocations) {
            // Linear scan of every cached location; the first close match returns true.
            for (int i = 0; i < mLocations.size(); i ++) {
                if (Utils.isClose(latlng, mLocations.valueAt(i)))
                    return true;
            }
        }

        return false;
    }

    /**
     * True for a type 0 ray with no recipient, or a type 1 ray created by someone else that does
     * not accept content from anywhere. These are the ray cases whose matching depends on item
     * coordinates.
     */
    public static boolean needFilterByLatLng(Ray ref_ray) {
        return ref_ray != null && ((ref_ray.type == 0 && ref_ray.to_user_id == 0)
                || (ref_ray.type == 1 && ref_ray.creator_id != Utils.getUser().id && !ref_ray.accept_from_anywhere));
    }

    /**
     * Before Q, latitude and longitude can be read as media store columns; from Q on they must be
     * read from each file.
     */
    private static boolean queryLatLng() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    /**
     * True when MediaListTask hands items to onItemReady instead of filling the list. This matches
     * the branch that calls publishProgress.
     */
    public static boolean useProgressPublishing(Ray ref_ray) {
        return !queryLatLng() && needFilterByLatLng(ref_ray);
    }

    //  Retrieves date taken, coordinates and orientation and then copies content to
    //  application's sandbox if this is not media store
    private static void fillGalleryItemFromContentUri(Uri uri, GalleryItem item) throws Exception {
        // If the URI does not exist according to UriUtils, the item is left unchanged.
        final String uri_string = uri.toString();
        if (UriUtils.uriExists(uri_string)) {
            item.uri = uri_string;
            item.media_type = UriUtils.getMediaType(uri_string);

            // Media store URIs are read from their own row. Any other authority is read through
            // metadata parsers, and its content is copied further below.
            if ("media".equals(uri.getAuthority())) {
                Cursor cursor = App.getAppContext().getContentResolver().query(uri, null, null, null, null);

                if (cursor != null) {
                    try {
                        int idx_id = cursor.getColumnIndex("_id");
                        // Only the first row is used, and only when it has an _id column;
                        // otherwise the item keeps its earlier values.
                        if (cursor.moveToNext() && idx_id != -1) {
                            int idx_orientation = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
                            int idx_datetaken = cursor.getColumnIndex(MediaStore.Images.Media.DATE_TAKEN);
                            int idx_duration = cursor.getColumnIndex(MediaStore.Video.Media.DURATION);

                            int idx_latitude = -1;
                            int idx_longitude = -1;
                            // Location columns are queried only before Q. From Q on, both indexes
                            // stay -1 and coordinates come from MediaUtils instead.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                idx_latitude = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
                                idx_longitude = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
                            }

                            // The item takes the media store row id in place of any id it had
                            // before.
                            item.id = cursor.getLong(idx_id);

                            if (idx_latitude != -1 && idx_longitude != -1)
                                item.setLatLng(new LatLng(cursor.getDouble(idx_latitude), cursor.getDouble(idx_longitude)));
                            else
                                item.setLatLng(MediaUtils.getLatLng(uri, item.media_type));

                            if (idx_orientation != -1)
                                item.orientation = cursor.getInt(idx_orientation);
                            if (idx_datetaken != -1)
                                item.taken_at = (int) (cursor.getLong(idx_datetaken) / 1000);
                            if (idx_duration != -1)
                                item.duration = cursor.getLong(idx_duration);
                        }
                    } finally {
                        cursor.close();
                    }
                }
            } else {
                //  Read metadata from content in mounted\remote storage
                if (item.media_type == 1 || item.media_type == 2) {
                    // Both media types 1 and 2 are read with the retriever. It is released in
                    // finally, even if a parse below throws.
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        retriever.setDataSource(App.getAppContext(), uri);

                        item.setLatLng(MediaUtils.getLatLng(retriever));
                        String str_orientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                        // A missing rotation means 0. A non-numeric value makes parseInt throw,
                        // and that exception reaches the caller.
                        item.orientation = str_orientation == null ? 0 : Integer.parseInt(str_orientation);
                        item.taken_at = MediaUtils.getDateTaken(retriever);
                        String str_duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        item.duration = str_duration == null ? 0 : Long.parseLong(str_duration);
                    } finally {
                        retriever.release();
                    }
                } else if (item.media_type == 0) {
                    // Type 0 is read as an image through ExifInterface on a stream from the
                    // content resolver.
                    InputStream is = App.getAppContext().getContentResolver().openInputStream(uri);
                    try {
                        ExifInterface exif = new ExifInterface(is);
                        item.setLatLng(MediaUtils.getLatLng(exif));
                        item.orientation = MediaUtils.getOrientationAngle(exif);
                        item.taken_at = MediaUtils.getDateTaken(exif);
                    } finally {
                        // Close failures are ignored, so they cannot hide an exception thrown
                        // while reading EXIF.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                }
            }

            // A taken time of 0 means none was found. The source's last-modified time, in seconds,
            // is used instead.
            if (item.taken_at == 0)
                //  Substitute last modified
                item.taken_at = (int) (UriUtils.getLastModified(uri_string) / 1000);

            //  Not media store content - copy to own sandbox
            if (!"media".equals(uri.getAuthority())) {
                String extension = UriUtils.getExtension(uri_string);
                // The name is built from a hash of the source URI, so the same source always maps
                // to the same file name. For example, an extension of jpg gives shared_<hash>.jpg,
                // and no extension gives no dot.
                String file_name = "shared_" + Utils.getHash(uri_string) + (TextUtils.isEmpty(extension) ? "" : "." + extension);
                Uri uri_to = Uri.fromFile(new File(App.getAppContext().getFilesDir(), file_name));
                UriUtils.copy(uri, uri_to);

                // From here on the item points to the local copy, and the shared flag marks it as
                // such.
                item.uri = uri_to.toString();
                item.shared = true;
            }
        }
    }

    /**
     * Builds a GalleryItem from a file path or content URI and never returns null. On any
     * exception it logs the error and returns whatever had been filled in, at minimum a fresh id.
     */
    public static GalleryItem getGalleryItem(Uri uri) {
        GalleryItem item = new GalleryItem();
        try {
            // A new id is assigned first. Resolving through the media store later overwrites it
            // with the row id.
            item.id = GalleryItem.getNextId();

            final String uri_string = uri.toString();

            final String scheme = uri.getScheme();
            // A URI with no scheme is handled as a plain file path.
            if (scheme == null || scheme.equals("file")) {
                File fi = new File(uri.getPath());
                // A missing file leaves the item with only its id.
                if (fi.exists()) {
                    // Before Q, the path is matched against the DATA column so that media store
                    // metadata can be used. A result is accepted only when exactly one row
                    // matches.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        //  Try to resolve the file to media store content
                        Cursor cursor = App.getAppContext().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                                new String[]{MediaStore.MediaColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE},
                                MediaStore.MediaColumns.DATA + " LIKE ?", new String[] {uri.getPath()}, null);
                        Uri real_uri = null;
                        if (cursor != null) {
                            try {
                                int idx_id = cursor.getColumnIndex(MediaStore.MediaColumns._ID);
                                int idx_media_type = cursor.getColumnIndex(MediaStore.Files.FileColumns.MEDIA_TYPE);

                                if (cursor.getCount() == 1 && cursor.moveToNext() && idx_id != -1) {
                                    int media_type = cursor.getInt(idx_media_type);
                                    // The media type picks the type-specific table for the content
                                    // URI. Types other than image, video and audio fall back to
                                    // the Files table.
                                    real_uri = ContentUris.withAppendedId(
                                            (media_type == MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI :
                                                    (media_type == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI :
                                                            (media_type == MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI :
                                                                    MediaStore.Files.getContentUri("external")))),
                                            cursor.getLong(idx_id));
                                }
                            } finally {
                                cursor.close();
                            }
                        }
                        if (real_uri != null) {
                            // A resolved file is filled from its media store row. It returns
                            // early, so nothing is read from the file directly.
                            fillGalleryItemFromContentUri(real_uri, item);
                            return item;
                        }
                    }

                    // Reached from Q on, or when no single media store row matched; metadata is
                    // then read from the file itself.
                    item.uri = uri_string;
                    item.media_type = UriUtils.getMediaType(uri_string);

                    //  Read metadata from file in mounted\remote storage
                    if (item.media_type == 1 || item.media_type == 2) {
                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                        try {
                            retriever.setDataSource(App.getAppContext(), uri);

                            item.setLatLng(MediaUtils.getLatLng(retriever));
                            String str_orientation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                            item.orientation = str_orientation == null ? 0 : Integer.parseInt(str_orientation);
                            item.taken_at = MediaUtils.getDateTaken(retriever);
                            String str_duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            item.duration = str_duration == null ? 0 : Long.parseLong(str_duration);
                        } finally {
                            retriever.release();
                        }
                    } else if (item.media_type == 0) {
                        // Image EXIF is read straight from the file, not through a stream.
                        ExifInterface exif = new ExifInterface(fi);
                        item.setLatLng(MediaUtils.getLatLng(exif));
                        item.orientation = MediaUtils.getOrientationAngle(exif);
                        item.taken_at = MediaUtils.getDateTaken(exif);
                    }

                    // Without a taken time, the file's last-modified time in seconds is used.
                    if (item.taken_at == 0)
                        item.taken_at = (int)(fi.lastModified() / 1000);
                }
            } else if (scheme.equals("content")) {
                fillGalleryItemFromContentUri(uri, item);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }

        return item;
    }
}
