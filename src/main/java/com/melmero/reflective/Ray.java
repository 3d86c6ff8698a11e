/*
 * Ray holds one map item as the server reports it (position, creator, privacy, lifespan, behaviour
 * flags, reflections, per-user privacy entries and attributes). It wraps the REST calls that
 * fetch, create, reflect on, complain about and delete the item. Each of these calls changes this
 * object only when the result is SUCCESS, and then passes the result to the caller's listener.
 * Static factories build new instances from the constructor defaults, the current user and
 * Settings. Helpers build choice lists for lifespan and privacy, read and replace privacy_list one
 * privacy/type group at a time, and rank privacy codes by how widely they share.
 */
package com.melmero.reflective;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable, so every field type stored here must also be serializable for the object to be
 * written out.
 */
public class Ray implements Serializable {
    /**
     * Values for type; TYPE_SPOTLIGHT and TYPE_BUSINESS are the ones that get a forever lifespan
     * choice in fillLifespanList.
     */
    public final static int TYPE_RAY = 0;
    public final static int TYPE_SPOTLIGHT = 1;
    public final static int TYPE_BUSINESS = 2;

    /**
     * The numeric codes are not in widening order: privacyToLevel ranks CLOSE_FRIENDS (4) between
     * FAMILY and FRIENDS, and puts PUBLIC, ALL and CUSTOM together at the top.
     */
    public final static int PRIVACY_JUST_ME = 0;
    public final static int PRIVACY_FAMILY = 1;
    public final static int PRIVACY_FRIENDS = 2;
    public final static int PRIVACY_PUBLIC = 3;
    public final static int PRIVACY_CLOSE_FRIENDS = 4;
    public final static int PRIVACY_ALL = 5;
    public final static int PRIVACY_CUSTOM = 6;

    public String id;
    public String remark;
    public int type;
    public double lat;
    public double lng;
    public int created_at;
    public int creator_id;
    public String creator_username;
    public String creator_avatar;
    public String description;
    public boolean complained;
    /**
     * get() replaces this array with the one from the server response.
     */
    public ReflectionId[] reflections_list = new ReflectionId[0]; // should not be null
    /**
     * Takes the keys fillLifespanList offers: 1, 3, 12, 24, 168 or 720, plus 0 for spotlight and
     * business types.
     */
    public int lifespan; // 0 = forever
    public int privacy;
    public int privacy_ex;
    /**
     * Zero means the ray has no target user, which is how fillPrivacyList and getViewingUser test
     * it.
     */
    public int to_user_id;
    public boolean chat_enabled;
    public boolean creator_is_friend;
    public boolean no_share;
    public boolean no_reflect;
    public boolean no_comment;
    public boolean hide_username;
    public boolean hide_avatar;
    public boolean ascending;
    public int business_type_id;
    public boolean accept_from_anywhere;
    public boolean place_on_map;
    public double from_lat;
    public double from_lng;
    /**
     * Entries are grouped by their privacy and type pair; setPrivacyUsers rebuilds the whole array
     * instead of editing it in place.
     */
    public RayPrivacy[] privacy_list = new RayPrivacy[0];
    public RayAttribute[] attribute_list = new RayAttribute[0];

    /**
     * Defaults for a bare instance; the static factories then override lifespan, privacy and other
     * fields.
     */
    public Ray() {
        lifespan = Settings.getInt("Core.defaultLifespanRay");
        privacy = PRIVACY_FRIENDS;
        privacy_ex = 0;
        accept_from_anywhere = true;
        place_on_map = true;
    }

    /**
     * Needs id to be set. On success it copies the server's fields onto this object, but id,
     * from_lat and from_lng are not copied and keep their local values. The arrays are assigned by
     * reference, so they are shared with the response object.
     */
    public void get(Context context, final RESTClient.OnResultListener listener) {
        App.getREST().rayGet(context, id, new RESTClient.OnRayGetListener() {
            @Override
            public void onFinish(RESTObject result, Ray data) {
                if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                    lat = data.lat;
                    lng = data.lng;
                    created_at = data.created_at;
                    creator_id = data.creator_id;
                    creator_username = data.creator_username;
                    creator_avatar = data.creator_avatar;
                    description = data.description;
                    complained = data.complained;
                    reflections_list = data.reflections_list;
                    lifespan = data.lifespan;
                    privacy = data.privacy;
                    privacy_ex = data.privacy_ex;
                    to_user_id = data.to_user_id;
                    chat_enabled = data.chat_enabled;
                    creator_is_friend = data.creator_is_friend;
                    type = data.type;
                    no_share = data.no_share;
                    no_reflect = data.no_reflect;
                    no_comment = data.no_comment;
                    hide_username = data.hide_username;
                    hide_avatar = data.hide_avatar;
                    remark = data.remark;
                    ascending = data.ascending;
                    business_type_id = data.business_type_id;
                    accept_from_anywhere = data.accept_from_anywhere;
                    place_on_map = data.place_on_map;
                    privacy_list = data.privacy_list;
                    attribute_list = data.attribute_list;

                }
                // Runs on failure too, so the listener must check the result itself.
                listener.onFinish(result);
            }
        });
    }

    /**
     * Sends this whole object to the server; on success only the id is updated.
     */
    public void create(Context context, final RESTClient.OnResultListener listener) {
        App.getREST().rayCreate(context, this, new RESTClient.OnRayCreateListener() {
            @Override
            public void onFinish(RESTObject result, String id) {
                if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                    // Ray.this is required because the callback parameter named id hides the
                    // field.
                    Ray.this.id = id;
                }
                listener.onFinish(result);
            }
        });
    }

    /**
     * When hide_user is true, this ray's own hide flags are sent; otherwise the user's global hide
     * settings are used. no_share comes from the field, not from a parameter.
     */
    public void reflect(Context context, int type, String message, LatLng loc, String address, boolean no_push, String draft_id, int lifespan, String sms, boolean chat_enabled, boolean no_comment, boolean hide_user,
                        String video_thumb_id, String video_id, int video_duration, final RESTClient.OnRayReflectListener listener) {
        App.getREST().rayReflect(context, this, type, message, loc, address, no_push, no_share, draft_id, lifespan, hide_user ? hide_username : Utils.getHideUsername(), hide_user ? hide_avatar : Utils.getHideAvatar(), sms, chat_enabled, no_comment, hide_user,
                video_thumb_id, video_id, video_duration, new RESTClient.OnRayReflectListener() {
                    @Override
                    public void onFinish(RESTObject result, String custom_text, String ray_id) {
                        if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                            // Only an unsaved ray adopts the returned ray_id; a ray that already
                            // has an id keeps it.
                            if (TextUtils.isEmpty(id)) {
                                id = ray_id;
                            }
                        }

                        listener.onFinish(result, custom_text, ray_id);
                    }
            });
    }

    /**
     * On success it sets complained locally, so later reads see it without another get().
     */
    public void newComplaint(Context context, int cid, final RESTClient.OnResultListener listener) {
        App.getREST().rayNewComplaint(context, id, cid, new RESTClient.OnResultListener() {
            @Override
            public void onFinish(RESTObject result) {
                if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                    complained = true;
                }

                listener.onFinish(result);
            }
        });
    }

    /**
     * On success it clears the saved message for each reflection of this ray. It iterates
     * reflections_list without a null check, which relies on the array never being null.
     */
    public void delete(Context context, final RESTClient.OnResultListener listener) {
        App.getREST().rayDelete(context, id, new RESTClient.OnResultListener() {
            @Override
            public void onFinish(RESTObject result) {
                if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                    for (ReflectionId reflection : reflections_list) {
                        SavedMessage.put(1, reflection.reflection_id, null);
                    }
                }

                listener.onFinish(result);
            }
        });
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public LatLng getFromLatLng() {
        return new LatLng(from_lat, from_lng);
    }

    public String getCreatorUsername() {
        return Utils.getUsername(creator_id, creator_username);
    }

    /**
     * Depends only on whether creator_username is null or empty, not on the hide_username flag.
     */
    public boolean isHiddenUsername() {
        return TextUtils.isEmpty(creator_username);
    }

    /**
     * Linear scan that returns the first matching index, or -1. TextUtils.equals treats two nulls
     * as equal, so a null argument matches an entry with a null reflection_id.
     */
    public int reflectionIdToIndex(String reflection_id) {
        for (int i = 0; i<reflections_list.length; i++) {
            if (TextUtils.equals(reflections_list[i].reflection_id, reflection_id)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Appends to the list without clearing it. Ordinary rays get six choices; spotlight and
     * business types get the same six plus 0, meaning forever, at the end.
     */
    public void fillLifespanList(ArrayList<KeyValuePair> list) {
        Context context = App.getAppContext();
        if (type != TYPE_SPOTLIGHT && type != TYPE_BUSINESS) {
            list.add(new KeyValuePair(1, context.getString(R.string.text_lifespan_value_1)));
            list.add(new KeyValuePair(3, context.getString(R.string.text_lifespan_value_2)));
            list.add(new KeyValuePair(12, context.getString(R.string.text_lifespan_value_3)));
            list.add(new KeyValuePair(24, context.getString(R.string.text_lifespan_value_4)));
            list.add(new KeyValuePair(168, context.getString(R.string.text_lifespan_value_5)));
            list.add(new KeyValuePair(720, context.getString(R.string.text_lifespan_value_6)));
        } else {
            list.add(new KeyValuePair(1, context.getString(R.string.text_lifespan_value_1)));
            list.add(new KeyValuePair(3, context.getString(R.string.text_lifespan_value_2)));
            list.add(new KeyValuePair(12, context.getString(R.string.text_lifespan_value_3)));
            list.add(new KeyValuePair(24, context.getString(R.string.text_lifespan_value_4)));
            list.add(new KeyValuePair(168, context.getString(R.string.text_lifespan_value_5)));
            list.add(new KeyValuePair(720, context.getString(R.string.text_lifespan_value_6)));
            list.add(new KeyValuePair(0, context.getString(R.string.text_lifespan_value_forever)));
        }
    }

    /**
     * A ray aimed at a user (to_user_id != 0) does not offer PUBLIC. In both cases the choices are
     * added from narrowest to widest, matching privacyToLevel.
     */
    public void fillPrivacyList(ArrayList<Integer> list) {
        if (to_user_id == 0) {
            list.add(PRIVACY_JUST_ME);
            list.add(PRIVACY_FAMILY);
            list.add(PRIVACY_CLOSE_FRIENDS);
            list.add(PRIVACY_FRIENDS);
            list.add(PRIVACY_PUBLIC);
        } else {
            list.add(PRIVACY_JUST_ME);
            list.add(PRIVACY_FAMILY);
            list.add(PRIVACY_CLOSE_FRIENDS);
            list.add(PRIVACY_FRIENDS);
        }
    }

    /**
     * Joins the usernames of the matching entries in array order, or returns "" when none match.
     * add_plus adds "+ " only before the first name: matches ann and bob give "+ ann, bob".
     */
    public String getPrivacyNames(int privacy, int type, boolean add_plus) {
        StringBuilder names = new StringBuilder();
        for (RayPrivacy privacy_info : privacy_list) {
            if (privacy_info.privacy == privacy && privacy_info.type == type) {
                if (names.length() != 0) {
                    names.append(", ");
                } else if (add_plus) {
                    names.append("+ ");
                }

                names.append(privacy_info.username);
            }
        }

        return names.toString();
    }

    /**
     * Builds new UserInfoLite objects on each call, so changing them does not change privacy_list.
     */
    public ArrayList<UserInfoLite> getPrivacyUsers(int privacy, int type) {
        ArrayList<UserInfoLite> list = new ArrayList<>();
        for (RayPrivacy privacy_info : privacy_list) {
            if (privacy_info.privacy == privacy && privacy_info.type == type) {
                UserInfoLite user = new UserInfoLite();
                user.id = privacy_info.user_id;
                user.username = privacy_info.username;
                list.add(user);
            }
        }

        return list;
    }

    /**
     * Keeps entries from other groups in their original order, then appends one new entry per
     * user, stamped with Utils.getCreatedAt(). An empty list removes the group. Duplicate users in
     * the list are not merged.
     */
    public void setPrivacyUsers(int privacy, int type, ArrayList<UserInfoLite> list) {
        ArrayList<RayPrivacy> result = new ArrayList<>();
        for (RayPrivacy privacy_info : privacy_list) {
            if (!(privacy_info.privacy == privacy && privacy_info.type == type)) {
                result.add(privacy_info);
            }
        }

        for (UserInfoLite new_user : list) {
            RayPrivacy privacy_info = new RayPrivacy();
            privacy_info.privacy = privacy;
            privacy_info.user_id = new_user.id;
            privacy_info.type = type;
            privacy_info.username = new_user.username;
            privacy_info.created_at = Utils.getCreatedAt();
            result.add(privacy_info);
        }

        privacy_list = result.toArray(new RayPrivacy[result.size()]);
    }

    public enum ViewingUser {
        OTHER, CREATOR, TARGET
    }

    /**
     * The creator check runs first, so a creator who is also the target gets CREATOR. A to_user_id
     * of 0 never yields TARGET.
     */
    public ViewingUser getViewingUser() {
        int own_id = Utils.getUser().id;
        if (creator_id == own_id) {
            return ViewingUser.CREATOR;
        } else if (to_user_id != 0 && to_user_id == own_id) {
            return ViewingUser.TARGET;
        }

        return ViewingUser.OTHER;
    }

    /**
     * Any code other than the four named ones, including PUBLIC, ALL and CUSTOM, falls to level 4.
     */
    private static int privacyToLevel(int privacy) {
        if (privacy == PRIVACY_JUST_ME) {
            return 0;
        } else if (privacy == PRIVACY_FAMILY) {
            return 1;
        } else if (privacy == PRIVACY_CLOSE_FRIENDS) {
            return 2;
        } else if (privacy == PRIVACY_FRIENDS) {
            return 3;
        } else {
            return 4;
        }
    }

    /**
     * The result is negative when privacy_a is narrower. For example,
     * comparePrivacy(PRIVACY_CLOSE_FRIENDS, PRIVACY_FRIENDS) is 2 - 3 = -1, even though the codes
     * are 4 and 2. Distinct codes at the same level, such as PUBLIC and ALL, compare as 0.
     */
    public static int comparePrivacy(int privacy_a, int privacy_b) {
        if (privacy_a == privacy_b) {
            return 0;
        }

        return privacyToLevel(privacy_a) - privacyToLevel(privacy_b);
    }

    //
    // static functions
    //

    public static Ray newRay() {
        // Starts from the constructor defaults, then takes the creator and hide flags from the
        // current user and the lifespan and privacy from Settings.
        Ray ray = new Ray();
        ray.type = TYPE_RAY;
        ray.creator_id = Utils.getUser().id;
        ray.creator_username = Utils.getUser().username;
        ray.creator_avatar = Utils.getUser().avatar;
        ray.hide_username = Utils.getHideUsername();
        ray.hide_avatar = Utils.getHideAvatar();
        ray.lifespan = Settings.getInt("Core.defaultLifespanRay");
        ray.privacy = Settings.getInt("Core.defaultPrivacyRay");
        return ray;
    }

    public static Ray newRayToUser(int user_id) {
        // Builds on newRay and then forces JUST_ME privacy and a privacy_ex of 0 for a ray aimed
        // at one user.
        Ray ray = newRay();
        ray.to_user_id = user_id;
        ray.lifespan = Settings.getInt("Core.defaultLifespanRay");
        ray.privacy = PRIVACY_JUST_ME;
        ray.privacy_ex = 0;
        return ray;
    }

    public static Ray newSpotlight() {
        Ray ray = new Ray();
        ray.type = TYPE_SPOTLIGHT;
        ray.creator_id = Utils.getUser().id;
        ray.creator_username = Utils.getUser().username;
        ray.creator_avatar = Utils.getUser().avatar;
        ray.hide_username = Utils.getHideUsername();
        ray.hide_avatar = Utils.getHideAvatar();
        ray.lifespan = Settings.getInt("Core.defaultLifespanSpotlight");
        ray.privacy = Settings.getInt("Core.defaultPrivacySpotlight");
        // Spotlights are created with reflecting turned off.
        ray.no_reflect = true;
        return ray;
    }

    public static Ray newBusinessSpotlight() {
        // The hide flags are not copied from the user here, so a business spotlight starts with
        // both set to false.
        Ray ray = new Ray();
        ray.type = TYPE_BUSINESS;
        ray.creator_id = Utils.getUser().id;
        ray.creator_username = Utils.getUser().username;
        ray.creator_avatar = Utils.getUser().avatar;
        ray.lifespan = 0; // default is forever
        ray.privacy = PRIVACY_PUBLIC; // default is Public
        return ray;
    }
}
