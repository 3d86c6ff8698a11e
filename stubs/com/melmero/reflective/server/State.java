// Local replacement of the app's REST server: the state it keeps in memory (users, rays, reflections, chats, pushes ...).
package com.melmero.reflective.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melmero.amalgamj.Amalgam;
import com.melmero.reflective.server.LocalServer.ApiError;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * All data of the local server. Every API call runs while holding this object's lock; the public helpers
 * (for tests acting as another user on the server's side) take the same lock.
 */
public class State {
    public static final int LIST_PAGE = 10;
    public static final int GRID_PAGE = 50;
    public static final int COMMENT_PAGE = 25;
    static final long WELCOME_REWARD = 10000; // 10.000 AML

    // msg_type groups of Notification.java: saved as notification rows, direct ones, and pushes needing no ack
    static final Set<Integer> SAVED_TYPES = new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 27, 28, 35));
    static final Set<Integer> DIRECT_TYPES = new HashSet<>(Arrays.asList(1, 2, 3, 4, 5, 8, 9, 10, 11, 12, 13, 14, 15, 27, 28, 35));
    static final Set<Integer> NO_ACK_TYPES = new HashSet<>(Arrays.asList(18, 19, 32));

    public final String baseUrl;
    public final Path mediaDir;
    final SecureRandom random = new SecureRandom();

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Ray> rays = new LinkedHashMap<>();
    final Map<String, Reflection> reflections = new LinkedHashMap<>();
    final Map<String, VoiceNote> voiceNotes = new LinkedHashMap<>();
    final Map<String, Comment> comments = new LinkedHashMap<>();
    final Map<String, ChatMessage> chatItems = new LinkedHashMap<>();
    final List<Notif> notifications = new ArrayList<>();
    final Map<String, Device> devices = new HashMap<>();
    final Map<Integer, List<PollItem>> undelivered = new HashMap<>();
    final Map<String, String> connectCodes = new HashMap<>();
    final Map<String, String> resetCodes = new HashMap<>();
    final Map<String, Long> mediaSizes = new HashMap<>();
    final List<WalletOp> walletOps = new ArrayList<>();
    /** setting-get-all rows {section, key, value}: the page sizes the server uses, and whatever a test adds. */
    public final List<Map<String, Object>> settings = new ArrayList<>();
    /** text-get values: 0 terms of use, 1 privacy policy. */
    public final Map<Integer, String> texts = new HashMap<>();
    /** Maintenance mode: while not null, every API call answers 503 with this text as "info". */
    public volatile String maintenance;
    /** While not 0, every answer carries _version_check (1 a newer version is out) and _version_check_info. */
    public volatile int versionCheck;
    public volatile String versionCheckInfo = "";
    /** Places for geocoding (nearest to a point, or by place_id). */
    public final List<Place> places = new ArrayList<>();
    int nextUserId = 1;
    int nextNotificationId = 1;
    int nextPushId = 1;

    State(String baseUrl, Path mediaDir) {
        this.baseUrl = baseUrl;
        this.mediaDir = mediaDir;
        settings.add(map("section", "Pagination", "key", "listPageSize", "value", Integer.toString(LIST_PAGE)));
        settings.add(map("section", "Pagination", "key", "commentListPageSize", "value", Integer.toString(COMMENT_PAGE)));
        settings.add(map("section", "Pagination", "key", "gridListPageSize", "value", Integer.toString(GRID_PAGE)));
        texts.put(0, "<h3>Terms of use</h3><p>This is the local server of Reflective. Everything you post stays on this machine"
                + " and is gone when the server stops.</p>");
        texts.put(1, "<h3>Privacy policy</h3><p>The local server keeps your profile, posts and messages in memory only and"
                + " shares them with the users of this server as your privacy settings allow.</p>");
    }

    // ---------------------------------------------------------------- entities (public fields = JSON keys = DB columns)

    public static class User {
        public int id;
        public String username = "";
        public String email = "";
        public String avatar = "";
        public String photo_avatar = "";
        public boolean no_password;
        public String first_name = "";
        public String middle_name = "";
        public String last_name = "";
        public String address = "";
        public String city_country = "";
        public String city_place_id = "";
        public String country_code = "";
        public String zip_code = "";
        public String phone_country_code = "";
        public String phone_prefix = "";
        public String phone = "";
        public int gender;
        public int birthday;
        public String about = "";
        public int privacy_avatar = 3;
        public int privacy_name = 3;
        public int privacy_country = 3;
        public int privacy_address = 2;
        public int privacy_phone = 2;
        public int privacy_birthday = 2;
        public int privacy_about = 3;
        public int privacy_email = 0;
        public JsonArray privacy_list = new JsonArray();
        public int verified = 1;
        public boolean confirmed = true;
        public int avatar_type;
        public boolean is_in_chain;
        public String account_name = "";
        public boolean tester_internal;

        transient String keyName;
        transient String keyAuth;
        transient String keyAccess;
        transient Map<String, String> chainKeys = new HashMap<>();
        transient boolean deleted;
        transient boolean followersEnabled = true;
        public transient final Set<Integer> friends = new HashSet<>();
        public transient final Set<Integer> family = new HashSet<>();
        public transient final Set<Integer> close = new HashSet<>();
        public transient final Set<Integer> following = new HashSet<>();
        public transient final Set<Integer> requestsSent = new HashSet<>();
        transient final Set<Integer> complainedUsers = new HashSet<>();
        transient final Map<Integer, boolean[]> blocks = new HashMap<>();
        transient int privacyLocation = 2;
        transient final Map<Integer, Integer> locationPrivacy = new LinkedHashMap<>();
        public transient Double lat;
        public transient Double lng;
        transient float speed;
        transient float bearing;
        transient int activity = 3;
        transient int locationAt;
        transient String locationDevice = "";
        transient int onlineStatus;
        transient int lastSeen;
        transient boolean wantsRayNear;
        transient final Set<String> nearNotified = new HashSet<>();
        public transient long balance;
        public transient long vestingShares;
    }

    public static class Ray {
        public String id;
        public String remark = "";
        public int type;
        public double lat;
        public double lng;
        public int created_at;
        public int creator_id;
        public String description = "";
        public int lifespan;
        public int privacy = 3;
        public int privacy_ex;
        public int to_user_id;
        public boolean chat_enabled;
        public boolean no_share;
        public boolean no_reflect;
        public boolean no_comment;
        public boolean hide_username;
        public boolean hide_avatar;
        public boolean ascending;
        public int business_type_id;
        public boolean accept_from_anywhere;
        public boolean place_on_map = true;
        public double from_lat;
        public double from_lng;
        public JsonArray privacy_list = new JsonArray();
        public JsonArray attribute_list = new JsonArray();
        transient final Set<Integer> complainedBy = new HashSet<>();
        public transient final List<int[]> shares = new ArrayList<>(); // {from, to, created_at}
        transient boolean announced;
    }

    public static class Reflection {
        public String id;
        public double lat;
        public double lng;
        public String reflection = "";
        public int created_at;
        public int creator_id;
        public String description = "";
        public boolean chat_enabled;
        public boolean no_share;
        public String voice_note_id = "";
        public String voice_note_data = "";
        public int taken_at;
        public boolean hide_username;
        public boolean hide_avatar;
        public String remark = "";
        public int media_type;
        public int style_id;
        public long duration;
        public int width;
        public int height;
        public String file_name = "";
        public int file_size;
        public transient String rayId; // null: stand-alone chat media (rayReflectMedia)
        public transient String groupId = "";
        transient int sortOrder;
        transient boolean located;
        transient final Set<Integer> flashes = new HashSet<>();
        transient final Set<Integer> favorites = new HashSet<>();
        transient final Set<String> views = new HashSet<>();
        transient final Set<Integer> complainedBy = new HashSet<>();
        public transient final List<int[]> shares = new ArrayList<>(); // {from, to, created_at}
        transient boolean announced;
    }

    public static class VoiceNote {
        public String id;
        public int creator_id;
        public int created_at;
        public String description = "";
        public String data = "";
        public double lat;
        public double lng;
        public long duration;
        public transient String rayId = "";
    }

    public static class Comment {
        public String id;
        public int creator_id;
        public int created_at;
        public int updated_at;
        public String info = "";
        public transient String reflectionId;
    }

    public static class ChatMessage {
        public String id;
        public int from;
        public int to;
        public int chat_type;
        public int media_type;
        public String info = "";
        public boolean is_silent;
        public int ttl;
        public int created_at;
        public int status = 1;
    }

    public static class Notif {
        public int id;
        public int type;
        public int user_id;
        public String username = "";
        public String avatar = "";
        public String info = "";
        public int group_count = 1;
        public String ray_id = "";
        public int media_type;
        public int ray_type;
        public int style_id;
        public int ray_creator_id;
        public boolean ray_ascending;
        public String reflection_id = "";
        public String reflection = "";
        public String comment_id = "";
        public String group_id = "";
        public double lat;
        public double lng;
        public int viewed_at;
        public int created_at;
        public transient int toUserId;
    }

    public static class PollItem {
        public String id;
        public boolean needs_ack;
        public Map<String, String> data;
    }

    static class Device {
        final String id;
        int userId;
        final List<PollItem> queue = new ArrayList<>();
        final Set<String> subscriptions = new HashSet<>();
        final Map<Integer, Boolean> notificationSettings = new LinkedHashMap<>();
        final Map<String, String> pushTokens = new HashMap<>();
        final Set<Integer> contacts = new HashSet<>();

        Device(String id) {
            this.id = id;
        }
    }

    static class WalletOp {
        int userId;
        long index;
        int timestamp;
        JsonElement op;
        String description;
    }

    public static class Place {
        public final String placeId;
        public final String name;
        public final String countryName;
        public final String countryCode;
        public final double lat;
        public final double lng;

        public Place(String placeId, String name, String countryName, String countryCode, double lat, double lng) {
            this.placeId = placeId;
            this.name = name;
            this.countryName = countryName;
            this.countryCode = countryCode;
            this.lat = lat;
            this.lng = lng;
        }
    }

    // ---------------------------------------------------------------- public helpers for tests

    /** A user made by createUser: its id and the auth_key to send as "Authorization: Bearer <authKey>". */
    public static class Login {
        public final int id;
        public final String authKey;

        Login(int id, String authKey) {
            this.id = id;
            this.authKey = authKey;
        }
    }

    /** Creates a signed-up user whose keys come from the password as the app derives them (sign-in works with it). */
    public synchronized Login createUser(String username, String password, String email) {
        User user = newUser(username, email);
        setKeys(user, username, Amalgam.generateKey(username, password, "auth").toPublicKey().toString(),
                Amalgam.generateKey(username, password, "access").toPublicKey().toString());
        walletCredit(user, WELCOME_REWARD, "Welcome reward");
        return new Login(user.id, newToken(user));
    }

    /** Queues a push (an FCM data map with msg_type) for the user's devices, as notification-poll delivers it. */
    public synchronized void pushTo(int userId, Map<String, String> data) {
        Map<String, String> copy = new LinkedHashMap<>(data);
        copy.putIfAbsent("to_user_id", Integer.toString(userId));
        int type = parseInt(copy.get("msg_type"));
        if (SAVED_TYPES.contains(type)) {
            saveNotification(userId, type, copy);
        }
        deliver(userId, copy, null);
    }

    /** The pushes waiting for the user (on any device, or not yet picked up by one). */
    public synchronized List<PollItem> pushesFor(int userId) {
        List<PollItem> list = new ArrayList<>(undelivered.getOrDefault(userId, new ArrayList<>()));
        for (Device device : devices.values()) {
            if (device.userId == userId) {
                list.addAll(device.queue);
            }
        }
        return list;
    }

    /** The reset code last sent to this e-mail (reset-password), or null. */
    public synchronized String resetCode(String email) {
        return resetCodes.get(email.toLowerCase(Locale.ROOT));
    }

    public synchronized void befriend(int a, int b) {
        users.get(a).friends.add(b);
        users.get(b).friends.add(a);
    }

    public synchronized User user(int id) {
        return users.get(id);
    }

    public synchronized List<Ray> rays() {
        return new ArrayList<>(rays.values());
    }

    public synchronized List<Reflection> reflections() {
        return new ArrayList<>(reflections.values());
    }

    public synchronized List<Comment> comments() {
        return new ArrayList<>(comments.values());
    }

    public synchronized List<ChatMessage> chatItems() {
        return new ArrayList<>(chatItems.values());
    }

    public synchronized List<VoiceNote> voiceNotes() {
        return new ArrayList<>(voiceNotes.values());
    }

    public synchronized List<Notif> notificationsFor(int userId) {
        List<Notif> list = new ArrayList<>();
        for (Notif n : notifications) {
            if (n.toUserId == userId) {
                list.add(n);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- users, tokens, devices

    static int now() {
        return (int) (System.currentTimeMillis() / 1000L);
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    String hex(int bytes) {
        byte[] data = new byte[bytes];
        random.nextBytes(data);
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    User newUser(String username, String email) {
        User user = new User();
        user.id = nextUserId++;
        user.username = username;
        user.email = email == null ? "" : email;
        user.lastSeen = now();
        users.put(user.id, user);
        return user;
    }

    void setKeys(User user, String keyName, String keyAuth, String keyAccess) {
        user.keyName = keyName;
        user.keyAuth = keyAuth;
        user.keyAccess = keyAccess;
        user.no_password = false;
    }

    String newToken(User user) {
        String token = hex(24);
        tokens.put(token, user.id);
        return token;
    }

    User userByToken(String token) {
        Integer id = tokens.get(token);
        User user = id == null ? null : users.get(id);
        return user == null || user.deleted ? null : user;
    }

    User findUser(String login) {
        for (User user : users.values()) {
            if (!user.deleted && (user.username.equalsIgnoreCase(login) || user.email.equalsIgnoreCase(login))) {
                return user;
            }
        }
        return null;
    }

    User userOr404(int id) {
        User user = users.get(id);
        if (user == null || user.deleted) {
            throw new ApiError(404, "The user does not exist.");
        }
        return user;
    }

    void attachDevice(String deviceId, int userId) {
        Device device = devices.computeIfAbsent(deviceId, Device::new);
        if (device.userId != userId) {
            device.userId = userId;
            device.queue.clear();
        }
        List<PollItem> waiting = undelivered.remove(userId);
        if (waiting != null) {
            device.queue.addAll(waiting);
        }
    }

    // ---------------------------------------------------------------- relations and privacy

    boolean isFriend(int a, int b) {
        User user = users.get(a);
        return user != null && user.friends.contains(b);
    }

    /** Privacy levels: 0 just me, 1 family, 2 friends, 3 public, 4 close friends, 5 all, 6 custom (ids). */
    boolean allowed(int ownerId, int viewerId, int privacy, Set<Integer> custom) {
        if (ownerId == viewerId) {
            return true;
        }
        User owner = users.get(ownerId);
        switch (privacy) {
            case 1:
                return owner.family.contains(viewerId);
            case 2:
                return owner.friends.contains(viewerId);
            case 3:
            case 5:
                return true;
            case 4:
                return owner.close.contains(viewerId);
            case 6:
                return custom != null && custom.contains(viewerId);
            default:
                return false;
        }
    }

    static Set<Integer> userIds(JsonArray list, int type) {
        Set<Integer> ids = new HashSet<>();
        for (JsonElement element : list) {
            JsonObject o = element.getAsJsonObject();
            if (type < 0 || !o.has("type") || o.get("type").getAsInt() == type) {
                ids.add(o.has("user_id") ? o.get("user_id").getAsInt() : 0);
            }
        }
        return ids;
    }

    boolean blocked(int ownerId, int viewerId) {
        User owner = users.get(ownerId);
        User viewer = users.get(viewerId);
        boolean[] a = owner == null ? null : owner.blocks.get(viewerId);
        boolean[] b = viewer == null ? null : viewer.blocks.get(ownerId);
        return (a != null && a[0]) || (b != null && b[1]);
    }

    boolean alive(Ray ray) {
        return ray.lifespan == 0 || ray.created_at + ray.lifespan * 3600 > now();
    }

    boolean canSeeRay(Ray ray, int viewerId) {
        if (ray.creator_id == viewerId || ray.to_user_id == viewerId) {
            return true;
        }
        if (blocked(ray.creator_id, viewerId)) {
            return false;
        }
        if (ray.to_user_id != 0) {
            return users.containsKey(ray.to_user_id) && (chosen(ray.privacy_list, 1, ray.privacy_ex).contains(viewerId)
                    || allowed(ray.to_user_id, viewerId, ray.privacy_ex, userIds(ray.privacy_list, 1)));
        }
        return chosen(ray.privacy_list, 0, ray.privacy).contains(viewerId)
                || allowed(ray.creator_id, viewerId, ray.privacy, userIds(ray.privacy_list, 0));
    }

    /** The users added to a ray's privacy level ("only me + bob", PrivacyAdapter's add button): they see it too. */
    static Set<Integer> chosen(JsonArray list, int type, int privacy) {
        Set<Integer> ids = new HashSet<>();
        for (JsonElement element : list) {
            JsonObject o = element.getAsJsonObject();
            if (o.has("user_id") && (!o.has("type") || o.get("type").getAsInt() == type)
                    && o.has("privacy") && o.get("privacy").getAsInt() == privacy) {
                ids.add(o.get("user_id").getAsInt());
            }
        }
        return ids;
    }

    boolean canSeeReflection(Reflection reflection, int viewerId) {
        Ray ray = reflection.rayId == null ? null : rays.get(reflection.rayId);
        return reflection.rayId == null || (ray != null && canSeeRay(ray, viewerId));
    }

    Ray rayOr404(String id, int viewerId) {
        Ray ray = rays.get(id);
        if (ray == null || !canSeeRay(ray, viewerId)) {
            throw new ApiError(404, "The ray does not exist.");
        }
        return ray;
    }

    Reflection reflectionOr404(String id, int viewerId) {
        Reflection reflection = reflections.get(id);
        if (reflection == null || !canSeeReflection(reflection, viewerId)) {
            throw new ApiError(404, "The reflection does not exist.");
        }
        return reflection;
    }

    /** The reflections of a ray in sort_order desc (the order of the client's cache). */
    List<Reflection> rayReflections(String rayId) {
        List<Reflection> list = new ArrayList<>();
        for (Reflection reflection : reflections.values()) {
            if (rayId.equals(reflection.rayId)) {
                list.add(reflection);
            }
        }
        list.sort((a, b) -> b.sortOrder != a.sortOrder ? Integer.compare(b.sortOrder, a.sortOrder) : b.id.compareTo(a.id));
        return list;
    }

    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // ---------------------------------------------------------------- media files

    String mediaUrl(String name) {
        return name == null || name.isEmpty() ? "" : baseUrl + "/media/" + name;
    }

    /** Moves an uploaded file into the media folder as base + the original file's extension; returns the new name. */
    String storeMedia(Path upload, String base, String originalName, String defaultExt) throws IOException {
        String ext = defaultExt;
        String original = originalName == null ? "" : originalName;
        int slash = Math.max(original.lastIndexOf('/'), original.lastIndexOf('\\'));
        int dot = original.lastIndexOf('.');
        if (dot > slash && dot < original.length() - 1 && original.length() - dot <= 6) {
            ext = original.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
        String name = base + "." + ext;
        Files.move(upload, mediaDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
        mediaSizes.put(name, Files.size(mediaDir.resolve(name)));
        return name;
    }

    /** The file behind /media/<name>; a missing "<stem>_preview.jpg" falls back to the image "<stem>.<ext>". */
    Path mediaFile(String name) {
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.startsWith(".")) {
            return null;
        }
        Path file = mediaDir.resolve(name);
        if (Files.isRegularFile(file)) {
            return file;
        }
        if (name.endsWith("_preview.jpg")) {
            String stem = name.substring(0, name.length() - "_preview.jpg".length());
            for (String ext : new String[]{"jpg", "jpeg", "png", "gif", "webp"}) {
                Path image = mediaDir.resolve(stem + "." + ext);
                if (Files.isRegularFile(image)) {
                    return image;
                }
            }
        }
        return null;
    }

    static String fileName(String url) {
        return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
    }

    // ---------------------------------------------------------------- pushes and notification rows

    /** Queues msg_type for the user as FCM would send it; saved types also become notification-list rows. */
    void push(int toUserId, int msgType, Map<String, String> fields) {
        User to = users.get(toUserId);
        if (to == null || to.deleted) {
            return;
        }
        Map<String, String> data = new LinkedHashMap<>(fields);
        data.put("to_user_id", Integer.toString(toUserId));
        data.put("msg_type", Integer.toString(msgType));
        if (SAVED_TYPES.contains(msgType)) {
            saveNotification(toUserId, msgType, data);
        }
        deliver(toUserId, data, null);
    }

    /** Queues a push for one device only (or all of the user's devices when deviceId is empty). */
    void pushToDevice(int toUserId, String deviceId, int msgType, Map<String, String> fields) {
        Map<String, String> data = new LinkedHashMap<>(fields);
        data.put("to_user_id", Integer.toString(toUserId));
        data.put("msg_type", Integer.toString(msgType));
        deliver(toUserId, data, deviceId == null || deviceId.isEmpty() ? null : deviceId);
    }

    private void deliver(int toUserId, Map<String, String> data, String onlyDevice) {
        int msgType = Integer.parseInt(data.getOrDefault("msg_type", "0"));
        boolean any = false;
        for (Device device : devices.values()) {
            if (device.userId != toUserId || (onlyDevice != null && !onlyDevice.equals(device.id))) {
                continue;
            }
            any = true;
            if (!Boolean.FALSE.equals(device.notificationSettings.get(msgType))) {
                device.queue.add(pollItem(data, msgType));
            }
        }
        if (!any && onlyDevice == null) {
            undelivered.computeIfAbsent(toUserId, k -> new ArrayList<>()).add(pollItem(data, msgType));
        }
    }

    private PollItem pollItem(Map<String, String> data, int msgType) {
        PollItem item = new PollItem();
        item.id = Integer.toString(nextPushId++);
        item.needs_ack = !NO_ACK_TYPES.contains(msgType);
        item.data = new LinkedHashMap<>(data);
        return item;
    }

    private void saveNotification(int toUserId, int type, Map<String, String> data) {
        String groupId = data.getOrDefault("group_id", "");
        if (!groupId.isEmpty()) {
            for (Notif n : notifications) {
                if (n.toUserId == toUserId && n.type == type && n.viewed_at == 0 && groupId.equals(n.group_id)) {
                    n.group_count++;
                    n.created_at = now();
                    // the row names the group's latest reflection, as the push the app shows does
                    n.reflection_id = data.getOrDefault("reflection_id", n.reflection_id);
                    n.reflection = data.getOrDefault("reflection", n.reflection);
                    data.put("group_count", Integer.toString(n.group_count));
                    return;
                }
            }
        }
        Notif n = new Notif();
        n.id = nextNotificationId++;
        n.toUserId = toUserId;
        n.type = type;
        n.user_id = parseInt(data.get("user_id"));
        n.username = data.getOrDefault("username", "");
        n.avatar = data.getOrDefault("avatar", "");
        n.info = data.getOrDefault("info", "");
        n.ray_id = data.getOrDefault("ray_id", "");
        n.media_type = parseInt(data.get("media_type_ex"));
        n.ray_type = parseInt(data.get("ray_type"));
        n.style_id = parseInt(data.get("style_id"));
        n.ray_creator_id = parseInt(data.get("ray_creator_id"));
        n.ray_ascending = "1".equals(data.get("ray_ascending"));
        n.reflection_id = data.getOrDefault("reflection_id", "");
        n.reflection = data.getOrDefault("reflection", "");
        n.comment_id = data.getOrDefault("comment_id", "");
        n.group_id = groupId;
        if (data.containsKey("lat") && data.containsKey("lng")) {
            n.lat = Double.parseDouble(data.get("lat"));
            n.lng = Double.parseDouble(data.get("lng"));
        }
        n.created_at = now();
        notifications.add(n);
        data.put("group_count", "1");
    }

    static int parseInt(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    int unviewed(int userId, boolean direct) {
        int count = 0;
        for (Notif n : notifications) {
            if (n.toUserId == userId && n.viewed_at == 0 && DIRECT_TYPES.contains(n.type) == direct) {
                count++;
            }
        }
        return count;
    }

    /** Drops the rows about a deleted item and tells their owners (msg_type 33, ITEM_DELETED). */
    void itemDeleted(int type, int userId, String rayId, String reflectionId, String commentId) {
        Set<Integer> owners = new HashSet<>();
        notifications.removeIf(n -> {
            boolean match = (type == 0 && rayId != null && rayId.equals(n.ray_id))
                    || (reflectionId != null && reflectionId.equals(n.reflection_id))
                    || (commentId != null && commentId.equals(n.comment_id))
                    || (type == 1 && userId != 0 && n.user_id == userId && (n.type == 8 || n.type == 9));
            if (match) {
                owners.add(n.toUserId);
            }
            return match;
        });
        for (int owner : owners) {
            push(owner, 33, strings("type", type, "user_id", userId, "ray_id", rayId == null ? "" : rayId,
                    "reflection_id", reflectionId == null ? "" : reflectionId, "comment_id", commentId == null ? "" : commentId));
        }
    }

    static Map<String, String> strings(Object... keyValues) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], String.valueOf(keyValues[i + 1]));
        }
        return m;
    }

    /** user_id, username, avatar of the user who caused a push. */
    Map<String, String> from(User user) {
        return strings("user_id", user.id, "username", user.username, "avatar", user.avatar);
    }

    Set<Integer> subscribers(String subscription) {
        Set<Integer> set = new HashSet<>();
        for (Device device : devices.values()) {
            if (device.subscriptions.contains(subscription)) {
                set.add(device.userId);
            }
        }
        return set;
    }

    List<Device> subscribedDevices(String subscription) {
        List<Device> list = new ArrayList<>();
        for (Device device : devices.values()) {
            if (device.subscriptions.contains(subscription)) {
                list.add(device);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- wallet

    void walletCredit(User user, long amount, String description) {
        user.balance += amount;
        JsonObject fields = new JsonObject();
        fields.addProperty("from", "reflective");
        fields.addProperty("to", user.account_name.isEmpty() ? user.username : user.account_name);
        fields.addProperty("amount", new com.melmero.amalgamj.Asset(amount, com.melmero.amalgamj.AssetSymbol.AML).toString());
        fields.addProperty("memo", description);
        JsonArray op = new JsonArray();
        op.add("transfer");
        op.add(fields);
        WalletOp walletOp = new WalletOp();
        walletOp.userId = user.id;
        long index = 0;
        for (WalletOp o : walletOps) {
            if (o.userId == user.id) {
                index = Math.max(index, o.index);
            }
        }
        walletOp.index = index + 1;
        walletOp.timestamp = now();
        walletOp.op = op;
        walletOp.description = description;
        walletOps.add(walletOp);
    }

    // ---------------------------------------------------------------- paging

    /** Page `page` (0-based) of `size` items; page -1 = all. */
    static <T> List<T> page(List<T> list, int page, int size) {
        if (page < 0) {
            return list;
        }
        int from = Math.min(list.size(), page * size);
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + size)));
    }
}
