/*
 * Holds one reflection as public fields and wraps the REST calls that act on it. Each instance
 * method passes this object's id to a call on App.getREST(). In the callback it writes
 * server-returned values back into these fields only when the result is SUCCESS, then hands the
 * result to the caller's listener whatever the outcome. delete, favorite and setNoShare show a
 * progress view for the length of the request and return early while it is visible, so a second
 * tap cannot start a duplicate request. Path helpers choose between a remote URI, a file in the
 * app's files directory, and the server value.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.melmero.amalgamj.Asset;
import com.melmero.amalgamj.AssetSymbol;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable so it can travel as an Intent extra, as ReflectionEditActivity does under
 * "REFLECTION".
 */
public class Reflection implements Serializable {

    /**
     * Values stored in media_type; getGalleryItem always marks its item TYPE_TEXT, and the .jpg
     * default in getLocalFileName covers TYPE_PHOTO, TYPE_FILE and TYPE_TEXT alike.
     */
    public static final int TYPE_PHOTO = 0;
    public static final int TYPE_VIDEO = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_FILE = 3;
    public static final int TYPE_TEXT = 4;

    public String id;
    public double lat;
    public double lng;
    public String reflection;
    public String reflection_original;
    public int created_at;
    public int creator_id;
    public String creator_username;
    public String creator_avatar;
    public String description;
    public boolean complained;
    public int comment_count;
    public boolean chat_enabled;
    public boolean creator_is_friend;
    public int flash_count;
    public boolean is_flashed;
    public int view_count;
    public boolean is_favorite;
    public boolean no_share;
    public int share_count;
    public String voice_note_id;
    public String voice_note_data;
    public String voice_note_data_original;
    public int taken_at;
    public boolean hide_username;
    public boolean hide_avatar;
    public String remark;
    public int media_type;
    public int style_id;
    public long duration;
    public int width;
    public int height;
    public String file_name;
    public int file_size;
    /**
     * Both start as empty arrays so callers can iterate them before get runs; get then replaces
     * them by reference with the fetched object's arrays.
     */
    public ReflectionShare[] shares_list = new ReflectionShare[0];
    public NewsComment[] comments = new NewsComment[0];
    public boolean reward_checked;
    public long reward_total;
    public long reward_author;
    public long reward_sparkers;
    public boolean reward_exceeded;
    public long reward_current;
    public int reward_at;

    /**
     * Set only by get: true when the last successful fetch used REST_FIRST. Neither rest_fetched
     * nor number_index nor number_total is copied from fetched data, so number_index and
     * number_total keep whatever value they already had.
     */
    public boolean rest_fetched;
    public int number_index;
    public int number_total;

    /**
     * Defaults to REST_FIRST, so a successful fetch through this overload leaves rest_fetched
     * true.
     */
    public void get(final Context context, String uid, RESTClient.OnResultListener listener) {
        get(context, uid, RESTClient.CacheStrategy.REST_FIRST, listener);
    }

    /**
     * Fills this existing instance in place from the fetched copy rather than returning a new
     * object, so every holder of this reference sees the new values. On any result other than
     * SUCCESS no field is touched.
     */
    public void get(final Context context, String uid, RESTClient.CacheStrategy cache_strategy, final RESTClient.OnResultListener listener) {
        App.getREST().reflectionGet(context, uid, cache_strategy, new RESTClient.OnReflectionGetListener() {
            @Override
            public void onFinish(RESTObject result_object, Reflection data) {
                if (result_object.getResult() == RESTClient.RESTResult.SUCCESS) {
                    // Fields are copied one by one, so a field added to the class must also be
                    // added here or a refresh will leave it stale.
                    id = data.id;
                    lat = data.lat;
                    lng = data.lng;
                    reflection = data.reflection;
                    reflection_original = data.reflection_original;
                    created_at = data.created_at;
                    creator_id = data.creator_id;
                    creator_username = data.creator_username;
                    creator_avatar = data.creator_avatar;
                    description = data.description;
                    complained = data.complained;
                    comment_count = data.comment_count;
                    chat_enabled = data.chat_enabled;
                    creator_is_friend = data.creator_is_friend;
                    flash_count = data.flash_count;
                    is_flashed = data.is_flashed;
                    view_count = data.view_count;
                    is_favorite = data.is_favorite;
                    no_share = data.no_share;
                    share_count = data.share_count;
                    voice_note_id = data.voice_note_id;
                    voice_note_data = data.voice_note_data;
                    voice_note_data_original = data.voice_note_data_original;
                    taken_at = data.taken_at;
                    hide_username = data.hide_username;
                    hide_avatar = data.hide_avatar;
                    remark = data.remark;
                    media_type = data.media_type;
                    style_id = data.style_id;
                    duration = data.duration;
                    width = data.width;
                    height = data.height;
                    file_name = data.file_name;
                    file_size = data.file_size;
                    shares_list = data.shares_list;
                    comments = data.comments;
                    reward_checked = data.reward_checked;
                    reward_total = data.reward_total;
                    reward_author = data.reward_author;
                    reward_sparkers = data.reward_sparkers;
                    reward_exceeded = data.reward_exceeded;
                    reward_current = data.reward_current;
                    reward_at = data.reward_at;
                    // Any strategy other than REST_FIRST sets this false even on success.
                    rest_fetched = cache_strategy == RESTClient.CacheStrategy.REST_FIRST;
                }
                // Called for every result, not just SUCCESS, so the caller must check getResult
                // itself.
                listener.onFinish(result_object);

            }

        });

    }

    /**
     * Sends a complaint of the given type for this id; complained becomes true only on SUCCESS and
     * nothing here ever resets it.
     */
    public void newComplaint(Context context, int type, final RESTClient.OnResultListener listener) {

        App.getREST().reflectionNewComplaint(context, id, type, new RESTClient.OnResultListener() {
            @Override
            public void onFinish(RESTObject result_object) {

                if (result_object.getResult() == RESTClient.RESTResult.SUCCESS)
                    complained = true;

                listener.onFinish(result_object);
            }
        });

    }

    /**
     * Asks for confirmation before deleting. The request and the listener run only from the click
     * listener handed to Utils.confirm. If progress is already visible, or that click listener
     * never runs, the caller's listener is never called.
     */
    public void delete(final Context context, Activity activity, final View progress, final RESTClient.OnResultListener listener) {

        if (progress.getVisibility() == View.VISIBLE)
            return;

        Utils.confirm(activity,
                App.getAppContext().getString(R.string.dialog_caption_delete_reflection),
                App.getAppContext().getString(R.string.dialog_message_delete_reflection),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        progress.setVisibility(View.VISIBLE);

                        // Passes this id with a null list: the single-item form of the call that
                        // deleteMultiple makes with a null id.
                        App.getREST().reflectionDelete(context, id, null, new RESTClient.OnResultListener() {
                            @Override
                            public void onFinish(RESTObject result_object) {

                                progress.setVisibility(View.GONE);

                                // Results other than SUCCESS and ERROR neither record the deletion
                                // nor show a message.
                                if (result_object.getResult() == RESTClient.RESTResult.SUCCESS)
                                    SavedMessage.put(1, id, null);
                                else if (result_object.getResult() == RESTClient.RESTResult.ERROR)
                                    Utils.showSnackbar(progress, result_object.getError());

                                listener.onFinish(result_object);

                            }
                        });

                    }
                });

    }

    /**
     * Deletes many reflections in one request by joining ids with commas, e.g. ["a","b"] becomes
     * "a,b". On SUCCESS each id goes to SavedMessage.put(1, id, null), the same call delete makes
     * for one id.
     */
    public static void deleteMultiple(final Context context, final ArrayList<String> ids, final RESTClient.OnResultListener listener) {

        App.getREST().reflectionDelete(context, null, TextUtils.join(",", ids), new RESTClient.OnResultListener() {
            @Override
            public void onFinish(RESTObject result_object) {

                if (result_object.getResult() == RESTClient.RESTResult.SUCCESS)
                    for (String x: ids)
                        SavedMessage.put(1, x, null);

                listener.onFinish(result_object);
            }
        });

    }

    /**
     * Toggles the flash state. It asks for the opposite of is_flashed and disables the view until
     * the reply so taps cannot stack. On SUCCESS it takes both the count and the flag from the
     * server instead of flipping locally.
     */
    public void flash(final Context context, final View view, final RESTClient.OnResultListener listener) {

        // Captured before the request so the value sent matches the state at the moment of the
        // tap.
        final boolean flash = !is_flashed;
        view.setEnabled(false);

        App.getREST().reflectionFlash(context, id, flash, new RESTClient.OnReflectionFlashListener() {
            @Override
            public void onFinish(RESTObject result_object, int count, boolean flashed) {

                view.setEnabled(true);

                if (result_object.getResult() == RESTClient.RESTResult.SUCCESS) {
                    flash_count = count;
                    is_flashed = flashed;
                }

                listener.onFinish(result_object);
            }
        });

    }

    /**
     * Shares with the given users, turned into ids by Utils.listToIds. On SUCCESS share_count
     * takes the server's total, and the per-user results array goes to Utils.displayShareResult
     * together with the same users list.
     */
    public void share(Context context, final Activity activity, final ArrayList<UserInfoLite> users, final View progress, final RESTClient.OnResultListener listener) {

        progress.setVisibility(View.VISIBLE);

        App.getREST().reflectionShare(context, id, Utils.listToIds(users), new RESTClient.OnReflectionShareListener() {
            @Override
            public void onFinish(RESTObject result_object, int count, int[] results) {

                progress.setVisibility(View.GONE);

                switch (result_object.getResult()) {

                    case SUCCESS:
                        share_count = count;
                        Utils.displayShareResult(activity, users, results, 0, true);
                        break;

                    case ERROR:
                        Utils.showSnackbar(progress, result_object.getError());
                        break;

                }

                listener.onFinish(result_object);
            }
        });

    }

    /**
     * Marks the reflection as favourite. is_favorite takes the value the server returns, so the
     * server decides the new state rather than a local toggle.
     */
    public void favorite(Context context, final View progress, final RESTClient.OnResultListener listener) {

        if (progress.getVisibility() == View.VISIBLE)
            return;

        progress.setVisibility(View.VISIBLE);

        App.getREST().reflectionFavorite(context, id, new RESTClient.OnReflectionFavoriteListener() {
            @Override
            public void onFinish(RESTObject result_object, boolean favorite) {

                progress.setVisibility(View.GONE);

                switch (result_object.getResult()) {

                    case SUCCESS:
                        is_favorite = favorite;
                        break;

                    case ERROR:
                        Utils.showSnackbar(progress, result_object.getError());
                        break;

                }

                listener.onFinish(result_object);
            }
        });

    }

    /**
     * Flips no_share. The target value is computed before the request and applied only on SUCCESS,
     * so a failed call leaves the field unchanged.
     */
    public void setNoShare(Context context, final View progress, final RESTClient.OnResultListener listener) {

        if (progress.getVisibility() == View.VISIBLE)
            return;

        final boolean no_share_value = !no_share;
        progress.setVisibility(View.VISIBLE);

        App.getREST().reflectionSetNoShare(context, id, no_share_value, new RESTClient.OnResultListener() {
            @Override
            public void onFinish(RESTObject result_object) {

                progress.setVisibility(View.GONE);

                switch (result_object.getResult()) {

                    case SUCCESS:
                        no_share = no_share_value;
                        break;

                    case ERROR:
                        Utils.showSnackbar(progress, result_object.getError());
                        break;

                }

                listener.onFinish(result_object);
            }
        });

    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public String getCreatorUsername() {
        return Utils.getUsername(creator_id, creator_username);
    }

    /**
     * True whenever creator_username is null or empty; hide_username is not consulted.
     */
    public boolean isHiddenUsername() {
        return TextUtils.isEmpty(creator_username);
    }

    /**
     * Picks a media path in order: reflection_original when it is non-empty and UriUtils.uriExists
     * reports it; else the local copy at getLocalFileName(id, media_type) if that file exists;
     * else reflection passed through Utils.checkNull. Example: a video with id "abc" and no usable
     * original checks <filesDir>/abc.mp4 first.
     */
    public String getReflection() {
        if (TextUtils.isEmpty(reflection_original) || !UriUtils.uriExists(reflection_original)) {
            String localFileName = getLocalFileName(id, media_type);
            if (Utils.fileExists(localFileName)) {
                return localFileName;
            } else {
                return Utils.checkNull(this.reflection);
            }
        } else {
            return reflection_original;
        }
    }

    public String getReflectionPreview() {
        return getReflectionPreview(id, reflection);
    }

    /**
     * Static so callers holding only an id and a reflection value can use it. Prefers the local
     * preview file and otherwise derives a preview name from the remote reflection value.
     */
    public static String getReflectionPreview(String id, String reflection) {
        String localPreviewFileName = getLocalPreviewFileName(id);
        if (Utils.fileExists(localPreviewFileName)) {
            return localPreviewFileName;
        } else {
            return Utils.makePreviewFileName(reflection);
        }
    }

    /**
     * Builds an absolute path in the app's files directory from the id plus a suffix. Example: id
     * "abc" with TYPE_VIDEO gives <filesDir>/abc.mp4, and with TYPE_FILE gives <filesDir>/abc.jpg.
     * It only builds the path and does not check that the file exists.
     */
    public static String getLocalFileName(String id, int media_type) {
        String suffix;
        switch (media_type) {

            case TYPE_VIDEO:
                suffix = ".mp4";
                break;

            case TYPE_AUDIO:
                suffix = ".m4a";
                break;

            default:
                suffix = ".jpg";

        }
        return (new File(App.getAppContext().getFilesDir(), id + suffix)).getAbsolutePath();
    }

    /**
     * Always starts from the .jpg name whatever the media type, so video and audio reflections get
     * the same preview path shape as photos.
     */
    public static String getLocalPreviewFileName(String id) {
        return Utils.makePreviewFileName((new File(App.getAppContext().getFilesDir(), id + ".jpg")).getAbsolutePath());
    }

    /**
     * Returns null for audio reflections. Otherwise it uses the same order as getReflection: first
     * voice_note_data_original, when both it and voice_note_id are non-empty and the URI exists.
     * Next comes the local .m4a named after voice_note_id, and last voice_note_data, which may
     * itself be null.
     */
    public String getVoiceNote() {
        if (media_type == TYPE_AUDIO)
            return null;
        if (TextUtils.isEmpty(voice_note_id) || TextUtils.isEmpty(voice_note_data_original) || !UriUtils.uriExists(voice_note_data_original)) {
            String localFileName = getLocalFileName(voice_note_id, TYPE_AUDIO);
            if (Utils.fileExists(localFileName)) {
                return localFileName;
            } else {
                return voice_note_data;
            }
        } else {
            return voice_note_data_original;
        }
    }

    /**
     * Null clears all three voice note fields together; otherwise all three come from the one
     * VoiceNote, so id, data and original never mix sources.
     */
    public void updateVoiceNote(VoiceNote voice_note) {
        if (voice_note == null) {
            voice_note_id = null;
            voice_note_data = null;
            voice_note_data_original = null;
        } else {
            voice_note_id = voice_note.id;
            voice_note_data = voice_note.data;
            voice_note_data_original = voice_note.data_original;
        }
    }

    /**
     * Decides whether this reflection may be attached to the ray. Type 0 with a target user needs
     * that user to be the current user. Type 0 without one needs the last location close to the
     * ray, or media at the ray's position. Type 1 accepts the ray's creator, accept_from_anywhere,
     * or closeness or media at this reflection's own position. Type 2 accepts only the creator.
     * After any match, no_reflect blocks everyone but the creator; other types give false.
     */
    public boolean canReflect(Ray ray) {
        return ((ray.type == 0 && ray.to_user_id != 0 && ray.to_user_id == Utils.getUser().id) ||
                (ray.type == 0 && ray.to_user_id == 0 &&
                        (Utils.isClose(UserState.getLastLocation(), ray.getLatLng()) || MediaObserver.hasMedia(ray.getLatLng()))) ||
                (ray.type == 1 && (ray.creator_id == Utils.getUser().id || ray.accept_from_anywhere ||
                        Utils.isClose(UserState.getLastLocation(), getLatLng()) || MediaObserver.hasMedia(getLatLng()))) ||
                (ray.type == 2 && ray.creator_id == Utils.getUser().id)) &&
                (!ray.no_reflect || ray.creator_id == Utils.getUser().id);
    }

    /**
     * Each reward getter wraps its raw long in an Asset tagged AssetSymbol.AML, with no conversion
     * here.
     */
    public Asset getRewardTotal() {
        return new Asset(reward_total, AssetSymbol.AML);
    }

    public Asset getRewardAuthor() {
        return new Asset(reward_author, AssetSymbol.AML);
    }

    public Asset getRewardSparkers() {
        return new Asset(reward_sparkers, AssetSymbol.AML);
    }

    public Asset getRewardCurrent() {
        return new Asset(reward_current, AssetSymbol.AML);
    }

    /**
     * Builds a draft gallery item from this reflection with a fresh id from GalleryItem.getNextId,
     * an empty uri and media type TYPE_TEXT. Its taken_at comes from Utils.getCreatedAt, not this
     * reflection's own times. Only location, description, remark and style_id carry over.
     */
    public GalleryItem getGalleryItem() {
        GalleryItem item = new GalleryItem();
        item.id = GalleryItem.getNextId();
        item.lat = lat;
        item.lng = lng;
        item.uri = "";
        item.media_type = Reflection.TYPE_TEXT;
        item.taken_at = Utils.getCreatedAt();
        item.description = description;
        item.remark = remark;
        item.style_id = style_id;
        return item;
    }

    /**
     * Inverse of getGalleryItem for those same five fields. id stays null and media_type stays 0
     * (TYPE_PHOTO), so the result has no server identity.
     */
    public static Reflection fromGalleryItem(GalleryItem item) {
        Reflection reflection = new Reflection();
        reflection.lat = item.lat;
        reflection.lng = item.lng;
        reflection.description = item.description;
        reflection.remark = item.remark;
        reflection.style_id = item.style_id;
        return reflection;
    }

}
