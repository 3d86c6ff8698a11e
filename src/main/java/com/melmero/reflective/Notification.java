/*
 * Turns push-message data maps into system notifications, in-app state changes or local
 * broadcasts, and manages the notification channels those notifications use. notify parses a map
 * into a NotificationItem and asks getNotificationInfo for its text, request code and preference
 * switch. It then either handles the type in place and returns, or builds click, delete and reply
 * intents and posts through NotificationManager. The static maps share one string key per posted
 * notification, either a random UUID or a request code joined to a chat id. The badge, the reset
 * methods and the tray cancel calls all rely on that key.
 */
package com.melmero.reflective;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * Every member is static, so counters and cached chat messages live for the process and are shared
 * by all callers. notify and notifyMissedCall are synchronized on the class; the reset methods are
 * not.
 */
public class Notification {
    private static final String TAG = Notification.class.getSimpleName();

    /**
     * Extra keys on the intent that opens MainActivity. ARG_TO_USER_ID and ARG_TYPE hold the same
     * strings that notify writes as literals.
     */
    public static final String ARG_IS_NOTIFICATION = "IS_NOTIFICATION";
    public static final String ARG_REQUEST_CODE = "REQUEST_CODE";
    public static final String ARG_TO_USER_ID = "TO_USER_ID";
    public static final String ARG_TYPE = "TYPE";

    /**
     * Action and RemoteInput result key for the inline reply on chat notifications; the reply
     * broadcast is addressed to NotificationReceiver.
     */
    public static final String ACTION_CHAT_REPLY = "ACTION_CHAT_REPLY";
    public static final String KEY_CHAT_REPLY = "KEY_CHAT_REPLY";

    /**
     * Both prefixes are the same string but play different roles. CHANNEL_ID_PREFIX starts each
     * generated channel id (channel_id_ plus a UUID). KEY_CHANNEL_ID_PREFIX starts the preference
     * key that stores that id, e.g. channel_id_1 for the general slot.
     */
    public static final String CHANNEL_ID_PREFIX = "channel_id_";
    public static final String KEY_CHANNEL_ID_PREFIX = "channel_id_";

    /**
     * Channel slot numbers: they index the stored channel ids and names. Two of them are also the
     * integer id passed to NotificationManager.notify: general (1) for push notifications
     * including chat, and missed call (11).
     */
    public static final int NOTIFICATION_ID_GENERAL = 1;
    public static final int NOTIFICATION_ID_MESSENGER = 2;
    public static final int NOTIFICATION_ID_PLAYER = 3;
    public static final int NOTIFICATION_ID_RECORDER = 4;
    public static final int NOTIFICATION_ID_ACTIVITY = 5;
    public static final int NOTIFICATION_ID_SYNC = 6;
    public static final int NOTIFICATION_ID_DOWNLOAD = 7;
    public static final int NOTIFICATION_ID_LOCATION_REQUEST = 8;
    public static final int NOTIFICATION_ID_INCOMING_CALL = 9;
    public static final int NOTIFICATION_ID_ONGOING_CALL = 10;
    public static final int NOTIFICATION_ID_MISSED_CALL = 11;
    public static final int NOTIFICATION_ID_MESSENGER_SILENT = 12;

    /**
     * Values of the msg_type field in push data, compared against notificationType in notify and
     * against NotificationItem.type in the reset methods.
     */
    public static final int RAY_CREATED = 1;
    public static final int RAY_SENT_TO_USER = 2;
    public static final int RAY_NEAR = 3;
    public static final int RAY_REFLECTED = 4;
    public static final int REFLECTION_REJECTED = 5;
    public static final int FOLLOWER_RAY_CREATED = 6;
    public static final int FOLLOWER_RAY_REFLECTED = 7;
    public static final int FRIEND_REQUEST_SENT = 8;
    public static final int FRIEND_REQUEST_CONFIRMED = 9;
    public static final int REFLECTION_COMMENTED = 10;
    public static final int RAY_COMMENTED = 11;
    public static final int DISCUSSION_COMMENTED = 12;
    public static final int REFLECTION_FLASHED = 13;
    public static final int RAY_SHARED = 14;
    public static final int REFLECTION_SHARED = 15;
    public static final int CHAT_MESSAGE_RECEIVED = 16;
    public static final int CHAT_MESSAGE_STATUS = 17;
    public static final int CHAT_TYPING = 18;
    public static final int USER_ONLINE_STATUS = 19;
    public static final int PROFILE = 20;
    public static final int APPLICATION_UPDATE_INTERNAL = 21;
    public static final int APPLICATION_SETTINGS = 22;
    public static final int REGISTRATION_ACCEPTED_NOT_CONFIRMED = 23;
    public static final int REGISTRATION_ACCEPTED = 24;
    public static final int EMAIL_CONFIRMED_NOT_VERIFIED = 25;
    public static final int EMAIL_CONFIRMED = 26;
    public static final int INVITE_USER_REGISTERED = 27;
    public static final int INVITE_USER_REGISTERED_REQUEST_SENT = 28;
    public static final int COMMENT_POSTED = 29;
    public static final int COMMENT_EDITED = 30;
    public static final int COMMENT_DELETED = 31;
    public static final int COMMENT_TYPING = 32;
    public static final int ITEM_DELETED = 33;
    public static final int LOCATION_REQUESTED = 34;
    public static final int USER_TAGGED_IN_COMMENT = 35;
    public static final int CHAT_MESSAGE_PART_RECEIVED = 36;
    public static final int REGISTRATION_REVIEWING = 37;
    public static final int REGISTRATION_REJECTED = 38;
    public static final int APPLICATION_UPDATE_BETA = 39;
    public static final int APPLICATION_UPDATE = 40;
    public static final int VOIP_CALL = 41;
    public static final int VOIP_CALL_CANCEL = 42;
    public static final int VOIP_CALL_DECLINE = 43;
    public static final int VOIP_CALL_BUSY = 44;

    public static final int TYPE_USER = 1;
    public static final int TYPE_RAY = 2;
    public static final int TYPE_REFLECTION = 3;
    public static final int TYPE_COMMENTS = 4;
    public static final int TYPE_CHAT = 5;

    public static final int TYPE_ONLINE_STATUS = 0;

    /**
     * Values of the type field in ITEM_DELETED pushes. removeDeletedNotification matches ray ids
     * only for the first and user ids only for the second.
     */
    public static final int TYPE_ITEM_DELETED_ANY = 0;
    public static final int TYPE_ITEM_DELETED_FRIEND_REQUEST = 1;

    /**
     * How notify extends the text with a geocoded place: NONE adds nothing, IN appends
     * text_in_location and TO appends text_to_location.
     */
    public static final int TYPE_WANT_LOCATION_NONE = 0;
    public static final int TYPE_WANT_LOCATION_IN = 1;
    public static final int TYPE_WANT_LOCATION_TO = 2;

    public static final int CALL_END_REASON_END = 0;
    public static final int CALL_END_REASON_ACCEPT = 1;
    public static final int CALL_END_REASON_DECLINE = 2;

    /**
     * Types for which isDirectToUser is true. By the constants above they are 1 to 15 except the
     * two follower types (6 and 7), plus both invite types and USER_TAGGED_IN_COMMENT.
     */
    private static final List<Integer> mTypesDirectToUser = Arrays.asList(1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 14, 15, 27, 28, 35);
    /**
     * Types that resetNotificationCounter never reports to the server as viewed: chat messages and
     * message parts, registration and email states, comment events and the VoIP types.
     */
    private static final List<Integer> mTypesNotSaved = Arrays.asList(16, 23, 24, 25, 26, 29, 30, 31, 32, 36, 37, 38, 41, 42, 43, 44);

    /**
     * Count per posted notification key, summed into the launcher badge. A chat key holds the
     * chat's cached message count; a missed-call key holds the call count; other keys hold 1.
     */
    private static HashMap<String, Integer> mNotificationCounter = new HashMap<>();
    /**
     * Item behind each key in mNotificationCounter. The two maps are written and removed together,
     * so a key present in one is present in the other.
     */
    private static HashMap<String, NotificationItem> mNotifications = new HashMap<>();
    /**
     * Missed calls per 9028_<chatId> key. Incremented by every notifyMissedCall and dropped when
     * resetNotificationCounter clears that key for a VOIP_CALL item.
     */
    private static HashMap<String, Integer> mMissedCallsCounter = new HashMap<>();
    /**
     * Chat messages received while their chat was not on screen. Per-chat counts and inbox preview
     * lines are read from it, and resetChatMessagesCounter removes one chat's entries.
     */
    private static ArrayList<ChatItem> mChatMessages = new ArrayList<>();
    /**
     * Items waiting for one batched viewed report; filled by resetNotificationCounter and cleared
     * by the delayed runnable it posts.
     */
    private static ArrayList<NotificationItem> mViewedItems = new ArrayList<>();
    /**
     * Main-looper handler used only to delay and batch the viewed report, so that runnable runs on
     * the UI thread.
     */
    private static Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * True only for msg_type values listed in mTypesDirectToUser; unknown values give false.
     */
    public static boolean isDirectToUser(int type) {
        return mTypesDirectToUser.contains(type);
    }

    public interface CompletionListener {
        void onFinish();
    }

    /**
     * Calls listener once notification permission is settled. From API 33, if notifications are
     * disabled, the permission screen runs first and listener follows its callback whatever the
     * user chose. Below 33, or when notifications are already enabled, listener is called at once
     * on the caller's thread.
     */
    public static void checkAndAskAuthorization(final Context context, final CompletionListener listener) {
        if (Build.VERSION.SDK_INT >= 33) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            boolean enabled = notificationManager.areNotificationsEnabled();
            if (enabled) {
                listener.onFinish();
                return;
            }
            PermissionActivity.requestPermissions(context, PermissionActivity.PermissionsType.NOTIFICATIONS, new PermissionActivity.OnResultListener() {
                @Override
                public void onFinish() {
                    listener.onFinish();
                }
            });
        } else {
            listener.onFinish();
        }
    }

    /**
     * Deletes the Firebase Messaging token, then on success deletes the Firebase installation,
     * then on that success subscribes to the system topic again. Only success listeners are
     * attached, so a failed task ends the chain without a log. The catch covers exceptions thrown
     * while starting the first task.
     */
    public static void unregisterPush() {
        try {
            FirebaseMessaging.getInstance().deleteToken().addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    FirebaseInstallations.getInstance().delete().addOnSuccessListener(new OnSuccessListener<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            Notification.subscribe();
                        }
                    });
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * The subscribe task is not awaited; only exceptions thrown synchronously are logged.
     */
    public static void subscribe() {
        String topic = "system";
        try {
            FirebaseMessaging.getInstance().subscribeToTopic(topic);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Recomputes the launcher badge from the stored counters without touching the tray.
     */
    public static void refresh() {
        refreshAppBadge();
    }

    /**
     * Entry point for one push message. to_user_id and msg_type must be present and numeric, or
     * parseInt throws. Synchronized on the class, so pushes are handled one at a time, and the
     * recursive call for assembled message parts re-enters the lock it already holds.
     */
    public static synchronized void notify(Map<String, String> data) {
        int toUserId = Integer.parseInt(data.get("to_user_id"));
        int notificationType = Integer.parseInt(data.get("msg_type"));

        // A to_user_id of 0 is accepted for any user; otherwise it must equal the signed-in user's
        // id. When the current user is not signed in, nothing is done at all.
        if (toUserId != 0 && toUserId != Utils.getUser().id || Utils.getUser().isNotSignedIn()) return;

        // Message parts go to the database client. When a complete message has been assembled, it
        // returns that message as a new map, which is fed back through notify; a null result ends
        // this call.
        if (notificationType == CHAT_MESSAGE_PART_RECEIVED) {
            Map<String, String> message = App.getDbClient().messagePartProcess(data);
            if (message != null) {
                notify(message);
            }
            return;
        }

        Context context = App.getAppContext();
        PreferenceHelper preferenceHelper = new PreferenceHelper();

        // Scratch objects filled only by the branches that need them. chat and comment are read
        // again when building the click intent, so they must exist even for types that leave them
        // empty.
        Chat chat = new Chat();
        ChatItem chatItem = new ChatItem();
        Comment comment = new Comment();

        // Set only for chat messages with an attached reflection. Used as the expanded style when
        // exactly one such cached message is shown.
        NotificationCompat.BigPictureStyle notificationBigPictureStyle = null;

        // Every payload field here is optional, and absent keys keep the NotificationItem
        // defaults. lat and lng are read only when both are present.
        NotificationItem notificationItem = new NotificationItem();
        notificationItem.type = notificationType;
        if (data.containsKey("user_id")) notificationItem.user_id = Integer.parseInt(data.get("user_id"));
        if (data.containsKey("ray_id")) notificationItem.ray_id = data.get("ray_id");
        if (data.containsKey("reflection_id")) notificationItem.reflection_id = data.get("reflection_id");
        if (data.containsKey("comment_id")) notificationItem.comment_id = data.get("comment_id");
        if (data.containsKey("lat") && data.containsKey("lng")) {
            notificationItem.lat = Double.parseDouble(data.get("lat"));
            notificationItem.lng = Double.parseDouble(data.get("lng"));
        }
        if (data.containsKey("username")) notificationItem.username = data.get("username");
        if (data.containsKey("avatar")) notificationItem.avatar = data.get("avatar");
        if (data.containsKey("reflection")) notificationItem.reflection = data.get("reflection");
        if (data.containsKey("group_count")) notificationItem.group_count = Integer.parseInt(data.get("group_count"));
        if (data.containsKey("ray_type")) notificationItem.ray_type = Integer.parseInt(data.get("ray_type"));
        if (data.containsKey("ray_creator_id")) notificationItem.ray_creator_id = Integer.parseInt(data.get("ray_creator_id"));
        if (data.containsKey("media_type_ex"))  notificationItem.media_type = Integer.parseInt(data.get("media_type_ex"));
        if (data.containsKey("style_id")) notificationItem.style_id = Integer.parseInt(data.get("style_id"));
        if (data.containsKey("info")) notificationItem.info = data.get("info");

        // Types without text in getNotificationInfo come back with a null messageText and are
        // routed by the else-if chain below. These are chat, status, VoIP, comment and system
        // events.
        NotificationInfo notificationInfo = getNotificationInfo(notificationItem);

        // When the type wants a place and Utils.isNullLocation does not flag the item's position,
        // Geocoding.getLocation runs inline. For TYPE_WANT_LOCATION_IN the text gets a space plus
        // text_in_location filled with city.toString(); for TO it gets text_to_location.
        if (notificationInfo.wantLocation != TYPE_WANT_LOCATION_NONE && !Utils.isNullLocation(notificationItem.getLatLng())) {
            City city = Geocoding.getLocation(notificationItem.getLatLng());
            if (city.isValidLocation()) {
                notificationInfo.messageText += " " + (notificationInfo.wantLocation == TYPE_WANT_LOCATION_IN ? App.getAppContext().getString(R.string.text_in_location, city.toString()) : App.getAppContext().getString(R.string.text_to_location, city.toString()));
            }
        }

        // empty is fixed here and not updated when a branch later sets messageText. Chat messages
        // therefore stay empty and skip the account-state block further down.
        boolean empty = TextUtils.isEmpty(notificationInfo.messageText);
        boolean preview = false;
        // Used as the notification number. It stays 1 except for chat, where it is the chat's
        // cached message count.
        int counter = 1;

        if (!empty) {
            // A switched-off type still runs everything below (counter refresh, account changes,
            // broadcast). Only the tray entry is skipped, because the text is cleared.
            if (!notificationInfo.enabled) {
                notificationInfo.messageText = null;
            }

        } else if (notificationType == CHAT_MESSAGE_RECEIVED) {
            // Fixed request code for chat. Joined to the chat id, it becomes the tray tag, so a
            // chat's notification is replaced rather than stacked.
            notificationInfo.requestCode = 9013;

            chat.id = data.get("chat_id");
            chat.name = data.get("chat_name");
            chat.avatar = data.get("chat_avatar");
            chat.type = Integer.parseInt(data.get("chat_type"));

            // A chat of type 0 with no name takes the sender's username as its name.
            if (chat.type == 0 && TextUtils.isEmpty(chat.name)) {
                chat.name = notificationItem.getUsername();
            }

            // This ChatItem is cached for preview lines, then stored with create and reported
            // through chatMessageStatus at the end of notify.
            chatItem.id = data.get("chat_item_id");
            chatItem.chat_id = chat.id;
            chatItem.chat_name = chat.name;
            chatItem.chat_avatar = chat.avatar;
            chatItem.chat_type = chat.type;
            chatItem.user_id = notificationItem.user_id;
            chatItem.username = notificationItem.getUsername();
            chatItem.avatar = notificationItem.avatar;
            chatItem.type = 0;
            chatItem.media_type = Integer.parseInt(data.get("media_type"));
            chatItem.info = data.get("info");
            chatItem.status = 2;
            chatItem.created_at = Utils.getCreatedAt();
            chatItem.add_info = data.get("file_name");
            chatItem.is_silent = Utils.stringToBoolean(data.get("is_silent"));
            chatItem.ttl = Utils.stringToInt(data.get("ttl"));

            // The message is added before counting, so the count includes it; e.g. two earlier
            // cached messages in the chat give counter 3.
            mChatMessages.add(chatItem);
            counter = getChatMessagesCounter(chatItem.chat_id);

            // If this chat is on screen, its cache and counter are cleared and messageText stays
            // null, so no tray entry is posted. The message is still stored and its status still
            // sent at the end.
            final ChatActivity chatActivity = Utils.getChatActivity();
            if (chatActivity != null && chatActivity.isThisChat(chat)) {
                resetChatMessagesCounter(chatItem.chat_id);

            } else {
                // With chat notifications switched off, messageText stays null. With preview on,
                // the text is the message itself. Otherwise it is a summary naming the sender,
                // with text_one_message for counter 1 or the number_of_messages plural for higher
                // counts.
                if (preferenceHelper.getBoolean("notifications_chat_message_received")) {
                    preview = preferenceHelper.getBoolean("notifications_chat_message_preview");
                    if (preview) {
                        notificationInfo.messageText = Utils.getChatMessage(chatItem);

                    } else {
                        notificationInfo.messageText = context.getString(R.string.notification_chat_message_received,
                                notificationItem.getUsername(),
                                (counter == 1 ? context.getString(R.string.text_one_message) : context.getResources().getQuantityString(R.plurals.number_of_messages, counter, counter)));
                    }
                }
            }

            // Message with an attached reflection
            if (chatItem.media_type == 1) {
                // Everything here is keyed by the ray and reflection ids parsed from the message
                // info. The reflection is prefetched, a picture style is built from its preview
                // through a blocking download, and the full downloads are queued.
                AppUri.ReflectionKey reflectionKey = AppUri.parseReflection(chatItem.info);
                setReflectionData(reflectionKey.rayId, reflectionKey.reflectionId);

                int mediaType = AppUri.getMediaType(chatItem.info);
                // The chat item's id is passed as setReflection's chatId, so the downloaded
                // preview is copied to that item's preview file.
                notificationBigPictureStyle = setReflection(context, notificationItem.getUsername(), Utils.getChatMessage(chatItem), mediaType, reflectionKey.reflectionId, notificationItem.reflection, chatItem.id);

                downloadReflection(mediaType, reflectionKey.rayId, reflectionKey.reflectionId, notificationItem.reflection, chatItem.add_info, chatItem.id);
            }

        } else if (notificationType == CHAT_MESSAGE_STATUS) {
            // Only status 2, the value new chat items are given above, updates the stored item;
            // other statuses are ignored. No notification is shown either way.
            int status = Integer.parseInt(data.get("status"));
            if (status == 2) {
                chatItem.id = data.get("chat_item_id");
                chatItem.updateStatus(status);
            }
            return;

        } else if (notificationType == CHAT_TYPING) {
            // Typing events act only when that chat is on screen. The update runs on the UI
            // thread, and a non-zero typing value also marks the sender online with the current
            // time.
            chat.id = data.get("chat_id");

            final ChatActivity activity = Utils.getChatActivity();
            if (activity != null && activity.isThisChat(chat)) {
                final int userId = notificationItem.user_id;
                final String username = notificationItem.getUsername();
                final int typing = Utils.stringToInt(data.get("typing"));

                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        activity.setTyping(username, typing);

                        if (typing != 0) {
                            OnlineStatus onlineStatus = new OnlineStatus();
                            onlineStatus.id = userId;
                            onlineStatus.online_status = 1;
                            onlineStatus.last_seen_at = Utils.getCreatedAt();

                            OnlineStatusManager.refresh(onlineStatus);
                        }
                    }
                });
            }
            return;

        } else if (notificationType == USER_ONLINE_STATUS) {
            // online_status and last_seen_at must be numeric; the status manager is updated on the
            // UI thread.
            final OnlineStatus onlineStatus = new OnlineStatus();
            onlineStatus.id = notificationItem.user_id;
            onlineStatus.online_status = Integer.parseInt(data.get("online_status"));
            onlineStatus.last_seen_at = Integer.parseInt(data.get("last_seen_at"));

            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    OnlineStatusManager.refresh(onlineStatus);
                }
            });
            return;

        } else if (notificationType == PROFILE) {
            // Guests do not refresh their profile.
            if (!Utils.getUser().isGuest()) {
                User.refresh();
            }
            return;

        } else if (notificationType == APPLICATION_SETTINGS) {
            // The settings request runs inline; a null result falls back to Settings.request.
            Setting[] settings = App.getREST().settingGetAll();
            if (settings != null) {
                Settings.update(settings);

            } else {
                Settings.request();
            }
            return;

        } else if (notificationType == COMMENT_POSTED) {
            // Comment types set only a request code and the comment fields. Their messageText
            // stays null, so they post nothing, and the comment travels in the ACTION_NOTIFICATION
            // broadcast extras.
            notificationInfo.requestCode = 9022;
            comment.id = data.get("comment_id");
            comment.info = data.get("info");
            comment.created_at = Integer.parseInt(data.get("created_at"));
            comment.creator_id = Integer.parseInt(data.get("user_id"));
            comment.creator_username = data.get("username");
            comment.creator_avatar = data.get("avatar");
            comment.creator_is_friend = Utils.stringToBoolean(data.get("is_friend"));

        } else if (notificationType == COMMENT_EDITED) {
            notificationInfo.requestCode = 9023;
            comment.id = data.get("comment_id");
            comment.info = data.get("info");
            comment.updated_at = Integer.parseInt(data.get("updated_at"));

        } else if (notificationType == COMMENT_DELETED) {
            notificationInfo.requestCode = 9024;
            comment.id = data.get("comment_id");

        } else if (notificationType == COMMENT_TYPING) {
            notificationInfo.requestCode = 9025;

        } else if (notificationType == ITEM_DELETED) {
            // Removes tray entries and counters that refer to the deleted item, then refreshes the
            // server counters if the user has notifications.
            removeDeletedNotification(Integer.parseInt(data.get("type")),
                    Integer.parseInt(data.get("user_id")),
                    data.get("ray_id"),
                    data.get("reflection_id"),
                    data.get("comment_id"));

            if (Utils.getUser().hasNotifications()) {
                refreshUserCounters();
            }
            return;

        } else if (notificationType == LOCATION_REQUESTED) {
            // The requester's username is handed to UserState; nothing is shown.
            UserState.requestHighAccuracy(notificationItem.username);
            return;

        } else if (notificationType == REGISTRATION_REVIEWING) {
            // Account-state changes touch the shared user object, so they run on the UI thread.
            // Here verified becomes 0, and the cached user is saved before listeners are told.
            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Utils.getUser().verified = 0;
                    Utils.getUser().is_in_chain = Utils.stringToBoolean(data.get("is_in_chain"));
                    Utils.getUser().saveToCache();
                    Utils.getUser().triggerOnChange();
                    User.refresh();
                }
            });
            return;

        } else if (notificationType == VOIP_CALL) {
            // A call invitation builds a ChatItem carrying the call channel, caller device and
            // token. If a VoIP service instance already exists, the caller is told the line is
            // busy; otherwise the service is started for this call.
            chat.id = data.get("chat_id");
            chat.name = data.get("chat_name");
            chat.avatar = data.get("chat_avatar");
            chat.type = Integer.parseInt(data.get("chat_type"));

            if (chat.type == 0 && TextUtils.isEmpty(chat.name)) {
                chat.name = notificationItem.getUsername();
            }

            chatItem.id = data.get("chat_item_id");
            chatItem.chat_id = chat.id;
            chatItem.chat_name = chat.name;
            chatItem.chat_avatar = chat.avatar;
            chatItem.chat_type = chat.type;
            chatItem.user_id = notificationItem.user_id;
            chatItem.username = notificationItem.getUsername();
            chatItem.avatar = notificationItem.avatar;
            chatItem.type = 0;
            chatItem.media_type = Integer.parseInt(data.get("media_type"));
            chatItem.info = data.get("info");
            chatItem.status = 2;
            chatItem.created_at = Utils.getCreatedAt();
            chatItem.channel_name = data.get("channel_name");
            chatItem.device_id = data.get("device_id");
            chatItem.token = data.get("token");

            if (VoIPService.getSharedInstance() != null) {
                App.getREST().voipCallBusy(chatItem.user_id, chatItem.device_id, chatItem.channel_name);
            } else {
                VoIPService.start(context, chatItem);
            }
            return;

        } else if (notificationType == VOIP_CALL_CANCEL) {
            // Cancel, decline and busy are relayed as local broadcasts carrying the call channel
            // name; cancel also carries its numeric reason.
            Intent intent = new Intent("com.melmero.reflective.VOIP_CALL_CANCEL");
            intent.putExtra("CHANNEL_NAME", data.get("channel_name"));
            intent.putExtra("REASON", Integer.parseInt(data.get("reason")));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return;

        } else if (notificationType == VOIP_CALL_DECLINE) {
            Intent intent = new Intent("com.melmero.reflective.VOIP_CALL_DECLINE");
            intent.putExtra("CHANNEL_NAME", data.get("channel_name"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return;

        } else if (notificationType == VOIP_CALL_BUSY) {
            Intent intent = new Intent("com.melmero.reflective.VOIP_CALL_BUSY");
            intent.putExtra("CHANNEL_NAME", data.get("channel_name"));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            return;

        } else {
            // Any other type with no text is dropped here. This includes unknown types and
            // RAY_REFLECTED or FOLLOWER_RAY_REFLECTED with a ray_type other than 0 or 1.
            return;
        }

        // If the comment screen shows this reflection, the tray entry is suppressed. The entry is
        // recorded under a random key and then cleared together with every other comment entry for
        // that reflection, which queues them all for the viewed report.
        if (notificationType == REFLECTION_COMMENTED || notificationType == RAY_COMMENTED || notificationType == DISCUSSION_COMMENTED) {
            final CommentActivity commentActivity = Utils.getCommentActivity();
            if (commentActivity != null && TextUtils.equals(commentActivity.getReflectionId(), notificationItem.reflection_id)) {
                notificationInfo.messageText = null;
                updateNotificationCounter(UUID.randomUUID().toString(), notificationItem, counter);
                resetCommentsCounter(notificationItem.reflection_id, false);
            }
        }

        // Only types whose text was non-empty reach these updates. Each account-state type writes
        // its own values on the UI thread. Rejected sets verified 2 and accepted-not-confirmed
        // sets verified 1. Email-confirmed-not-verified sets only confirmed. Accepted and
        // email-confirmed set both, then call setId and save, without triggerOnChange or
        // User.refresh.
        boolean isChat = notificationType == CHAT_MESSAGE_RECEIVED;
        if (!empty) {
            if (notificationType == REGISTRATION_REJECTED) {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.getUser().verified = 2;
                        Utils.getUser().is_in_chain = Utils.stringToBoolean(data.get("is_in_chain"));
                        Utils.getUser().saveToCache();
                        Utils.getUser().triggerOnChange();
                        User.refresh();
                    }
                });

            } else if (notificationType == REGISTRATION_ACCEPTED_NOT_CONFIRMED) {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.getUser().verified = 1;
                        Utils.getUser().is_in_chain = Utils.stringToBoolean(data.get("is_in_chain"));
                        Utils.getUser().saveToCache();
                        Utils.getUser().triggerOnChange();
                        User.refresh();
                    }
                });

            } else if (notificationType == EMAIL_CONFIRMED_NOT_VERIFIED) {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.getUser().confirmed = true;
                        Utils.getUser().is_in_chain = Utils.stringToBoolean(data.get("is_in_chain"));
                        Utils.getUser().saveToCache();
                        Utils.getUser().triggerOnChange();
                        User.refresh();
                    }
                });

            } else if (notificationType == REGISTRATION_ACCEPTED || notificationType == EMAIL_CONFIRMED) {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        Utils.getUser().verified = 1;
                        Utils.getUser().confirmed = true;
                        Utils.getUser().is_in_chain = Utils.stringToBoolean(data.get("is_in_chain"));
                        Utils.getUser().setId(Utils.getUser(), true);
                        Utils.getUser().saveToCache();
                    }
                });

            } else if (!isChat && !Utils.getUser().isGuest()) {
                // Other non-chat notifications ask the server for fresh counters inline, unless
                // the user is a guest.
                refreshUserCounters();
            }
        }

        // Key for the counters and the tray tag. A fresh UUID gives each non-chat notification its
        // own entry. Chat uses 9013_<chatId>, so chat abc always reuses 9013_abc.
        String requestCode = UUID.randomUUID().toString();
        if (isChat) {
            requestCode = makeChatRequestCode(notificationInfo.requestCode, chat.id);
        }

        // The key is also the intent action. Intent equality includes the action, so
        // PendingIntents that share an integer request code stay distinct.
        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setAction(requestCode);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        clickIntent.putExtra(ARG_IS_NOTIFICATION, true);
        clickIntent.putExtra(ARG_REQUEST_CODE, notificationInfo.requestCode);
        clickIntent.putExtra("TYPE", notificationItem.type);

        if (isChat) {
            clickIntent.putExtra("CHAT", chat);
        } else {
            // Application update notifications carry no further extras
            if (notificationInfo.requestCode != 9027 && notificationInfo.requestCode != 9017) {
                clickIntent.putExtra("TO_USER_ID", toUserId);

                // Extras by request code. Ray and reflection codes carry the ray, place,
                // reflection and comment ids. User codes carry the user. Comment codes carry the
                // reflection id plus the comment or typing flag. Other codes, such as 9019, get
                // only TO_USER_ID.
                switch (notificationInfo.requestCode) {
                    case 9001:
                    case 9002:
                    case 9003:
                    case 9004:
                    case 9005:
                    case 9006:
                    case 9007:
                    case 9010:
                    case 9011:
                    case 9012:
                    case 9014:
                    case 9015:
                    case 9016:
                    case 9026:
                        clickIntent.putExtra("RAY_ID", notificationItem.ray_id);
                        if (!Utils.isNullLocation(notificationItem.getLatLng())) {
                            clickIntent.putExtra("LATLNG", notificationItem.getLatLng());
                        }
                        if (!TextUtils.isEmpty(notificationItem.reflection_id)) {
                            clickIntent.putExtra("REFLECTION_ID", notificationItem.reflection_id);
                        }
                        if (!TextUtils.isEmpty(notificationItem.comment_id)) {
                            clickIntent.putExtra("COMMENT_ID", notificationItem.comment_id);
                        }
                        // The push may carry a fresh received-rays count, written straight to the
                        // shared user.
                        if (data.containsKey("received_rays_count")) {
                            Utils.getUser().received_rays_count = Integer.parseInt(data.get("received_rays_count"));
                        }
                        break;

                    case 9008:
                    case 9009:
                    case 9020:
                        clickIntent.putExtra("USER_ID", notificationItem.user_id);
                        clickIntent.putExtra("USERNAME", notificationItem.getUsername());
                        // Same pattern for the received friend-request count.
                        if (data.containsKey("friend_request_received_count")) {
                            Utils.getUser().friend_request_received_count = Integer.parseInt(data.get("friend_request_received_count"));
                        }
                        break;

                    case 9022:
                    case 9023:
                    case 9024:
                        clickIntent.putExtra("REFLECTION_ID", notificationItem.reflection_id);
                        clickIntent.putExtra("COMMENT", comment);
                        break;

                    case 9025:
                        clickIntent.putExtra("REFLECTION_ID", notificationItem.reflection_id);
                        clickIntent.putExtra("TYPING", Utils.stringToBoolean(data.get("typing")));
                        break;
                }
            }
        }

        // Only a non-empty text reaches the tray; everything above has already run either way.
        if (!TextUtils.isEmpty(notificationInfo.messageText)) {
            int flags = Utils.getIntentFlags();
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationInfo.requestCode, clickIntent, flags);

            // The count is stored under the key before posting, so the badge already includes this
            // notification.
            updateNotificationCounter(requestCode, notificationItem, counter);

            // The delete intent carries the same string key under ARG_REQUEST_CODE, so a dismissed
            // entry can be matched to its counters.
            Intent deleteIntent = new Intent(context, DeleteNotificationReceiver.class);
            deleteIntent.setAction(requestCode);
            deleteIntent.putExtra(ARG_REQUEST_CODE, requestCode);
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, notificationInfo.requestCode, deleteIntent, Utils.getIntentFlags());

            String messageText = notificationInfo.messageText;

            // Silent chats use the silent messenger channel, other chats the messenger channel,
            // and every non-chat notification the general channel.
            int channel_id;
            if (isChat) {
                channel_id = (chatItem.is_silent ? NOTIFICATION_ID_MESSENGER_SILENT : NOTIFICATION_ID_MESSENGER);
            } else {
                channel_id = NOTIFICATION_ID_GENERAL;
            }

            // getChannelId returns an empty string if no id has been stored for the slot yet.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(channel_id))
                    .setSmallIcon(R.drawable.ic_stat_reflective)
                    .setContentText(messageText)
                    .setTicker(messageText)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(deletePendingIntent)
                    .setNumber(counter)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);

            if (notificationInfo.notificationColor != 0) {
                builder.setColor(notificationInfo.notificationColor);
            }

            // Builder sound, lights and vibration apply below Android 8. From Android 8 the
            // channel's settings apply instead; createNotificationChannel builds them from the
            // same preferences.
            if (preferenceHelper.getBoolean("notifications_sound")) {
                String uriString = preferenceHelper.getString("notifications_ringtone");
                builder.setSound(Uri.parse(uriString));
            }

            // The led preference is a hex color without the leading #. Color.parseColor throws on
            // malformed text, and a parsed value of 0 leaves lights unset.
            int led_color = Color.parseColor("#" + preferenceHelper.getString("notifications_led"));
            if (led_color != 0) {
                builder.setLights(led_color, 500, 2000);
            }

            // notifications_vibrate must be numeric. 1 uses the default vibration, 2 and 3 set the
            // one-element patterns {300} and {1000}, and any other value leaves vibration unset.
            int vibrate = Integer.parseInt(preferenceHelper.getString("notifications_vibrate"));
            switch (vibrate) {
                case 1:
                    builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                    break;
                case 2:
                    long[] vibrate_long = {300};
                    builder.setVibrate(vibrate_long);
                    break;
                case 3:
                    long[] vibrate_long_long = {1000};
                    builder.setVibrate(vibrate_long_long);
                    break;
            }

            if (isChat) {
                // Reply action: the broadcast carries the Chat. Its request code comes from the
                // current time, so each reply PendingIntent differs from earlier ones.
                Intent intentReply = new Intent(context, NotificationReceiver.class);
                intentReply.setAction(ACTION_CHAT_REPLY);
                intentReply.putExtra("CHAT", chat);
                PendingIntent pendingIntentReply = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), intentReply, Utils.getIntentFlags(true));

                RemoteInput remoteInput = new RemoteInput.Builder(KEY_CHAT_REPLY)
                        .setLabel(context.getString(R.string.action_reply))
                        .build();

                NotificationCompat.Action action = new NotificationCompat.Action.Builder(R.drawable.ic_send, context.getString(R.string.action_reply), pendingIntentReply)
                        .addRemoteInput(remoteInput)
                        .build();

                builder.addAction(action);
                // Chat notifications always take the primary color, overriding any color set
                // above.
                builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));

                if (preview) {
                    NotificationCompat.InboxStyle mBuilder = new NotificationCompat.InboxStyle()
                            .setBigContentTitle(notificationItem.getUsername())
                            .setSummaryText(context.getResources().getQuantityString(R.plurals.number_of_new_messages, counter, counter));

                    ArrayList<ChatItem> list = new ArrayList<>();

                    int cnt = 0;
                    for (int i = mChatMessages.size() - 1; i >= 0; i--) {
                        ChatItem item = mChatMessages.get(i);
                        if (TextUtils.equals(item.chat_id, chat.id)) {
                            list.add(item);
                            cnt++;

                            if (cnt >= 5) {
                                break;
                            }
                        }
                    }

                    for (int i = list.size() - 1; i >= 0; i--) {
                        String line = Utils.getChatMessage(list.get(i));
                        if (!TextUtils.isEmpty(line)) {
                            mBuilder.addLine(line);
                        }
                    }

                    builder.setStyle(mBuilder);

                    // When exactly one cached message is shown and it has an attached reflection,
                    // its picture replaces the inbox list.
                    if (chatItem.media_type == 1 && cnt == 1) {
                        if (notificationBigPictureStyle != null) {
                            builder.setStyle(notificationBigPictureStyle);
                        }
                    }
                }

            } else {
                // Other notifications get a picture only when both the reflection id and its
                // reference are present and a preview bitmap can be built.
                if (!TextUtils.isEmpty(notificationItem.reflection_id) &&
                        !TextUtils.isEmpty(notificationItem.reflection)) {

                    NotificationCompat.BigPictureStyle bigPictureStyle = setReflection(context, null, messageText, notificationItem.media_type, notificationItem.reflection_id, notificationItem.reflection, null);
                    if (bigPictureStyle != null) {
                        builder.setStyle(bigPictureStyle);
                    }
                }
            }

            // A user_id of 0 means no sender avatar.
            if (notificationItem.user_id != 0) {
                setAvatar(context, builder, notificationItem.user_id, notificationItem.avatar);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tag and id together identify the tray entry. Every cancel for these entries must
            // pass the same key and NOTIFICATION_ID_GENERAL.
            notificationManager.notify(requestCode, NOTIFICATION_ID_GENERAL, builder.build());
        }

        // Chat messages are stored and their status reported even when nothing was posted. Other
        // types send the click extras to in-app receivers of ACTION_NOTIFICATION.
        if (isChat) {
            chatItem.create();

            App.getREST().chatMessageStatus(chatItem, true);

        } else {
            Intent activityIntent = new Intent("com.melmero.reflective.ACTION_NOTIFICATION");
            activityIntent.putExtras(clickIntent.getExtras());
            LocalBroadcastManager.getInstance(context).sendBroadcast(activityIntent);
        }
    }

    /**
     * Posts or updates the missed-call entry for one chat under the key 9028_<chatId>. For chat
     * type 0 the item carries the caller, whose avatar is used. The count grows on every call,
     * even when missed-call notifications are switched off; in that case the text stays null and
     * nothing is posted.
     */
    public static synchronized void notifyMissedCall(ChatItem chatItem) {
        Context context = App.getAppContext();
        PreferenceHelper preferenceHelper = new PreferenceHelper();

        NotificationItem notificationItem = new NotificationItem();
        notificationItem.type = VOIP_CALL;

        if (chatItem.chat_type == 0) {
            notificationItem.user_id = chatItem.user_id;
            notificationItem.username = chatItem.username;
            notificationItem.avatar = chatItem.chat_avatar;
        }

        NotificationInfo notificationInfo = new NotificationInfo();
        notificationInfo.requestCode = 9028;

        String requestCode = makeChatRequestCode(notificationInfo.requestCode, chatItem.chat_id);

        Intent clickIntent = new Intent(context, MainActivity.class);
        clickIntent.setAction(requestCode);
        clickIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        clickIntent.putExtra(ARG_IS_NOTIFICATION, true);
        clickIntent.putExtra(ARG_REQUEST_CODE, notificationInfo.requestCode);
        clickIntent.putExtra("CHAT", chatItem.getChat());

        // Example: a third missed call in chat abc reads 2 under 9028_abc and stores 3. It then
        // gets the plural number_of_calls text instead of the voice or video text used for the
        // first call.
        Integer value = mMissedCallsCounter.get(requestCode);
        int counter = (value == null ? 0 : value) + 1;
        mMissedCallsCounter.put(requestCode, counter);

        if (preferenceHelper.getBoolean("notifications_missed_call")) {
            if (counter == 1) {
                notificationInfo.messageText = context.getString(chatItem.isVideo() ? R.string.text_video_call : R.string.text_voice_call, context.getString(R.string.text_missed));

            } else {
                notificationInfo.messageText = context.getString(R.string.notification_missed_call, context.getResources().getQuantityString(R.plurals.number_of_calls, counter, counter));
            }
        }

        if (!TextUtils.isEmpty(notificationInfo.messageText)) {
            // The stored item has type VOIP_CALL, so resetNotificationCounter also clears
            // mMissedCallsCounter for this key.
            updateNotificationCounter(requestCode, notificationItem, counter);

            int flags = Utils.getIntentFlags();
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationInfo.requestCode, clickIntent, flags);

            Intent deleteIntent = new Intent(context, DeleteNotificationReceiver.class);
            deleteIntent.setAction(requestCode);
            deleteIntent.putExtra(ARG_REQUEST_CODE, requestCode);
            PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, notificationInfo.requestCode, deleteIntent, Utils.getIntentFlags());

            // The call-back action opens NotificationClickActivity with the ChatItem. Its request
            // code is the key's hash, so each chat has its own PendingIntent.
            Intent callBackIntent = new Intent(context, NotificationClickActivity.class);
            callBackIntent.setAction("ACTION_CALL_BACK");
            callBackIntent.putExtra("CHAT_ITEM", chatItem);
            PendingIntent callBackPendingIntent = PendingIntent.getActivity(context, requestCode.hashCode(), callBackIntent, Utils.getIntentFlags());

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, getChannelId(NOTIFICATION_ID_MISSED_CALL))
                    .setSmallIcon(R.drawable.ic_stat_call_missed)
                    .setContentTitle(chatItem.chat_name)
                    .setContentText(notificationInfo.messageText)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent)
                    .setDeleteIntent(deletePendingIntent)
                    .setNumber(counter)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .addAction(R.drawable.ic_call, context.getString(R.string.text_call_back), callBackPendingIntent);

            if (notificationItem.user_id != 0) {
                setAvatar(context, builder, notificationItem.user_id, notificationItem.avatar);
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posted with NOTIFICATION_ID_MISSED_CALL, the id resetMissedCallsStatusBarAndCounter
            // passes when cancelling.
            notificationManager.notify(requestCode, NOTIFICATION_ID_MISSED_CALL, builder.build());
        }
    }

    /**
     * The badge is the sum of all stored counts; e.g. a chat at 3 and two general entries give 5.
     * Launcher errors are ignored.
     */
    private static void refreshAppBadge() {
        int counter = 0;
        for (String key : mNotificationCounter.keySet()) {
            counter += mNotificationCounter.get(key);
        }
        try {
            ShortcutBadger.applyCount(App.getAppContext(), counter);
        } catch (Exception ignored) {}
    }

    /**
     * Records or overwrites the count and item for a key, then refreshes the badge. Reusing a chat
     * key replaces its earlier count.
     */
    private static void updateNotificationCounter(String id, NotificationItem notificationItem, int counter) {
        mNotificationCounter.put(id, counter);
        mNotifications.put(id, notificationItem);

        refreshAppBadge();
    }

    /**
     * Forgets a key's counters and, for types not in mTypesNotSaved, queues the item for the
     * server viewed report. A null id is ignored. An unknown id still refreshes the badge but
     * queues nothing.
     */
    public static void resetNotificationCounter(String id) {
        if (id == null) return;

        final NotificationItem notificationItem = mNotifications.get(id);

        mNotificationCounter.remove(id);
        mNotifications.remove(id);

        if (notificationItem != null && notificationItem.type == VOIP_CALL) {
            mMissedCallsCounter.remove(id);
        }

        refreshAppBadge();

        if (notificationItem != null && !mTypesNotSaved.contains(notificationItem.type)) {
            // Any pending report is cancelled and a new one is posted 200 ms later, so resets that
            // follow each other within 200 ms go out as one batch.
            // removeCallbacksAndMessages(null) clears everything on this handler, which carries
            // only these runnables.
            mHandler.removeCallbacksAndMessages(null);

            // contains uses NotificationItem.equals, so an equal item is not queued twice.
            if (!mViewedItems.contains(notificationItem)) {
                mViewedItems.add(notificationItem);
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Guests skip the request, but the list is cleared in both cases once this
                    // runs. On success the user's direct and non-direct counts are replaced, and
                    // any open main and notification screens refresh.
                    if (!Utils.getUser().isGuest()) {
                        App.getREST().notificationView(null, null, mViewedItems, new RESTClient.OnNotificationGetCountersListener() {
                            @Override
                            public void onFinish(RESTObject restObject, int direct_notifications_count, int non_direct_notifications_count) {
                                if (restObject.getResult() == RESTClient.RESTResult.SUCCESS) {
                                    Utils.getUser().direct_notifications_count = direct_notifications_count;
                                    Utils.getUser().non_direct_notifications_count = non_direct_notifications_count;

                                    final MainActivity mainActivity = Utils.getMainActivity();
                                    if (mainActivity != null) {
                                        mainActivity.updateNotificationBadges();
                                    }

                                    final NotificationActivity notificationActivity = Utils.getNotificationActivity();
                                    if (notificationActivity != null) {
                                        notificationActivity.refreshOnView();
                                    }
                                }
                            }
                        });
                    }

                    mViewedItems.clear();
                }
            }, 200);
        }
    }

    /**
     * Finds the first stored entry whose item isEqual the given one, drops its counters and
     * cancels its tray entry under NOTIFICATION_ID_GENERAL. Unlike resetNotificationCounter, it
     * queues no viewed report and leaves missed-call counts alone. When nothing matches, nothing
     * changes.
     */
    public static void resetNotificationStatusBarAndCounter(NotificationItem item) {
        String id = null;
        for (String key : mNotifications.keySet()) {
            NotificationItem notificationItem = mNotifications.get(key);
            if (notificationItem.isEqual(item)) {
                id = key;
                break;
            }
        }

        if (!TextUtils.isEmpty(id)) {
            mNotificationCounter.remove(id);
            mNotifications.remove(id);

            refreshAppBadge();

            NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(id, NOTIFICATION_ID_GENERAL);
        }
    }

    /**
     * Example: code 9013 and chat abc give 9013_abc.
     */
    private static String makeChatRequestCode(int code, String chatId) {
        return Integer.toString(code) + "_" + chatId;
    }

    /**
     * Total cached chat messages across all chats.
     */
    public static int getChatMessagesCounter() {
        return mChatMessages.size();
    }

    /**
     * Counts cached messages whose chat_id equals chatId; TextUtils.equals also matches two nulls.
     */
    public static int getChatMessagesCounter(String chatId) {
        int counter = 0;
        for (ChatItem item: mChatMessages) {
            if (TextUtils.equals(item.chat_id, chatId)) {
                counter++;
            }
        }
        return counter;
    }

    /**
     * Removes from the end so the remaining indexes stay valid while deleting. It then resets the
     * chat's 9013 key; chat items are in mTypesNotSaved, so no viewed report is sent.
     */
    private static void resetChatMessagesCounter(String chatId) {
        for (int i = mChatMessages.size() - 1; i >= 0; i--) {
            ChatItem item = mChatMessages.get(i);
            if (TextUtils.equals(item.chat_id, chatId)) {
                mChatMessages.remove(i);
            }
        }

        Notification.resetNotificationCounter(makeChatRequestCode(9013, chatId));
    }

    /**
     * Also cancels the chat's tray entry, which notify posted under the general id.
     */
    public static void resetChatMessagesStatusBarAndCounter(String chatId) {
        resetChatMessagesCounter(chatId);

        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(makeChatRequestCode(9013, chatId), NOTIFICATION_ID_GENERAL);
    }

    /**
     * Resetting the 9028 key also drops its missed-call count; the entry is then cancelled under
     * the missed-call id.
     */
    public static void resetMissedCallsStatusBarAndCounter(String chatId) {
        String requestCode = makeChatRequestCode(9028, chatId);

        Notification.resetNotificationCounter(requestCode);

        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(requestCode, NOTIFICATION_ID_MISSED_CALL);
    }

    /**
     * Resets every comment-type entry on the given reflection; statusBar also cancels their tray
     * entries. The keys are copied first because resetNotificationCounter removes from
     * mNotifications during the loop.
     */
    public static void resetCommentsCounter(String reflectionId, boolean statusBar) {
        ArrayList<String> ids = new ArrayList<>(mNotifications.keySet());
        for (String key : ids) {
            NotificationItem notificationItem = mNotifications.get(key);
            if (notificationItem.type == RAY_COMMENTED ||
                    notificationItem.type == REFLECTION_COMMENTED ||
                    notificationItem.type == DISCUSSION_COMMENTED) {

                if (TextUtils.equals(notificationItem.reflection_id, reflectionId)) {
                    resetNotificationCounter(key);

                    if (statusBar) {
                        NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(key, NOTIFICATION_ID_GENERAL);
                    }
                }
            }
        }
    }

    /**
     * Same copy-then-iterate pattern, since resetNotificationCounter removes from the map inside
     * the loop.
     */
    private static void removeDeletedNotification(int type, int userId, String rayId, String reflectionId, String commentId) {
        ArrayList<String> ids = new ArrayList<>(mNotifications.keySet());
        for (String key : ids) {
            NotificationItem notificationItem = mNotifications.get(key);

            // && binds tighter than ||, so an entry matches in four cases. Type is ANY and its ray
            // id equals rayId. Or its reflection id equals reflectionId. Or its comment id equals
            // commentId, for either type. Or type is FRIEND_REQUEST and its user id equals a
            // non-zero userId. Empty ids never match.
            if (type == TYPE_ITEM_DELETED_ANY && !TextUtils.isEmpty(rayId) && TextUtils.equals(notificationItem.ray_id, rayId)
                    || !TextUtils.isEmpty(reflectionId) && TextUtils.equals(notificationItem.reflection_id, reflectionId)
                    || !TextUtils.isEmpty(commentId) && TextUtils.equals(notificationItem.comment_id, commentId)
                    || type == TYPE_ITEM_DELETED_FRIEND_REQUEST && userId != 0 && notificationItem.user_id == userId) {

                resetNotificationCounter(key);

                NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(key, NOTIFICATION_ID_GENERAL);
            }
        }
    }

    /**
     * Without a ray id only the reflection's media is requested, otherwise the whole reflection;
     * both calls use CacheStrategy.REST_FIRST.
     */
    private static void setReflectionData(String rayId, String reflectionId) {
        if (TextUtils.isEmpty(rayId)) {
            App.getREST().reflectionGetMedia(reflectionId, RESTClient.CacheStrategy.REST_FIRST);

        } else {
            App.getREST().reflectionGet(reflectionId, RESTClient.CacheStrategy.REST_FIRST);
        }
    }

    /**
     * Loads the avatar at the platform's large-icon dimensions; a null bitmap leaves the builder
     * without a large icon.
     */
    private static void setAvatar(Context context, NotificationCompat.Builder builder, int userId, String avatar) {
        Bitmap bitmap = AvatarView.load(userId, avatar,
                (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_width),
                (int) context.getResources().getDimension(android.R.dimen.notification_large_icon_height));
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }
    }

    /**
     * Builds a picture style from a reflection preview, or returns null. Only media types 0 and 1
     * get a picture. The preview is downloaded inline and, when chatId is given, copied once to
     * that item's preview file. The bitmap is requested at the big-picture width by half that
     * height, e.g. 512 by 256.
     */
    private static NotificationCompat.BigPictureStyle setReflection(Context context, String title, String text, int mediaType, String reflectionId, String reflection, String chatId) {
        if (TextUtils.isEmpty(reflection)) return null;

        // Media type 3 is resolved from the reflection itself
        if (mediaType == 3) {
            mediaType = UriUtils.getMediaType(reflection);
        }

        if (mediaType == 0 || mediaType == 1) {
            DownloadInfo downloadInfo = DownloadFileTask.download(Reflection.getReflectionPreview(reflectionId, reflection));

            if (downloadInfo.result == DownloadFileTask.DownloadResult.SUCCESS) {

                if (!TextUtils.isEmpty(chatId)) {
                    String chatFilePath = ChatItem.getPreviewFileName(chatId);
                    if (!Utils.fileExists(chatFilePath)) {
                        Utils.copyFileEx(downloadInfo.fileName, chatFilePath);
                    }
                }

                int width = (int) context.getResources().getDimension(R.dimen.notification_big_picture_width);
                Bitmap bitmap = Utils.setImageBitmap(context, downloadInfo.fileName, width, width / 2);

                if (bitmap != null) {
                    NotificationCompat.BigPictureStyle notificationBigPictureStyle = new NotificationCompat.BigPictureStyle()
                            .setBigContentTitle(title)
                            .setSummaryText(text);

                    notificationBigPictureStyle.bigPicture(bitmap);

                    return notificationBigPictureStyle;
                }
            }
        }

        return null;
    }

    /**
     * Queues downloads for a chat reflection and starts the download service; an empty reflection
     * returns before queuing anything. The first job depends on whether rayId is empty, the rest
     * on mediaType. Unknown media types add nothing more but still start the service.
     */
    private static void downloadReflection(int mediaType, String rayId, String reflectionId, String reflection, String addInfo, String chatId) {
        if (TextUtils.isEmpty(reflection)) return;

        if (TextUtils.isEmpty(rayId)) {
            DownloadManager.add(1, mediaType, reflectionId, reflection);

        } else {
            DownloadManager.add(0, mediaType, reflectionId, reflection);
        }

        switch (mediaType) {
            case 0:
                DownloadManager.add(2, mediaType, reflectionId, reflection, null, chatId);
                DownloadManager.add(3, mediaType, reflectionId, reflection);
                break;

            case 1:
                DownloadManager.add(2, mediaType, reflectionId, reflection, null, chatId);
                DownloadManager.add(4, mediaType, reflectionId, reflection);
                break;

            case 2:
                DownloadManager.add(4, mediaType, reflectionId, reflection);
                break;

            case 3:
                // For type 3, the preview job is added only when the type read from the reflection
                // is 0 or 1.
                int mediaTypeReal = UriUtils.getMediaType(reflection);
                if (mediaTypeReal == 0 || mediaTypeReal == 1) {
                    DownloadManager.add(2, mediaType, reflectionId, reflection, null, chatId);
                }
                // Only this job receives addInfo, the file name taken from the push.
                DownloadManager.add(3, mediaType, reflectionId, reflection, addInfo, null);
                break;

            default:
                break;
        }

        DownloadService.startNow();
    }

    /**
     * Blocking request for the user's counters. A result is applied on the UI thread; a null
     * result falls back to a full User.refresh.
     */
    private static void refreshUserCounters() {
        final User user = App.getREST().userCounters(Utils.getDeviceId());
        if (user != null) {
            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    Utils.getUser().loadCounters(user);
                }
            });

        } else {
            User.refresh();
        }
    }

    /**
     * Maps an item's type to request code, preference switch, text, place mode and color. Unlisted
     * types return the defaults: code 0, disabled, null text. Preferences and string resources are
     * read on each call, so the text follows the current settings and locale.
     */
    public static NotificationInfo getNotificationInfo(NotificationItem notificationItem) {
        Context context = App.getAppContext();
        PreferenceHelper preferenceHelper = new PreferenceHelper();

        NotificationInfo notificationInfo = new NotificationInfo();

        if (notificationItem.type == RAY_CREATED) {
            notificationInfo.requestCode = 9001;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_ray_created");
            notificationInfo.messageText = context.getString(R.string.notification_ray_created, notificationItem.getUsername());
        } else if (notificationItem.type == RAY_SENT_TO_USER) {
            notificationInfo.requestCode = 9002;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_ray_sent_to_user");
            notificationInfo.messageText = context.getString(R.string.notification_ray_sent_to_user, notificationItem.getUsername());
            notificationInfo.notificationColor = 0xffffff00;

        } else if (notificationItem.type == RAY_NEAR) {
            notificationInfo.requestCode = 9003;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_ray_near");
            notificationInfo.messageText = context.getString(R.string.notification_ray_near, notificationItem.getUsername());

        } else if (notificationItem.type == RAY_REFLECTED) {
            notificationInfo.requestCode = 9004;

            // Only ray_type 0 and 1 set text; any other value leaves it null, and notify then
            // drops the message. A group_count above 1 uses the number_of_reflections plural, e.g.
            // 3 gives the plural for 3; 0 or 1 uses the single form.
            switch (notificationItem.ray_type) {
                case 0:
                    notificationInfo.enabled = preferenceHelper.getBoolean("notifications_ray_reflected");
                    notificationInfo.messageText = (notificationItem.group_count > 1 ?
                            context.getString(R.string.notification_ray_reflected, notificationItem.getUsername(),
                                    context.getResources().getQuantityString(R.plurals.number_of_reflections,
                                            notificationItem.group_count, notificationItem.group_count)) :
                            context.getString(R.string.notification_ray_reflected_single, notificationItem.getUsername()));
                    notificationInfo.wantLocation = TYPE_WANT_LOCATION_IN;
                    notificationInfo.notificationColor = 0xff00ff00;
                    break;

                case 1:
                    notificationInfo.enabled = preferenceHelper.getBoolean("notifications_spotlight_reflected");
                    notificationInfo.messageText = context.getString(R.string.notification_spotlight_reflected, notificationItem.getUsername(),
                            notificationItem.group_count > 1 ?
                                    context.getResources().getQuantityString(R.plurals.number_of_reflections, notificationItem.group_count, notificationItem.group_count)
                                    : context.getString(R.string.text_one_reflection));
                    notificationInfo.wantLocation = TYPE_WANT_LOCATION_IN;
                    notificationInfo.notificationColor = 0xff00ff00;
                    break;
            }

        } else if (notificationItem.type == REFLECTION_REJECTED) {
            notificationInfo.requestCode = 9005;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_reflection_rejected");
            notificationInfo.messageText = context.getString(R.string.notification_reflection_rejected);

        } else if (notificationItem.type == FOLLOWER_RAY_CREATED) {
            notificationInfo.requestCode = 9006;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_follower_ray_created");
            notificationInfo.messageText = context.getString(R.string.notification_follower_ray_created, notificationItem.getUsername());
            notificationInfo.wantLocation = TYPE_WANT_LOCATION_TO;
            notificationInfo.notificationColor = 0xff00ff00;

        } else if (notificationItem.type == FOLLOWER_RAY_REFLECTED) {
            notificationInfo.requestCode = 9007;

            // Same ray_type split as RAY_REFLECTED, read from the follower preference switches.
            switch (notificationItem.ray_type) {
                case 0:
                    notificationInfo.enabled = preferenceHelper.getBoolean("notifications_follower_ray_reflected");
                    notificationInfo.messageText = (notificationItem.group_count > 1 ?
                            context.getString(R.string.notification_follower_ray_reflected, notificationItem.getUsername(),
                                    context.getResources().getQuantityString(R.plurals.number_of_reflections,
                                            notificationItem.group_count, notificationItem.group_count)) :
                            context.getString(R.string.notification_follower_ray_reflected_single, notificationItem.getUsername()));
                    notificationInfo.wantLocation = TYPE_WANT_LOCATION_IN;
                    notificationInfo.notificationColor = 0xff00ff00;
                    break;

                case 1:
                    notificationInfo.enabled = preferenceHelper.getBoolean("notifications_follower_spotlight_reflected");
                    notificationInfo.messageText = context.getString(R.string.notification_follower_spotlight_reflected, notificationItem.getUsername(),
                            notificationItem.group_count > 1 ?
                                    context.getResources().getQuantityString(R.plurals.number_of_reflections, notificationItem.group_count, notificationItem.group_count)
                                    : context.getString(R.string.text_one_reflection));
                    notificationInfo.wantLocation = TYPE_WANT_LOCATION_IN;
                    notificationInfo.notificationColor = 0xff00ff00;
                    break;
            }

        } else if (notificationItem.type == FRIEND_REQUEST_SENT) {
            notificationInfo.requestCode = 9008;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_friend_request_sent");
            notificationInfo.messageText = context.getString(R.string.notification_friend_request_sent, notificationItem.getUsername());
            notificationInfo.notificationColor = 0xffffff00;

        } else if (notificationItem.type == FRIEND_REQUEST_CONFIRMED) {
            notificationInfo.requestCode = 9009;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_friend_request_confirmed");
            notificationInfo.messageText = context.getString(R.string.notification_friend_request_confirmed, notificationItem.getUsername());

        } else if (notificationItem.type == REFLECTION_COMMENTED) {
            notificationInfo.requestCode = 9010;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_reflection_commented");
            // With comment preview on, the text includes info after CustomTextView.removeObjects;
            // otherwise only the commenter is named.
            notificationInfo.messageText = preferenceHelper.getBoolean("notifications_comment_preview") ?
                    context.getString(R.string.notification_comment_preview, notificationItem.getUsername(), CustomTextView.removeObjects(notificationItem.info))
                    : context.getString(R.string.notification_reflection_commented, notificationItem.getUsername());

        } else if (notificationItem.type == RAY_COMMENTED) {
            notificationInfo.requestCode = 9011;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_ray_commented");
            notificationInfo.messageText = preferenceHelper.getBoolean("notifications_comment_preview") ?
                    context.getString(R.string.notification_comment_preview, notificationItem.getUsername(), CustomTextView.removeObjects(notificationItem.info))
                    : context.getString(R.string.notification_ray_commented, notificationItem.getUsername());

        } else if (notificationItem.type == DISCUSSION_COMMENTED) {
            notificationInfo.requestCode = 9012;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_discussion_commented");
            notificationInfo.messageText = preferenceHelper.getBoolean("notifications_comment_preview") ?
                    context.getString(R.string.notification_comment_preview, notificationItem.getUsername(), CustomTextView.removeObjects(notificationItem.info))
                    : context.getString(R.string.notification_discussion_commented, notificationItem.getUsername());

        } else if (notificationItem.type == USER_TAGGED_IN_COMMENT) {
            notificationInfo.requestCode = 9026;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_user_tagged_in_comment");
            notificationInfo.messageText = preferenceHelper.getBoolean("notifications_comment_preview") ?
                    context.getString(R.string.notification_tagged_comment_preview, notificationItem.getUsername(), CustomTextView.removeObjects(notificationItem.info))
                    : context.getString(R.string.notification_user_tagged_in_comment, notificationItem.getUsername());

        } else if (notificationItem.type == REFLECTION_FLASHED) {
            notificationInfo.requestCode = 9014;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_reflection_flashed");
            notificationInfo.messageText = context.getString(R.string.notification_reflection_flashed, notificationItem.getUsername());

        } else if (notificationItem.type == RAY_SHARED) {
            notificationInfo.requestCode = 9015;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_ray_shared");
            notificationInfo.messageText = context.getString(R.string.notification_ray_shared, notificationItem.getUsername(), Utils.getRayType(notificationItem.ray_type));

        } else if (notificationItem.type == REFLECTION_SHARED) {
            notificationInfo.requestCode = 9016;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_reflection_shared");
            notificationInfo.messageText = context.getString(R.string.notification_reflection_shared, notificationItem.getUsername());

        } else if (notificationItem.type == APPLICATION_UPDATE_INTERNAL) {
            // Request codes 9017 and 9027 get no extras beyond the basic ones in notify, not even
            // TO_USER_ID.
            notificationInfo.requestCode = 9017;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_application_update");
            notificationInfo.messageText = context.getString(R.string.notification_application_update_internal, context.getString(R.string.app_name));
            notificationInfo.notificationColor = 0xffffff00;

        } else if (notificationItem.type == APPLICATION_UPDATE_BETA) {
            notificationInfo.requestCode = 9027;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_application_update");
            notificationInfo.messageText = context.getString(R.string.notification_application_update_beta, context.getString(R.string.app_name));
            notificationInfo.notificationColor = 0xffffff00;

        } else if (notificationItem.type == APPLICATION_UPDATE) {
            notificationInfo.requestCode = 9027;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_application_update");
            notificationInfo.messageText = context.getString(R.string.notification_application_update, context.getString(R.string.app_name));
            notificationInfo.notificationColor = 0xffffff00;

        } else if (notificationItem.type == REGISTRATION_REJECTED) {
            // Registration and email states share 9019 and are always enabled, so no preference
            // can silence them.
            notificationInfo.requestCode = 9019;
            notificationInfo.enabled = true;
            notificationInfo.messageText = context.getString(R.string.notification_registration_rejected);

        } else if (notificationItem.type == REGISTRATION_ACCEPTED_NOT_CONFIRMED) {
            notificationInfo.requestCode = 9019;
            notificationInfo.enabled = true;
            notificationInfo.messageText = context.getString(R.string.notification_registration_accepted_not_confirmed, context.getString(R.string.app_name));

        } else if (notificationItem.type == REGISTRATION_ACCEPTED) {
            notificationInfo.requestCode = 9019;
            notificationInfo.enabled = true;
            notificationInfo.messageText = context.getString(R.string.notification_registration_accepted);

        } else if (notificationItem.type == EMAIL_CONFIRMED_NOT_VERIFIED) {
            notificationInfo.requestCode = 9019;
            notificationInfo.enabled = true;
            notificationInfo.messageText = context.getString(R.string.notification_email_confirmed_not_verified);

        } else if (notificationItem.type == EMAIL_CONFIRMED) {
            notificationInfo.requestCode = 9019;
            notificationInfo.enabled = true;
            notificationInfo.messageText = context.getString(R.string.notification_email_confirmed);

        } else if (notificationItem.type == INVITE_USER_REGISTERED || notificationItem.type == INVITE_USER_REGISTERED_REQUEST_SENT) {
            // Both invite types share code 9020 and one preference switch; the type only picks the
            // string.
            notificationInfo.requestCode = 9020;
            notificationInfo.enabled = preferenceHelper.getBoolean("notifications_invite_user_registered");
            notificationInfo.messageText = context.getString(notificationItem.type == INVITE_USER_REGISTERED ? R.string.notification_invite_user_registered : R.string.notification_invite_user_registered_request_sent, notificationItem.getUsername(), context.getString(R.string.app_name));
        }

        return notificationInfo;
    }

    /**
     * Reads the stored id for a slot; returns an empty string when none has been generated.
     */
    public static String getChannelId(int id) {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getString(KEY_CHANNEL_ID_PREFIX + Integer.toString(id), "");
    }

    /**
     * Generates channel_id_ plus a UUID and stores it under the slot's key. apply writes to disk
     * later, but the in-memory preferences return the new value at once.
     */
    private static String newChannelId(int id) {
        String channelId = CHANNEL_ID_PREFIX + UUID.randomUUID().toString();
        SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();
        preferencesEditor.putString(KEY_CHANNEL_ID_PREFIX + Integer.toString(id), channelId);
        preferencesEditor.apply();
        return channelId;
    }

    /**
     * Display name per slot; unknown slots get an empty name.
     */
    private static String getChannelName(int id) {
        switch (id) {
            case NOTIFICATION_ID_GENERAL:
                return App.getAppContext().getString(R.string.text_channel_general);

            case NOTIFICATION_ID_MESSENGER:
                return App.getAppContext().getString(R.string.text_channel_messenger);

            case NOTIFICATION_ID_PLAYER:
                return App.getAppContext().getString(R.string.text_channel_player);

            case NOTIFICATION_ID_RECORDER:
                return App.getAppContext().getString(R.string.text_channel_recorder);

            case NOTIFICATION_ID_ACTIVITY:
                return App.getAppContext().getString(R.string.text_channel_activity);

            case NOTIFICATION_ID_SYNC:
                return App.getAppContext().getString(R.string.text_channel_sync);

            case NOTIFICATION_ID_DOWNLOAD:
                return App.getAppContext().getString(R.string.text_channel_download);

            case NOTIFICATION_ID_LOCATION_REQUEST:
                return App.getAppContext().getString(R.string.text_channel_location_request);

            case NOTIFICATION_ID_INCOMING_CALL:
                return App.getAppContext().getString(R.string.text_channel_incoming_call);

            case NOTIFICATION_ID_ONGOING_CALL:
                return App.getAppContext().getString(R.string.text_channel_ongoing_call);

            case NOTIFICATION_ID_MISSED_CALL:
                return App.getAppContext().getString(R.string.text_channel_missed_call);

            case NOTIFICATION_ID_MESSENGER_SILENT:
                return App.getAppContext().getString(R.string.text_channel_messenger_silent);

            default:
                return "";
        }
    }

    /**
     * Creates the slot's channel with its default importance; does nothing below Android 8.
     */
    private static void createNotificationChannel(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(id, getChannelDefaultImportance(id));
        }
    }

    /**
     * Reuses the stored id or generates one, then registers a channel configured for the slot.
     * Once a channel exists, the platform keeps most of its settings on later creates. Changed
     * preferences therefore take effect through updateNotificationChannel, which deletes the
     * channel first and so gets a new id.
     */
    private static void createNotificationChannel(int id, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getChannelId(id);
            if (TextUtils.isEmpty(channelId)) {
                channelId = newChannelId(id);
            }

            NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel notificationChannel = new NotificationChannel(channelId, getChannelName(id), importance);
            // General, messenger and location-request channels follow the user's preferences; the
            // location-request channel shows no badge.
            if (id == NOTIFICATION_ID_GENERAL || id == NOTIFICATION_ID_MESSENGER || id == NOTIFICATION_ID_LOCATION_REQUEST) {
                notificationChannel.setShowBadge(id != NOTIFICATION_ID_LOCATION_REQUEST);

                PreferenceHelper preferenceHelper = new PreferenceHelper();

                // Same numeric vibrate preference as in notify, with 0 turning vibration off and
                // other values leaving the channel default.
                int vibrate = Integer.parseInt(preferenceHelper.getString("notifications_vibrate"));
                switch (vibrate) {
                    case 0:
                        notificationChannel.enableVibration(false);
                        break;

                    case 1:
                        notificationChannel.enableVibration(true);
                        break;

                    case 2:
                        notificationChannel.enableVibration(true);
                        long[] vibrate_long = {300};
                        notificationChannel.setVibrationPattern(vibrate_long);
                        break;

                    case 3:
                        notificationChannel.enableVibration(true);
                        long[] vibrate_long_long = {1000};
                        notificationChannel.setVibrationPattern(vibrate_long_long);
                        break;
                }

                // Same led preference as in notify; 0 disables lights.
                int led_color = Color.parseColor("#" + preferenceHelper.getString("notifications_led"));
                if (led_color == 0) {
                    notificationChannel.enableLights(false);

                } else {
                    notificationChannel.enableLights(true);
                    notificationChannel.setLightColor(led_color);
                }

                if (preferenceHelper.getBoolean("notifications_sound")) {
                    String uriString = preferenceHelper.getString("notifications_ringtone");
                    notificationChannel.setSound(Uri.parse(uriString), null);

                } else {
                    notificationChannel.setSound(null, null);
                }

            } else if (id == NOTIFICATION_ID_ACTIVITY || id == NOTIFICATION_ID_DOWNLOAD || id == NOTIFICATION_ID_SYNC) {
                notificationChannel.setShowBadge(false);
                notificationChannel.enableVibration(false);
                notificationChannel.enableLights(false);
                notificationChannel.setSound(null, null);
                notificationChannel.setLockscreenVisibility(android.app.Notification.VISIBILITY_SECRET);

            } else if (id == NOTIFICATION_ID_PLAYER || id == NOTIFICATION_ID_RECORDER || id == NOTIFICATION_ID_ONGOING_CALL) {
                notificationChannel.setShowBadge(false);
                notificationChannel.enableVibration(false);
                notificationChannel.enableLights(false);
                notificationChannel.setSound(null, null);

            } else if (id == NOTIFICATION_ID_MISSED_CALL || id == NOTIFICATION_ID_MESSENGER_SILENT) {
                notificationChannel.setShowBadge(true);
                notificationChannel.enableVibration(false);
                notificationChannel.enableLights(true);
                notificationChannel.setSound(null, null);

            } else if (id == NOTIFICATION_ID_INCOMING_CALL) {
                notificationChannel.setShowBadge(false);
                notificationChannel.enableVibration(true);
                notificationChannel.enableLights(true);
                AudioAttributes audioAttributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                notificationChannel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), audioAttributes);
            }

            // Errors are logged, and the stored id stays in place.
            try {
                notificationManager.createNotificationChannel(notificationChannel);

            } catch (Exception e) {
                Log.e(TAG, e.toString(), e);
            }
        }
    }

    /**
     * Rebuilds a channel from current preferences while keeping its importance, read before
     * deletion. If the channel does not exist, IMPORTANCE_NONE is read, and the new channel is
     * created disabled.
     */
    public static void updateNotificationChannel(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = getChannelImportance(id);
            deleteNotificationChannel(id);
            createNotificationChannel(id, importance);
        }
    }

    /**
     * Rebuilds the channel with its default importance, or with IMPORTANCE_NONE to switch it off.
     */
    public static void enableNotificationChannel(int id, boolean enable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deleteNotificationChannel(id);
            createNotificationChannel(id, (enable ? getChannelDefaultImportance(id) : NotificationManager.IMPORTANCE_NONE));
        }
    }

    /**
     * Deletes the channel and its stored id, so the next create generates a new id. Recreating
     * under a deleted id would bring back the deleted channel's settings. Slots with no stored id
     * are left alone.
     */
    private static void deleteNotificationChannel(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = getChannelId(id);
            if (!TextUtils.isEmpty(channelId)) {
                NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.deleteNotificationChannel(channelId);

                SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();
                preferencesEditor.remove(KEY_CHANNEL_ID_PREFIX + Integer.toString(id));
                preferencesEditor.apply();
            }
        }
    }

    /**
     * Creates all twelve slots; calling again reuses the stored ids.
     */
    public static void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel(NOTIFICATION_ID_GENERAL);
            createNotificationChannel(NOTIFICATION_ID_MESSENGER);
            createNotificationChannel(NOTIFICATION_ID_PLAYER);
            createNotificationChannel(NOTIFICATION_ID_RECORDER);
            createNotificationChannel(NOTIFICATION_ID_ACTIVITY);
            createNotificationChannel(NOTIFICATION_ID_SYNC);
            createNotificationChannel(NOTIFICATION_ID_DOWNLOAD);
            createNotificationChannel(NOTIFICATION_ID_LOCATION_REQUEST);
            createNotificationChannel(NOTIFICATION_ID_INCOMING_CALL);
            createNotificationChannel(NOTIFICATION_ID_ONGOING_CALL);
            createNotificationChannel(NOTIFICATION_ID_MISSED_CALL);
            createNotificationChannel(NOTIFICATION_ID_MESSENGER_SILENT);
        }
    }

    /**
     * Deletes channels registered under fixed literal ids. The generated ids always start with
     * channel_id_, so they are never among these.
     */
    public static void deleteOldNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.deleteNotificationChannel("channel_general");
            notificationManager.deleteNotificationChannel("channel_messenger");
            notificationManager.deleteNotificationChannel("channel_player");
            notificationManager.deleteNotificationChannel("channel_recorder");
            notificationManager.deleteNotificationChannel("channel_activity");
            notificationManager.deleteNotificationChannel("channel_sync");
            notificationManager.deleteNotificationChannel("channel_download");
        }
    }

    /**
     * Reads the live importance of the slot's channel; a missing channel, or a platform below
     * Android 8, reads as IMPORTANCE_NONE.
     */
    private static int getChannelImportance(int id) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) App.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = notificationManager.getNotificationChannel(getChannelId(id));
            return (notificationChannel == null ? NotificationManager.IMPORTANCE_NONE : notificationChannel.getImportance());
        }
        return NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * False below Android 8, and for slots whose channel is missing or set to none.
     */
    public static boolean getChannelEnabled(int id) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getChannelImportance(id) != NotificationManager.IMPORTANCE_NONE);
    }

    /**
     * Importance used on first creation and on re-enable: default for user-facing slots, low for
     * media and background work, high for incoming calls, none for unknown ids.
     */
    private static int getChannelDefaultImportance(int id) {
        switch (id) {
            case NOTIFICATION_ID_GENERAL:
            case NOTIFICATION_ID_MESSENGER:
            case NOTIFICATION_ID_MESSENGER_SILENT:
            case NOTIFICATION_ID_LOCATION_REQUEST:
            case NOTIFICATION_ID_MISSED_CALL:
            case NOTIFICATION_ID_ONGOING_CALL:
                return NotificationManager.IMPORTANCE_DEFAULT;

            case NOTIFICATION_ID_PLAYER:
            case NOTIFICATION_ID_RECORDER:
            case NOTIFICATION_ID_DOWNLOAD:
            case NOTIFICATION_ID_ACTIVITY:
            case NOTIFICATION_ID_SYNC:
                return NotificationManager.IMPORTANCE_LOW;

            case NOTIFICATION_ID_INCOMING_CALL:
                return NotificationManager.IMPORTANCE_HIGH;

            default:
                return NotificationManager.IMPORTANCE_NONE;
        }
    }

    /**
     * Result of getNotificationInfo, adjusted later by notify. requestCode is both the
     * PendingIntent request code and an intent extra. enabled decides whether the text is kept, a
     * non-empty messageText decides whether anything is posted, and a notificationColor of 0 means
     * no builder color.
     */
    public static class NotificationInfo {
        public int requestCode;
        public boolean enabled;
        public String messageText;
        public int wantLocation = TYPE_WANT_LOCATION_NONE;
        public int notificationColor = 0;
    }
}
