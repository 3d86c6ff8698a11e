/*
 * Keeps a SQLite table of pending download jobs named download_queue and works through it. add
 * inserts rows. force flags every row of one reflection and then starts DownloadService. download
 * reads the rows in id order and hands each to downloadItem, which retries the job. download
 * deletes a row once it succeeds or fails for any reason other than lost connectivity. Rows held
 * back by the media connection preference stay queued. The outer loop runs another pass while rows
 * newer than the highest id seen exist. Stopping on lost connectivity leaves the current row and
 * all later rows for the next run.
 */
package com.melmero.reflective;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;

public class DownloadManager {
    private static final String TAG = DownloadManager.class.getSimpleName();

    /**
     * Job types are stored in the type column and dispatched in downloadItem. A value outside 0 to
     * 4 counts as an immediate success, so its row is deleted.
     */
    public static final int TYPE_REFLECTION_DATA = 0;

    public static final int TYPE_REFLECTION_MEDIA_DATA = 1;

    public static final int TYPE_REFLECTION_PREVIEW = 2;

    /**
     * FILE and STREAM jobs are the only ones subject to the media connection preference, and the
     * force flag bypasses that check.
     */
    public static final int TYPE_REFLECTION_FILE = 3;

    public static final int TYPE_REFLECTION_STREAM = 4;

    /**
     * Returns false only when a job fails for lack of connectivity. Returns true otherwise,
     * including when an unexpected exception ends the run early.
     */
    public static boolean download() {

        try {
            // Highest row id processed across all passes. Rows deferred by preference have lower
            // ids, so they cannot keep the loop alive on their own.
            int id = 0;
            SQLiteDatabase db;

            do {

                db = App.getDbHelper().getWritableDatabase();
                Cursor cur = db.query("download_queue",
                        null, null, null, null, null, "id");

                // A null cursor skips straight to the loop condition.
                if (cur == null) {
                    continue;
                }

                try {

                    if (cur.moveToFirst()) {
                        final int _id = cur.getColumnIndex("id");

                        final int type = cur.getColumnIndex("type");
                        final int mediaType = cur.getColumnIndex("media_type");
                        final int reflID = cur.getColumnIndex("reflection_id");
                        final int refl = cur.getColumnIndex("reflection");
                        final int originalFile = cur.getColumnIndex("file_name");
                        final int chatItem = cur.getColumnIndex("chat_item_id");
                        final int forceAttr = cur.getColumnIndex("force");

                        do {
                            boolean ok = false;
                            int rowId = cur.getInt(_id);
                            // Example: if rows 3, 5 and 8 are read, id becomes 8. If row 9 is
                            // inserted during the pass, hasDataToDownload(8) is true and the next
                            // pass rereads every row, including deferred ones.
                            if (id < rowId) {
                                id = rowId;
                            }
                            try {
                                int t = cur.getInt(type);
                                int m = cur.getInt(mediaType);
                                boolean f = cur.getInt(forceAttr) != 0;
                                // The && binds tighter than ||, so the check reads (not FILE and
                                // not STREAM) or forced or preference allows. Example: t=3,
                                // f=false and the preference denies, so the row is skipped and
                                // kept.
                                if (t != TYPE_REFLECTION_FILE && t != TYPE_REFLECTION_STREAM || f || Utils.checkMediaConnectionPreference(
                                        new PreferenceHelper(), m, true)) {
                                    RESTObject result = downloadItem(t, cur.getString(reflID),
                                            cur.getString(refl), m, cur.getString(originalFile),
                                            cur.getString(chatItem));
                                    if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                        ok = true;
                                    } else {
                                        if (result.isNoConnectivity()) {
                                            // Returning here leaves this row and every remaining
                                            // row queued. The finally block still closes the
                                            // cursor.
                                            return false;
                                        }
                                        // failed items are dropped unless the connection was lost
                                        ok = true;
                                    }
                                }
                            } catch (Exception ex) {
                                Log.e(TAG, ex.toString(), ex);
                                FirebaseCrashlytics.getInstance().recordException(ex);
                                // A row whose job throws is deleted so it cannot fail again on
                                // every run.
                                ok = true;
                            }
                            if (ok) {
                                db.delete("download_queue", "id = ?",
                                        new String[]{Integer.toString(rowId)});
                            }

                        } while (cur.moveToNext());
                    }

                } finally {
                    if (cur != null) {
                        cur.close();
                    }
                }
            } while (hasDataToDownload(id));

        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
            FirebaseCrashlytics.getInstance().recordException(ex);
        }

        return true;
    }

    /**
     * Counts every queued row, including rows still deferred by the media connection preference.
     */
    public static boolean hasPendingData() {
        return DatabaseUtils.queryNumEntries(App.getDbHelper().getReadableDatabase(),
                "download_queue") > 0;
    }

    /**
     * True if any row has an id above the given one, which means it was added after the rows
     * already handled.
     */
    private static boolean hasDataToDownload(int id) {
        return DatabaseUtils.queryNumEntries(App.getDbHelper().getReadableDatabase(),
                "download_queue", "id > ?", new String[]{Integer.toString(id)}) > 0;
    }

    /**
     * Repeats the job until it succeeds or attempt reaches maxAttempts, sleeping 500 ms after each
     * failure. The body runs once even if maxAttempts is 0 or less. Example: maxAttempts 3 with
     * every attempt failing gives three calls and about 1.5 s of sleep.
     */
    private static RESTObject downloadItem(int type, String reflID, String refl, int mediaType,
            String originalFile, String chatItemId) {

        RESTObject result = null;
        RESTObject noConnResult = null;
        boolean success = false;

        final int maxAttempts = Settings.getInt("Core.maxDownloadRetryCount");
        int attempt = 0;

        do {
            switch (type) {

                case TYPE_REFLECTION_DATA:
                    result = App.getREST().reflectionGet(reflID, RESTClient.CacheStrategy.CACHE_FIRST);
                    break;

                case TYPE_REFLECTION_MEDIA_DATA:
                    result = App.getREST().reflectionGetMedia(reflID, RESTClient.CacheStrategy.CACHE_FIRST);
                    break;

                case TYPE_REFLECTION_PREVIEW:
                    // The preview file name is derived from refl. On success it is copied to the
                    // chat item's preview path, but only when a chat item id was given and that
                    // file does not already exist.
                    DownloadInfo di1 = DownloadFileTask.download(Utils.makePreviewFileName(refl));
                    if (di1.result == DownloadFileTask.DownloadResult.SUCCESS) {
                        if (!TextUtils.isEmpty(chatItemId)) {
                            String s2 = ChatItem.getPreviewFileName(chatItemId);
                            if (!Utils.fileExists(s2)) {
                                Utils.copyFileEx(di1.fileName, s2);
                            }
                        }
                    }
                    result = di1.toRESTObject();
                    break;

                case TYPE_REFLECTION_FILE:
                    DownloadInfo di2 = DownloadFileTask.download(reflID, refl);
                    if (di2.result == DownloadFileTask.DownloadResult.SUCCESS) {
                        // The stored original file path is updated in the cache only when saving
                        // returns a non-empty path.
                        String s = Utils.saveReceivedFile(di2.fileName, refl, mediaType,
                                originalFile);
                        if (!TextUtils.isEmpty(s)) {
                            App.getCache().updateReflectionOriginalFile(reflID, s);
                        }
                    }
                    result = di2.toRESTObject();
                    break;

                case TYPE_REFLECTION_STREAM:
                    // A stream is fetched through the proxy cache URL. The downloaded file is
                    // deleted after saving, and errors from that delete are ignored.
                    String url = App.getProxyCache().getProxyUrl(refl);
                    DownloadInfo di3 = DownloadFileTask.download(reflID, url);
                    if (di3.result == DownloadFileTask.DownloadResult.SUCCESS) {
                        String s2 = Utils.saveReceivedFile(di3.fileName, url, mediaType,
                                originalFile);
                        if (!TextUtils.isEmpty(s2)) {
                            App.getCache().updateReflectionOriginalFile(reflID, s2);
                        }
                        try {
                            (new File(di3.fileName)).delete();
                        } catch (Exception ex) { }
                    }
                    result = di3.toRESTObject();
                    break;

                default:
                    result = new RESTObject();
                    result.setResult(RESTClient.RESTResult.SUCCESS);
                    break;
            }

            if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                success = true;

            } else {
                // Failures because of lost connectivity or not found are expected, so they are not
                // logged.
                if (!result.isNoConnectivity() && !result.isNotFound()) {
                    Log.e(TAG, result.getError());
                    FirebaseCrashlytics.getInstance().log(result.getError());
                }
                if (result.isNoConnectivity()) {
                    // Remembers a connectivity failure, so download() stops the run even if a
                    // later attempt fails differently.
                    noConnResult = result;
                }
            }

            if (!success) {
                ++attempt;
                try {
                    Thread.sleep(500);
                } catch (Exception ex) {
                }
            }
        } while (!success && attempt < maxAttempts);

        // a lost connection during any attempt is reported in preference to the last error
        if (noConnResult != null && !success) {
            return noConnResult;
        }

        return result;
    }

    /**
     * Short form that queues a job with no original file name and no chat item.
     */
    public static void add(int type, int mediaType, String reflID, String refl) {
        add(type, mediaType, reflID, refl, null, null);
    }

    /**
     * The force column is not written here. Insert failures are only logged, so the caller cannot
     * tell whether the job was queued.
     */
    public static void add(int type, int mediaType, String reflID, String refl,
            String originalFile, String chatItemId) {
        try {
            ContentValues values = new ContentValues();
            values.put("type", type);
            values.put("media_type", mediaType);
            values.put("reflection_id", reflID);
            values.put("reflection", refl);
            values.put("file_name", originalFile);
            values.put("chat_item_id", chatItemId);

            App.getDbHelper().getWritableDatabase().insert("download_queue", null, values);

        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }
    }

    /**
     * Sets force=1 on every queued row for that reflection, off the UI thread. It then starts the
     * service from onPostExecute, so the update has already run.
     */
    public static void force(String reflID) {
        Utils.execute(new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                try {
                    ContentValues values = new ContentValues();
                    values.put("force", 1);

                    App.getDbHelper().getWritableDatabase().update("download_queue", values,
                            "reflection_id = ?", new String[] {reflID});

                } catch (Exception ex) {
                    Log.e(TAG, ex.toString(), ex);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                DownloadService.start();
            }
        });
    }
}
