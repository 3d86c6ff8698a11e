/*
 * Holds one chat list entry, which is an incoming or outgoing message or a date separator,
 * together with its media type, Open Graph preview data, delivery status and copied chat fields.
 * Methods that change the item write through the app's database client and then send a local
 * broadcast that carries the item itself as a Serializable extra. Static helpers map an item id to
 * file names in the app's private files directory.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.Serializable;

public class ChatItem extends BaseListItem implements Serializable {
    public static final int TYPE_INCOMING_MESSAGE = 0;
    public static final int TYPE_OUTGOING_MESSAGE = 1;
    public static final int TYPE_DATE_ITEM = 100;

    /**
     * Send results arrive as strings; updateStatus(String) turns each one into a STATUS_ code.
     */
    public static final String SEND_STATUS_ERROR_NO_REFLECTION = "ERROR_NO_REFLECTION";
    public static final String SEND_STATUS_ERROR_NO_SHARE = "ERROR_NO_SHARE";
    public static final String SEND_STATUS_ERROR_PRIVACY = "ERROR_PRIVACY";
    public static final String SEND_STATUS_ERROR_GENERAL = "ERROR_GENERAL";
    public static final String SEND_STATUS_OK = "OK";

    public static final int STATUS_SENDING = 0;
    public static final int STATUS_SENT = 1;
    public static final int STATUS_DELIVERED = 2;
    public static final int STATUS_ERROR_GENERAL = 3;
    public static final int STATUS_ERROR_NO_REFLECTION = 4;
    public static final int STATUS_ERROR_NO_SHARE = 5;
    public static final int STATUS_ERROR_PRIVACY = 6;

    public static final int MEDIA_TYPE_TEXT = 0;
    public static final int MEDIA_TYPE_REFLECTION = 1;
    public static final int MEDIA_TYPE_VOICE_CALL = 2;
    public static final int MEDIA_TYPE_VIDEO_CALL = 3;

    public static final int CALL_STATUS_NONE = 0;
    public static final int CALL_STATUS_MISSED = 1;
    public static final int CALL_STATUS_DECLINED = 2;

    public int type;
    public int media_type;
    public int duration;
    public boolean og_checked;
    public String og_title;
    public String og_description;
    public String og_url;
    public String og_image;
    public boolean is_checked;
    public String id;
    public int user_id;
    public String username;
    public String avatar;
    public String info;
    public int created_at;
    public int viewed_at;
    public Reflection reflection;
    public int ttl;
    public int status;

    public boolean is_silent;
    public int call_status;

    /**
     * Builds a new Chat from the chat_ fields on every call, so changes to the returned object do
     * not reach this item.
     */
    public Chat getChat() {
        return new Chat(chat_id, chat_name, chat_avatar, chat_type);
    }

    public String getUsername() {
        return Utils.getUsername(user_id, username);
    }

    /**
     * Prefers a preview file already saved under this item's id; otherwise falls back to the
     * attached reflection's preview, or an empty string when there is no reflection.
     */
    public String getPreview() {
        String fn = getPreviewFileName(id);
        if (Utils.fileExists(fn))
            return fn;

        return reflection == null ? "" : reflection.getReflectionPreview();
    }

    public static String getPreviewFileName(String id) {
        // For id "abc" the base path is "abc.jpg" in the files directory, which then goes through
        // makePreviewFileName.
        File file = new File(App.getAppContext().getFilesDir(), id + ".jpg");
        return Utils.makePreviewFileName(file.getAbsolutePath());
    }

    public static String getOpenGraphFileName(String id) {
        // The Open Graph file is "og_" plus the id in the files directory, with no extension.
        File file = new File(App.getAppContext().getFilesDir(), "og_" + id);
        return file.getAbsolutePath();
    }

    public boolean isVideo() {
        // Only video calls return true; voice calls, text and reflection messages do not.
        return media_type == MEDIA_TYPE_VIDEO_CALL;
    }

    public String chat_id;
    public String chat_name;
    public String chat_avatar;
    public int chat_type;

    public boolean refresh_pending;

    public String device_id;
    public String token;
    public String channel_name;
    public String add_info;
    public boolean rebind;

    public RESTObject create() {
        // The item is stored first, and the new-message broadcast is sent only when the insert
        // succeeds, but the item is attached to the result either way.
        RESTObject result = App.getDbClient().chatItemCreate(this);
        if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
            sendBroadcast("com.melmero.reflective.CHAT_MESSAGE_NEW");
        }
        result.put("chat_item", this);
        return result;
    }

    public void updateStatus(int status) {
        // The field is set before the database write so both the stored row and the broadcast
        // carry the new status.
        this.status = status;
        App.getDbClient().chatItemSetStatus(this);
        sendBroadcast("com.melmero.reflective.CHAT_MESSAGE_STATUS");
    }

    public void updateStatus(String result) {
        // A null or empty result leaves the status unchanged, and any unrecognised string ends up
        // as STATUS_ERROR_GENERAL, the same as ERROR_GENERAL.
        if (TextUtils.isEmpty(result))
            return;
        int status;
        switch (result) {
            case SEND_STATUS_OK:
                status = STATUS_SENT;
                break;
            case SEND_STATUS_ERROR_GENERAL:
                status = STATUS_ERROR_GENERAL;
                break;
            case SEND_STATUS_ERROR_NO_REFLECTION:
                status = STATUS_ERROR_NO_REFLECTION;
                break;
            case SEND_STATUS_ERROR_NO_SHARE:
                status = STATUS_ERROR_NO_SHARE;
                break;
            case SEND_STATUS_ERROR_PRIVACY:
                status = STATUS_ERROR_PRIVACY;
                break;
            default:
                status = STATUS_ERROR_GENERAL;
                break;
        }
        updateStatus(status);
    }

    public void updateViewedAt() {
        // Stores the viewed time but, unlike the status change, sends no broadcast.
        viewed_at = Utils.getCreatedAt();
        App.getDbClient().chatItemSetViewedAt(this);
    }

    public void notifyDeleted() {
        sendBroadcast("com.melmero.reflective.CHAT_MESSAGE_DELETED");
    }

    private void sendBroadcast(String action) {
        Intent intent = new Intent(action);
        // The item goes into the extra as a Serializable, so receivers get the state it had when
        // the broadcast was sent.
        intent.putExtra("CHAT_ITEM", this);
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
    }

    @Override
    public boolean isEqualKey(BaseListItem item) {
        // The argument must be a ChatItem, since the cast fails for any other BaseListItem
        // subclass; items with equal ids, including two null ids, are the same key.
        return item != null && TextUtils.equals(id, ((ChatItem) item).id);
    }

    @Override
    public int getItemId() {
        // Taken from the id's hashCode, so different ids can collide, and every item without an id
        // shares -1.
        return id == null ? -1 : id.hashCode();
    }

}
