/*
 * Reads and writes chat message rows in an SQLCipher-encrypted "chat" table, reassembles messages
 * that arrive in parts, and periodically deletes rows whose ttl has run out. Query methods hand a
 * Callable to execute, which runs it on a DbTask in the background; the Callable fills a DbObject
 * with the main cursor, and setupChatItemCursors adds two lookup cursors from chat_info and
 * user_info. On the main thread mergeChatItemCursors turns the three cursors into JSON, copies the
 * looked-up fields into each message row, converts the rows to ChatItem objects and closes the
 * cursors. Some write methods run synchronously on the caller's thread, others go through execute.
 */
package com.melmero.reflective;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Callable;

import net.zetetic.database.DatabaseUtils;
import net.zetetic.database.sqlcipher.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no database handles; every method fetches its database from App on each call, so the only
 * instance state is the log tag and the handler that drives timed deletion.
 */
public class DbClient {
    private final String TAG = getClass().getSimpleName();

    // 分页获取聊天数据
    public AsyncTask chatList(Context context, final String chat_id, final boolean only_media, final int page, final OnChatListListener listener) {
        // The query runs inside the Callable on the background thread, and the listener is called
        // on the main thread. The returned AsyncTask lets the caller cancel; on cancel DbTask
        // closes the cursors and passes a CANCEL result.
        return execute(context, new Callable<DbObject>() {
            @Override
            public DbObject call() {
                DbObject object = new DbObject();
                // Page numbers start at zero. With pageSize 20, page 2 yields the limit string
                // "40, 20": skip 40 rows, then return the next 20.
                int pageSize = only_media ? 20 : Settings.getInt("Pagination.chatListPageSize");
                SQLiteDatabase db = App.getCryptDbHelper().getReadableDatabase();
                // Newest rows come first by rowid. In media mode a row must have media_type 1 and
                // f_media_type 0 or 1; all values are bound as arguments.
                object.cursor = db.query(
                        false,
                        "chat", null,
                        only_media
                                ? "chat_id = ? and media_type = ? and (f_media_type = ? or f_media_type = ?)"
                                : "chat_id = ?",
                        only_media
                                ? (new String[] { chat_id, Integer.toString(1), Integer.toString(0), Integer.toString(1) })
                                : (new String[] { chat_id }),
                        null, null,
                        "rowid desc",
                        Integer.toString(page * pageSize) + ", " + Integer.toString(pageSize));
                // The chat_info and user_info lookups run here, still on the background thread, so
                // onFinish only has to read cursors that are already open.
                setupChatItemCursors(object);
                return object;
            }
        }, new OnDbObjectListener() {
            public void onFinish(RESTObject result, DbObject object) {
                // After a cancel, object is null, but mergeChatItemCursors checks the result first
                // and returns an empty array without touching it.
                listener.onFinish(result, mergeChatItemCursors(result, object));
            }
        });
    }

    // 获取聊天数据
    public AsyncTask chatMessengerList(Context context, final int page, final OnChatListListener listener) {
        // Returns one row per conversation, namely its latest message, with the most recently
        // active conversation first.
        return execute(context, new Callable<DbObject>() {
            @Override
            public DbObject call() {
                DbObject object = new DbObject();
                int pageSize = Settings.getInt("Pagination.messengerListPageSize");
                SQLiteDatabase db = App.getCryptDbHelper().getReadableDatabase();
                // For each distinct chat_id the scalar subquery picks the id of that chat's row
                // with the highest rowid, and the join brings back the full row. Example: rowid 1
                // in chat A, rowid 2 in B, rowid 3 in A gives the rows with rowid 3 and 2, in that
                // order. The limit is built only from ints.
                object.cursor = db.rawQuery(
                        "select c.*\n" +
                        "from chat c\n" +
                        "  join (select (select b.id from chat b where b.chat_id = a.chat_id order by b.rowid desc limit 1) as id\n" +
                        "    from (select distinct chat_id from chat) a) d on d.id = c.id\n" +
                        "order by c.rowid desc\n" +
                        "limit " + Integer.toString(page * pageSize) + ", " + Integer.toString(pageSize),
                        null);
                setupChatItemCursors(object);
                return object;
            }
        }, new OnDbObjectListener() {
            public void onFinish(RESTObject result, DbObject object) {
                listener.onFinish(result, mergeChatItemCursors(result, object));
            }
        });
    }

    // 获取最新一条数据
    public void chatGetMessageLast(Context context, final String chat_id, final OnChatItemListener listener) {
        // The task is not returned, so this lookup cannot be cancelled by the caller.
        execute(context, new Callable<DbObject>() {
            @Override
            public DbObject call() {
                DbObject object = new DbObject();
                SQLiteDatabase db = App.getCryptDbHelper().getReadableDatabase();
                object.cursor = db.query(
                        false,
                        "chat", null,
                        "chat_id = ?",
                        new String[] { chat_id },
                        null, null,
                        "rowid desc",
                        "1");
                setupChatItemCursors(object);
                return object;
            }
        }, new OnDbObjectListener() {
            public void onFinish(RESTObject result, DbObject object) {
                ChatItem[] chatItems = mergeChatItemCursors(result, object);
                // The listener gets null when the chat has no rows or the task did not succeed.
                listener.onFinish(result, chatItems.length > 0 ? chatItems[0] : null);
            }
        });
    }

    // 准备查询表所需数据
    private void setupChatItemCursors(DbObject object) {
        // Gathers the distinct chat ids and user ids of the rows in the main cursor, keeping
        // first-seen order; contains makes each check linear in the list size.
        ArrayList<String> chatIds = new ArrayList<>();
        ArrayList<Object> userIds = new ArrayList<>();
        if (object.cursor.moveToFirst()) {
            int chatIdIndex = object.cursor.getColumnIndex("chat_id");
            int userIdIndex = object.cursor.getColumnIndex("user_id");
            do {
                // String.valueOf turns a NULL column into the text "null", so the list never holds
                // a null element.
                String id = String.valueOf(object.cursor.getString(chatIdIndex));
                if (!chatIds.contains(id)) {
                    chatIds.add(id);
                }
                int user_id = object.cursor.getInt(userIdIndex);
                // user_id is boxed to Integer here, so contains compares by value.
                if (!userIds.contains(user_id)) {
                    userIds.add(user_id);
                }
            } while (object.cursor.moveToNext());
        }
        // When the main cursor is empty both lists stay empty, cursor1 and cursor2 stay null, and
        // the merge skips them. With three chat ids the clause becomes "id in (?,?,?)".
        if (chatIds.size() > 0) {
            // chat ids are bound as arguments
            object.cursor1 = App.getDbHelper().getReadableDatabase().query(
                    "chat_info",
                    new String[] { "id as chat_id", "name as chat_name",  "avatar as chat_avatar", "type as chat_type" },
                    "id in (" + TextUtils.join(",", Collections.nCopies(chatIds.size(), "?")) + ")",
                    chatIds.toArray(new String[0]),
                    null,
                    null,
                    null);
        }
        // The user ids are joined straight into the IN list, so ids 5 and 9 give "id in (5,9)".
        // The columns are aliased to the names the message rows use, so the merge can match on
        // user_id.
        if (userIds.size() > 0) {
            object.cursor2 = App.getDbHelper().getReadableDatabase().query(
                    "user_info",
                    new String[] { "id as user_id", "username", "avatar" },
                    "id in (" + TextUtils.join(",", userIds) + ")",
                    null,
                    null,
                    null,
                    null);
        }
    }

    // 获取查询出的数据
    private ChatItem[] mergeChatItemCursors(RESTObject result, DbObject object) {
        // Stays empty unless the task succeeded.
        ChatItem[] chatItems = new ChatItem[0];
        if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
            // Each row of the main cursor becomes one JSON object keyed by column name.
            JSONArray jsonArray = App.getCache().cursorAllToJSON(object.cursor);
            if (object.cursor1 != null) {
                // The chat_info rows are the source and the message rows the target, matched on
                // chat_id, with the three chat_* columns to copy. The lookup cursor is closed once
                // it has been read.
                App.getCache().mergeFields(
                        App.getCache().cursorAllToJSON(object.cursor1),
                        jsonArray,
                        new String[] { "chat_id" },
                        new String[] { "chat_name", "chat_avatar", "chat_type" });
                object.cursor1.close();
            }
            if (object.cursor2 != null) {
                JSONArray userInfo = App.getCache().cursorAllToJSON(object.cursor2);
                // replace old user info with signed-in user data
                try {
                    // The loop stops at the first row whose id equals the signed-in user's id.
                    for (int i = 0; i < userInfo.length(); i++) {
                        JSONObject userInfoItem = userInfo.getJSONObject(i);
                        if (userInfoItem.getInt("user_id") == Utils.getUser().id) {
                            userInfoItem.put("username", Utils.getUser().username);
                            userInfoItem.put("avatar", Utils.getUser().avatar);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    // A JSON failure is only logged; the merge below still runs with whatever
                    // changes were already made.
                    Log.e(TAG, e.toString(), e);
                }
                App.getCache().mergeFields(
                        userInfo,
                        jsonArray,
                        new String[] { "user_id" },
                        new String[] { "username", "avatar" });
                object.cursor2.close();
            }
            // The JSON keys must match ChatItem field names for the conversion, which is why the
            // lookup columns are aliased.
            chatItems = RESTClient.createGson(
                    jsonArray.toString(),
                    ChatItem[].class,
                    result);
            // The main cursor is closed only after every lookup has been merged into the JSON
            // built from it.
            object.cursor.close();
        }
        return chatItems;
    }

    // 删除所有聊天数据
    public void chatMessengerDelete(final String[] ids, final OnResultListener listener) {
        // Works in two passes: first it deletes the files of every chat while the rows still exist
        // to name them, then it deletes the rows. Reversing the order would leave files with
        // nothing pointing to them.
        execute(null, new Callable<DbObject>() {
            @Override
            public DbObject call() {
                for (String chat_id : ids) {
                    // delete all files
                    Cursor cursor = null;
                    try {
                        SQLiteDatabase db = App.getCryptDbHelper().getReadableDatabase();
                        // Only rows with media_type 1 or a non-null og_image are looked up for
                        // file deletion.
                        cursor = db.query(
                                "chat",
                                new String[] { "id" },
                                "chat_id = ? and (media_type = ? or og_image is not null)",
                                new String[] { chat_id, Integer.toString(1) },
                                null, null, null);
                        if (cursor != null) {
                            if (cursor.moveToFirst()) {
                                int idIndex = cursor.getColumnIndex("id");
                                do {
                                    deleteFiles(cursor.getString(idIndex));
                                } while (cursor.moveToNext());
                            }
                        }
                    } finally {
                        if (cursor != null)
                            cursor.close();
                    }
                }
                // Each chat is a separate delete with no transaction; if one fails, the chats
                // already deleted stay deleted and DbTask reports ERROR.
                for (String chat_id : ids) {
                    App.getCryptDbHelper().getWritableDatabase().delete(
                            "chat",
                            "chat_id = ?",
                            new String[] { chat_id });
                }
                return null;
            }
        }, new OnDbObjectListener() {
            @Override
            public void onFinish(RESTObject result, DbObject object) {
                // On success only, null is stored in SavedMessage for each deleted chat id.
                if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                    for (String chat_id : ids) {
                        SavedMessage.put(0, chat_id, null);
                    }
                }
                // The listener is optional.
                if (listener != null)
                    listener.onFinish(result);
            }
        });
    }

    // 插入聊天数据
    public RESTObject chatItemCreate(ChatItem item) {
        // Runs on the caller's thread. The user and chat info cache is updated before the insert,
        // and any exception is turned into an ERROR result that carries the message.
        RESTObject result = new RESTObject();
        try {
            App.getCache().updateUserAndChatInfo(item);
            ContentValues values = new ContentValues();
            values.put("id", item.id);
            values.put("chat_id", item.chat_id);
            values.put("user_id", item.user_id);
            values.put("type", item.type);
            values.put("media_type", item.media_type);
            values.put("info", item.info);
            values.put("status", item.status);
            values.put("created_at", item.created_at);
            values.put("add_info", item.add_info);
            // f_media_type is set only when media_type is 1. When AppUri reports 3 for info, the
            // value comes from add_info through UriUtils instead.
            if (item.media_type == 1) {
                int media_type = AppUri.getMediaType(item.info);
                values.put("f_media_type", media_type == 3 ? UriUtils.getMediaType(item.add_info) : media_type);
            }
            values.put("is_silent", item.is_silent);
            // A ttl of 0 leaves the column NULL, and the expiry queries require ttl to be
            // non-null, so such rows never expire.
            if (item.ttl != 0) {
                values.put("ttl", item.ttl);
            }
            SQLiteDatabase db = App.getCryptDbHelper().getWritableDatabase();
            db.insert("chat", null, values);
            result.setResult(RESTClient.RESTResult.SUCCESS);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            result.setResult(RESTClient.RESTResult.ERROR);
            result.setError(Utils.getErrorMessage(e));
        }
        return result;
    }

    // 删除数据
    public void chatItemDelete(final String[] ids, final OnResultListener listener) {
        // Each id has its row and its files deleted in turn; the file names depend only on the id,
        // so this order does no harm.
        execute(null, new Callable<DbObject>() {
            @Override
            public DbObject call() {
                for (String id : ids) {
                    App.getCryptDbHelper().getWritableDatabase().delete(
                            "chat",
                            "id = ?",
                            new String[] { id });
                    // delete file
                    deleteFiles(id);
                }
                return null;
            }
        }, new OnDbObjectListener() {
            @Override
            public void onFinish(RESTObject result, DbObject object) {
                if (listener != null)
                    listener.onFinish(result);
            }
        });
    }

    // 删除文件
    private void deleteFiles(String id) {
        // Both file paths are derived from the message id alone. The exists checks skip missing
        // files, and the boolean that delete returns is ignored.
        File file = new File(ChatItem.getPreviewFileName(id));
        if (file.exists()) {
            file.delete();
        }
        file = new File(ChatItem.getOpenGraphFileName(id));
        if (file.exists()) {
            file.delete();
        }
    }

    // 更改聊天数据状态
    public void chatItemSetStatus(ChatItem item) {
        // The update is conditional: a new status of 2 applies only to a row currently at 1, and
        // any other new status applies only to a row at 0. For example, item.status 1 changes
        // nothing when the stored status is already 2.
        try {
            int status = item.status == 2
                    ? 1 : 0;
            ContentValues values = new ContentValues();
            // The new value comes from item.status; the local status is used only in the where
            // clause.
            values.put("status", item.status);
            SQLiteDatabase db = App.getCryptDbHelper().getWritableDatabase();
            db.update("chat", values,
                    "id = ? and status = ?",
                    new String[] { item.id, Integer.toString(status) });
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    // 保存待刷新状态
    public void chatItemSetRefreshPending(ChatItem item, boolean updateInfo) {
        // Runs synchronously. info is written only when updateInfo is true; refresh_pending is
        // written every time.
        try {
            ContentValues values = new ContentValues();
            if (updateInfo) {
                values.put("info", item.info);
            }
            values.put("refresh_pending", item.refresh_pending);
            SQLiteDatabase db = App.getCryptDbHelper().getWritableDatabase();
            db.update("chat", values, "id = ?", new String[] { item.id });
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    // 保存查看时间
    public void chatItemSetViewedAt(final ChatItem item) {
        // Runs in the background with no listener, so nothing is reported back. The viewed_at
        // written here is what starts the ttl countdown for type 0 rows in DeleteMessagesTask.
        execute(null, new Callable<DbObject>() {
            @Override
            public DbObject call() {
                ContentValues values = new ContentValues();
                values.put("viewed_at", item.viewed_at);
                SQLiteDatabase db = App.getCryptDbHelper().getWritableDatabase();
                db.update("chat", values, "id = ?", new String[] { item.id });
                return null;
            }
        }, null);
    }

    /**
     * Runs synchronously. A non-null og_image later makes chatMessengerDelete include this row
     * when it deletes files.
     */
    public void chatItemSaveOpenGraphData(ChatItem item) {
        try {
            ContentValues values = new ContentValues();
            values.put("og_checked", item.og_checked);
            values.put("og_title", item.og_title);
            values.put("og_description", item.og_description);
            values.put("og_url", item.og_url);
            values.put("og_image", item.og_image);
            SQLiteDatabase db = App.getCryptDbHelper().getWritableDatabase();
            db.update("chat", values, "id = ?", new String[] { item.id });
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    // 合并分段消息
    public Map<String, String> messagePartProcess(Map<String, String> data) {
        // Stays null until every part of a message has arrived. Once all parts are in, it becomes
        // the first part's map with info replaced by the decoded whole.
        Map<String, String> result = null;
        try {
            // Every call first purges stale parts. With a setting of 10 and getCreatedAt at
            // 100000, parts with created_at below 99400 are removed.
            SQLiteDatabase db = App.getCryptDbHelper().getWritableDatabase();
            // garbage collection
            db.delete("message_part", "created_at < ?", new String[] {
                    Integer.toString(Utils.getCreatedAt() - Settings.getInt("Core.fcmTimeToLiveChatMessage") * 60)
            });
            // add message part
            String chat_item_id = data.get("chat_item_id");
            // A missing or non-numeric part_count throws here; the exception is caught below and
            // null is returned.
            int part_count = Integer.parseInt(data.get("part_count"));
            ContentValues values = new ContentValues();
            values.put("chat_item_id", chat_item_id);
            values.put("part_index", data.get("part_index"));
            values.put("part_count", part_count);
            values.put("created_at", Utils.getCreatedAt());
            // The whole incoming map is stored as JSON so the first part's other fields can be
            // restored when the message is merged.
            values.put("data", Utils.objectToJson(data));
            db.insert("message_part", null, values);
            // check last message part
            long count = DatabaseUtils.longForQuery(db, "select count(*) from message_part where chat_item_id = ?", new String[] { chat_item_id });
            if ((int) count == part_count) {
                boolean first = true;
                StringBuilder builder = new StringBuilder();
                Cursor cursor = db.query(
                        "message_part", new String[]{"data"},
                        "chat_item_id = ?",
                        new String[]{chat_item_id},
                        null, null,
                        "part_index");
                try {
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int dataIndex = cursor.getColumnIndex("data");
                            do {
                                @SuppressWarnings("unchecked")
                                Map<String, String> origData = (Map<String, String>)Utils.jsonToObject(
                                        cursor.getString(dataIndex),
                                        Map.class, String.class, String.class);
                                // The first row, which has the lowest part_index, supplies the
                                // base map that is returned.
                                if (first) {
                                    result = origData;
                                    first = false;
                                }
                                // The info pieces are joined in part order before decoding,
                                // because only the joined text is decoded as a whole.
                                builder.append(origData.get("info"));
                            } while (cursor.moveToNext());
                        }
                    }
                } finally {
                    if (cursor != null)
                        cursor.close();
                }
                result.put("msg_type", Integer.toString(16));
                // The joined text is Base64-decoded and then read as UTF-8.
                result.put("info", new String(Base64.decode(builder.toString(), Base64.DEFAULT), StandardCharsets.UTF_8));
                // Once merged, the parts are deleted so the message is not reassembled a second
                // time.
                db.delete(
                        "message_part",
                        "chat_item_id = ?",
                        new String[] { chat_item_id });
            }
        } catch (Exception e) {
            // Failures are only logged; the caller gets null unless the failure happened after the
            // first part was read into result.
            Log.e(TAG, e.toString(), e);
        }
        return result;
    }

    // 定时删除阅后即焚消息
    private Handler mDeleteMessagesHandler = new Handler(Looper.getMainLooper());

    /**
     * Each run starts a DeleteMessagesTask and then posts itself again 15000 ms later, so the
     * check repeats until stopped. Calling this twice starts two independent chains.
     */
    public void startMonitorDisappearingMessages() {
        mDeleteMessagesHandler.post(new Runnable() {
            @Override
            public void run() {
                Utils.execute(new DeleteMessagesTask());
                mDeleteMessagesHandler.postDelayed(this, 15000);
            }
        });
    }

    /**
     * Removes every pending run on this handler, which ends the chain; a task that has already
     * started still finishes.
     */
    public void stopMonitorDisappearingMessages() {
        mDeleteMessagesHandler.removeCallbacksAndMessages(null);
    }

    private class DeleteMessagesTask
            extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Nothing is deleted while no user is signed in.
                if (Utils.getUser().isNotSignedIn()) {
                    return null;
                }
                SQLiteDatabase db = App.getCryptDbHelper().getWritableDatabase();
                // Bound arguments are text, so the SQL casts now to int before comparing it with
                // the stored times.
                String now = Integer.toString(Utils.getCreatedAt());
                // delete disappearing messages
                ArrayList<ChatItem> chatItems = new ArrayList<>();
                // Type 0 rows expire ttl after viewed_at, so unviewed rows never expire. Example:
                // viewed_at 1000 and ttl 60 expire once now exceeds 1060.
                chatItems.addAll(getChatItemsToDelete(
                        db,
                        "ttl is not null and viewed_at is not null and viewed_at + ttl < cast(? as int) and type = ?",
                        new String[] { now, Integer.toString(0) }));
                // Type 1 rows expire ttl after created_at, whether or not they were viewed.
                chatItems.addAll(getChatItemsToDelete(
                        db,
                        "ttl is not null and created_at + ttl < cast(? as int) and type = ?",
                        new String[]{now, Integer.toString(1)}));
                // For each expired row: delete the row, then its files, then notify through the
                // item.
                for (ChatItem item : chatItems) {
                    db.delete(
                            "chat",
                            "id = ?",
                            new String[] { item.id });
                    // delete file
                    deleteFiles(item.id);
                    item.notifyDeleted();
                }
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
            return null;
        }

        /**
         * Builds minimal ChatItems holding only id and chat_id, which is all the deletion and
         * notification above read.
         */
        private ArrayList<ChatItem> getChatItemsToDelete(SQLiteDatabase db, String selection, String[] selectionArgs) {
            ArrayList<ChatItem> chatItems = new ArrayList<>();
            Cursor cursor = db.query(
                    "chat", new String[]{"id", "chat_id"},
                    selection,
                    selectionArgs,
                    null, null, null);
            try {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int idIndex = cursor.getColumnIndex("id");
                        int chatIdIndex = cursor.getColumnIndex("chat_id");
                        do {
                            ChatItem item = new ChatItem();
                            item.id = cursor.getString(idIndex);
                            item.chat_id = cursor.getString(chatIdIndex);
                            chatItems.add(item);
                        } while (cursor.moveToNext());
                    }
                }
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return chatItems;
        }
    }

    // 异步调用后台数据
    private AsyncTask execute(Context context, Callable<DbObject> callable, OnDbObjectListener listener) {
        // The DbTask is created first and registers itself; the callable is passed as the task's
        // parameter.
        return Utils.execute(new DbTask(context, listener), callable);
    }

    private interface OnDbObjectListener {
        void onFinish(RESTObject result, DbObject object);
    }

    /**
     * Runs a Callable in the background and delivers its DbObject to the listener on the main
     * thread, or closes the cursors when no one will receive them.
     */
    private class DbTask
            extends AsyncTask<Callable, Void, RESTObject> {
        private final String TAG = getClass().getSimpleName();
        private WeakReference<Context> mContextReference;
        private OnDbObjectListener mListener;
        private DbObject mObject = null;

        DbTask(Context context, OnDbObjectListener listener) {
            // A null context is kept as a null reference rather than as a weak reference to null.
            mContextReference = context != null ? new WeakReference<>(context) : null;
            mListener = listener;
            // Registers the task in the shared task list together with its context reference.
            Utils.getTaskList().add(this, mContextReference);
        }

        @Override
        protected RESTObject doInBackground(Callable... callable) {
            RESTObject result = new RESTObject();
            try {
                // Callables that only write return null, so mObject stays null for them.
                mObject = (DbObject)callable[0].call();
                result.setResult(RESTClient.RESTResult.SUCCESS);
            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
                result.setResult(RESTClient.RESTResult.ERROR);
                result.setError(Utils.getErrorMessage(e));
            }
            return result;
        }

        @Override
        protected void onPostExecute(RESTObject result) {
            // The listener is called only if the context check passes; otherwise the cursors are
            // closed here, because nobody else would close them.
            if (mListener != null && AsyncTaskList.checkContextReference(mContextReference)) {
                result.setAsyncTask(this);
                mListener.onFinish(result, mObject);
            } else {
                closeCursors(mObject);
            }
        }

        /**
         * Null-safe for the object and for each of the three cursors.
         */
        private void closeCursors(DbObject object) {
            if (object == null)
                return;
            if (object.cursor != null)
                object.cursor.close();
            if (object.cursor1 != null)
                object.cursor1.close();
            if (object.cursor2 != null)
                object.cursor2.close();
        }

        @Override
        protected void onCancelled() {
            // The cursors are closed before the listener gets CANCEL, so the listener receives a
            // null object and must not expect any rows.
            closeCursors(mObject);
            if (mListener != null && AsyncTaskList.checkContextReference(mContextReference)) {
                RESTObject result = new RESTObject();
                result.setResult(RESTClient.RESTResult.CANCEL);
                result.setAsyncTask(this);
                mListener.onFinish(result, null);
            }
        }
    }

    public interface OnChatListListener {
        /**
         * On a failed or cancelled task the list is empty, never null.
         */
        void onFinish(RESTObject result, ChatItem[] list);
    }

    public interface OnChatItemListener {
        /**
         * item is null when no row matched or the task did not succeed.
         */
        void onFinish(RESTObject result, ChatItem item);
    }

    public interface OnResultListener {
        /**
         * Gets SUCCESS, ERROR with a message, or CANCEL.
         */
        void onFinish(RESTObject result);
    }
}
