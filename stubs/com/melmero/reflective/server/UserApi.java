// Local replacement of the app's REST server: accounts (sign-up/in with amalgamj keys), profiles, friends and privacy.
package com.melmero.reflective.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melmero.amalgamj.Signature;
import com.melmero.reflective.server.LocalServer.ApiError;
import com.melmero.reflective.server.LocalServer.Fn;
import com.melmero.reflective.server.LocalServer.Req;
import com.melmero.reflective.server.State.Device;
import com.melmero.reflective.server.State.Ray;
import com.melmero.reflective.server.State.Reflection;
import com.melmero.reflective.server.State.User;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import static com.melmero.reflective.server.State.map;
import static com.melmero.reflective.server.State.now;

class UserApi {
    private static final Pattern USERNAME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_.-]{2,15}$");
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final String GOOGLE_TOKEN = "stub-google:";
    private final State s;

    UserApi(State state) {
        s = state;
    }

    void register(Map<String, Fn> m) {
        m.put("sign-up", this::signUp);
        m.put("sign-in", this::signIn);
        m.put("sign-out", this::signOut);
        m.put("social-sign-in", this::socialSignIn);
        m.put("connect", this::connect);
        m.put("check-username", this::checkUsername);
        m.put("generate-account-name", r -> map("account_name", newAccountName()));
        m.put("add-account", this::addAccount);
        m.put("user-profile", r -> profile(r.user()));
        m.put("user-counters", r -> profile(r.user()));
        m.put("user-info", this::userInfo);
        m.put("user-location", this::userLocation);
        m.put("user-block-get", this::userBlockGet);
        m.put("user-block-set", this::userBlockSet);
        m.put("user-new-complaint", r -> map("ok", r.user().complainedUsers.add(s.userOr404(r.i("id")).id)));
        m.put("user-update", this::userUpdate);
        m.put("user-status-query", this::userStatusQuery);
        m.put("change-password", this::changePassword);
        m.put("change-email", this::changeEmail);
        m.put("change-username", this::changeUsername);
        m.put("resend-confirmation", r -> map("info", r.user().confirmed ? "Your e-mail address is already confirmed."
                : "A confirmation e-mail was sent to " + r.user.email + "."));
        m.put("reset-password", this::resetPassword);
        m.put("reset-password-check", r -> map("username", resetUser(r).username));
        m.put("reset-password-set", this::resetPasswordSet);
        m.put("user-request-data", this::requestData);
        m.put("user-request-delete-account", this::deleteAccount);
        m.put("user-search", this::userSearch);
        m.put("friend-request-add", this::friendRequestAdd);
        m.put("friend-request-delete", this::friendRequestDelete);
        m.put("friend-request-confirm", this::friendRequestConfirm);
        m.put("follower-add", this::followerAdd);
        m.put("follower-delete", r -> map("ok", r.user().following.remove(r.i("id"))));
        m.put("friend-update", this::friendUpdate);
        m.put("friend-delete", this::friendDelete);
        m.put("user-list", this::userList);
        m.put("privacy-location-get", this::privacyLocationGet);
        m.put("privacy-location-set", r -> map("privacy_location", r.user().privacyLocation = r.i("privacy_location")));
        m.put("privacy-location-edit", this::privacyLocationEdit);
        m.put("privacy-followers-set", r -> map("followers_enabled", r.user().followersEnabled = r.b("followers_enabled")));
        m.put("user-state-set", this::userStateSet);
        m.put("user-request-location", this::userRequestLocation);
        m.put("fcm-register", r -> registerToken(r, "Fcm[token]"));
        m.put("location-push-register", r -> registerToken(r, "LocationPush[token]"));
        m.put("push-kit-register", r -> registerToken(r, "PKPush[token]"));
        m.put("invite-query", this::inviteQuery);
    }

    // ---------------------------------------------------------------- sign-up / sign-in

    private String usernameError(String username, User self) {
        if (!USERNAME.matcher(username).matches()) {
            return "Username should be 3 to 16 letters, digits or - _ . and start with a letter.";
        }
        User other = s.findUser(username);
        if (other != null && other != self) {
            return "Username \"" + username + "\" has already been taken.";
        }
        return null;
    }

    private void checkEmail(String email, User self) {
        if (!EMAIL.matcher(email).matches()) {
            throw new ApiError(422, "E-mail is not a valid email address.");
        }
        User other = s.findUser(email);
        if (other != null && other != self) {
            throw new ApiError(422, "E-mail \"" + email + "\" has already been taken.");
        }
    }

    private Object signUp(Req r) {
        String username = r.s("username").trim();
        String error = usernameError(username, null);
        if (error != null) {
            throw new ApiError(422, error);
        }
        String email = r.s("email").trim();
        checkEmail(email, null);
        if (r.s("key_auth").isEmpty() || r.s("key_access").isEmpty()) {
            throw new ApiError(422, "Keys cannot be blank.");
        }
        User user = s.newUser(username, email);
        user.birthday = r.i("birthday");
        s.setKeys(user, username, r.s("key_auth"), r.s("key_access"));
        setAccount(user, r);
        s.walletCredit(user, State.WELCOME_REWARD, "Welcome reward");
        return map("auth_key", s.newToken(user));
    }

    private void setAccount(User user, Req r) {
        String account = r.s("account_name").trim();
        if (account.isEmpty()) {
            return;
        }
        for (User other : s.users.values()) {
            if (other != user && account.equals(other.account_name)) {
                throw new ApiError(422, "Account name \"" + account + "\" has already been taken.");
            }
        }
        user.account_name = account;
        for (String role : new String[]{"owner", "active", "posting", "memo"}) {
            user.chainKeys.put(role, r.s("key_" + role));
        }
        user.is_in_chain = true;
    }

    private String newAccountName() {
        while (true) {
            String name = "rfl" + (10000000 + s.random.nextInt(90000000));
            boolean taken = false;
            for (User user : s.users.values()) {
                taken |= name.equals(user.account_name);
            }
            if (!taken) {
                return name;
            }
        }
    }

    /**
     * The signature is of the login, made with the "auth" key derived from the name the stored keys came from.
     * When the login is another name (e-mail, or a changed username) the first call answers that name, and the
     * app signs again with it and sends keys derived from the login (AuthenticatorActivity.attemptSubmit).
     */
    private Object signIn(Req r) {
        String login = r.s("login").trim();
        User user = s.findUser(login);
        if (user == null || user.keyAuth == null) {
            throw new ApiError(422, "Incorrect username or password.");
        }
        boolean verified = Signature.verify(login, r.s("signature"), user.keyAuth);
        if (r.s("check_key").equals("0")) {
            if (!verified || r.s("key_auth").isEmpty()) {
                throw new ApiError(422, "Incorrect username or password.");
            }
            s.setKeys(user, login, r.s("key_auth"), r.s("key_access"));
            return map("auth_key", s.newToken(user), "username", "");
        }
        if (login.equals(user.keyName)) {
            if (!verified) {
                throw new ApiError(422, "Incorrect username or password.");
            }
            return map("auth_key", s.newToken(user), "username", "");
        }
        return map("auth_key", "", "username", user.keyName);
    }

    private Object signOut(Req r) {
        User me = r.user();
        s.tokens.remove(r.token);
        Device device = s.devices.remove(r.s("device_id"));
        if (device != null) {
            device.queue.clear();
        }
        return map("user_id", me.id);
    }

    private Object socialSignIn(Req r) {
        String token = r.s("auth-form[auth_token]");
        if (!token.startsWith(GOOGLE_TOKEN) || !EMAIL.matcher(token.substring(GOOGLE_TOKEN.length())).matches()) {
            throw new ApiError(422, "Unable to sign in with " + r.s("auth-form[id]") + ".");
        }
        String email = token.substring(GOOGLE_TOKEN.length());
        User user = s.findUser(email);
        if (user != null && user.email.equalsIgnoreCase(email)) {
            return map("auth_key", s.newToken(user), "connect_code", "");
        }
        String code = s.hex(16);
        s.connectCodes.put(code, email);
        return map("auth_key", "", "connect_code", code);
    }

    private Object connect(Req r) {
        String email = s.connectCodes.get(r.s("code"));
        if (email == null) {
            throw new ApiError(422, "The sign-in has expired, please try again.");
        }
        String username = r.s("username").trim();
        String error = usernameError(username, null);
        if (error != null) {
            throw new ApiError(422, error);
        }
        if (s.findUser(email) != null) {
            throw new ApiError(422, "E-mail \"" + email + "\" has already been taken.");
        }
        s.connectCodes.remove(r.s("code"));
        User user = s.newUser(username, email);
        user.birthday = r.i("birthday");
        user.no_password = true;
        s.walletCredit(user, State.WELCOME_REWARD, "Welcome reward");
        return map("auth_key", s.newToken(user));
    }

    private Object checkUsername(Req r) {
        String error = usernameError(r.s("username").trim(), r.user);
        return map("is_valid", error == null, "info", error == null ? "Username is available." : error);
    }

    private Object addAccount(Req r) {
        User me = r.user();
        if (r.s("account_name").trim().isEmpty()) {
            throw new ApiError(422, "Account name cannot be blank.");
        }
        setAccount(me, r);
        return map("account_name", me.account_name);
    }

    // ---------------------------------------------------------------- profile

    static int receivedRaysCount(State s, int userId) {
        int count = 0;
        for (Ray ray : s.rays.values()) {
            if (ray.to_user_id == userId && s.alive(ray)) {
                boolean reflected = false;
                for (Reflection f : s.rayReflections(ray.id)) {
                    reflected |= f.creator_id == userId;
                }
                count += reflected ? 0 : 1;
            }
        }
        return count;
    }

    private int requestsReceived(User me) {
        int count = 0;
        for (User user : s.users.values()) {
            count += !user.deleted && user.requestsSent.contains(me.id) ? 1 : 0;
        }
        return count;
    }

    private JsonObject profile(User me) {
        JsonObject o = LocalServer.GSON.toJsonTree(me).getAsJsonObject();
        o.addProperty("friend_request_received_count", requestsReceived(me));
        o.addProperty("received_rays_count", receivedRaysCount(s, me.id));
        o.addProperty("direct_notifications_count", s.unviewed(me.id, true));
        o.addProperty("non_direct_notifications_count", s.unviewed(me.id, false));
        return o;
    }

    static boolean canSeeLocation(State s, User owner, int viewerId) {
        return s.allowed(owner.id, viewerId, owner.privacyLocation, owner.locationPrivacy.keySet()) && !s.blocked(owner.id, viewerId);
    }

    static int onlineStatus(User user) {
        return user.onlineStatus == 1 && user.lastSeen > now() - 10 * 60 ? 1 : 0;
    }

    private Object userInfo(Req r) {
        User me = r.user();
        User u = s.userOr404(r.i("id"));
        boolean name = s.allowed(u.id, me.id, u.privacy_name, null);
        boolean address = s.allowed(u.id, me.id, u.privacy_address, null);
        boolean phone = s.allowed(u.id, me.id, u.privacy_phone, null);
        boolean birthday = s.allowed(u.id, me.id, u.privacy_birthday, null);
        int rays = 0;
        int spotlights = 0;
        int reflections = 0;
        int points = 0;
        for (Ray ray : s.rays.values()) {
            if (ray.creator_id == u.id && s.canSeeRay(ray, me.id)) {
                rays += ray.type == 0 ? 1 : 0;
                spotlights += ray.type != 0 ? 1 : 0;
            }
        }
        for (Reflection f : s.reflections.values()) {
            if (f.creator_id == u.id && f.rayId != null && s.canSeeReflection(f, me.id)) {
                reflections++;
                points += f.flashes.size();
            }
        }
        int followers = 0;
        for (User other : s.users.values()) {
            followers += !other.deleted && other.following.contains(u.id) ? 1 : 0;
        }
        return map("id", u.id, "username", u.username, "email", s.allowed(u.id, me.id, u.privacy_email, null) ? u.email : "",
                "avatar", s.allowed(u.id, me.id, u.privacy_avatar, null) ? u.avatar : "", "spotlights_count", spotlights,
                "first_name", name ? u.first_name : "", "middle_name", name ? u.middle_name : "", "last_name", name ? u.last_name : "",
                "address", address ? u.address : "", "city_place_id", address ? u.city_place_id : "",
                "country_code", s.allowed(u.id, me.id, u.privacy_country, null) ? u.country_code : "",
                "zip_code", address ? u.zip_code : "", "phone_prefix", phone ? u.phone_prefix : "", "phone", phone ? u.phone : "",
                "is_friend", me.friends.contains(u.id), "is_friend_request_sent", me.requestsSent.contains(u.id),
                "is_friend_request_received", u.requestsSent.contains(me.id), "gender", birthday ? u.gender : 0,
                "birthday", birthday ? u.birthday : 0, "about", s.allowed(u.id, me.id, u.privacy_about, null) ? u.about : "",
                "is_following", me.following.contains(u.id), "followers_enabled", u.followersEnabled,
                "show_location_enabled", canSeeLocation(s, u, me.id), "followers_count", followers, "rays_count", rays,
                "reflections_count", reflections, "points", (double) points, "complained", me.complainedUsers.contains(u.id));
    }

    private Object userLocation(Req r) {
        User u = s.userOr404(r.i("id"));
        if (u.lat == null || !canSeeLocation(s, u, r.user().id)) {
            return map("lat", null, "lng", null, "updated_at", 0);
        }
        return map("lat", u.lat, "lng", u.lng, "updated_at", u.locationAt);
    }

    private Object userBlockGet(Req r) {
        int id = s.userOr404(r.i("id")).id;
        boolean[] block = r.user().blocks.getOrDefault(id, new boolean[3]);
        return map("id", id, "block_my_rays", block[0], "block_user_rays", block[1], "block_follower", block[2]);
    }

    private Object userBlockSet(Req r) {
        User u = s.userOr404(r.i("id"));
        boolean[] block = {r.b("UserBlock[block_my_rays]"), r.b("UserBlock[block_user_rays]"), r.b("UserBlock[block_follower]")};
        r.user().blocks.put(u.id, block);
        if (block[2]) {
            u.following.remove(r.user.id);
        }
        return map();
    }

    private Object userUpdate(Req r) throws Exception {
        User me = r.user();
        me.avatar_type = r.has("User[avatar_type]") ? r.i("User[avatar_type]") : me.avatar_type;
        me.birthday = r.has("User[birthday]") ? r.i("User[birthday]") : me.birthday;
        r.assign(me, "UserProfile");
        if (r.b("update_avatar")) {
            Path upload = r.files.get("avatar_file");
            me.photo_avatar = upload == null ? "" : s.mediaUrl(s.storeMedia(upload, "avatar_" + me.id + "_" + s.hex(4),
                    r.p.get("avatar_file"), "jpg"));
        }
        me.avatar = me.avatar_type == 0 ? me.photo_avatar : "";
        if (r.has("privacy_list")) {
            JsonArray list = r.json("privacy_list");
            for (JsonElement element : list) {
                JsonObject o = element.getAsJsonObject();
                User user = s.users.get(o.has("user_id") ? o.get("user_id").getAsInt() : 0);
                o.addProperty("username", user == null ? "" : user.username);
            }
            me.privacy_list = list;
        }
        return profile(me);
    }

    private Object userStatusQuery(Req r) {
        r.user();
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id : RayApi.ids(r.s("ids"))) {
            User u = s.users.get(id);
            if (u != null && !u.deleted) {
                list.add(map("id", u.id, "online_status", onlineStatus(u), "last_seen_at", u.lastSeen));
            }
        }
        return map("list", list);
    }

    private Object changePassword(Req r) {
        User me = r.user();
        // The app signs with a key from the username; keys made from another name (e-mail, earlier username) cannot check it
        if (me.username.equals(me.keyName) && !Signature.verify(me.username, r.s("signature"), me.keyAuth)) {
            throw new ApiError(422, "Incorrect old password.");
        }
        if (r.s("key_auth").isEmpty() || r.s("key_access").isEmpty()) {
            throw new ApiError(422, "Keys cannot be blank.");
        }
        s.setKeys(me, me.username, r.s("key_auth"), r.s("key_access"));
        return map();
    }

    private Object changeEmail(Req r) {
        User me = r.user();
        String email = r.s("email").trim();
        checkEmail(email, me);
        me.email = email;
        return map("info", "Your e-mail address is now " + email + ".");
    }

    private Object changeUsername(Req r) {
        User me = r.user();
        String username = r.s("username").trim();
        String error = usernameError(username, me);
        if (error != null) {
            throw new ApiError(422, error);
        }
        me.username = username;
        return map();
    }

    private Object resetPassword(Req r) {
        String email = r.s("email").trim();
        User user = s.findUser(email);
        if (user == null || !user.email.equalsIgnoreCase(email)) {
            throw new ApiError(422, "There is no user with this e-mail address.");
        }
        String code = Integer.toString(100000 + s.random.nextInt(900000));
        s.resetCodes.put(email.toLowerCase(Locale.ROOT), code);
        System.out.println("reset code for " + email + ": " + code);
        return map();
    }

    private User resetUser(Req r) {
        String email = r.s("email").trim();
        String code = s.resetCodes.get(email.toLowerCase(Locale.ROOT));
        User user = s.findUser(email);
        if (code == null || user == null || !code.equals(r.s("code").trim())) {
            throw new ApiError(422, "The security code is wrong or has expired.");
        }
        return user;
    }

    private Object resetPasswordSet(Req r) {
        User user = resetUser(r);
        if (r.s("key_auth").isEmpty() || r.s("key_access").isEmpty()) {
            throw new ApiError(422, "Keys cannot be blank.");
        }
        s.resetCodes.remove(r.s("email").trim().toLowerCase(Locale.ROOT));
        s.setKeys(user, user.username, r.s("key_auth"), r.s("key_access"));
        return map("auth_key", s.newToken(user));
    }

    private Object requestData(Req r) throws Exception {
        User me = r.user();
        List<Object> rays = new ArrayList<>();
        List<Object> reflections = new ArrayList<>();
        for (Ray ray : s.rays.values()) {
            if (ray.creator_id == me.id) {
                rays.add(ray);
            }
        }
        for (Reflection f : s.reflections.values()) {
            if (f.creator_id == me.id) {
                reflections.add(f);
            }
        }
        String name = "data_" + me.id + "_" + s.hex(8) + ".json";
        Files.write(s.mediaDir.resolve(name), LocalServer.GSON.toJson(map("profile", me, "rays", rays, "reflections", reflections))
                .getBytes(StandardCharsets.UTF_8));
        return map("exists", true, "url", s.mediaUrl(name));
    }

    private Object deleteAccount(Req r) {
        User me = r.user();
        me.deleted = true;
        s.tokens.values().removeIf(id -> id == me.id);
        for (User other : s.users.values()) {
            other.friends.remove(me.id);
            other.following.remove(me.id);
            other.requestsSent.remove(me.id);
        }
        return map();
    }

    private Object userSearch(Req r) {
        User me = r.user();
        String search = r.s("search").toLowerCase(Locale.ROOT);
        Set<Integer> candidates = new HashSet<>(me.friends);
        Reflection f = s.reflections.get(r.s("id"));
        if (f != null && s.canSeeReflection(f, me.id)) {
            candidates.add(f.creator_id);
            for (State.Comment c : s.comments.values()) {
                if (f.id.equals(c.reflectionId)) {
                    candidates.add(c.creator_id);
                }
            }
        }
        candidates.remove(me.id);
        List<Map<String, Object>> list = new ArrayList<>();
        for (int id : candidates) {
            User u = s.users.get(id);
            if (u != null && !u.deleted && (u.username.toLowerCase(Locale.ROOT).startsWith(search)
                    || u.first_name.toLowerCase(Locale.ROOT).startsWith(search) || u.last_name.toLowerCase(Locale.ROOT).startsWith(search))) {
                list.add(map("id", u.id, "username", u.username, "first_name", u.first_name, "last_name", u.last_name, "avatar", u.avatar));
            }
        }
        list.sort((a, b) -> ((String) a.get("username")).compareToIgnoreCase((String) b.get("username")));
        return map("list", State.page(list, 0, State.LIST_PAGE));
    }

    // ---------------------------------------------------------------- friends and followers (pushes 8, 9, 33)

    private Object friendRequestAdd(Req r) {
        User me = r.user();
        User u = s.userOr404(r.i("id"));
        if (u.id == me.id || me.friends.contains(u.id)) {
            throw new ApiError(422, u.id == me.id ? "You cannot add yourself." : "You are already friends.");
        }
        if (u.requestsSent.remove(me.id)) {
            s.befriend(me.id, u.id);
            s.push(u.id, 9, s.from(me));
            return map();
        }
        if (me.requestsSent.add(u.id)) {
            Map<String, String> data = s.from(me);
            data.put("friend_request_received_count", Integer.toString(requestsReceived(u)));
            s.push(u.id, 8, data);
        }
        return map();
    }

    private Object friendRequestDelete(Req r) {
        User me = r.user();
        int from = r.i("id");
        int to = r.i("user_id");
        if (me.id != from && me.id != to) {
            throw new ApiError(403, "You are not allowed to delete this request.");
        }
        User sender = s.userOr404(from);
        if (sender.requestsSent.remove(to)) {
            s.itemDeleted(1, from, null, null, null);
        }
        return map();
    }

    private Object friendRequestConfirm(Req r) {
        User me = r.user();
        User u = s.userOr404(r.i("id"));
        if (!u.requestsSent.remove(me.id)) {
            throw new ApiError(404, "The friend request does not exist.");
        }
        s.befriend(me.id, u.id);
        s.push(u.id, 9, s.from(me));
        return map();
    }

    private Object followerAdd(Req r) {
        User me = r.user();
        User u = s.userOr404(r.i("id"));
        boolean[] block = u.blocks.get(me.id);
        if (!u.followersEnabled || (block != null && block[2])) {
            throw new ApiError(403, "This user cannot be followed.");
        }
        me.following.add(u.id);
        return map();
    }

    private Object friendUpdate(Req r) {
        User me = r.user();
        int id = r.i("id");
        if (!me.friends.contains(id)) {
            throw new ApiError(422, "Only friends can be added to this list.");
        }
        Set<Integer> set = "SELECT_FAMILY".equals(r.s("type")) || "FAMILY".equals(r.s("type")) ? me.family : me.close;
        if (r.b("is_checked")) {
            set.add(id);
        } else {
            set.remove(id);
        }
        return map();
    }

    private Object friendDelete(Req r) {
        User me = r.user();
        User u = s.userOr404(r.i("id"));
        for (User[] pair : new User[][]{{me, u}, {u, me}}) {
            pair[0].friends.remove(pair[1].id);
            pair[0].family.remove(pair[1].id);
            pair[0].close.remove(pair[1].id);
        }
        return map();
    }

    private Map<String, Object> lite(User u, User me, boolean checked) {
        return map("id", u.id, "avatar", u.avatar, "username", u.username, "country_code", u.country_code,
                "is_friend", me.friends.contains(u.id), "is_friend_request_sent", me.requestsSent.contains(u.id),
                "is_friend_request_received", u.requestsSent.contains(me.id), "show_location_enabled", canSeeLocation(s, u, me.id),
                "is_checked", checked);
    }

    private Object userList(Req r) {
        User me = r.user();
        String type = r.s("type");
        String search = r.s("search").trim().toLowerCase(Locale.ROOT);
        Reflection f = s.reflections.get(r.s("search"));
        List<User> users = new ArrayList<>();
        for (User u : s.users.values()) {
            boolean in;
            switch (type) {
                case "FRIENDS":
                case "SELECT_CLOSE_FRIENDS":
                case "SELECT_FAMILY":
                    in = me.friends.contains(u.id);
                    break;
                case "CLOSE_FRIENDS":
                    in = me.close.contains(u.id);
                    break;
                case "FAMILY":
                    in = me.family.contains(u.id);
                    break;
                case "FOLLOWERS":
                    in = u.following.contains(me.id);
                    break;
                case "SENT_REQUESTS":
                    in = me.requestsSent.contains(u.id);
                    break;
                case "RECEIVED_REQUESTS":
                    in = u.requestsSent.contains(me.id);
                    break;
                case "ADD_FRIENDS":
                    in = u.id != me.id && !me.friends.contains(u.id) && (search.isEmpty()
                            || u.username.toLowerCase(Locale.ROOT).contains(search) || u.email.equalsIgnoreCase(search));
                    break;
                case "ADD_FRIENDS_CONTACTS":
                    Device device = s.devices.get(r.s("device_id"));
                    in = device != null && device.contacts.contains(u.id) && !me.friends.contains(u.id);
                    break;
                case "FLASHES":
                    in = f != null && f.flashes.contains(u.id);
                    break;
                case "SHARES":
                    in = false;
                    for (int[] share : f == null ? new ArrayList<int[]>() : f.shares) {
                        in |= share[0] == u.id;
                    }
                    break;
                default:
                    throw new ApiError(400, "Unknown list type " + type + ".");
            }
            boolean filtered = type.equals("ADD_FRIENDS") || type.equals("FLASHES") || type.equals("SHARES") || search.isEmpty()
                    || u.username.toLowerCase(Locale.ROOT).contains(search);
            if (in && !u.deleted && filtered) {
                users.add(u);
            }
        }
        users.sort((a, b) -> a.username.compareToIgnoreCase(b.username));
        List<Map<String, Object>> list = new ArrayList<>();
        if (r.b("add_current") && r.i("page") <= 0) {
            list.add(lite(me, me, false));
        }
        for (User u : State.page(users, r.i("page"), State.LIST_PAGE)) {
            list.add(lite(u, me, type.endsWith("FAMILY") ? me.family.contains(u.id) : me.close.contains(u.id)));
        }
        return map("list", list);
    }

    // ---------------------------------------------------------------- location, presence, devices

    private Object privacyLocationGet(Req r) {
        User me = r.user();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map.Entry<Integer, Integer> entry : me.locationPrivacy.entrySet()) {
            User u = s.users.get(entry.getKey());
            list.add(map("user_id", entry.getKey(), "username", u == null ? "" : u.username, "privacy", entry.getValue(), "created_at", 0));
        }
        return map("privacy_location", me.privacyLocation, "privacy_list", list);
    }

    private Object privacyLocationEdit(Req r) {
        User me = r.user();
        int privacy = r.i("privacy");
        me.locationPrivacy.values().removeIf(p -> p == privacy);
        for (int id : RayApi.ids(r.s("user_ids"))) {
            me.locationPrivacy.put(id, privacy);
        }
        return map();
    }

    /** Location, activity and screen state of a device; online changes go to the users watching (msg_type 19). */
    private Object userStateSet(Req r) {
        User me = r.user();
        if (r.has("lat") && r.has("lng")) {
            me.lat = r.d("lat", 0);
            me.lng = r.d("lng", 0);
            me.speed = (float) r.d("speed", 0);
            me.bearing = (float) r.d("bearing", 0);
            me.locationAt = now();
            me.locationDevice = r.s("device_id");
        }
        if (r.has("activity")) {
            me.activity = r.i("activity");
        }
        int before = onlineStatus(me);
        if (r.has("status")) {
            me.onlineStatus = r.i("status") == 1 ? 1 : 0;
        }
        me.lastSeen = now();
        if (onlineStatus(me) != before) {
            for (State.Device device : s.subscribedDevices("5:" + me.id)) {
                s.pushToDevice(device.userId, device.id, 19, State.strings("user_id", me.id, "online_status", onlineStatus(me),
                        "last_seen_at", me.lastSeen));
            }
        }
        me.wantsRayNear = r.b("ray_near");
        if (me.wantsRayNear && me.lat != null) {
            for (Ray ray : s.rays.values()) {
                if (ray.type == 0 && ray.to_user_id == 0 && ray.creator_id != me.id && s.alive(ray) && s.canSeeRay(ray, me.id)
                        && State.distance(me.lat, me.lng, ray.lat, ray.lng) <= 500 && me.nearNotified.add(ray.id)) {
                    Map<String, String> data = s.from(s.users.get(ray.creator_id));
                    data.putAll(State.strings("ray_id", ray.id, "ray_type", ray.type, "ray_creator_id", ray.creator_id,
                            "lat", ray.lat, "lng", ray.lng));
                    s.push(me.id, 3, data);
                }
            }
        }
        return map();
    }

    private Object userRequestLocation(Req r) {
        User me = r.user();
        User u = s.userOr404(r.i("user_id"));
        if (!canSeeLocation(s, u, me.id)) {
            throw new ApiError(403, "This user does not share the location with you.");
        }
        s.pushToDevice(u.id, r.s("device_id"), 34, State.strings("user_id", me.id, "username", me.username));
        return map();
    }

    private Object registerToken(Req r, String key) {
        r.user();
        Device device = s.devices.get(r.s("device_id"));
        if (device != null) {
            device.pushTokens.put(key, r.s(key));
        }
        return map();
    }

    /** Contacts come as hashes of phones and e-mails; matched against the users' with the common digests. */
    private Object inviteQuery(Req r) throws Exception {
        User me = r.user();
        Device device = s.devices.get(r.s("device_id"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement element : r.json("contact_list")) {
            JsonObject contact = element.getAsJsonObject();
            Set<String> hashes = new HashSet<>();
            for (String key : new String[]{"phones", "emails"}) {
                if (contact.has(key)) {
                    for (JsonElement hash : contact.getAsJsonArray(key)) {
                        hashes.add(hash.getAsString().toLowerCase(Locale.ROOT));
                    }
                }
            }
            for (User u : s.users.values()) {
                if (u.id == me.id || u.deleted) {
                    continue;
                }
                boolean match = false;
                for (String value : new String[]{u.email.trim().toLowerCase(Locale.ROOT), u.phone_prefix + u.phone, u.phone}) {
                    for (String algorithm : new String[]{"MD5", "SHA-1", "SHA-256"}) {
                        match |= !value.isEmpty() && hashes.contains(digest(algorithm, value));
                    }
                }
                if (match) {
                    if (device != null) {
                        device.contacts.add(u.id);
                    }
                    list.add(map("id", contact.get("id").getAsLong(), "name", u.username, "phones", new ArrayList<>(),
                            "emails", new ArrayList<>(), "avatar", u.avatar, "sent", me.requestsSent.contains(u.id)));
                    break;
                }
            }
        }
        return map("list", list);
    }

    private static String digest(String algorithm, String value) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(value.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
