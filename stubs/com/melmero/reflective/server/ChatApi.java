// Local replacement of the app's REST server: chat, notifications and the push queue, calls, geocoding, wallet, settings.
package com.melmero.reflective.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melmero.amalgamj.Account;
import com.melmero.amalgamj.AppliedOperation;
import com.melmero.amalgamj.Asset;
import com.melmero.amalgamj.AssetSymbol;
import com.melmero.amalgamj.DynamicGlobalProperties;
import com.melmero.amalgamj.Serializer;
import com.melmero.amalgamj.TimePointSec;
import com.melmero.reflective.server.LocalServer.ApiError;
import com.melmero.reflective.server.LocalServer.Fn;
import com.melmero.reflective.server.LocalServer.Req;
import com.melmero.reflective.server.State.ChatMessage;
import com.melmero.reflective.server.State.Device;
import com.melmero.reflective.server.State.Notif;
import com.melmero.reflective.server.State.Place;
import com.melmero.reflective.server.State.PollItem;
import com.melmero.reflective.server.State.Reflection;
import com.melmero.reflective.server.State.User;
import com.melmero.reflective.server.State.WalletOp;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.melmero.reflective.server.State.map;
import static com.melmero.reflective.server.State.now;
import static com.melmero.reflective.server.State.strings;

class ChatApi {
    private static final Pattern ID = Pattern.compile("[0-9a-fA-F]{32}");
    private static final Gson CHAIN = Serializer.getBuilder().create();
    private static final String[][] CATEGORIES = {{"1", "Food and drink"}, {"2", "Shopping"}, {"3", "Services"}, {"4", "Leisure"}};
    private static final String[][] BUSINESS_TYPES = {{"1", "1", "Restaurant"}, {"2", "1", "Cafe"}, {"3", "1", "Bar"},
            {"4", "2", "Grocery"}, {"5", "2", "Clothing"}, {"6", "3", "Hairdresser"}, {"7", "3", "Repair shop"},
            {"8", "4", "Hotel"}, {"9", "4", "Museum"}};
    private final State s;

    ChatApi(State state) {
        s = state;
    }

    void register(Map<String, Fn> m) {
        m.put("chat-message-send", this::chatMessageSend);
        m.put("chat-message-status", this::chatMessageStatus);
        m.put("chat-typing", this::chatTyping);
        m.put("chat-message-get", this::chatMessageGet);
        m.put("chat-info-list", this::chatInfoList);
        m.put("notification-list", this::notificationList);
        m.put("notification-get-counters", r -> counters(r.user()));
        m.put("notification-view", this::notificationView);
        m.put("notification-subscribe", this::notificationSubscribe);
        m.put("notification-poll", this::notificationPoll);
        m.put("notification-ack", this::notificationAck);
        m.put("settings-notification-get", this::settingsNotificationGet);
        m.put("settings-notification-set", this::settingsNotificationSet);
        m.put("setting-get-all", r -> map("list", s.settings));
        m.put("text-get", r -> map("value", s.texts.getOrDefault(r.i("type"), "")));
        m.put("business-type-list", this::businessTypeList);
        m.put("geocoding", this::geocoding);
        m.put("wallet-history", this::walletHistory);
        m.put("amalgam-get-account", this::amalgamGetAccount);
        m.put("voip-token-get", r -> map("token", token(r.s("channel_name"), r.user().id)));
        m.put("voip-call-start", this::voipCallStart);
        m.put("voip-call-end", r -> cancel(r.i("to_user_id"), null, r.s("channel_name"), 0));
        m.put("voip-call-accept", r -> cancel(r.user().id, r.s("device_id"), r.s("channel_name"), 1));
        m.put("voip-call-decline", this::voipCallDecline);
        m.put("voip-call-busy", this::voipCallBusy);
    }

    static String chatId(int userId) {
        return String.format("%032x", userId);
    }

    // ---------------------------------------------------------------- chat (pushes 16, 17, 18)

    private Object chatMessageSend(Req r) {
        User me = r.user();
        String id = r.s("ChatItem[id]");
        if (s.chatItems.containsKey(id)) {
            return map("status", "OK");
        }
        User to = s.users.get(chatUserId(r.s("ChatItem[chat_id]")));
        if (id.isEmpty() || r.i("ChatItem[chat_type]") != 0 || to == null || to.deleted) {
            return map("status", "ERROR_GENERAL");
        }
        int mediaType = r.i("ChatItem[media_type]");
        String info = r.s("ChatItem[info]");
        Reflection attached = null;
        if (mediaType == 1) {
            Matcher matcher = ID.matcher(info);
            while (attached == null && matcher.find()) {
                attached = s.reflections.get(matcher.group().toLowerCase());
            }
            if (attached == null) {
                return map("status", "ERROR_NO_REFLECTION");
            }
            if (!s.canSeeReflection(attached, to.id)) {
                return map("status", "ERROR_PRIVACY");
            }
            if (attached.no_share && attached.creator_id != me.id && attached.rayId != null) {
                return map("status", "ERROR_NO_SHARE");
            }
        }
        ChatMessage message = new ChatMessage();
        message.id = id;
        message.from = me.id;
        message.to = to.id;
        message.media_type = mediaType;
        message.info = info;
        message.is_silent = r.b("ChatItem[is_silent]");
        message.ttl = r.i("ChatItem[ttl]");
        message.created_at = now();
        s.chatItems.put(id, message);
        Map<String, String> data = s.from(me);
        data.putAll(strings("chat_id", chatId(me.id), "chat_name", me.username, "chat_avatar", me.avatar, "chat_type", 0,
                "chat_item_id", id, "media_type", mediaType, "info", info, "is_silent", message.is_silent ? "1" : "0",
                "ttl", message.ttl, "file_name", attached == null ? "" : attached.file_name));
        if (attached != null) {
            data.put("reflection", attached.reflection);
        }
        s.push(to.id, 16, data);
        return map("status", "OK");
    }

    private static int chatUserId(String chatId) {
        try {
            return Integer.parseInt(chatId.trim(), 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Object chatMessageStatus(Req r) {
        User me = r.user();
        ChatMessage message = s.chatItems.get(r.s("ChatItem[id]"));
        if (message == null || message.to != me.id) {
            throw new ApiError(404, "The message does not exist.");
        }
        message.status = Math.max(message.status, r.i("ChatItem[status]"));
        s.push(message.from, 17, strings("chat_id", chatId(me.id), "chat_item_id", message.id, "status", r.i("ChatItem[status]"),
                "user_id", me.id));
        return map();
    }

    private Object chatTyping(Req r) {
        User me = r.user();
        int to = chatUserId(r.s("ChatItem[chat_id]"));
        if (r.i("ChatItem[chat_type]") == 0 && s.users.containsKey(to)) {
            Map<String, String> data = s.from(me);
            data.put("chat_id", chatId(me.id));
            data.put("typing", r.s("ChatItem[typing]"));
            s.push(to, 18, data);
        }
        return map();
    }

    private Object chatMessageGet(Req r) {
        ChatMessage message = s.chatItems.get(r.s("id"));
        if (message == null || (message.from != r.user().id && message.to != r.user.id)) {
            throw new ApiError(404, "The message does not exist.");
        }
        return map("id", message.id, "info", message.info);
    }

    private Object chatInfoList(Req r) {
        r.user();
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement element : r.json("items")) {
            JsonObject item = element.getAsJsonObject();
            String id = item.has("id") && !item.get("id").isJsonNull() ? item.get("id").getAsString() : "";
            User user = s.users.get(chatUserId(id));
            if (item.get("type").getAsInt() == 0 && user != null) {
                list.add(map("id", id, "name", user.username, "avatar", user.avatar, "type", 0));
            }
        }
        return map("list", list);
    }

    // ---------------------------------------------------------------- notifications and the push queue

    private Map<String, Object> counters(User me) {
        return map("direct_notifications_count", s.unviewed(me.id, true), "non_direct_notifications_count", s.unviewed(me.id, false));
    }

    private Object notificationList(Req r) {
        User me = r.user();
        boolean direct = r.i("type") == 1;
        List<Notif> list = new ArrayList<>();
        for (Notif n : s.notifications) {
            if (n.toUserId == me.id && State.DIRECT_TYPES.contains(n.type) == direct) {
                list.add(n);
            }
        }
        list.sort((a, b) -> a.created_at != b.created_at ? Integer.compare(b.created_at, a.created_at) : Integer.compare(b.id, a.id));
        return map("list", State.page(list, r.i("page"), State.LIST_PAGE));
    }

    private Object notificationView(Req r) {
        User me = r.user();
        Set<Integer> ids = new HashSet<>(RayApi.ids(r.s("ids")));
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement element : r.json("items")) {
            items.add(element.getAsJsonObject());
        }
        for (Notif n : s.notifications) {
            if (n.toUserId != me.id || n.viewed_at != 0) {
                continue;
            }
            boolean match = ids.contains(n.id);
            for (JsonObject item : items) {
                match |= item.get("type").getAsInt() == n.type && same(item, "user_id", Integer.toString(n.user_id))
                        && same(item, "ray_id", n.ray_id) && same(item, "reflection_id", n.reflection_id)
                        && same(item, "comment_id", n.comment_id);
            }
            if (match) {
                n.viewed_at = now();
            }
        }
        return counters(me);
    }

    private static boolean same(JsonObject item, String key, String value) {
        String given = item.has(key) && !item.get(key).isJsonNull() ? item.get(key).getAsString() : "";
        return given.isEmpty() || given.equals("0") || given.equals(value);
    }

    private Object notificationSubscribe(Req r) {
        r.user();
        Device device = s.devices.get(r.s("device_id"));
        if (device == null) {
            throw new ApiError(400, "device_id is required.");
        }
        int type = r.i("type");
        String key = type + ":" + (type == 4 || type == 3 ? r.s("reflection_id") : type == 2 ? r.s("ray_id") : r.s("user_id"));
        if (r.b("add")) {
            device.subscriptions.add(key);
        } else {
            device.subscriptions.remove(key);
        }
        return map();
    }

    /** The device's queued pushes; those without needs_ack leave the queue once delivered. */
    private Object notificationPoll(Req r) {
        if (r.token == null) {
            return map("list", new ArrayList<>());
        }
        r.user();
        Device device = s.devices.get(r.s("device_id"));
        if (device == null) {
            return map("list", new ArrayList<>());
        }
        List<PollItem> list = new ArrayList<>(device.queue);
        device.queue.removeIf(item -> !item.needs_ack);
        return map("list", list);
    }

    private Object notificationAck(Req r) {
        User me = r.user();
        Set<String> ids = new HashSet<>(RayApi.stringIds(r.s("ids")));
        for (Device device : s.devices.values()) {
            if (device.userId == me.id) {
                device.queue.removeIf(item -> ids.contains(item.id));
            }
        }
        return map();
    }

    private Object settingsNotificationGet(Req r) {
        r.user();
        Device device = s.devices.get(r.s("device_id"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (int type : State.SAVED_TYPES) {
            list.add(map("type", type, "enabled", device == null || !Boolean.FALSE.equals(device.notificationSettings.get(type))));
        }
        return map("list", list);
    }

    private Object settingsNotificationSet(Req r) {
        r.user();
        Device device = s.devices.get(r.s("device_id"));
        if (device != null) {
            for (JsonElement element : r.json("items")) {
                JsonObject item = element.getAsJsonObject();
                JsonElement enabled = item.get("enabled");
                device.notificationSettings.put(item.get("type").getAsInt(),
                        enabled.getAsJsonPrimitive().isBoolean() ? enabled.getAsBoolean() : enabled.getAsInt() != 0);
            }
        }
        return map();
    }

    // ---------------------------------------------------------------- business types, geocoding

    private Object businessTypeList(Req r) {
        List<Map<String, Object>> categories = new ArrayList<>();
        for (String[] c : CATEGORIES) {
            categories.add(map("id", Integer.parseInt(c[0]), "name", c[1]));
        }
        List<Map<String, Object>> types = new ArrayList<>();
        for (String[] t : BUSINESS_TYPES) {
            types.add(map("id", Integer.parseInt(t[0]), "category_id", Integer.parseInt(t[1]), "name", t[2]));
        }
        return map("category_list", categories, "list", types);
    }

    private static Map<String, Object> city(Place place) {
        return place == null ? map("place_id", "", "name", "", "country_name", "", "country_code", "")
                : map("place_id", place.placeId, "name", place.name, "country_name", place.countryName, "country_code", place.countryCode);
    }

    private Place place(String placeId) {
        for (Place place : s.places) {
            if (place.placeId.equals(placeId)) {
                return place;
            }
        }
        return null;
    }

    /** lat/lng: the nearest known place within 200 km; place_id: that place (404 if unknown); place_ids: those known. */
    private Object geocoding(Req r) {
        if (r.has("place_ids")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String id : RayApi.stringIds(r.s("place_ids"))) {
                Place place = place(id);
                if (place != null) {
                    list.add(city(place));
                }
            }
            return map("list", list);
        }
        if (r.has("place_id")) {
            Place place = place(r.s("place_id"));
            if (place == null) {
                throw new ApiError(404, "Unknown place.");
            }
            return city(place);
        }
        double lat = r.d("lat", 0);
        double lng = r.d("lng", 0);
        Place nearest = null;
        double best = 200000;
        for (Place place : s.places) {
            double distance = State.distance(lat, lng, place.lat, place.lng);
            if (distance < best) {
                best = distance;
                nearest = place;
            }
        }
        return city(nearest);
    }

    // ---------------------------------------------------------------- wallet (amalgamj JSON forms)

    private Object walletHistory(Req r) {
        User user = s.userOr404(r.i("id") != 0 ? r.i("id") : r.user().id);
        long from = (long) r.d("from", -1);
        int limit = Math.max(1, r.i("limit"));
        List<WalletOp> ops = new ArrayList<>();
        for (WalletOp op : s.walletOps) {
            if (op.userId == user.id) {
                ops.add(op);
            }
        }
        long last = ops.isEmpty() ? 0 : ops.get(ops.size() - 1).index;
        long to = from < 0 ? last : from;
        long first = from < 0 ? last - limit + 1 : from - limit;
        List<Map<String, Object>> list = new ArrayList<>();
        for (WalletOp op : ops) {
            if (op.index >= first && op.index <= to) {
                AppliedOperation applied = new AppliedOperation();
                applied.timestamp = new TimePointSec(op.timestamp);
                applied.op = op.op;
                list.add(map("id", op.index, "operation", CHAIN.toJsonTree(applied), "description", op.description));
            }
        }
        return map("list", list);
    }

    private Object amalgamGetAccount(Req r) {
        User user = s.userOr404(r.i("id") != 0 ? r.i("id") : r.user().id);
        Account account = new Account();
        account.balance = new Asset(user.balance, AssetSymbol.AML);
        account.abd_balance = new Asset(0, AssetSymbol.ABD);
        account.vesting_shares = new Asset(user.vestingShares, AssetSymbol.VESTS);
        account.delegated_vesting_shares = new Asset(0, AssetSymbol.VESTS);
        account.received_vesting_shares = new Asset(0, AssetSymbol.VESTS);
        DynamicGlobalProperties dgp = new DynamicGlobalProperties();
        long shares = 0;
        for (User u : s.users.values()) {
            shares += u.vestingShares;
        }
        // one AML buys 1000 VESTS
        dgp.total_vesting_shares = new Asset(Math.max(shares, 1_000_000_000_000L), AssetSymbol.VESTS);
        dgp.total_vesting_fund = new Asset(dgp.total_vesting_shares.amount / 1_000_000L, AssetSymbol.AML);
        return map("account", CHAIN.toJsonTree(account), "dgp", CHAIN.toJsonTree(dgp));
    }

    // ---------------------------------------------------------------- calls (pushes 41-44)

    private String token(String channel, int userId) {
        return "agora:" + channel + ":" + userId + ":" + s.hex(8);
    }

    private Object voipCallStart(Req r) {
        User me = r.user();
        User to = s.users.get(chatUserId(r.s("ChatItem[chat_id]")));
        String channel = r.s("ChatItem[channel_name]");
        if (to == null || to.deleted || r.i("ChatItem[chat_type]") != 0 || channel.isEmpty()) {
            throw new ApiError(422, "The call cannot be placed.");
        }
        Map<String, String> data = s.from(me);
        data.putAll(strings("chat_id", chatId(me.id), "chat_name", me.username, "chat_avatar", me.avatar, "chat_type", 0,
                "chat_item_id", r.s("ChatItem[id]"), "media_type", r.i("ChatItem[media_type]"), "info", "",
                "channel_name", channel, "device_id", r.s("ChatItem[device_id]"), "token", token(channel, to.id)));
        s.push(to.id, 41, data);
        return map("token", token(channel, me.id));
    }

    /** msg_type 42 (reason 0 end, 1 accepted, 2 declined) to the user's devices other than exceptDevice. */
    private Object cancel(int userId, String exceptDevice, String channel, int reason) {
        for (Device device : new ArrayList<>(s.devices.values())) {
            if (device.userId == userId && !device.id.equals(exceptDevice)) {
                s.pushToDevice(userId, device.id, 42, strings("channel_name", channel, "reason", reason));
            }
        }
        return map();
    }

    private Object voipCallDecline(Req r) {
        User me = r.user();
        s.pushToDevice(r.i("caller_user_id"), r.s("caller_device_id"), 43, strings("channel_name", r.s("channel_name"), "user_id", me.id));
        return cancel(me.id, r.s("device_id"), r.s("channel_name"), 2);
    }

    private Object voipCallBusy(Req r) {
        User me = r.user();
        s.pushToDevice(r.i("caller_user_id"), r.s("caller_device_id"), 44, strings("channel_name", r.s("channel_name"), "user_id", me.id));
        return map();
    }
}
