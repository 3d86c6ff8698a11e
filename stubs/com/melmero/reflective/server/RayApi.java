// Local replacement of the app's REST server: rays, reflections (two-step media upload), comments and voice notes.
package com.melmero.reflective.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melmero.reflective.server.LocalServer.ApiError;
import com.melmero.reflective.server.LocalServer.Fn;
import com.melmero.reflective.server.LocalServer.Req;
import com.melmero.reflective.server.State.Comment;
import com.melmero.reflective.server.State.Ray;
import com.melmero.reflective.server.State.Reflection;
import com.melmero.reflective.server.State.User;
import com.melmero.reflective.server.State.VoiceNote;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.melmero.reflective.server.State.map;
import static com.melmero.reflective.server.State.now;
import static com.melmero.reflective.server.State.strings;

class RayApi {
    private static final Pattern TAG = Pattern.compile("@\\[1:(\\d+):[^\\]]*\\]");
    private final State s;

    RayApi(State state) {
        s = state;
    }

    void register(Map<String, Fn> m) {
        m.put("ray-create", this::rayCreate);
        m.put("ray-edit", this::rayEdit);
        m.put("ray-arrange", this::rayArrange);
        m.put("ray-reflect", this::rayReflect);
        m.put("ray-new-complaint", r -> complain(s.rayOr404(r.s("id"), r.user().id).complainedBy, r));
        m.put("ray-delete", this::rayDelete);
        m.put("ray-share", this::rayShare);
        m.put("ray-edit-privacy", this::rayEditPrivacy);
        m.put("ray-get", r -> rayFull(s.rayOr404(r.s("id"), r.user().id), r.user.id));
        m.put("ray-query", this::rayQuery);
        m.put("ray-check", this::rayCheck);
        m.put("ray-gallery", this::rayGallery);
        m.put("ray-news", this::rayNews);
        m.put("ray-list", this::rayList);
        m.put("ray-search", this::raySearch);
        m.put("reflection-get", this::reflectionGet);
        m.put("reflection-get-media", r -> reflectionJson(s.reflectionOr404(r.s("id"), r.user().id), r.user.id));
        m.put("reflection-edit", this::reflectionEdit);
        m.put("reflection-new-complaint", r -> complain(s.reflectionOr404(r.s("id"), r.user().id).complainedBy, r));
        m.put("reflection-delete", this::reflectionDelete);
        m.put("reflection-flash", this::reflectionFlash);
        m.put("reflection-view", this::reflectionView);
        m.put("reflection-favorite", this::reflectionFavorite);
        m.put("reflection-share", this::reflectionShare);
        m.put("reflection-attach-voice-note", this::attachVoiceNote);
        m.put("comment-create", this::commentCreate);
        m.put("comment-edit", this::commentEdit);
        m.put("comment-delete", this::commentDelete);
        m.put("comment-list", this::commentList);
        m.put("comment-typing", this::commentTyping);
        m.put("voice-note-list", this::voiceNoteList);
        m.put("voice-note-delete", this::voiceNoteDelete);
    }

    // ---------------------------------------------------------------- JSON views (viewer-dependent fields added)

    JsonObject rayJson(Ray ray, int viewer) {
        JsonObject o = LocalServer.GSON.toJsonTree(ray).getAsJsonObject();
        User creator = s.users.get(ray.creator_id);
        boolean own = ray.creator_id == viewer;
        put(o, "creator_username", creator == null || (ray.hide_username && !own) ? "" : creator.username);
        put(o, "creator_avatar", creator == null || (ray.hide_avatar && !own) ? "" : creator.avatar);
        put(o, "complained", ray.complainedBy.contains(viewer));
        put(o, "creator_is_friend", s.isFriend(viewer, ray.creator_id));
        if (!own) {
            o.add("privacy_list", new JsonArray());
        }
        return o;
    }

    JsonObject rayFull(Ray ray, int viewer) {
        JsonObject o = rayJson(ray, viewer);
        JsonArray list = new JsonArray();
        for (Reflection f : visibleReflections(ray, viewer)) {
            JsonObject item = new JsonObject();
            item.addProperty("reflection_id", f.id);
            item.addProperty("lat", f.lat);
            item.addProperty("lng", f.lng);
            item.addProperty("created_at", f.created_at);
            item.addProperty("sort_order", f.sortOrder);
            list.add(item);
        }
        o.add("reflections_list", list);
        return o;
    }

    JsonObject reflectionJson(Reflection f, int viewer) {
        JsonObject o = LocalServer.GSON.toJsonTree(f).getAsJsonObject();
        User creator = s.users.get(f.creator_id);
        boolean own = f.creator_id == viewer;
        put(o, "creator_username", creator == null || (f.hide_username && !own) ? "" : creator.username);
        put(o, "creator_avatar", creator == null || (f.hide_avatar && !own) ? "" : creator.avatar);
        put(o, "complained", f.complainedBy.contains(viewer));
        List<Comment> comments = commentsOf(f.id);
        put(o, "comment_count", comments.size());
        put(o, "creator_is_friend", s.isFriend(viewer, f.creator_id));
        put(o, "flash_count", f.flashes.size());
        put(o, "is_flashed", f.flashes.contains(viewer));
        put(o, "view_count", f.views.size());
        put(o, "is_favorite", f.favorites.contains(viewer));
        put(o, "share_count", f.shares.size());
        o.add("shares_list", sharesList(f.shares, viewer));
        JsonArray latest = new JsonArray();
        for (Comment c : comments.subList(0, Math.min(3, comments.size()))) {
            User author = s.users.get(c.creator_id);
            JsonObject item = new JsonObject();
            item.addProperty("creator_id", c.creator_id);
            item.addProperty("creator_username", author == null ? "" : author.username);
            item.addProperty("info", c.info);
            latest.add(item);
        }
        o.add("comments", latest);
        return o;
    }

    private JsonArray sharesList(List<int[]> shares, int viewer) {
        JsonArray list = new JsonArray();
        for (int[] share : shares) {
            if (share[1] == viewer || share[0] == viewer) {
                User from = s.users.get(share[0]);
                JsonObject item = new JsonObject();
                item.addProperty("username", from == null ? "" : from.username);
                item.addProperty("user_id", share[0]);
                item.addProperty("created_at", share[2]);
                list.add(item);
            }
        }
        return list;
    }

    /** A reflection with its place in the ray, the way the client numbers it (CacheClient.putReflectionIndex). */
    private JsonObject indexed(Reflection f, Ray ray, int viewer) {
        JsonObject o = reflectionJson(f, viewer);
        o.addProperty("sort_order", f.sortOrder);
        if (ray != null) {
            List<Reflection> list = visibleReflections(ray, viewer);
            int i = list.indexOf(f);
            o.addProperty("number_index", i < 0 ? 0 : ray.ascending ? i + 1 : list.size() - i);
            o.addProperty("number_total", list.size());
        }
        return o;
    }

    private JsonObject newsItem(Reflection f, int viewer) {
        Ray ray = s.rays.get(f.rayId);
        JsonObject reflection = indexed(f, ray, viewer);
        JsonObject o = new JsonObject();
        o.add("ray", rayFull(ray, viewer));
        o.add("reflection", reflection);
        o.add("number_index", reflection.get("number_index"));
        o.add("number_total", reflection.get("number_total"));
        return o;
    }

    static void put(JsonObject o, String key, Object value) {
        o.add(key, LocalServer.GSON.toJsonTree(value));
    }

    private List<Reflection> visibleReflections(Ray ray, int viewer) {
        List<Reflection> list = s.rayReflections(ray.id);
        list.removeIf(f -> f.creator_id != viewer && (!published(f) || s.blocked(f.creator_id, viewer)));
        return list;
    }

    /** Media uploaded (or a text reflection). */
    private static boolean published(Reflection f) {
        return f.media_type == 4 || !f.reflection.isEmpty();
    }

    private List<Comment> commentsOf(String reflectionId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : s.comments.values()) {
            if (reflectionId.equals(c.reflectionId)) {
                list.add(c);
            }
        }
        list.sort((a, b) -> b.created_at != a.created_at ? Integer.compare(b.created_at, a.created_at) : b.id.compareTo(a.id));
        return list;
    }

    private static Object complain(Set<Integer> complainedBy, Req r) {
        complainedBy.add(r.user.id);
        return map();
    }

    // ---------------------------------------------------------------- rays

    /** Reads the Ray[...] form (RESTClient.loadRay) into a new or existing ray. */
    private void loadRay(Ray ray, Req r) {
        r.assign(ray, "Ray");
        ray.privacy_list = privacyList(ray.privacy_list);
        for (JsonElement element : ray.attribute_list) {
            JsonObject attribute = element.getAsJsonObject();
            if (!attribute.has("id") || attribute.get("id").isJsonNull() || attribute.get("id").getAsString().isEmpty()) {
                attribute.addProperty("id", s.hex(16));
            }
        }
    }

    private JsonArray privacyList(JsonArray list) {
        for (JsonElement element : list) {
            JsonObject o = element.getAsJsonObject();
            User user = s.users.get(o.has("user_id") ? o.get("user_id").getAsInt() : 0);
            o.addProperty("username", user == null ? "" : user.username);
            if (!o.has("created_at") || o.get("created_at").getAsInt() == 0) {
                o.addProperty("created_at", now());
            }
        }
        return list;
    }

    private Ray newRay(Req r, String id, int type) {
        if (id.isEmpty()) {
            throw new ApiError(422, "Ray id cannot be blank.");
        }
        Ray ray = new Ray();
        ray.id = id;
        ray.type = type;
        ray.creator_id = r.user().id;
        ray.created_at = now();
        loadRay(ray, r);
        if (ray.to_user_id != 0) {
            s.userOr404(ray.to_user_id);
        }
        s.rays.put(id, ray);
        return ray;
    }

    private Object rayCreate(Req r) {
        User me = r.user();
        String id = r.s("Ray[id]");
        Ray ray = s.rays.get(id);
        if (ray == null) {
            ray = newRay(r, id, r.has("Ray[business_type_id]") ? 2 : 0);
            ray.announced = true;
            announceRay(ray, me, null);
        }
        return map("id", ray.id);
    }

    /** Pushes for a new ray: to its receiver (2), to friends (1) and followers (6) who may see it. */
    private void announceRay(Ray ray, User me, Reflection first) {
        Map<String, String> data = s.from(me);
        data.put("ray_id", ray.id);
        data.put("ray_type", Integer.toString(ray.type));
        data.put("ray_creator_id", Integer.toString(ray.creator_id));
        if (ray.lat != 0 || ray.lng != 0) {
            data.put("lat", Double.toString(ray.lat));
            data.put("lng", Double.toString(ray.lng));
        }
        if (first != null) {
            addReflectionFields(data, first, ray);
        }
        if (ray.to_user_id != 0) {
            data.put("received_rays_count", Integer.toString(UserApi.receivedRaysCount(s, ray.to_user_id)));
            s.push(ray.to_user_id, 2, data);
            return;
        }
        for (User user : s.users.values()) {
            if (user.id != me.id && s.canSeeRay(ray, user.id)) {
                if (me.friends.contains(user.id)) {
                    s.push(user.id, 1, data);
                } else if (user.following.contains(me.id)) {
                    s.push(user.id, 6, data);
                }
            }
        }
    }

    private void addReflectionFields(Map<String, String> data, Reflection f, Ray ray) {
        data.put("reflection_id", f.id);
        data.put("reflection", f.reflection);
        data.put("media_type_ex", Integer.toString(f.media_type));
        data.put("style_id", Integer.toString(f.style_id));
        data.put("info", f.description);
        if (!f.groupId.isEmpty()) {
            data.put("group_id", f.groupId);
        }
        if (ray != null) {
            data.put("ray_id", ray.id);
            data.put("ray_type", Integer.toString(ray.type));
            data.put("ray_creator_id", Integer.toString(ray.creator_id));
            data.put("ray_ascending", ray.ascending ? "1" : "0");
        }
        if (f.located) {
            data.put("lat", Double.toString(f.lat));
            data.put("lng", Double.toString(f.lng));
        }
    }

    private Ray ownRay(Req r) {
        Ray ray = s.rayOr404(r.s("id"), r.user().id);
        if (ray.creator_id != r.user.id) {
            throw new ApiError(403, "You are not allowed to change this ray.");
        }
        return ray;
    }

    private Object rayEdit(Req r) {
        Ray ray = s.rayOr404(r.s("id"), r.user().id);
        if (ray.creator_id == r.user.id) {
            loadRay(ray, r);
        } else if (ray.to_user_id == r.user.id && r.has("Ray[privacy_ex]")) {
            ray.privacy_ex = r.i("Ray[privacy_ex]");
        } else {
            throw new ApiError(403, "You are not allowed to change this ray.");
        }
        return map();
    }

    private Object rayArrange(Req r) {
        Ray ray = ownRay(r);
        ray.ascending = r.b("ascending");
        int order = 1;
        for (String id : r.s("reflection_ids").split(",")) {
            Reflection f = s.reflections.get(id.trim());
            if (f != null && ray.id.equals(f.rayId)) {
                f.sortOrder = order++;
            }
        }
        return map();
    }

    private Object rayDelete(Req r) {
        Ray ray = ownRay(r);
        for (Reflection f : s.rayReflections(ray.id)) {
            deleteReflection(f);
        }
        s.voiceNotes.values().removeIf(vn -> ray.id.equals(vn.rayId));
        s.rays.remove(ray.id);
        s.itemDeleted(0, 0, ray.id, null, null);
        return map();
    }

    private Object rayShare(Req r) {
        User me = r.user();
        Ray ray = s.rayOr404(r.s("id"), me.id);
        if (ray.no_share && ray.creator_id != me.id) {
            throw new ApiError(403, "The ray cannot be shared.");
        }
        List<Integer> noPrivacy = new ArrayList<>();
        for (int to : ids(r.s("to_user_ids"))) {
            if (!s.users.containsKey(to) || !s.canSeeRay(ray, to)) {
                noPrivacy.add(to);
                continue;
            }
            ray.shares.add(new int[]{me.id, to, now()});
            Map<String, String> data = s.from(me);
            data.put("ray_id", ray.id);
            data.put("ray_type", Integer.toString(ray.type));
            data.put("ray_creator_id", Integer.toString(ray.creator_id));
            if (ray.lat != 0 || ray.lng != 0) {
                data.put("lat", Double.toString(ray.lat));
                data.put("lng", Double.toString(ray.lng));
            }
            s.push(to, 14, data);
        }
        return map("no_privacy_list", noPrivacy);
    }

    private Object rayEditPrivacy(Req r) {
        Ray ray = s.rayOr404(r.s("id"), r.user().id);
        int type = r.i("type");
        if (ray.creator_id != r.user.id && !(type == 1 && ray.to_user_id == r.user.id)) {
            throw new ApiError(403, "You are not allowed to change this ray.");
        }
        int privacy = r.i("privacy");
        if (type == 0) {
            ray.privacy = privacy;
        } else {
            ray.privacy_ex = privacy;
        }
        JsonArray list = new JsonArray();
        for (JsonElement element : ray.privacy_list) {
            JsonObject o = element.getAsJsonObject();
            if (o.has("type") && o.get("type").getAsInt() != type) {
                list.add(o);
            }
        }
        for (int userId : ids(r.s("user_ids"))) {
            JsonObject o = new JsonObject();
            o.addProperty("type", type);
            o.addProperty("privacy", privacy);
            o.addProperty("user_id", userId);
            list.add(o);
        }
        ray.privacy_list = privacyList(list);
        return map();
    }

    static List<Integer> ids(String text) {
        List<Integer> list = new ArrayList<>();
        for (String part : text.split(",")) {
            int id = State.parseInt(part);
            if (id != 0) {
                list.add(id);
            }
        }
        return list;
    }

    static List<String> stringIds(String text) {
        List<String> list = new ArrayList<>();
        for (String part : text.split(",")) {
            if (!part.trim().isEmpty()) {
                list.add(part.trim());
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- map

    private static class Bounds {
        final double swLat, swLng, neLat, neLng;

        Bounds(Req r) {
            swLat = r.d("southwest_lat", -90);
            swLng = r.d("southwest_lng", -180);
            neLat = r.d("northeast_lat", 90);
            neLng = r.d("northeast_lng", 180);
        }

        boolean contains(double lat, double lng) {
            boolean inLng = swLng <= neLng ? lng >= swLng && lng <= neLng : lng >= swLng || lng <= neLng;
            return lat >= swLat && lat <= neLat && inLng;
        }
    }

    /** The map's privacy filter (5 all, 0 mine, 1 family, 2 friends, 3 non-friends, 4 close friends, 6 these friends). */
    private boolean creatorMatches(User me, int creatorId, int privacy, List<Integer> custom) {
        switch (privacy) {
            case 0:
                return creatorId == me.id;
            case 1:
                return me.family.contains(creatorId);
            case 2:
                return me.friends.contains(creatorId);
            case 3:
                return creatorId != me.id && !me.friends.contains(creatorId);
            case 4:
                return me.close.contains(creatorId);
            case 6:
                return me.friends.contains(creatorId) && custom.contains(creatorId);
            default:
                return true;
        }
    }

    private Map<String, Object> mapRay(Ray ray, Reflection f, User me) {
        int createdAt = f == null ? ray.created_at : f.created_at;
        boolean reflected = f != null || ray.type == 2;
        if (!reflected) {
            for (Reflection x : s.rayReflections(ray.id)) {
                reflected |= x.creator_id == me.id;
            }
        }
        return map("ray_id", ray.id, "reflection_id", f == null ? "" : f.id, "type", ray.type, "creator_id", ray.creator_id,
                "to_user_id", ray.to_user_id, "business_type_id", ray.business_type_id, "no_reflect", ray.no_reflect,
                "from_lat", ray.from_lat, "from_lng", ray.from_lng, "lat", f == null ? ray.lat : f.lat, "lng", f == null ? ray.lng : f.lng,
                "is_new", createdAt > now() - 60, "is_friend", me.friends.contains(ray.creator_id),
                "is_close", me.close.contains(ray.creator_id), "is_family", me.family.contains(ray.creator_id),
                "reflected", reflected, "created_at", createdAt, "privacy", ray.privacy);
    }

    /** Map rows of a ray: the ray itself (rays to reflect, business spotlights) or its reflections placed on the map. */
    private List<Map<String, Object>> mapRows(Ray ray, User me) {
        List<Map<String, Object>> rows = new ArrayList<>();
        if (!ray.place_on_map) {
            return rows;
        }
        if ((ray.type == 0 && ray.to_user_id == 0) || ray.type == 2) {
            rows.add(mapRay(ray, null, me));
        } else {
            for (Reflection f : visibleReflections(ray, me.id)) {
                if (f.located && published(f)) {
                    rows.add(mapRay(ray, f, me));
                }
            }
        }
        return rows;
    }

    private Object rayQuery(Req r) {
        User me = r.user();
        Bounds bounds = new Bounds(r);
        int privacy = r.has("privacy") ? r.i("privacy") : 5;
        List<Integer> custom = ids(r.s("user_ids"));
        int minTime = r.i("time_frame") > 0 ? now() - r.i("time_frame") * 3600 : 0;
        List<Map<String, Object>> list = new ArrayList<>();
        List<Map<String, Object>> heatmap = new ArrayList<>();
        for (Ray ray : s.rays.values()) {
            if (!s.alive(ray) || !s.canSeeRay(ray, me.id) || !creatorMatches(me, ray.creator_id, privacy, custom)) {
                continue;
            }
            for (Map<String, Object> row : mapRows(ray, me)) {
                if ((int) row.get("created_at") >= minTime && bounds.contains((double) row.get("lat"), (double) row.get("lng"))) {
                    list.add(row);
                }
            }
            for (Reflection f : visibleReflections(ray, me.id)) {
                if (f.located && bounds.contains(f.lat, f.lng) && f.created_at >= minTime) {
                    heatmap.add(map("lat", f.lat, "lng", f.lng, "intensity", 1.0 + f.flashes.size()));
                }
            }
        }
        list.sort((a, b) -> Integer.compare((int) b.get("created_at"), (int) a.get("created_at")));
        List<Map<String, Object>> users = new ArrayList<>();
        for (User user : s.users.values()) {
            if (user.id != me.id && !user.deleted && user.lat != null && bounds.contains(user.lat, user.lng)
                    && UserApi.canSeeLocation(s, user, me.id) && creatorMatches(me, user.id, privacy, custom)) {
                users.add(map("lat", user.lat, "lng", user.lng, "username", user.username, "avatar", user.avatar,
                        "user_id", user.id, "updated_at", user.locationAt, "online_status", UserApi.onlineStatus(user),
                        "is_friend", me.friends.contains(user.id), "is_family", me.family.contains(user.id),
                        "is_close", me.close.contains(user.id), "activity", user.activity,
                        "is_location_stale", user.locationAt < now() - 15 * 60, "device_id", user.locationDevice,
                        "speed", user.speed, "bearing", user.bearing));
            }
        }
        return map("list", list, "user_list", users, "heatmap", heatmap, "time", now());
    }

    private Object rayCheck(Req r) {
        User me = r.user();
        List<Map<String, Object>> list = new ArrayList<>();
        for (String id : stringIds(r.s("ray_ids"))) {
            Ray ray = s.rays.get(id);
            if (ray != null && s.alive(ray) && s.canSeeRay(ray, me.id) && ray.place_on_map) {
                list.add(mapRay(ray, null, me));
            }
        }
        for (String id : stringIds(r.s("reflection_ids"))) {
            Reflection f = s.reflections.get(id);
            Ray ray = f == null || f.rayId == null ? null : s.rays.get(f.rayId);
            if (ray != null && s.alive(ray) && s.canSeeRay(ray, me.id)) {
                list.add(mapRay(ray, f, me));
            }
        }
        return map("list", list);
    }

    // ---------------------------------------------------------------- lists

    private Map<String, Object> galleryItem(Ray ray, Reflection f) {
        return map("ray_id", ray.id, "reflection_id", f == null ? "" : f.id, "reflection", f == null ? "" : f.reflection,
                "created_at", f == null ? ray.created_at : f.created_at, "media_type", f == null ? 0 : f.media_type,
                "style_id", f == null ? 0 : f.style_id, "sort_order", f == null ? 0 : f.sortOrder);
    }

    private Object rayGallery(Req r) {
        User me = r.user();
        int type = r.i("type");
        String search = r.s("search").toLowerCase(Locale.ROOT);
        int byUser = r.i("by_user_id") != 0 ? r.i("by_user_id") : me.id;
        List<Map<String, Object>> list = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (String rayId : stringIds(r.s("ids"))) {
            Ray ray = s.rays.get(rayId);
            if (ray == null || !s.canSeeRay(ray, me.id)) {
                continue;
            }
            List<Reflection> reflections = visibleReflections(ray, me.id);
            if (r.b("ascending") && type != -1) {
                java.util.Collections.reverse(reflections);
            }
            boolean any = false;
            for (Reflection f : reflections) {
                if ((type == 1 && f.creator_id != byUser) || (type == 7 && !f.groupId.equals(r.s("search")))
                        || (type == 6 && !search.isEmpty() && !matches(f, search, r.b("in_reflections"), r.b("in_comments")))) {
                    continue;
                }
                any = true;
                if (seen.add(ray.id + f.id)) {
                    list.add(galleryItem(ray, f));
                }
            }
            if (!any && type != 7 && seen.add(ray.id)) {
                list.add(galleryItem(ray, null));
            }
        }
        for (String id : stringIds(r.s("reflection_ids"))) {
            Reflection f = s.reflections.get(id);
            Ray ray = f == null || f.rayId == null ? null : s.rays.get(f.rayId);
            if (ray != null && s.canSeeRay(ray, me.id) && seen.add(ray.id + f.id)) {
                list.add(galleryItem(ray, f));
            }
        }
        if (type == -1) {
            list.sort((a, b) -> Integer.compare((int) b.get("created_at"), (int) a.get("created_at")));
        }
        return map("list", State.page(list, r.i("page"), State.LIST_PAGE));
    }

    private boolean matches(Reflection f, String search, boolean inReflections, boolean inComments) {
        if (inReflections && f.description.toLowerCase(Locale.ROOT).contains(search)) {
            return true;
        }
        if (inComments) {
            for (Comment c : commentsOf(f.id)) {
                if (c.info.toLowerCase(Locale.ROOT).contains(search)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean rayMatches(Ray ray, String search, boolean inRays, boolean inReflections, boolean inComments, int viewer) {
        if (search.isEmpty() || (inRays && ray.description.toLowerCase(Locale.ROOT).contains(search))) {
            return true;
        }
        for (Reflection f : visibleReflections(ray, viewer)) {
            if (matches(f, search, inReflections, inComments)) {
                return true;
            }
        }
        return false;
    }

    private Object rayNews(Req r) {
        User me = r.user();
        int type = r.i("type");
        int outType = r.i("out_type");
        String search = r.s("search").toLowerCase(Locale.ROOT);
        if (type == 5 || outType == 2) {
            Ray ray = s.rayOr404(r.s("ray_id"), me.id);
            List<Reflection> reflections = visibleReflections(ray, me.id);
            if (outType == 2 && r.b("ascending")) {
                java.util.Collections.reverse(reflections);
            }
            JsonArray list = new JsonArray();
            for (Reflection f : type == 5 ? reflections : State.page(reflections, r.i("page"), State.LIST_PAGE)) {
                list.add(indexed(f, ray, me.id));
            }
            return map("list", list);
        }
        if (type == 6) {
            JsonArray list = new JsonArray();
            for (String id : stringIds(r.s("ids"))) {
                Reflection f = s.reflections.get(id);
                if (f != null && f.rayId != null && s.canSeeReflection(f, me.id) && published(f)) {
                    list.add(newsItem(f, me.id));
                }
            }
            return map("list", list);
        }
        Bounds bounds = new Bounds(r);
        List<Reflection> feed = new ArrayList<>();
        for (Reflection f : s.reflections.values()) {
            Ray ray = f.rayId == null ? null : s.rays.get(f.rayId);
            if (ray == null || !published(f) || !s.alive(ray) || !s.canSeeRay(ray, me.id) || s.blocked(f.creator_id, me.id)
                    || (type == 3 && !me.friends.contains(f.creator_id))
                    || ((type == 4 || r.has("southwest_lat")) && !(f.located && bounds.contains(f.lat, f.lng)))
                    || (type == 8 && !search.isEmpty() && !f.description.toLowerCase(Locale.ROOT).contains(search)
                    && !f.remark.toLowerCase(Locale.ROOT).contains(search) && !ray.description.toLowerCase(Locale.ROOT).contains(search))) {
                continue;
            }
            feed.add(f);
        }
        Comparator<Reflection> newest = (a, b) -> a.created_at != b.created_at ? Integer.compare(b.created_at, a.created_at) : b.id.compareTo(a.id);
        if (type == 1) {
            feed.sort(Comparator.<Reflection>comparingInt(f -> -f.views.size()).thenComparing(newest));
        } else if (type == 2) {
            feed.sort(Comparator.<Reflection>comparingInt(f -> -f.flashes.size()).thenComparing(newest));
        } else {
            feed.sort(newest);
        }
        JsonArray list = new JsonArray();
        if (outType == 1) {
            Set<String> rayIds = new LinkedHashSet<>();
            for (Reflection f : feed) {
                rayIds.add(f.rayId);
            }
            for (String rayId : State.page(new ArrayList<>(rayIds), r.i("page"), State.LIST_PAGE)) {
                list.add(rayFull(s.rays.get(rayId), me.id));
            }
        } else {
            for (Reflection f : State.page(feed, r.i("page"), State.GRID_PAGE)) {
                list.add(newsItem(f, me.id));
            }
        }
        return map("list", list);
    }

    private Object rayList(Req r) {
        User me = r.user();
        String listType = r.s("type");
        int byUser = r.i("by_user_id") != 0 ? r.i("by_user_id") : me.id;
        String search = r.s("search").toLowerCase(Locale.ROOT);
        boolean toReflect = listType.equals("RAYS_TO_REFLECT") || listType.equals("SELECT_TO_PUBLISH");
        List<double[]> points = new ArrayList<>();
        for (JsonElement element : r.json("lat_lng_list")) {
            JsonObject o = element.getAsJsonObject();
            points.add(new double[]{o.get("latitude").getAsDouble(), o.get("longitude").getAsDouble()});
        }
        Bounds bounds = r.has("southwest_lat") ? new Bounds(r) : null;
        List<Map<String, Object>> list = new ArrayList<>();
        for (Ray ray : s.rays.values()) {
            if (!s.canSeeRay(ray, me.id)) {
                continue;
            }
            Reflection lastOfUser = null;
            boolean favorite = false;
            boolean shared = false;
            for (int[] share : ray.shares) {
                shared |= share[1] == me.id;
            }
            for (Reflection f : visibleReflections(ray, me.id)) {
                if (f.creator_id == byUser && (lastOfUser == null || f.created_at > lastOfUser.created_at)) {
                    lastOfUser = f;
                }
                favorite |= f.favorites.contains(me.id);
                for (int[] share : f.shares) {
                    shared |= share[1] == me.id;
                }
            }
            int itemType = -1;
            switch (listType) {
                case "MY_HISTORY":
                case "RECENT_POSTS":
                    if (ray.creator_id == byUser && ray.type == 0 && r.b("rays")) {
                        itemType = 0;
                    } else if (ray.creator_id == byUser && ray.type != 0 && r.b("spotlights")) {
                        itemType = 2;
                    } else if (ray.to_user_id == byUser && r.b("received_rays")) {
                        itemType = 3;
                    } else if (ray.creator_id != byUser && lastOfUser != null && r.b("reflections")) {
                        itemType = 1;
                    }
                    break;
                case "RECEIVED_RAYS":
                    itemType = ray.to_user_id == me.id ? 3 : -1;
                    break;
                case "FAVORITES":
                    itemType = favorite ? 1 : -1;
                    break;
                case "SHARES":
                    itemType = shared ? (ray.type == 0 ? 0 : 2) : -1;
                    break;
                case "SEARCH":
                    itemType = !search.isEmpty() && rayMatches(ray, search, r.b("in_rays"), r.b("in_reflections"), r.b("in_comments"), me.id)
                            ? (ray.type == 0 ? 0 : 2) : -1;
                    break;
                default:
                    if (toReflect && s.alive(ray)) {
                        boolean reflected = lastOfUser != null && byUser == me.id;
                        boolean skipReflected = listType.equals("RAYS_TO_REFLECT") && reflected;
                        if (ray.to_user_id == me.id && !skipReflected) {
                            itemType = 3;
                        } else if (ray.creator_id == me.id && ray.type != 0) {
                            itemType = 2;
                        } else if (ray.type == 0 && ray.to_user_id == 0 && !skipReflected && (!ray.no_reflect || ray.creator_id == me.id)
                                && near(ray, points, bounds)) {
                            itemType = 0;
                        }
                    }
            }
            if (itemType < 0 || (toReflect && !search.isEmpty() && !ray.description.toLowerCase(Locale.ROOT).contains(search))) {
                continue;
            }
            User creator = s.users.get(ray.creator_id);
            User to = s.users.get(ray.to_user_id);
            list.add(map("id", ray.id, "created_at", ray.created_at, "lat", ray.lat, "lng", ray.lng, "description", ray.description,
                    "type", itemType, "to_user_id", ray.to_user_id, "to_username", to == null ? "" : to.username,
                    "share_count", ray.shares.size(), "shares_list", sharesList(ray.shares, me.id), "creator_id", ray.creator_id,
                    "creator_username", creator == null || (ray.hide_username && ray.creator_id != me.id) ? "" : creator.username,
                    "privacy", ray.privacy, "no_share", ray.no_share,
                    "reflected_lat", lastOfUser == null ? 0.0 : lastOfUser.lat, "reflected_lng", lastOfUser == null ? 0.0 : lastOfUser.lng,
                    "reflected_at", lastOfUser == null ? 0 : lastOfUser.created_at, "ray_type", ray.type, "ascending", ray.ascending,
                    "business_type_id", ray.business_type_id));
        }
        list.sort((a, b) -> Integer.compare(Math.max((int) b.get("created_at"), (int) b.get("reflected_at")),
                Math.max((int) a.get("created_at"), (int) a.get("reflected_at"))));
        return map("list", State.page(list, r.i("page"), State.LIST_PAGE));
    }

    /** A ray to reflect is near one of the points (Core.maxReflectDistance, 500 m), in the bounds, or anywhere without either. */
    private boolean near(Ray ray, List<double[]> points, Bounds bounds) {
        if (ray.accept_from_anywhere || (points.isEmpty() && bounds == null)) {
            return true;
        }
        if (bounds != null && bounds.contains(ray.lat, ray.lng)) {
            return true;
        }
        for (double[] point : points) {
            if (State.distance(point[0], point[1], ray.lat, ray.lng) <= 500) {
                return true;
            }
        }
        return false;
    }

    private Object raySearch(Req r) {
        User me = r.user();
        String search = r.s("search").toLowerCase(Locale.ROOT);
        List<Map<String, Object>> list = new ArrayList<>();
        for (Ray ray : s.rays.values()) {
            if (search.isEmpty() || !s.alive(ray) || !s.canSeeRay(ray, me.id) || ray.to_user_id != 0 && ray.to_user_id != me.id
                    && ray.creator_id != me.id) {
                continue;
            }
            if (ray.description.toLowerCase(Locale.ROOT).contains(search)) {
                list.add(map("ray_id", ray.id, "reflection_id", "", "type", ray.type, "description", ray.description, "location", "",
                        "to_user_id", ray.to_user_id, "lat", ray.lat, "lng", ray.lng, "business_type_id", ray.business_type_id));
            }
            for (Reflection f : visibleReflections(ray, me.id)) {
                if (f.located && f.description.toLowerCase(Locale.ROOT).contains(search)) {
                    list.add(map("ray_id", ray.id, "reflection_id", f.id, "type", ray.type, "description", f.description, "location", "",
                            "to_user_id", ray.to_user_id, "lat", f.lat, "lng", f.lng, "business_type_id", ray.business_type_id));
                }
            }
        }
        return map("list", State.page(list, 0, State.LIST_PAGE));
    }

    // ---------------------------------------------------------------- ray-reflect (two steps, server.md §3)

    private Object rayReflect(Req r) throws Exception {
        User me = r.user();
        String id = r.s("Reflection[id]");
        if (id.isEmpty()) {
            throw new ApiError(422, "Reflection id cannot be blank.");
        }
        int mediaType = r.i("media_type");
        boolean chatMedia = !r.has("type");
        boolean voiceNoteOnly = mediaType == 2 && !r.s("reflection_ids").isEmpty();
        Ray ray = null;
        if (!chatMedia) {
            String rayId = r.s("id");
            if (!rayId.isEmpty()) {
                ray = s.rayOr404(rayId, me.id);
                if (ray.no_reflect && ray.creator_id != me.id && s.reflections.get(id) == null) {
                    throw new ApiError(403, "The ray does not accept reflections.");
                }
            } else {
                ray = s.rays.get(r.s("Ray[id]"));
                if (ray == null) {
                    ray = newRay(r, r.s("Ray[id]"), r.i("type"));
                }
            }
        }
        Reflection f = voiceNoteOnly ? null : s.reflections.get(id);
        if (!voiceNoteOnly && f == null) {
            f = new Reflection();
            f.id = id;
            f.rayId = ray == null ? null : ray.id;
            f.creator_id = me.id;
            f.created_at = now();
            f.media_type = mediaType;
            int sortOrder = 0;
            if (ray != null) {
                for (Reflection other : s.rayReflections(ray.id)) {
                    sortOrder = Math.max(sortOrder, other.sortOrder);
                }
            }
            f.sortOrder = sortOrder + 1;
            r.assign(f, "Reflection");
            f.groupId = r.s("Reflection[group_id]");
            f.located = ray != null && ray.type != 2 && (!r.has("place_on_map") || r.b("place_on_map"))
                    && r.has("Reflection[lat]") && r.has("Reflection[lng]");
            if (!f.located) {
                f.lat = 0;
                f.lng = 0;
            }
            if (!r.has("Reflection[taken_at]")) {
                f.taken_at = f.created_at;
            }
            s.reflections.put(id, f);
        }
        VoiceNote vn = s.voiceNotes.get(id);
        if (vn == null && mediaType == 2 && !chatMedia) {
            vn = new VoiceNote();
            vn.id = id;
            vn.rayId = ray.id;
            vn.creator_id = me.id;
            vn.created_at = now();
            vn.description = r.s("Reflection[description]");
            vn.lat = r.d("Reflection[lat]", 0);
            vn.lng = r.d("Reflection[lng]", 0);
            s.voiceNotes.put(id, vn);
            if (f != null) {
                f.voice_note_id = id;
            }
        }
        if (voiceNoteOnly) {
            for (String reflectionId : stringIds(r.s("reflection_ids"))) {
                Reflection target = s.reflections.get(reflectionId);
                if (target != null && target.creator_id == me.id) {
                    target.voice_note_id = vn.id;
                    target.voice_note_data = vn.data;
                }
            }
        }
        String mediaUrl = f != null ? f.reflection : vn.data;
        if (r.b("check_exists")) {
            return map("exists", !mediaUrl.isEmpty());
        }
        if (r.files.containsKey("reflection_file") || r.has("media_from_id")) {
            mediaUrl = storeReflectionMedia(r, id, mediaType);
            if (r.has("Reflection[duration]")) {
                long duration = (long) r.d("Reflection[duration]", 0);
                if (f != null) {
                    f.duration = duration;
                }
                if (vn != null) {
                    vn.duration = duration;
                }
            }
            if (f != null) {
                f.reflection = mediaUrl;
                f.width = r.has("Reflection[width]") ? r.i("Reflection[width]") : f.width;
                f.height = r.has("Reflection[height]") ? r.i("Reflection[height]") : f.height;
                f.file_size = s.mediaSizes.getOrDefault(State.fileName(mediaUrl), 0L).intValue();
                if (mediaType == 3 && f.file_name.isEmpty()) {
                    f.file_name = r.files.containsKey("reflection_file") ? r.s("reflection_file") : State.fileName(r.s("data_file_name"));
                }
            }
            if (vn != null) {
                vn.data = mediaUrl;
                for (Reflection other : s.reflections.values()) {
                    if (vn.id.equals(other.voice_note_id)) {
                        other.voice_note_data = mediaUrl;
                    }
                }
            }
        }
        if (f != null && ray != null && published(f) && !f.announced) {
            f.announced = true;
            if (!r.b("quiet")) {
                announceReflection(ray, f, me);
            }
        }
        if (r.i("step") == 1) {
            return map("reflection_url", f == null ? "" : f.reflection, "voice_note_url", vn == null ? "" : vn.data);
        }
        return map("id", id);
    }

    /** Stores reflection_file (and reflection_preview_file) as <id>.<ext> / <id>_preview.jpg, or copies media_from_id's. */
    private String storeReflectionMedia(Req r, String id, int mediaType) throws Exception {
        String defaultExt = mediaType == 0 ? "jpg" : mediaType == 1 ? "mp4" : mediaType == 2 ? "m4a" : "bin";
        Path upload = r.files.get("reflection_file");
        String name;
        if (upload != null) {
            name = s.storeMedia(upload, id, r.p.get("reflection_file"), defaultExt);
        } else {
            String fromId = r.s("media_from_id");
            Reflection from = s.reflections.get(fromId);
            VoiceNote fromNote = s.voiceNotes.get(fromId);
            String source = State.fileName(from != null && !from.reflection.isEmpty() ? from.reflection : fromNote != null ? fromNote.data : "");
            if (source.isEmpty() || !Files.isRegularFile(s.mediaDir.resolve(source))) {
                throw new ApiError(404, "The media to copy does not exist.");
            }
            name = id + source.substring(source.lastIndexOf('.'));
            Files.copy(s.mediaDir.resolve(source), s.mediaDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            s.mediaSizes.put(name, Files.size(s.mediaDir.resolve(name)));
            Path preview = s.mediaDir.resolve(source.substring(0, source.lastIndexOf('.')) + "_preview.jpg");
            if (Files.isRegularFile(preview)) {
                Files.copy(preview, s.mediaDir.resolve(id + "_preview.jpg"), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path preview = r.files.get("reflection_preview_file");
        if (preview != null) {
            s.storeMedia(preview, id + "_preview", "preview.jpg", "jpg");
        }
        for (Path other : r.files.values()) {
            Files.deleteIfExists(other);
        }
        return s.mediaUrl(name);
    }

    /** Pushes for a published reflection: a new ray's receivers/friends, the ray's creator (4), followers (7). */
    private void announceReflection(Ray ray, Reflection f, User me) {
        if (!ray.announced && ray.creator_id == me.id) {
            ray.announced = true;
            announceRay(ray, me, f);
            return;
        }
        Map<String, String> data = s.from(me);
        addReflectionFields(data, f, ray);
        if (ray.creator_id != me.id && s.canSeeRay(ray, ray.creator_id)) {
            s.push(ray.creator_id, 4, data);
        }
        for (User user : s.users.values()) {
            if (user.id != me.id && user.id != ray.creator_id && user.following.contains(me.id) && s.canSeeRay(ray, user.id)) {
                s.push(user.id, 7, data);
            }
        }
    }

    // ---------------------------------------------------------------- reflections

    private Object reflectionGet(Req r) {
        Reflection f = s.reflectionOr404(r.s("id"), r.user().id);
        if (r.b("extended") && f.rayId != null) {
            return newsItem(f, r.user.id);
        }
        return reflectionJson(f, r.user.id);
    }

    private Reflection ownReflection(Req r, String id) {
        Reflection f = s.reflectionOr404(id, r.user().id);
        Ray ray = f.rayId == null ? null : s.rays.get(f.rayId);
        if (f.creator_id != r.user.id && (ray == null || ray.creator_id != r.user.id)) {
            throw new ApiError(403, "You are not allowed to change this reflection.");
        }
        return f;
    }

    private Object reflectionEdit(Req r) {
        r.assign(ownReflection(r, r.s("id")), "Reflection");
        return map();
    }

    private Object reflectionDelete(Req r) {
        List<String> list = r.has("ids") ? stringIds(r.s("ids")) : Arrays.asList(r.s("id"));
        for (String id : list) {
            deleteReflection(ownReflection(r, id));
        }
        return map();
    }

    private void deleteReflection(Reflection f) {
        s.reflections.remove(f.id);
        for (Comment c : commentsOf(f.id)) {
            s.comments.remove(c.id);
        }
        if (f.media_type == 2) {
            s.voiceNotes.remove(f.id);
        }
        for (Reflection other : s.reflections.values()) {
            if (f.id.equals(other.voice_note_id)) {
                other.voice_note_id = "";
                other.voice_note_data = "";
            }
        }
        s.itemDeleted(0, 0, null, f.id, null);
    }

    private Object reflectionFlash(Req r) {
        User me = r.user();
        Reflection f = s.reflectionOr404(r.s("id"), me.id);
        if (r.b("set")) {
            if (f.flashes.add(me.id) && f.creator_id != me.id) {
                Map<String, String> data = s.from(me);
                addReflectionFields(data, f, f.rayId == null ? null : s.rays.get(f.rayId));
                s.push(f.creator_id, 13, data);
            }
        } else {
            f.flashes.remove(me.id);
        }
        return map("flash_count", f.flashes.size(), "is_flashed", f.flashes.contains(me.id));
    }

    private Object reflectionView(Req r) {
        Reflection f = s.reflectionOr404(r.s("id"), r.user().id);
        f.views.add(Integer.toString(r.user.id));
        return map("view_count", f.views.size());
    }

    private Object reflectionFavorite(Req r) {
        Reflection f = s.reflectionOr404(r.s("id"), r.user().id);
        if (!f.favorites.remove(r.user.id)) {
            f.favorites.add(r.user.id);
        }
        return map("is_favorite", f.favorites.contains(r.user.id));
    }

    private Object reflectionShare(Req r) {
        User me = r.user();
        Reflection f = s.reflectionOr404(r.s("id"), me.id);
        if (f.no_share && f.creator_id != me.id) {
            throw new ApiError(403, "The reflection cannot be shared.");
        }
        List<Integer> noPrivacy = new ArrayList<>();
        for (int to : ids(r.s("to_user_ids"))) {
            if (!s.users.containsKey(to) || !s.canSeeReflection(f, to)) {
                noPrivacy.add(to);
                continue;
            }
            f.shares.add(new int[]{me.id, to, now()});
            Map<String, String> data = s.from(me);
            addReflectionFields(data, f, f.rayId == null ? null : s.rays.get(f.rayId));
            s.push(to, 15, data);
        }
        return map("share_count", f.shares.size(), "no_privacy_list", noPrivacy);
    }

    private Object attachVoiceNote(Req r) {
        Reflection f = ownReflection(r, r.s("id"));
        VoiceNote vn = s.voiceNotes.get(r.s("voice_note_id"));
        f.voice_note_id = vn == null ? "" : vn.id;
        f.voice_note_data = vn == null ? "" : vn.data;
        return map();
    }

    // ---------------------------------------------------------------- comments (pushes 10-12, 29-32, 35)

    private JsonObject commentJson(Comment c, int viewer) {
        JsonObject o = LocalServer.GSON.toJsonTree(c).getAsJsonObject();
        User author = s.users.get(c.creator_id);
        put(o, "creator_username", author == null ? "" : author.username);
        put(o, "creator_avatar", author == null ? "" : author.avatar);
        put(o, "creator_is_friend", s.isFriend(viewer, c.creator_id));
        return o;
    }

    /** Live comment pushes go to the devices that have the reflection's comments open (notification-subscribe type 4). */
    private void pushToSubscribers(String reflectionId, int msgType, Map<String, String> data, User except, String exceptDevice) {
        for (State.Device device : s.subscribedDevices("4:" + reflectionId)) {
            if (!device.id.equals(exceptDevice) && s.users.containsKey(device.userId)) {
                Map<String, String> copy = new java.util.LinkedHashMap<>(data);
                if (except != null && msgType == 29) {
                    copy.put("is_friend", s.isFriend(device.userId, except.id) ? "1" : "0");
                }
                s.pushToDevice(device.userId, device.id, msgType, copy);
            }
        }
    }

    private Object commentCreate(Req r) {
        User me = r.user();
        Reflection f = s.reflectionOr404(r.s("Comment[reflection_id]"), me.id);
        Ray ray = f.rayId == null ? null : s.rays.get(f.rayId);
        if (ray != null && ray.no_comment && ray.creator_id != me.id) {
            throw new ApiError(403, "Comments are turned off for this ray.");
        }
        String info = r.s("Comment[info]").trim();
        if (info.isEmpty()) {
            throw new ApiError(422, "Comment cannot be blank.");
        }
        Comment c = s.comments.get(r.s("Comment[id]"));
        if (c != null) {
            return commentJson(c, me.id);
        }
        Set<Integer> earlier = new HashSet<>();
        for (Comment other : commentsOf(f.id)) {
            earlier.add(other.creator_id);
        }
        c = new Comment();
        c.id = r.s("Comment[id]").isEmpty() ? s.hex(16) : r.s("Comment[id]");
        c.reflectionId = f.id;
        c.creator_id = me.id;
        c.created_at = now();
        c.updated_at = c.created_at;
        c.info = info;
        s.comments.put(c.id, c);

        Map<String, String> live = s.from(me);
        live.putAll(strings("reflection_id", f.id, "comment_id", c.id, "info", c.info, "created_at", c.created_at));
        pushToSubscribers(f.id, 29, live, me, r.s("device_id"));
        Map<String, String> data = s.from(me);
        addReflectionFields(data, f, ray);
        data.put("comment_id", c.id);
        data.put("info", c.info);
        Set<Integer> told = new HashSet<>();
        told.add(me.id);
        Matcher matcher = TAG.matcher(info);
        while (matcher.find()) {
            int tagged = State.parseInt(matcher.group(1));
            if (s.users.containsKey(tagged) && s.canSeeReflection(f, tagged) && told.add(tagged)) {
                s.push(tagged, 35, data);
            }
        }
        if (told.add(f.creator_id)) {
            s.push(f.creator_id, 10, data);
        }
        if (ray != null && s.canSeeRay(ray, ray.creator_id) && told.add(ray.creator_id)) {
            s.push(ray.creator_id, 11, data);
        }
        for (int userId : earlier) {
            if (s.canSeeReflection(f, userId) && told.add(userId)) {
                s.push(userId, 12, data);
            }
        }
        return commentJson(c, me.id);
    }

    private Comment ownComment(Req r, boolean allowReflectionCreator) {
        Comment c = s.comments.get(r.s("id"));
        if (c == null) {
            throw new ApiError(404, "The comment does not exist.");
        }
        Reflection f = s.reflections.get(c.reflectionId);
        if (c.creator_id != r.user().id && !(allowReflectionCreator && f != null && f.creator_id == r.user.id)) {
            throw new ApiError(403, "You are not allowed to change this comment.");
        }
        return c;
    }

    private Object commentEdit(Req r) {
        Comment c = ownComment(r, false);
        c.info = r.s("Comment[info]").trim();
        c.updated_at = now();
        pushToSubscribers(c.reflectionId, 30, strings("reflection_id", c.reflectionId, "comment_id", c.id, "info", c.info,
                "updated_at", c.updated_at, "user_id", c.creator_id), null, "");
        return map();
    }

    private Object commentDelete(Req r) {
        Comment c = ownComment(r, true);
        s.comments.remove(c.id);
        pushToSubscribers(c.reflectionId, 31, strings("reflection_id", c.reflectionId, "comment_id", c.id, "user_id", c.creator_id), null, "");
        s.itemDeleted(0, 0, null, null, c.id);
        return map();
    }

    private Object commentList(Req r) {
        Reflection f = s.reflectionOr404(r.s("reflection_id"), r.user().id);
        JsonArray list = new JsonArray();
        for (Comment c : State.page(commentsOf(f.id), r.i("page"), State.COMMENT_PAGE)) {
            if (!s.blocked(c.creator_id, r.user.id)) {
                list.add(commentJson(c, r.user.id));
            }
        }
        return map("list", list);
    }

    private Object commentTyping(Req r) {
        User me = r.user();
        Reflection f = s.reflectionOr404(r.s("reflection_id"), me.id);
        Map<String, String> data = s.from(me);
        data.put("reflection_id", f.id);
        data.put("typing", r.b("typing") ? "1" : "0");
        pushToSubscribers(f.id, 32, data, null, r.s("device_id"));
        return map();
    }

    // ---------------------------------------------------------------- voice notes

    private Object voiceNoteList(Req r) {
        List<VoiceNote> list = new ArrayList<>();
        for (VoiceNote vn : s.voiceNotes.values()) {
            if (vn.creator_id == r.user().id && vn.rayId.equals(r.s("ray_id")) && !vn.data.isEmpty()) {
                list.add(vn);
            }
        }
        list.sort((a, b) -> Integer.compare(b.created_at, a.created_at));
        return map("list", State.page(list, r.i("page"), State.LIST_PAGE));
    }

    private Object voiceNoteDelete(Req r) {
        VoiceNote vn = s.voiceNotes.get(r.s("id"));
        if (vn == null || vn.creator_id != r.user().id) {
            throw new ApiError(404, "The voice note does not exist.");
        }
        s.voiceNotes.remove(vn.id);
        for (Reflection f : s.reflections.values()) {
            if (vn.id.equals(f.voice_note_id) && !vn.id.equals(f.id)) {
                f.voice_note_id = "";
                f.voice_note_data = "";
            }
        }
        return map();
    }
}
