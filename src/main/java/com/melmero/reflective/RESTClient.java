/*
 * Sends the app's requests to its REST server and turns the JSON replies into model objects. Each
 * public method fills a Bundle with form fields and then either hands it to a RESTTask, whose
 * result reaches a per-call listener on the main thread, or sends it at once on the calling
 * thread. A request runs doRequest, which applies a CacheStrategy around App.getCache(), then
 * doREST, which sets SUCCESS or ERROR from the JSON, then doHttp, which encodes the bundle as a
 * query string, a url-encoded body or a multipart upload. Network exceptions and JSON parse
 * failures both pass through checkError, so listeners see them as an ERROR result on the same
 * RESTObject. Not-authorized replies either send a local broadcast or force a logout.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.melmero.amalgamj.Account;
import com.melmero.amalgamj.DynamicGlobalProperties;
import com.melmero.amalgamj.Serializer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import javax.net.ssl.SSLException;

/**
 * Holds no instance fields, so every call works only with the Bundle it builds itself plus the
 * static helpers and singletons it reaches through App, Utils and Settings.
 */
public class RESTClient {

    /**
     * GET puts the encoded fields in the query string and POST puts them in the body; doHttp
     * switches any request that carries a file key to POST, whatever method was asked for.
     */
    private enum HttpMethod {GET, POST}

    private static final String TAG = "RESTClient";

    /**
     * Multipart framing needs CR LF between headers and parts, which is why this is not the
     * platform line separator.
     */
    private static final String LINE_FEED = "\r\n";
    /**
     * Used for URL encoding, the body bytes, the Accept-Charset header and the multipart length
     * count, so the precomputed Content-Length is a count of UTF-8 bytes, not of characters.
     */
    private static final String CHARSET = "UTF-8";

    /**
     * Kept encoded; doHttp passes it through Utils.decodeString only for the geocoding function
     * and sends the result as the "key" parameter.
     */
    private static final String sKey = "gcpZFtmGaVR+GLQAvndDScGWEUE84IXLI7hiL+l5w0E73+zLOHHdI4SZelWdtIRw";

    public RESTClient() {
    }

    /**
     * authKey is the reply's "auth_key" after Utils.encodeString, the same form that sign-in,
     * connect and reset-password-set hand back.
     */
    public interface OnSignUpListener {
        void onFinish(RESTObject obj, String authKey);
    }

    /**
     * Registers a new user together with six key strings in a single POST to sign-up; the raw
     * reply and the encoded auth key both reach the listener.
     */
    public void userSignUp(final Context context, String email, String username, int birthday, String accountName,
                           String keyAuth, String keyAccess, String keyOwner, String keyActive, String keyPosting,
                           String keyMemo, final OnSignUpListener listener) {

        Bundle params = new Bundle();

        params.putString("email", email);
        params.putString("username", username);
        // Birthday goes out as its decimal text, so 19900131 is sent as "19900131" and no date
        // formatting is applied here.
        params.putString("birthday", Integer.toString(birthday));

        params.putString("account_name", accountName);
        params.putString("key_auth", keyAuth);
        params.putString("key_access", keyAccess);
        params.putString("key_owner", keyOwner);
        params.putString("key_active", keyActive);
        params.putString("key_posting", keyPosting);
        params.putString("key_memo", keyMemo);


        // The context is held only weakly by RESTTask, so the callback is dropped if that context
        // no longer passes AsyncTaskList.checkContextReference when the reply arrives.
        RESTTask todo = new RESTTask(context, "sign-up", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                // auth_key is read whatever the result, so on failure the listener still gets
                // whatever RESTObject.getString returns for a missing key, run through
                // encodeString.
                listener.onFinish(obj, Utils.encodeString(obj.getString("auth_key")));
            }
        });

        // The bundle handed here is the one doInBackground reads as its first argument; doHttp
        // later adds "lang" to it, so it should not be reused for another call.
        Utils.executeNetwork(todo, params);
    }

    /**
     * Adds the reply's "username" to the encoded auth key, so a caller that signed in by e-mail
     * learns the username as well.
     */
    public interface OnSignInListener {
        void onFinish(RESTObject obj, String authKey, String username);
    }

    /**
     * checkKey and the optional key pair let one sign-in call also register new keys; keyAccess is
     * sent only when keyAuth is non-empty.
     */
    public void userSignIn(final Context context, String login, String signature, boolean checkKey, String keyAuth,
                           String keyAccess, final OnSignInListener listener) {

        Bundle params = new Bundle();

        params.putString("login", login);
        params.putString("signature", signature);
        // Utils.boolToStr decides the wire form of booleans for most endpoints; a few calls below
        // use Boolean.toString instead.
        params.putString("check_key", Utils.boolToStr(checkKey));

        // Both keys depend only on keyAuth, so an empty keyAuth with a non-empty keyAccess sends
        // neither, and a non-empty keyAuth sends keyAccess even if it is empty.
        if (!TextUtils.isEmpty(keyAuth)) {
            params.putString("key_auth", keyAuth);
            params.putString("key_access", keyAccess);
        }

        RESTTask todo = new RESTTask(context, "sign-in", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, Utils.encodeString(obj.getString("auth_key")), obj.getString("username"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Built with a null context, so RESTTask keeps no context reference and the listener is called
     * whenever the task finishes.
     */
    public void userSignOut(final OnResultListener listener) {

        RESTTask todo = new RESTTask(null, "sign-out", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Bundle params = new Bundle();
        // device_id lets the server tie the sign-out to this device; it is added after the task is
        // built, which is fine because the bundle is read only when the task runs.
        params.putString("device_id", Utils.getDeviceId());

        Utils.executeNetwork(todo, params);
    }

    public interface OnSocialListener {
        void onFinish(RESTObject obj, String authKey, String connectCode);
    }

    /**
     * The bracketed keys "auth-form[id]" and "auth-form[auth_token]" are plain Bundle keys; doHttp
     * URL-encodes the brackets like any other character.
     */
    public void userSocialSignIn(final Context context, String id, String authToken, final OnSocialListener listener) {

        Bundle params = new Bundle();

        params.putString("auth-form[id]", id);
        params.putString("auth-form[auth_token]", authToken);

        RESTTask todo = new RESTTask(context, "social-sign-in", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                // connect_code is handed on as returned and is what userConnect later sends back
                // as its "code" parameter.
                listener.onFinish(obj, Utils.encodeString(obj.getString("auth_key")), obj.getString("connect_code"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnConnectListener {
        void onFinish(RESTObject obj, String authKey);
    }

    /**
     * Completes a social sign-in by posting the code with the chosen username and birthday; the
     * callback mirrors sign-up with an encoded auth key.
     */
    public void userConnect(final Context context, String code, String username, int birthday, final OnConnectListener listener) {

        Bundle params = new Bundle();

        params.putString("code", code);
        params.putString("username", username);
        params.putString("birthday", Integer.toString(birthday));

        RESTTask todo = new RESTTask(context, "connect", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, Utils.encodeString(obj.getString("auth_key")));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnCheckUsernameListener {
        void onFinish(RESTObject obj, boolean isValid, String info);
    }

    /**
     * Returns the task from Utils.executeNetwork so the caller can cancel it; a cancelled task
     * reports a RESTObject with CANCEL through onCancelled instead of a result.
     */
    public AsyncTask userCheckUsername(final Context context, String username, final OnCheckUsernameListener listener) {

        Bundle params = new Bundle();

        params.putString("username", username);

        RESTTask todo = new RESTTask(context, "check-username", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                // is_valid and info are read even when the request failed, so callers should check
                // obj.getResult() before trusting isValid.
                listener.onFinish(obj, obj.getBoolean("is_valid"), obj.getString("info"));
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    /**
     * Sends the same account name and six key strings as sign-up, but for a user who is already
     * signed in, and passes the raw reply through.
     */
    public void userAddAccount(final Context context, String accountName, String keyAuth, String keyAccess, String keyOwner, String keyActive,
                               String keyPosting, String keyMemo, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("account_name", accountName);
        params.putString("key_auth", keyAuth);
        params.putString("key_access", keyAccess);
        params.putString("key_owner", keyOwner);
        params.putString("key_active", keyActive);
        params.putString("key_posting", keyPosting);
        params.putString("key_memo", keyMemo);


        RESTTask todo = new RESTTask(context, "add-account", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnGenerateAccountNameListener {
        void onFinish(RESTObject obj, String accountName);
    }

    /**
     * The bundle starts empty, but doHttp still adds "lang" before sending, so the GET always has
     * a query string.
     */
    public void userGenerateAccountName(final Context context, final OnGenerateAccountNameListener listener) {

        Bundle params = new Bundle();

        RESTTask todo = new RESTTask(context, "generate-account-name", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getString("account_name"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * user is null unless the request succeeded and the reply parsed as a User.
     */
    public interface OnProfileListener {
        void onFinish(RESTObject obj, User user);
    }

    /**
     * Parses the whole reply object, not a nested field, into User; a parse failure turns obj into
     * an ERROR result and leaves user null.
     */
    public void userProfile(final Context context, final OnProfileListener listener) {

        Bundle params = new Bundle();

        params.putString("device_id", Utils.getDeviceId());

        RESTTask todo = new RESTTask(context, "user-profile", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                User user = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    // createGson reports a parse failure by marking obj as ERROR, so the listener
                    // sees an ERROR obj even though the result checked just above was SUCCESS.
                    user = createGson(obj.toString(), User.class, obj);
                }
                listener.onFinish(obj, user);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Blocking variant that runs doREST directly on the calling thread, with no cache step and no
     * RESTTask; Android refuses network I/O on the main thread, so this belongs on a worker
     * thread.
     */
    public User userProfile(String deviceId) {

        Bundle params = new Bundle();

        params.putString("device_id", deviceId);


        RESTObject obj = doREST("user-profile", HttpMethod.GET, params, null);
        // Passing true sends the AUTHORIZATION_FAILED broadcast even for unconfirmed users, which
        // the one-argument form would skip.
        checkNotAuthorized(obj, true);

        User user = null;
        if (obj.getResult() == RESTResult.SUCCESS) {
            user = createGson(obj.toString(), User.class, obj);
        }

        return user;
    }

    /**
     * Same flow as the blocking userProfile but against user-counters; the counter fields are read
     * into a User, so fields absent from the reply keep their defaults.
     */
    public User userCounters(String deviceId) {

        Bundle params = new Bundle();

        params.putString("device_id", deviceId);


        RESTObject obj = doREST("user-counters", HttpMethod.GET, params, null);
        checkNotAuthorized(obj, true);

        User user = null;
        if (obj.getResult() == RESTResult.SUCCESS) {
            user = createGson(obj.toString(), User.class, obj);
        }

        return user;
    }

    public interface OnUserInfoListener {
        void onFinish(RESTObject obj, UserInfo userInfo);
    }

    /**
     * The numeric user id goes out as decimal text; the whole reply becomes a UserInfo when the
     * request succeeds.
     */
    public void userInfo(final Context context, int id, final OnUserInfoListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(id));

        RESTTask todo = new RESTTask(context, "user-info", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                UserInfo userInfo = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    userInfo = createGson(obj.toString(), UserInfo.class, obj);
                }
                listener.onFinish(obj, userInfo);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnUserLocationListener {
        void onFinish(RESTObject obj, LatLng location, int timeStamp);
    }

    /**
     * The listener gets a null location and a timestamp of 0 unless the request succeeded and both
     * lat and lng are non-null.
     */
    public void userLocation(final Context context, int id, final OnUserLocationListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(id));

        RESTTask todo = new RESTTask(context, "user-location", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                LatLng location = null;
                int timeStamp = 0;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    // Both coordinates must be present: a reply with lat but a null lng yields no
                    // location at all rather than a half-filled LatLng.
                    if (!obj.isNull("lat") && !obj.isNull("lng")) {
                        location = new LatLng(obj.getDouble("lat"), obj.getDouble("lng"));
                        // updated_at is read only together with a valid location, so a timestamp
                        // of 0 always comes with a null location.
                        timeStamp = obj.getInt("updated_at");
                    }
                }
                listener.onFinish(obj, location, timeStamp);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnUserBlockListener {
        void onFinish(RESTObject obj, UserBlock userBlock);
    }

    /**
     * Fetches the block settings this user has toward user id; the reply maps onto UserBlock.
     */
    public void userBlockGet(final Context context, int id, final OnUserBlockListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(id));

        RESTTask todo = new RESTTask(context, "user-block-get", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                UserBlock userBlock = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    userBlock = createGson(obj.toString(), UserBlock.class, obj);
                }
                listener.onFinish(obj, userBlock);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Sends the three block flags from userBlock under the UserBlock[...] keys, with the target id
     * taken from the same object.
     */
    public void userBlockSet(final Context context, UserBlock userBlock, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(userBlock.id));

        params.putString("UserBlock[block_my_rays]", Utils.boolToStr(userBlock.block_my_rays));
        params.putString("UserBlock[block_user_rays]", Utils.boolToStr(userBlock.block_user_rays));
        params.putString("UserBlock[block_follower]", Utils.boolToStr(userBlock.block_follower));

        RESTTask todo = new RESTTask(context, "user-block-set", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Reports a user; type is an opaque complaint code passed through as decimal text.
     */
    public void userNewComplaint(final Context context, int id, int type, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(id));
        params.putString("type", Integer.toString(type));

        RESTTask todo = new RESTTask(context, "user-new-complaint", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Sends the full profile on every call rather than only changed fields, so fields left null in
     * user go out as empty strings and may clear them on the server.
     */
    public void userUpdate(final Context context, User user, boolean updateAvatar, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("User[avatar_type]", Integer.toString(user.avatar_type));
        // A birthday of 0 is sent as an empty string rather than "0", so zero stands for no
        // birthday.
        params.putString("User[birthday]", user.birthday != 0 ? Integer.toString(user.birthday) : "");

        // The "avatar_file" key is always present, so isFile makes the request multipart even when
        // updateAvatar is false; addFile then sends its empty value as a plain text field instead
        // of a file.
        params.putString("avatar", updateAvatar ? user.photo_avatar : "");
        params.putString("avatar_file", updateAvatar ? user.photo_avatar : "");
        // Uses Boolean.toString, giving "true" or "false", not the Utils.boolToStr form used for
        // the other flags.
        params.putString("update_avatar", Boolean.toString(updateAvatar));

        params.putString("UserProfile[first_name]", user.first_name);
        params.putString("UserProfile[middle_name]", user.middle_name);
        params.putString("UserProfile[last_name]", user.last_name);
        params.putString("UserProfile[address]", user.address);
        params.putString("UserProfile[city_country]", user.city_country);
        params.putString("UserProfile[city_place_id]", user.city_place_id);
        params.putString("UserProfile[country_code]", user.country_code);
        params.putString("UserProfile[zip_code]", user.zip_code);
        params.putString("UserProfile[phone_country_code]", user.phone_country_code);
        params.putString("UserProfile[phone_prefix]", user.phone_prefix);
        params.putString("UserProfile[phone]", user.phone);
        // A gender of 0 is sent as an empty string, the same zero-as-unset rule as birthday.
        params.putString("UserProfile[gender]", user.gender != 0 ? Integer.toString(user.gender) : "");
        params.putString("UserProfile[about]", user.about);
        params.putString("UserProfile[privacy_avatar]", Integer.toString(user.privacy_avatar));
        params.putString("UserProfile[privacy_name]", Integer.toString(user.privacy_name));
        params.putString("UserProfile[privacy_country]", Integer.toString(user.privacy_country));
        params.putString("UserProfile[privacy_address]", Integer.toString(user.privacy_address));
        params.putString("UserProfile[privacy_phone]", Integer.toString(user.privacy_phone));
        params.putString("UserProfile[privacy_birthday]", Integer.toString(user.privacy_birthday));
        params.putString("UserProfile[privacy_about]", Integer.toString(user.privacy_about));
        params.putString("UserProfile[privacy_email]", Integer.toString(user.privacy_email));

        // The privacy list travels as one JSON string field rather than as repeated form keys.
        params.putString("privacy_list", Utils.objectToJson(user.privacy_list));

        RESTTask todo = new RESTTask(context, "user-update", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnUserStatusQueryListener {
        void onFinish(RESTObject obj, OnlineStatus[] list);
    }

    /**
     * ids is passed through untouched, so the caller picks the separator; the reply's "list" array
     * becomes OnlineStatus entries.
     */
    public void userStatusQuery(final Context context, String ids, final OnUserStatusQueryListener listener) {

        Bundle params = new Bundle();

        params.putString("device_id", Utils.getDeviceId());
        params.putString("ids", ids);

        RESTTask todo = new RESTTask(context, "user-status-query", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                OnlineStatus[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    list = createGson(obj.getJSONArray("list").toString(), OnlineStatus[].class, obj);
                }
                listener.onFinish(obj, list);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Replaces the key pair after checking signature; the reply is passed through unchanged.
     */
    public void userChangePassword(final Context context, String signature, String keyAuth, String keyAccess, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("signature", signature);
        params.putString("key_auth", keyAuth);
        params.putString("key_access", keyAccess);


        RESTTask todo = new RESTTask(context, "change-password", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * info is the reply's "info" text, read whether or not the request succeeded.
     */
    public interface OnInfoListener {
        void onFinish(RESTObject obj, String info);
    }

    /**
     * Starts an e-mail change and hands the server's info text to the listener, for example a
     * message to show the user.
     */
    public void userChangeEmail(final Context context, String email, final OnInfoListener listener) {

        Bundle params = new Bundle();

        params.putString("email", email);


        RESTTask todo = new RESTTask(context, "change-email", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getString("info"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Only the new username is sent; the reply is passed through unchanged.
     */
    public void userChangeUsername(final Context context, String username, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("username", username);


        RESTTask todo = new RESTTask(context, "change-username", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Posts with only the "lang" that doHttp adds, asking the server to send the confirmation
     * again; info carries its text.
     */
    public void userResendConfirmation(final Context context, final OnInfoListener listener) {

        Bundle params = new Bundle();


        RESTTask todo = new RESTTask(context, "resend-confirmation", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getString("info"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * First step of the reset flow: posts the e-mail so the server can issue a code that
     * userResetPasswordCheck then verifies.
     */
    public void userResetPassword(final Context context, String email, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("email", email);


        RESTTask todo = new RESTTask(context, "reset-password", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnResetPasswordCheckListener {
        void onFinish(RESTObject obj, String username);
    }

    /**
     * Second step of the reset flow: checks the e-mail and code pair and returns the matching
     * username.
     */
    public void userResetPasswordCheck(final Context context, String email, String code,
                                       final OnResetPasswordCheckListener listener) {

        Bundle params = new Bundle();

        params.putString("email", email);
        params.putString("code", code);


        RESTTask todo = new RESTTask(context, "reset-password-check", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getString("username"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Last step of the reset flow: sends e-mail, code and new keys, and like sign-up reports an
     * encoded auth key through OnSignUpListener.
     */
    public void userResetPasswordSet(final Context context, String email, String code, String keyAuth, String keyAccess,
                                     final OnSignUpListener listener) {

        Bundle params = new Bundle();

        params.putString("email", email);
        params.putString("code", code);
        params.putString("key_auth", keyAuth);
        params.putString("key_access", keyAccess);


        RESTTask todo = new RESTTask(context, "reset-password-set", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, Utils.encodeString(obj.getString("auth_key")));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * ready comes from the reply's "exists" flag; url is where the prepared data can be fetched.
     */
    public interface OnUserRequestDataListener {
        void onFinish(RESTObject obj, boolean ready, String url);
    }

    /**
     * Asks for an export of the user's data; the listener learns whether it is ready and where to
     * fetch it.
     */
    public void userRequestData(final Context context, final OnUserRequestDataListener listener) {

        Bundle params = new Bundle();

        RESTTask todo = new RESTTask(context, "user-request-data", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getBoolean("exists"), obj.getString("url"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Files a deletion request for the signed-in account; the reply is passed through.
     */
    public void userRequestDeleteAccount(final Context context, final OnResultListener listener) {

        Bundle params = new Bundle();

        RESTTask todo = new RESTTask(context, "user-request-delete-account", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Blocking search that returns null on any failure, and also when the "list" array fails to
     * parse.
     */
    public UserSearch[] userSearch(String search, int type, String id) {

        Bundle params = new Bundle();

        params.putString("search", search);
        params.putString("type", Integer.toString(type));

        // id is optional and is left out entirely when empty rather than sent as an empty value.
        if (!TextUtils.isEmpty(id)) {
            params.putString("id", id);
        }

        RESTObject obj = doREST("user-search", HttpMethod.GET, params, null);
        checkNotAuthorized(obj);

        UserSearch[] list = null;
        if (obj.getResult() == RESTResult.SUCCESS) {
            list = createGson(obj.getJSONArray("list").toString(), UserSearch[].class, obj);
        }

        return list;
    }

    /**
     * Writes the shared Ray[...] fields used both by ray-create and by ray-reflect when a ray is
     * created along with its first reflection; optional fields are left out rather than sent
     * empty.
     */
    private void loadRay(Bundle params, Ray ray, String id) {

        // The id is supplied by the caller, either an id minted by App.getCache().getId() or the
        // ray's own id, so the client knows the ray id before the server answers.
        params.putString("Ray[id]", id);

        // Coordinates go only with rays not addressed to a user; a ray for user 42 carries
        // to_user_id=42 and privacy_ex but no lat/lng, even if the Ray has a location.
        if (ray.to_user_id == 0 && !Utils.isNullLocation(ray.getLatLng())) {
            params.putString("Ray[lat]", Double.toString(ray.lat));
            params.putString("Ray[lng]", Double.toString(ray.lng));
        }

        if (ray.to_user_id != 0) {
            params.putString("Ray[to_user_id]", Integer.toString(ray.to_user_id));
        }
        if (!TextUtils.isEmpty(ray.description)) {
            params.putString("Ray[description]", ray.description);
        }
        // Lifespan and privacy are always sent, unlike description and remark, which are dropped
        // when empty.
        params.putString("Ray[lifespan]", Integer.toString(ray.lifespan));
        params.putString("Ray[privacy]", Integer.toString(ray.privacy));
        if (ray.to_user_id != 0) {
            params.putString("Ray[privacy_ex]", Integer.toString(ray.privacy_ex));
        }
        params.putString("Ray[chat_enabled]", Utils.boolToStr(ray.chat_enabled));
        params.putString("Ray[no_share]", Utils.boolToStr(ray.no_share));
        params.putString("Ray[no_reflect]", Utils.boolToStr(ray.no_reflect));
        params.putString("Ray[no_comment]", Utils.boolToStr(ray.no_comment));
        params.putString("Ray[hide_username]", Utils.boolToStr(ray.hide_username));
        params.putString("Ray[hide_avatar]", Utils.boolToStr(ray.hide_avatar));
        if (!TextUtils.isEmpty(ray.remark)) {
            params.putString("Ray[remark]", ray.remark);
        }
        params.putString("Ray[ascending]", Utils.boolToStr(ray.ascending));
        // Only type 2 carries a business_type_id; other types leave the field out.
        if (ray.type == 2) {
            params.putString("Ray[business_type_id]", Integer.toString(ray.business_type_id));
        }
        params.putString("Ray[accept_from_anywhere]", Utils.boolToStr(ray.accept_from_anywhere));
        params.putString("Ray[place_on_map]", Utils.boolToStr(ray.place_on_map));

        // Both lists are serialized to JSON strings by Utils.objectToJson and sent as single
        // fields.
        params.putString("Ray[privacy_list]", Utils.objectToJson(ray.privacy_list));
        params.putString("Ray[attribute_list]", Utils.objectToJson(ray.attribute_list));
    }

    /**
     * rayId is the client-minted id sent as Ray[id], not an id assigned by the server.
     */
    public interface OnRayCreateListener {
        void onFinish(RESTObject obj, String rayId);
    }

    /**
     * Creates a ray with an id minted on the client, so the caller can refer to the ray as soon as
     * it gets the callback.
     */
    public void rayCreate(final Context context, final Ray ray, final OnRayCreateListener listener) {

        final Bundle params = new Bundle();

        loadRay(params, ray, App.getCache().getId());

        // The origin point is sent only when both from_lat and from_lng are non-zero; if either is
        // 0.0 both are left out.
        if (ray.from_lat != 0.0 && ray.from_lng != 0.0) {
            params.putString("Ray[from_lat]", Double.toString(ray.from_lat));
            params.putString("Ray[from_lng]", Double.toString(ray.from_lng));
        }


        RESTTask todo = new RESTTask(context, "ray-create", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                // The id is read back from params because the minted value exists only in the
                // bundle.
                listener.onFinish(obj, params.getString("Ray[id]"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Writes one privacy value through ray-edit; privacyMode 0 sets Ray[privacy] and any other
     * value sets Ray[privacy_ex], so the other field is left untouched.
     */
    public void raySetPrivacy(final Context context, String rayId, int privacy, int privacyMode,
                              final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", rayId);

        if (privacyMode == 0) {
            params.putString("Ray[privacy]", Integer.toString(privacy));
        } else {
            params.putString("Ray[privacy_ex]", Integer.toString(privacy));
        }

        RESTTask todo = new RESTTask(context, "ray-edit", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Unlike loadRay, sends description and remark even when empty and sends no location,
     * recipient or type fields, so an edit can clear text but cannot move or retarget a ray.
     */
    public void rayEdit(final Context context, Ray ray, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", ray.id);
        params.putString("Ray[description]", ray.description);
        params.putString("Ray[lifespan]", Integer.toString(ray.lifespan));
        params.putString("Ray[privacy]", Integer.toString(ray.privacy));
        params.putString("Ray[chat_enabled]", Utils.boolToStr(ray.chat_enabled));
        params.putString("Ray[no_share]", Utils.boolToStr(ray.no_share));
        params.putString("Ray[no_reflect]", Utils.boolToStr(ray.no_reflect));
        params.putString("Ray[no_comment]", Utils.boolToStr(ray.no_comment));
        params.putString("Ray[hide_username]", Utils.boolToStr(ray.hide_username));
        params.putString("Ray[hide_avatar]", Utils.boolToStr(ray.hide_avatar));
        params.putString("Ray[remark]", ray.remark);
        params.putString("Ray[ascending]", Utils.boolToStr(ray.ascending));
        params.putString("Ray[accept_from_anywhere]", Utils.boolToStr(ray.accept_from_anywhere));
        params.putString("Ray[place_on_map]", Utils.boolToStr(ray.place_on_map));

        params.putString("Ray[privacy_list]", Utils.objectToJson(ray.privacy_list));
        params.putString("Ray[attribute_list]", Utils.objectToJson(ray.attribute_list));


        RESTTask todo = new RESTTask(context, "ray-edit", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Reorders reflections: reflection_ids is the caller's ordered id string and ascending comes
     * from the ray.
     */
    public void rayArrange(final Context context, Ray ray, String reflectionIds, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", ray.id);
        params.putString("ascending", Utils.boolToStr(ray.ascending));
        params.putString("reflection_ids", reflectionIds);


        RESTTask todo = new RESTTask(context, "ray-arrange", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Updates only the remark through ray-edit; the other Ray fields are not sent.
     */
    public void rayEditRemark(final Context context, String id, String remark, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);
        params.putString("Ray[remark]", remark);


        RESTTask todo = new RESTTask(context, "ray-edit", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * reflectionId and rayId are the ids actually used for the request, including any minted on
     * the client.
     */
    public interface OnRayReflectListener {
        void onFinish(RESTObject obj, String reflectionId, String rayId);
    }

    /**
     * Posts one reflection, and when rayParams is true also the ray it belongs to, in a single
     * ray-reflect call; with sync true it runs on the calling thread and the listener is never
     * called.
     */
    public void rayReflect(final Context context, Ray ray, final int mediaType, String reflectionFile,
                           LatLng location, String description, boolean chatEnabled, boolean noShare, String groupId,
                           int takenAt, boolean hideUsername, boolean hideAvatar, String remark, boolean quiet,
                           boolean sync, boolean rayParams, String reflectionId, String reflectionIds, int style,
                           final OnRayReflectListener listener) {

        final Bundle params = new Bundle();

        String rayId;
        // A ray without an id gets a freshly minted one; the local is assigned exactly once in
        // both branches, which keeps it effectively final for the anonymous listener below.
        if (TextUtils.isEmpty(ray.id)) {
            rayId = App.getCache().getId();
        } else {
            rayId = ray.id;
        }

        // When the ray is created in this same call its id goes in Ray[id] through loadRay
        // instead, and the null "id" is still a key, so doHttp sends it as an empty string.
        params.putString("id", rayParams ? null : ray.id);
        params.putString("type", Integer.toString(ray.type));
        params.putString("to_user_id", Integer.toString(ray.to_user_id));
        params.putString("place_on_map", Utils.boolToStr(ray.place_on_map));

        // Reassigning the parameter makes it unusable inside the anonymous class, which is why the
        // callbacks read "Reflection[id]" back from params.
        if (TextUtils.isEmpty(reflectionId)) {
            reflectionId = App.getCache().getId();
        }

        params.putString("Reflection[id]", reflectionId);

        // Location is optional; Utils.isNullLocation decides which values count as absent.
        if (!Utils.isNullLocation(location)) {
            params.putString("Reflection[lat]", Double.toString(location.latitude));
            params.putString("Reflection[lng]", Double.toString(location.longitude));
        }

        if (!TextUtils.isEmpty(description)) {
            params.putString("Reflection[description]", description);
        }

        params.putString("Reflection[chat_enabled]", Utils.boolToStr(chatEnabled));
        params.putString("Reflection[no_share]", Utils.boolToStr(noShare));

        if (!TextUtils.isEmpty(groupId)) {
            params.putString("Reflection[group_id]", groupId);
        }

        params.putString("Reflection[taken_at]", Integer.toString(takenAt));

        params.putString("Reflection[hide_username]", Utils.boolToStr(hideUsername));
        params.putString("Reflection[hide_avatar]", Utils.boolToStr(hideAvatar));

        if (!TextUtils.isEmpty(remark)) {
            params.putString("Reflection[remark]", remark);
        }

        params.putString("quiet", Utils.boolToStr(quiet));

        // A non-empty "reflection_file" key switches doHttp to multipart and, because the function
        // is ray-reflect and Reflection[id] is set, turns on upload progress for that id.
        if (!TextUtils.isEmpty(reflectionFile)) {
            params.putString("reflection_file", reflectionFile);
        }

        params.putString("media_type", Integer.toString(mediaType));

        if (!TextUtils.isEmpty(reflectionIds)) {
            params.putString("reflection_ids", reflectionIds);
        }

        // Only media type 4 carries a style id; reflectionEdit keeps the same rule.
        if (mediaType == 4) {
            params.putString("Reflection[style_id]", Integer.toString(style));
        }

        // loadRay adds its Ray[...] keys under rayId, which may be the id minted above.
        if (rayParams) {
            loadRay(params, ray, rayId);
        }


        // The synchronous path ignores the result of doRequest, so the recorder link below is made
        // whether or not the upload succeeded.
        if (sync) {
            doRequest("ray-reflect", HttpMethod.POST, params, CacheStrategy.REST_FIRST, null);
            // Links the reflection to the audio recorder session when the recorder is running or
            // has finished, its audio type is 0, this reflection's media type is 0, and the
            // recorder has no reflection id of its own.
            if ((AudioRecorderService.isRunning() || AudioRecorderService.isFinishedRecording()) &&
                    (AudioRecorderService.getAudioType() == 0) &&
                    (mediaType == 0)) {
                if (TextUtils.isEmpty(AudioRecorderService.getReflectionId())) {
                    // A recorder with no ray adopts this one; a recorder already bound to another
                    // ray is left alone and the reflection is not added.
                    if (TextUtils.isEmpty(AudioRecorderService.getRayId())) {
                        AudioRecorderService.setRayId(rayId);
                    }
                    if (TextUtils.equals(AudioRecorderService.getRayId(), rayId)) {
                        AudioRecorderService.addReflection(params.getString("Reflection[id]"));
                    }
                }
            }
        } else {
            RESTTask todo = new RESTTask(context, "ray-reflect", HttpMethod.POST, new OnResultListener() {
                @Override
                public void onFinish(RESTObject obj) {
                    // Unlike the synchronous path, this needs a successful reply and a recorder
                    // that is still running; a recorder that has only finished recording is not
                    // linked here.
                    if ((obj.getResult() == RESTResult.SUCCESS) &&
                            AudioRecorderService.isRunning() &&
                            (AudioRecorderService.getAudioType() == 0) &&
                            (mediaType == 0)) {
                        if (TextUtils.isEmpty(AudioRecorderService.getReflectionId())) {
                            if (TextUtils.isEmpty(AudioRecorderService.getRayId())) {
                                AudioRecorderService.setRayId(rayId);
                            }
                            if (TextUtils.equals(AudioRecorderService.getRayId(), rayId)) {
                                AudioRecorderService.addReflection(params.getString("Reflection[id]"));
                            }
                        }
                    }
                    if (obj.getResult() == RESTResult.SUCCESS) {
                        // SyncService is started only after a successful reflect; failures do not
                        // trigger it.
                        SyncService.start();
                    }
                    listener.onFinish(obj, params.getString("Reflection[id]"), rayId);
                }
            });

            Utils.executeNetwork(todo, params);
        }
    }

    public interface OnRayReflectMediaListener {
        void onFinish(RESTObject obj, String reflectionId);
    }

    /**
     * Uploads only the media of a reflection, under an id the caller gives or one minted here;
     * "reflection_file" is always added, so the request is always multipart.
     */
    public void rayReflectMedia(final Context context, final int mediaType, String reflectionFile, boolean sync,
                                String reflectionId, final OnRayReflectMediaListener listener) {

        final Bundle params = new Bundle();

        if (TextUtils.isEmpty(reflectionId)) {
            reflectionId = App.getCache().getId();
        }

        params.putString("Reflection[id]", reflectionId);

        // A null or empty file name is still a file key, and addFile sends it as an empty text
        // field instead of a file part.
        params.putString("reflection_file", reflectionFile);

        params.putString("media_type", Integer.toString(mediaType));

        // Media type 3 also sends the file's display name from UriUtils.getName.
        if (mediaType == 3) {
            params.putString("Reflection[file_name]", UriUtils.getName(reflectionFile));
        }


        // The sync path returns nothing and never calls the listener, the same as rayReflect.
        if (sync) {
            doRequest("ray-reflect", HttpMethod.POST, params, CacheStrategy.REST_FIRST, null);
        } else {
            RESTTask todo = new RESTTask(context, "ray-reflect", HttpMethod.POST, new OnResultListener() {
                @Override
                public void onFinish(RESTObject obj) {
                    if (obj.getResult() == RESTResult.SUCCESS) {
                        SyncService.start();
                    }
                    listener.onFinish(obj, params.getString("Reflection[id]"));
                }
            });

            Utils.executeNetwork(todo, params);
        }
    }

    /**
     * Reports a ray; type is an opaque complaint code passed through as text.
     */
    public void rayNewComplaint(final Context context, String id, int type, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);
        params.putString("type", Integer.toString(type));

        RESTTask todo = new RESTTask(context, "ray-new-complaint", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public void rayDelete(final Context context, String id, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);


        RESTTask todo = new RESTTask(context, "ray-delete", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * noPrivacyList holds user ids from the reply's "no_privacy_list".
     */
    public interface OnRayShareListener {
        void onFinish(RESTObject obj, int[] noPrivacyList);
    }

    /**
     * Shares a ray with the users in toUserIds, passed through as given.
     */
    public void rayShare(final Context context, String id, String toUserIds, final OnRayShareListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);
        params.putString("to_user_ids", toUserIds);


        RESTTask todo = new RESTTask(context, "ray-share", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                // Defaults to an empty array so the listener gets no null on a failed request; a
                // parse failure after success still yields null from createGson.
                int[] noPrivacyList = new int[0];
                if (obj.getResult() == RESTResult.SUCCESS) {
                    noPrivacyList = createGson(obj.getJSONArray("no_privacy_list").toString(), int[].class, obj);
                }
                listener.onFinish(obj, noPrivacyList);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Changes a ray's privacy for a set of users; privacy, type and the user id string pass
     * through unchanged.
     */
    public void rayEditPrivacy(final Context context, String id, int privacy, int type, String userIds,
                               final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);
        params.putString("privacy", Integer.toString(privacy));
        params.putString("type", Integer.toString(type));
        params.putString("user_ids", userIds);


        RESTTask todo = new RESTTask(context, "ray-edit-privacy", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnRayGetListener {
        void onFinish(RESTObject obj, Ray ray);
    }

    /**
     * The whole reply becomes a Ray when the request succeeds; otherwise ray is null.
     */
    public void rayGet(final Context context, String id, final OnRayGetListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);


        RESTTask todo = new RESTTask(context, "ray-get", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                Ray ray = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    ray = createGson(obj.toString(), Ray.class, obj);
                }
                listener.onFinish(obj, ray);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnRayQueryListener {
        /**
         * rays, users and list are null on failure, userDensity is -1.0 unless the reply carried
         * it, and time is read from the reply whatever the result.
         */
        void onFinish(RESTObject obj, MapRay[] rays, MapUser[] users, HeatmapItem[] list, double userDensity,
                      int time);
    }

    /**
     * Queries the visible map area given by the two corners of bounds; the caller keeps the
     * returned task so it can cancel a query for an area it no longer shows.
     */
    public AsyncTask rayQuery(final Context context, LatLngBounds bounds, int privacy, String userIds, int timeFrame,
                              final OnRayQueryListener listener) {

        Bundle params = new Bundle();

        params.putString("southwest_lat", Double.toString(bounds.southwest.latitude));
        params.putString("southwest_lng", Double.toString(bounds.southwest.longitude));
        params.putString("northeast_lat", Double.toString(bounds.northeast.latitude));
        params.putString("northeast_lng", Double.toString(bounds.northeast.longitude));
        params.putString("privacy", Integer.toString(privacy));
        // user_ids narrows the query only when non-empty; otherwise the key is left out.
        if (!TextUtils.isEmpty(userIds)) {
            params.putString("user_ids", userIds);
        }
        params.putString("time_frame", Integer.toString(timeFrame));


        RESTTask todo = new RESTTask(context, "ray-query", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                MapRay[] rays = null;
                MapUser[] users = null;
                HeatmapItem[] list = null;
                double userDensity = -1.0;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    rays = createGson(obj.getJSONArray("list").toString(), MapRay[].class, obj);
                    users = createGson(obj.getJSONArray("user_list").toString(), MapUser[].class, obj);
                    list = createGson(obj.getJSONArray("heatmap").toString(), HeatmapItem[].class, obj);
                    // user_density is optional even in a successful reply, hence the has check and
                    // the -1.0 default.
                    if (obj.has("user_density")) {
                        userDensity = obj.getDouble("user_density");
                    }
                }
                listener.onFinish(obj, rays, users, list, userDensity, obj.getInt("time"));
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    public interface OnRayCheckListener {
        void onFinish(RESTObject obj, MapRay[] rays);
    }

    /**
     * Re-checks known rays and reflections by id and returns the current MapRay state for them.
     */
    public AsyncTask rayCheck(final Context context, String ids, String reflectionIds, final OnRayCheckListener listener) {

        Bundle params = new Bundle();

        params.putString("ray_ids", ids);
        params.putString("reflection_ids", reflectionIds);


        RESTTask todo = new RESTTask(context, "ray-check", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                MapRay[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    list = createGson(obj.getJSONArray("list").toString(), MapRay[].class, obj);
                }
                listener.onFinish(obj, list);
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    public interface OnRayGalleryListener {
        void onFinish(RESTObject obj, RayGalleryItem[] list);
    }

    /**
     * Gallery paging query; type decides which search fields go out, and by_user_id is sent only
     * when non-zero.
     */
    public AsyncTask rayGallery(final Context context, String ids, String reflectionIds, int type, int privacy,
                                String userIds, int timeFrame, String search, boolean inRays, boolean inReflections,
                                boolean inComments, int byUserId, boolean ascending, int page,
                                final OnRayGalleryListener listener) {

        Bundle params = new Bundle();

        params.putString("ids", ids);
        params.putString("reflection_ids", reflectionIds);
        params.putString("type", Integer.toString(type));
        params.putString("privacy", Integer.toString(privacy));
        if (!TextUtils.isEmpty(userIds)) {
            params.putString("user_ids", userIds);
        }
        params.putString("time_frame", Integer.toString(timeFrame));

        // Type 6 sends the search text plus three scope flags, type 7 only the search text, and
        // other types neither.
        if (type == 6) {
            params.putString("search", search);
            params.putString("in_rays", Utils.boolToStr(inRays));
            params.putString("in_reflections", Utils.boolToStr(inReflections));
            params.putString("in_comments", Utils.boolToStr(inComments));
        } else if (type == 7) {
            params.putString("search", search);
        }

        if (byUserId != 0) {
            params.putString("by_user_id", Integer.toString(byUserId));
        }

        params.putString("ascending", Utils.boolToStr(ascending));

        params.putString("page", Integer.toString(page));


        RESTTask todo = new RESTTask(context, "ray-gallery", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                RayGalleryItem[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    list = createGson(obj.getJSONArray("list").toString(), RayGalleryItem[].class, obj);
                }
                listener.onFinish(obj, list);
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    public interface OnRayNewsListener {
        void onFinish(RESTObject obj, NewsItem[] list);
    }

    /**
     * outType decides how the reply is read: 0 gives NewsItem entries directly, 2 gives
     * reflections of the given ray wrapped as NewsItems, and any other value leaves list null.
     */
    public AsyncTask rayNews(final Context context, int type, int geoType, final int outType, String search,
                             LatLngBounds bounds, final Ray ray, String rayIds, int page,
                             final OnRayNewsListener listener) {

        Bundle params = new Bundle();

        params.putString("type", Integer.toString(type));
        params.putString("geo_type", Integer.toString(geoType));
        params.putString("out_type", Integer.toString(outType));

        // A null search is left out, but an empty search is still sent as an empty string.
        if (search != null) {
            params.putString("search", search);
        }

        if (bounds != null) {
            params.putString("southwest_lat", Double.toString(bounds.southwest.latitude));
            params.putString("southwest_lng", Double.toString(bounds.southwest.longitude));
            params.putString("northeast_lat", Double.toString(bounds.northeast.latitude));
            params.putString("northeast_lng", Double.toString(bounds.northeast.longitude));
        }

        if (!TextUtils.isEmpty(rayIds)) {
            params.putString("ids", rayIds);
        }

        // For outType 2 the ray must be non-null, since its id and order flag are sent and it is
        // attached to every item.
        if (outType == 2) {
            params.putString("ray_id", ray.id);
            params.putString("ascending", Utils.boolToStr(ray.ascending));
        }

        params.putString("page", Integer.toString(page));
        // version and _app_version are added here for ray-news and for no other call in this class
        // except wallet-history's version.
        params.putString("version", "1");

        params.putString("_app_version", Utils.getAppVersion());


        // A non-empty rayIds switches to POST, so a long id list travels in the body rather than
        // in the URL.
        RESTTask todo = new RESTTask(context, "ray-news", TextUtils.isEmpty(rayIds) ? HttpMethod.GET : HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                NewsItem[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    if (outType == 0) {
                        list = createGson(obj.getJSONArray("list").toString(), NewsItem[].class, obj);
                    } else if (outType == 2) {
                        // Each Reflection is wrapped with the caller's ray and its own
                        // number_index and number_total, so the items know their position in the
                        // ray.
                        ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
                        NewsItem item;
                        Reflection[] reflectionList = createGson(obj.getJSONArray("list").toString(),
                                Reflection[].class, obj);
                        for (Reflection reflection : reflectionList) {
                            item = new NewsItem();
                            item.ray = ray;
                            item.reflection = reflection;
                            item.number_index = reflection.number_index;
                            item.number_total = reflection.number_total;
                            newsList.add(item);
                        }
                        list = newsList.toArray(new NewsItem[newsList.size()]);
                    }
                }
                listener.onFinish(obj, list);
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    public interface OnRayGlanceListener {
        void onFinish(RESTObject obj, NewsGlanceItem[] list);
    }

    /**
     * Same ray-news endpoint with out_type fixed at 1, read as a list of Ray; each item keeps the
     * query parameters through setParams.
     */
    public AsyncTask rayGlance(final Context context, int type, int geoType, String search, LatLngBounds bounds,
                               int page, final OnRayGlanceListener listener) {

        Bundle params = new Bundle();

        params.putString("type", Integer.toString(type));
        params.putString("geo_type", Integer.toString(geoType));
        params.putString("out_type", Integer.toString(1));

        if (search != null) {
            params.putString("search", search);
        }

        if (bounds != null) {
            params.putString("southwest_lat", Double.toString(bounds.southwest.latitude));
            params.putString("southwest_lng", Double.toString(bounds.southwest.longitude));
            params.putString("northeast_lat", Double.toString(bounds.northeast.latitude));
            params.putString("northeast_lng", Double.toString(bounds.northeast.longitude));
        }

        params.putString("page", Integer.toString(page));
        params.putString("version", "1");


        RESTTask todo = new RESTTask(context, "ray-news", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                // The listener always gets an array, empty when the request fails, never null,
                // unless the Ray[] parse itself fails and createGson returns null.
                ArrayList<NewsGlanceItem> newsList = new ArrayList<NewsGlanceItem>();
                if (obj.getResult() == RESTResult.SUCCESS) {
                    NewsGlanceItem item;
                    Ray[] rayList = createGson(obj.getJSONArray("list").toString(), Ray[].class, obj);
                    for (Ray ray : rayList) {
                        item = new NewsGlanceItem();
                        item.ray = ray;
                        item.setParams(type, geoType, search, bounds);
                        newsList.add(item);
                    }
                }
                listener.onFinish(obj, newsList.toArray(new NewsGlanceItem[newsList.size()]));
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    /**
     * Fetches all reflections of one ray through ray-news with fixed type 5, geo type 0, out type
     * 0 and page 0; unlike rayNews with outType 0, it reads the list as Reflection entries.
     */
    public void rayReflections(final Context context, final Ray ray, final OnRayNewsListener listener) {

        Bundle params = new Bundle();

        params.putString("type", Integer.toString(5));
        params.putString("geo_type", Integer.toString(0));
        params.putString("out_type", Integer.toString(0));

        params.putString("ray_id", ray.id);

        params.putString("page", Integer.toString(0));
        params.putString("version", "1");


        RESTTask todo = new RESTTask(context, "ray-news", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                ArrayList<NewsItem> newsList = new ArrayList<NewsItem>();
                if (obj.getResult() == RESTResult.SUCCESS) {
                    NewsItem item;
                    Reflection[] reflectionList = createGson(obj.getJSONArray("list").toString(),
                            Reflection[].class, obj);
                    // Items get the ray and reflection only, without number_index and
                    // number_total, unlike rayNews's outType 2 path.
                    for (Reflection reflection : reflectionList) {
                        item = new NewsItem();
                        item.ray = ray;
                        item.reflection = reflection;
                        newsList.add(item);
                    }
                }
                listener.onFinish(obj, newsList.toArray(new NewsItem[newsList.size()]));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnRayListListener {
        void onFinish(RESTObject obj, RayListItem[] list);
    }

    /**
     * Broad list query: the content flags and scope flags are always sent, while by_user_id,
     * bounds and the point list are added only when set.
     */
    public AsyncTask rayList(final Context context, String type, boolean rays, boolean reflections, boolean spotlights,
                             boolean receivedRays, boolean favorites, boolean shares, int raysToPublish, String search,
                             boolean inRays, boolean inReflections, boolean inComments, int byUserId,
                             LatLngBounds bounds, ArrayList<LatLng> latLngList, int page,
                             final OnRayListListener listener) {

        Bundle params = new Bundle();

        params.putString("type", type);
        // search is always added, so a null search still goes out as an empty value.
        params.putString("search", search);

        params.putString("rays", Utils.boolToStr(rays));
        params.putString("reflections", Utils.boolToStr(reflections));
        params.putString("spotlights", Utils.boolToStr(spotlights));
        params.putString("received_rays", Utils.boolToStr(receivedRays));
        params.putString("favorites", Utils.boolToStr(favorites));
        params.putString("shares", Utils.boolToStr(shares));
        params.putString("rays_to_publish", Integer.toString(raysToPublish));

        params.putString("in_rays", Utils.boolToStr(inRays));
        params.putString("in_reflections", Utils.boolToStr(inReflections));
        params.putString("in_comments", Utils.boolToStr(inComments));

        if (byUserId != 0) {
            params.putString("by_user_id", Integer.toString(byUserId));
        }

        if (bounds != null) {
            params.putString("southwest_lat", Double.toString(bounds.southwest.latitude));
            params.putString("southwest_lng", Double.toString(bounds.southwest.longitude));
            params.putString("northeast_lat", Double.toString(bounds.northeast.latitude));
            params.putString("northeast_lng", Double.toString(bounds.northeast.longitude));
        }

        if (latLngList != null) {
            // The point list is turned into an array first and sent as one JSON string.
            params.putString("lat_lng_list", Utils.objectToJson(latLngList.toArray()));
        }

        params.putString("page", Integer.toString(page));


        RESTTask todo = new RESTTask(context, "ray-list", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                RayListItem[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    list = createGson(obj.getJSONArray("list").toString(), RayListItem[].class, obj);
                }
                listener.onFinish(obj, list);
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    /**
     * Blocking ray search returning null on failure; default not-authorized handling skips the
     * broadcast for unconfirmed users.
     */
    public RaySearch[] raySearch(String search) {

        Bundle params = new Bundle();

        params.putString("search", search);


        RESTObject obj = doREST("ray-search", HttpMethod.GET, params, null);
        checkNotAuthorized(obj);

        RaySearch[] list = null;
        if (obj.getResult() == RESTResult.SUCCESS) {
            list = createGson(obj.getJSONArray("list").toString(), RaySearch[].class, obj);
        }

        return list;
    }

    public interface OnReflectionGetListener {
        void onFinish(RESTObject obj, Reflection reflection);
    }

    /**
     * The caller chooses the CacheStrategy, so this may answer from App.getCache() without
     * touching the network.
     */
    public AsyncTask reflectionGet(final Context context, String reflectionId, CacheStrategy cacheStrategy,
                                   final OnReflectionGetListener listener) {

        Bundle params = new Bundle();

        params.putString("id", reflectionId);


        RESTTask todo = new RESTTask(context, "reflection-get", HttpMethod.GET, cacheStrategy, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                Reflection reflection = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    reflection = createGson(obj.toString(), Reflection.class, obj);
                }
                listener.onFinish(obj, reflection);
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    public interface OnReflectionGetNewsItemListener {
        void onFinish(RESTObject obj, NewsItem newsItem);
    }

    /**
     * "extended" asks for a richer reply, which is parsed as a whole NewsItem rather than a
     * Reflection.
     */
    public void reflectionGetNewsItem(final Context context, String reflectionId, CacheStrategy cacheStrategy,
                                      final OnReflectionGetNewsItemListener listener) {

        Bundle params = new Bundle();

        params.putString("id", reflectionId);
        params.putString("extended", "1");


        RESTTask todo = new RESTTask(context, "reflection-get", HttpMethod.GET, cacheStrategy, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                NewsItem newsItem = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    newsItem = createGson(obj.toString(), NewsItem.class, obj);
                }
                listener.onFinish(obj, newsItem);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Same as reflectionGet but against reflection-get-media; the reply is still parsed as a
     * Reflection.
     */
    public AsyncTask reflectionGetMedia(final Context context, String reflectionId, CacheStrategy cacheStrategy,
                                        final OnReflectionGetListener listener) {

        Bundle params = new Bundle();

        params.putString("id", reflectionId);


        RESTTask todo = new RESTTask(context, "reflection-get-media", HttpMethod.GET, cacheStrategy,
                new OnResultListener() {
                    @Override
                    public void onFinish(RESTObject obj) {
                        Reflection reflection = null;
                        if (obj.getResult() == RESTResult.SUCCESS) {
                            reflection = createGson(obj.toString(), Reflection.class, obj);
                        }
                        listener.onFinish(obj, reflection);
                    }
                });

        return Utils.executeNetwork(todo, params);
    }

    /**
     * Blocking counterpart that returns the raw RESTObject, leaving parsing to the caller.
     */
    public RESTObject reflectionGet(String reflectionId, CacheStrategy cacheStrategy) {

        Bundle params = new Bundle();

        params.putString("id", reflectionId);

        return doRequest("reflection-get", HttpMethod.GET, params, cacheStrategy, null);
    }

    /**
     * Blocking media fetch returning the raw RESTObject.
     */
    public RESTObject reflectionGetMedia(String reflectionId, CacheStrategy cacheStrategy) {

        Bundle params = new Bundle();

        params.putString("id", reflectionId);

        return doRequest("reflection-get-media", HttpMethod.GET, params, cacheStrategy, null);
    }

    /**
     * Changes only the no-share flag through reflection-edit.
     */
    public void reflectionSetNoShare(final Context context, String reflectionId, boolean noShare,
                                     final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", reflectionId);
        params.putString("Reflection[no_share]", Utils.boolToStr(noShare));


        RESTTask todo = new RESTTask(context, "reflection-edit", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Sends description and remark even when empty, so an edit can clear them; style_id goes only
     * with media type 4.
     */
    public void reflectionEdit(final Context context, Reflection reflection, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", reflection.id);
        params.putString("Reflection[description]", reflection.description);
        params.putString("Reflection[hide_username]", Utils.boolToStr(reflection.hide_username));
        params.putString("Reflection[hide_avatar]", Utils.boolToStr(reflection.hide_avatar));
        params.putString("Reflection[remark]", reflection.remark);
        if (reflection.media_type == 4) {
            params.putString("Reflection[style_id]", Integer.toString(reflection.style_id));
        }


        RESTTask todo = new RESTTask(context, "reflection-edit", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Changes only the remark through reflection-edit.
     */
    public void reflectionEditRemark(final Context context, String reflectionId, String remark,
                                     final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", reflectionId);
        params.putString("Reflection[remark]", remark);


        RESTTask todo = new RESTTask(context, "reflection-edit", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Reports a reflection; type is an opaque complaint code.
     */
    public void reflectionNewComplaint(final Context context, String id, int type, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);
        params.putString("type", Integer.toString(type));

        RESTTask todo = new RESTTask(context, "reflection-new-complaint", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * A non-empty ids string wins and id is ignored; with empty ids only the single id is sent.
     */
    public void reflectionDelete(final Context context, String id, String ids, final OnResultListener listener) {

        Bundle params = new Bundle();

        if (TextUtils.isEmpty(ids)) {
            params.putString("id", id);
        } else {
            params.putString("ids", ids);
        }


        RESTTask todo = new RESTTask(context, "reflection-delete", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnReflectionFlashListener {
        void onFinish(RESTObject obj, int flashCount, boolean isFlashed);
    }

    /**
     * set chooses between adding and removing the flash; the reply gives the new count and state.
     */
    public void reflectionFlash(final Context context, String id, boolean set, final OnReflectionFlashListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);
        params.putString("set", Utils.boolToStr(set));


        RESTTask todo = new RESTTask(context, "reflection-flash", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getInt("flash_count"), obj.getBoolean("is_flashed"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnReflectionViewListener {
        void onFinish(RESTObject obj, int viewCount);
    }

    /**
     * Records a view from this device and returns the updated view count.
     */
    public void reflectionView(final Context context, String id, final OnReflectionViewListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);
        params.putString("device_id", Utils.getDeviceId());


        RESTTask todo = new RESTTask(context, "reflection-view", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getInt("view_count"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnReflectionFavoriteListener {
        void onFinish(RESTObject obj, boolean isFavorite);
    }

    /**
     * Sends only the id; the reply reports whether the reflection is now a favorite.
     */
    public void reflectionFavorite(final Context context, String id, final OnReflectionFavoriteListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);


        RESTTask todo = new RESTTask(context, "reflection-favorite", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getBoolean("is_favorite"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnReflectionShareListener {
        void onFinish(RESTObject obj, int shareCount, int[] noPrivacyList);
    }

    /**
     * Like rayShare but also returns the new share count, read whatever the result.
     */
    public void reflectionShare(final Context context, String id, String toUserIds,
                                final OnReflectionShareListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);
        params.putString("to_user_ids", toUserIds);


        RESTTask todo = new RESTTask(context, "reflection-share", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                int[] noPrivacyList = new int[0];
                if (obj.getResult() == RESTResult.SUCCESS) {
                    noPrivacyList = createGson(obj.getJSONArray("no_privacy_list").toString(), int[].class, obj);
                }
                listener.onFinish(obj, obj.getInt("share_count"), noPrivacyList);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Attaches an existing voice note to a reflection by id.
     */
    public void reflectionAttachVoiceNote(final Context context, String id, String voiceNoteId,
                                          final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);
        params.putString("voice_note_id", voiceNoteId);


        RESTTask todo = new RESTTask(context, "reflection-attach-voice-note", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Blocking registration of a push token for this device; Fcm[type] is always 0.
     */
    public RESTObject fcmRegister(String deviceId, String token) {

        Bundle params = new Bundle();

        params.putString("device_id", deviceId);

        params.putString("Fcm[token]", token);
        params.putString("Fcm[type]", Integer.toString(0));


        RESTObject obj = doREST("fcm-register", HttpMethod.POST, params, null);
        checkNotAuthorized(obj);

        return obj;
    }

    /**
     * Same shape as fcmRegister for the location push token, with LocationPush[type] always 0.
     */
    public RESTObject locationPushRegister(String deviceId, String token) {

        Bundle params = new Bundle();

        params.putString("device_id", deviceId);

        params.putString("LocationPush[token]", token);
        params.putString("LocationPush[type]", Integer.toString(0));


        RESTObject obj = doREST("location-push-register", HttpMethod.POST, params, null);
        checkNotAuthorized(obj);

        return obj;
    }

    /**
     * PKPush[type] stays 0 while the caller's type goes into PKPush[push_type].
     */
    public RESTObject pushKitRegister(String deviceId, String token, int type) {

        Bundle params = new Bundle();

        params.putString("device_id", deviceId);

        params.putString("PKPush[token]", token);
        params.putString("PKPush[type]", Integer.toString(0));
        params.putString("PKPush[push_type]", Integer.toString(type));


        RESTObject obj = doREST("push-kit-register", HttpMethod.POST, params, null);
        checkNotAuthorized(obj);

        return obj;
    }

    /**
     * Sends a friend request to user id; the reply is passed through.
     */
    public void friendRequestAdd(final Context context, int id, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(id));


        RESTTask todo = new RESTTask(context, "friend-request-add", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Sends both the request id and the user id, so the server can find the request either way.
     */
    public void friendRequestDelete(final Context context, int id, int userId, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(id));
        params.putString("user_id", Integer.toString(userId));


        RESTTask todo = new RESTTask(context, "friend-request-delete", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Accepts the friend request with the given id.
     */
    public void friendRequestConfirm(final Context context, int id, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(id));


        RESTTask todo = new RESTTask(context, "friend-request-confirm", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Follows user id.
     */
    public void followerAdd(final Context context, int id, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(id));


        RESTTask todo = new RESTTask(context, "follower-add", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Stops following user id.
     */
    public void followerDelete(final Context context, int id, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(id));


        RESTTask todo = new RESTTask(context, "follower-delete", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Sets one friend setting: type names it and is_checked gives its new value.
     */
    public void friendUpdate(final Context context, String type, int id, boolean isChecked,
                             final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("type", type);
        params.putString("id", Integer.toString(id));
        params.putString("is_checked", Utils.boolToStr(isChecked));


        RESTTask todo = new RESTTask(context, "friend-update", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Removes user id from friends.
     */
    public void friendDelete(final Context context, int id, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(id));


        RESTTask todo = new RESTTask(context, "friend-delete", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnUserListListener {
        void onFinish(RESTObject obj, UserInfoLite[] list);
    }

    /**
     * Returns the task so the caller can cancel it; contact-based lists also send the device id.
     */
    public AsyncTask userList(final Context context, String type, String search, boolean addCurrent, int page,
                              final OnUserListListener listener) {

        Bundle params = new Bundle();

        params.putString("type", type);
        // Only the "ADD_FRIENDS_CONTACTS" list needs the device id, since the other lists do not
        // depend on this device.
        if ("ADD_FRIENDS_CONTACTS".equals(type)) {
            params.putString("device_id", Utils.getDeviceId());
        }
        params.putString("search", search);
        params.putString("add_current", Utils.boolToStr(addCurrent));
        params.putString("page", Integer.toString(page));


        RESTTask todo = new RESTTask(context, "user-list", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                UserInfoLite[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    list = createGson(obj.getJSONArray("list").toString(), UserInfoLite[].class, obj);
                }
                listener.onFinish(obj, list);
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    /**
     * Carries only the chat type and id of each ChatItem into the "items" JSON sent by
     * chatInfoList.
     */
    private class ChatId {
        public int type;
        public String id;
    }

    public interface OnChatListListener {
        void onFinish(RESTObject obj, Chat[] list);
    }

    /**
     * Sends the type and id of each chat in list and returns Chat records for them; an empty list
     * still sends an empty JSON array.
     */
    public void chatInfoList(final Context context, ArrayList<ChatItem> list, final OnChatListListener listener) {

        Bundle params = new Bundle();

        ArrayList<ChatId> chatIds = new ArrayList<ChatId>();
        ChatId chatId;
        for (ChatItem chatItem : list) {
            chatId = new ChatId();
            chatId.type = chatItem.chat_type;
            chatId.id = chatItem.chat_id;
            chatIds.add(chatId);
        }

        params.putString("items", Utils.objectToJson(chatIds.toArray()));


        RESTTask todo = new RESTTask(context, "chat-info-list", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                Chat[] chatList = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    chatList = createGson(obj.getJSONArray("list").toString(), Chat[].class, obj);
                }
                listener.onFinish(obj, chatList);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Shared by the async and blocking state updates, so both send the same fields for the same
     * flags.
     */
    private void loadUserStateSetParams(Bundle params, boolean rayNear) {

        params.putString("device_id", Utils.getDeviceId());

        // Flags are read once, so a bit set after this point is not sent now and stays set unless
        // a later success resets it.
        int flags = UserState.getUpdateFlags();
        Location location = UserState.getLocation();

        // Only the parts flagged as changed are sent
        if ((flags & 1) != 0 && location != null) {
            params.putString("lat", Double.toString(location.getLatitude()));
            params.putString("lng", Double.toString(location.getLongitude()));
            params.putString("speed", Float.toString(location.getSpeed()));
            params.putString("bearing", Float.toString(location.getBearing()));
        }
        if ((flags & 2) != 0) {
            params.putString("activity", Integer.toString(UserState.getActivity()));
        }
        if ((flags & 4) != 0) {
            params.putString("status", Integer.toString(UserState.getStatus()));

            int presentInterval = UserState.getPresentInterval();
            // A negative interval means not set and is left out, while 0 is sent.
            if (presentInterval >= 0) {
                params.putString("present_interval", Integer.toString(presentInterval));
            }
            int screenOffInterval = UserState.getScreenOffInterval();
            if (screenOffInterval >= 0) {
                params.putString("screen_off_interval", Integer.toString(screenOffInterval));
            }
        }

        // ray_near is true only when the caller asks for it and a location exists.
        params.putString("ray_near", Utils.boolToStr(rayNear && (location != null)));
    }

    /**
     * Fire-and-forget state update with no context; the update flags are cleared only after a
     * successful reply, so a failed update resends the same fields next time.
     */
    public void userStateSet(boolean rayNear) {

        final Bundle params = new Bundle();

        loadUserStateSetParams(params, rayNear);


        RESTTask todo = new RESTTask(null, "user-state-set", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                if (obj.getResult() == RESTResult.SUCCESS) {
                    UserState.resetUpdateFlags();
                }
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Blocking form of userStateSet that returns the reply; the null check guards the case where
     * doREST gives back no object.
     */
    public RESTObject userStateSetSync(boolean rayNear) {

        final Bundle params = new Bundle();

        loadUserStateSetParams(params, rayNear);

        RESTObject obj = doREST("user-state-set", HttpMethod.POST, params, null);
        if ((obj != null) && (obj.getResult() == RESTResult.SUCCESS)) {
            UserState.resetUpdateFlags();
        }

        return obj;
    }

    /**
     * Asks the server to request a location from userId, optionally on one device only; no
     * listener, so the reply is dropped.
     */
    public void userRequestLocation(int userId, String deviceId) {

        Bundle params = new Bundle();

        params.putString("user_id", Integer.toString(userId));

        if (!TextUtils.isEmpty(deviceId)) {
            params.putString("device_id", deviceId);
        }


        RESTTask todo = new RESTTask(null, "user-request-location", HttpMethod.POST, null);

        Utils.executeNetwork(todo, params);
    }

    /**
     * Adds or removes a notification subscription; user, ray and reflection ids are sent only when
     * set.
     */
    public void notificationSubscribe(int type, boolean add, int userId, String rayId, String reflectionId) {

        Bundle params = new Bundle();

        params.putString("device_id", Utils.getDeviceId());
        params.putString("type", Integer.toString(type));
        params.putString("add", Utils.boolToStr(add));

        if (userId != 0) {
            params.putString("user_id", Integer.toString(userId));
        }
        if (!TextUtils.isEmpty(rayId)) {
            params.putString("ray_id", rayId);
        }
        if (!TextUtils.isEmpty(reflectionId)) {
            params.putString("reflection_id", reflectionId);
        }


        RESTTask todo = new RESTTask(null, "notification-subscribe", HttpMethod.POST, null);

        Utils.executeNetwork(todo, params);
    }

    public interface OnNotificationPollListener {
        void onFinish(RESTObject obj, PollItem[] list);
    }

    /**
     * No context, so the listener is always called; list is null on failure.
     */
    public void notificationPoll(final OnNotificationPollListener listener) {

        Bundle params = new Bundle();

        params.putString("device_id", Utils.getDeviceId());


        RESTTask todo = new RESTTask(null, "notification-poll", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                PollItem[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    list = createGson(obj.getJSONArray("list").toString(), PollItem[].class, obj);
                }
                listener.onFinish(obj, list);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Acknowledges the notifications in ids; the reply is dropped.
     */
    public void notificationAck(String ids) {

        Bundle params = new Bundle();

        params.putString("ids", ids);


        RESTTask todo = new RESTTask(null, "notification-ack", HttpMethod.POST, null);

        Utils.executeNetwork(todo, params);
    }

    public interface OnCommentCreateListener {
        void onFinish(RESTObject obj, Comment comment);
    }

    /**
     * The comment id is minted on the client through App.getCache().getId(), the same way as ray
     * and reflection ids.
     */
    public void commentCreate(final Context context, String reflectionId, String info,
                              final OnCommentCreateListener listener) {

        Bundle params = new Bundle();

        params.putString("Comment[id]", App.getCache().getId());
        params.putString("Comment[reflection_id]", reflectionId);
        params.putString("Comment[info]", info);


        RESTTask todo = new RESTTask(context, "comment-create", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                Comment comment = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    comment = createGson(obj.toString(), Comment.class, obj);
                }
                listener.onFinish(obj, comment);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Sends the comment id and its new text.
     */
    public void commentEdit(final Context context, Comment comment, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", comment.id);
        params.putString("Comment[info]", comment.info);


        RESTTask todo = new RESTTask(context, "comment-edit", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Deletes the comment with the given id.
     */
    public void commentDelete(final Context context, String id, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);


        RESTTask todo = new RESTTask(context, "comment-delete", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnCommentListListener {
        void onFinish(RESTObject obj, Comment[] list);
    }

    /**
     * Pages through a reflection's comments; the caller keeps the task to cancel it.
     */
    public AsyncTask commentList(final Context context, String reflectionId, int page,
                                 final OnCommentListListener listener) {

        Bundle params = new Bundle();

        params.putString("reflection_id", reflectionId);
        params.putString("page", Integer.toString(page));


        RESTTask todo = new RESTTask(context, "comment-list", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                Comment[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    list = createGson(obj.getJSONArray("list").toString(), Comment[].class, obj);
                }
                listener.onFinish(obj, list);
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    /**
     * Typing indicator for comments; like update_avatar it uses Boolean.toString, so the value is
     * "true" or "false".
     */
    public void commentTyping(String reflectionId, boolean typing) {

        Bundle params = new Bundle();

        params.putString("device_id", Utils.getDeviceId());
        params.putString("reflection_id", reflectionId);
        params.putString("typing", Boolean.toString(typing));


        RESTTask todo = new RESTTask(null, "comment-typing", HttpMethod.POST, null);

        Utils.executeNetwork(todo, params);
    }

    public interface OnSettingsUserListener {
        void onFinish(RESTObject obj, SettingsUser settingsUser);
    }

    /**
     * Reads location privacy settings into a SettingsUser, null on failure.
     */
    public void privacyLocationGet(final Context context, final OnSettingsUserListener listener) {

        Bundle params = new Bundle();


        RESTTask todo = new RESTTask(context, "privacy-location-get", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                SettingsUser settingsUser = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    settingsUser = createGson(obj.toString(), SettingsUser.class, obj);
                }
                listener.onFinish(obj, settingsUser);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Sets the overall location privacy level.
     */
    public void privacyLocationSet(final Context context, int privacyLocation, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("privacy_location", Integer.toString(privacyLocation));


        RESTTask todo = new RESTTask(context, "privacy-location-set", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Sets location privacy for the listed user ids.
     */
    public void privacyLocationEdit(final Context context, int privacy, String userIds, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("privacy", Integer.toString(privacy));
        params.putString("user_ids", userIds);


        RESTTask todo = new RESTTask(context, "privacy-location-edit", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Turns followers on or off.
     */
    public void privacyFollowersSet(final Context context, boolean followersEnabled, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("followers_enabled", Utils.boolToStr(followersEnabled));


        RESTTask todo = new RESTTask(context, "privacy-followers-set", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Blocking send through doRequest with REST_FIRST, so App.getCache() can prepare and record
     * the message around the network call.
     */
    public RESTObject chatMessageSend(ChatItem chatItem) {

        Bundle params = new Bundle();

        params.putString("ChatItem[id]", chatItem.id);
        params.putString("ChatItem[chat_id]", chatItem.chat_id);
        params.putString("ChatItem[chat_type]", Integer.toString(chatItem.chat_type));
        params.putString("ChatItem[media_type]", Integer.toString(chatItem.media_type));
        params.putString("ChatItem[info]", chatItem.info);
        params.putString("ChatItem[is_silent]", Utils.boolToStr(chatItem.is_silent));
        params.putString("ChatItem[ttl]", Integer.toString(chatItem.ttl));


        return doRequest("chat-message-send", HttpMethod.POST, params, CacheStrategy.REST_FIRST, null);
    }

    /**
     * Only chat type 0 reports status; other chat types return at once and send nothing.
     */
    public void chatMessageStatus(ChatItem chatItem, boolean resend) {

        if (chatItem.chat_type != 0) {
            return;
        }

        Bundle params = new Bundle();

        params.putString("ChatItem[id]", chatItem.id);
        params.putString("ChatItem[chat_id]", chatItem.chat_id);
        params.putString("ChatItem[chat_type]", Integer.toString(chatItem.chat_type));
        params.putString("ChatItem[status]", Integer.toString(chatItem.status));


        RESTObject obj = doRequest("chat-message-status", HttpMethod.POST, params, CacheStrategy.REST_FIRST, null);
        // With resend set, one failed attempt is retried once; the second result is dropped and a
        // second failure is not reported.
        if (resend && (obj.getResult() != RESTResult.SUCCESS)) {
            doRequest("chat-message-status", HttpMethod.POST, params, CacheStrategy.REST_FIRST, null);
        }
    }

    /**
     * Typing indicator only for chat type 0; other chat types return at once.
     */
    public void chatTyping(Chat chat, int typing) {

        if (chat.type != 0) {
            return;
        }

        Bundle params = new Bundle();

        params.putString("ChatItem[chat_id]", chat.id);
        params.putString("ChatItem[chat_type]", Integer.toString(chat.type));
        params.putString("ChatItem[typing]", Integer.toString(typing));


        RESTTask todo = new RESTTask(null, "chat-typing", HttpMethod.POST, null);

        Utils.executeNetwork(todo, params);
    }

    public interface OnChatMessageGetListener {
        void onFinish(RESTObject obj, String info);
    }

    /**
     * Async fetch of a single message's info text.
     */
    public AsyncTask chatMessageGet(final Context context, String id, final OnChatMessageGetListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);


        RESTTask todo = new RESTTask(context, "chat-message-get", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getString("info"));
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    /**
     * Blocking fetch through the cache layer that returns the raw reply.
     */
    public RESTObject chatMessageGet(String id) {

        Bundle params = new Bundle();

        params.putString("id", id);


        return doRequest("chat-message-get", HttpMethod.GET, params, CacheStrategy.REST_FIRST, null);
    }

    public interface OnNotificationListListener {
        void onFinish(RESTObject obj, NotificationItem[] list);
    }

    /**
     * Pages through notifications of one type for this device.
     */
    public AsyncTask notificationList(final Context context, int type, int page,
                                      final OnNotificationListListener listener) {

        Bundle params = new Bundle();

        params.putString("device_id", Utils.getDeviceId());
        params.putString("type", Integer.toString(type));
        params.putString("page", Integer.toString(page));


        RESTTask todo = new RESTTask(context, "notification-list", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                NotificationItem[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    list = createGson(obj.getJSONArray("list").toString(), NotificationItem[].class, obj);
                }
                listener.onFinish(obj, list);
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    public interface OnNotificationGetCountersListener {
        void onFinish(RESTObject obj, int direct, int nonDirect);
    }

    /**
     * Reads the direct and non-direct unread counters for this device.
     */
    public void notificationGetCounters(final Context context, final OnNotificationGetCountersListener listener) {

        Bundle params = new Bundle();

        params.putString("device_id", Utils.getDeviceId());


        RESTTask todo = new RESTTask(context, "notification-get-counters", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getInt("direct_notifications_count"),
                        obj.getInt("non_direct_notifications_count"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Carries the identifying fields of a NotificationItem into the "items" JSON when no id string
     * is given.
     */
    private class NotificationViewItem {
        public int type;
        public int user_id;
        public String ray_id;
        public String reflection_id;
        public String comment_id;
    }

    /**
     * Marks notifications as viewed and returns the new counters; ids wins over list, and with
     * neither only device_id goes out.
     */
    public void notificationView(final Context context, String notificationIds, ArrayList<NotificationItem> list,
                                 final OnNotificationGetCountersListener listener) {

        Bundle params = new Bundle();

        params.putString("device_id", Utils.getDeviceId());

        if (!TextUtils.isEmpty(notificationIds)) {
            params.putString("ids", notificationIds);
        } else if (list != null) {
            ArrayList<NotificationViewItem> viewItemList = new ArrayList<NotificationViewItem>();
            NotificationViewItem viewItem;
            for (NotificationItem item : list) {
                viewItem = new NotificationViewItem();
                viewItem.type = item.type;
                viewItem.user_id = item.user_id;
                viewItem.ray_id = item.ray_id;
                viewItem.reflection_id = item.reflection_id;
                viewItem.comment_id = item.comment_id;
                viewItemList.add(viewItem);
            }
            params.putString("items", Utils.objectToJson(viewItemList.toArray()));
        }


        RESTTask todo = new RESTTask(context, "notification-view", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getInt("direct_notifications_count"),
                        obj.getInt("non_direct_notifications_count"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnVoiceNoteListListener {
        void onFinish(RESTObject obj, VoiceNote[] list);
    }

    /**
     * Pages through the voice notes of one ray.
     */
    public AsyncTask voiceNoteList(final Context context, String rayId, int page,
                                   final OnVoiceNoteListListener listener) {

        Bundle params = new Bundle();

        params.putString("ray_id", rayId);
        params.putString("page", Integer.toString(page));


        RESTTask todo = new RESTTask(context, "voice-note-list", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                VoiceNote[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    list = createGson(obj.getJSONArray("list").toString(), VoiceNote[].class, obj);
                }
                listener.onFinish(obj, list);
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    /**
     * Deletes the voice note with the given id.
     */
    public void voiceNoteDelete(final Context context, String id, final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("id", id);


        RESTTask todo = new RESTTask(context, "voice-note-delete", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnTextGetListener {
        void onFinish(RESTObject obj, String value);
    }

    /**
     * Fetches a server text by numeric type; value is read whatever the result.
     */
    public void textGet(final Context context, int type, final OnTextGetListener listener) {

        Bundle params = new Bundle();

        params.putString("type", Integer.toString(type));


        RESTTask todo = new RESTTask(context, "text-get", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getString("value"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Blocking fetch of all server settings with no not-authorized check; null on failure.
     */
    public Setting[] settingGetAll() {

        Bundle params = new Bundle();


        RESTObject obj = doREST("setting-get-all", HttpMethod.GET, params, null);

        Setting[] list = null;
        if (obj.getResult() == RESTResult.SUCCESS) {
            list = createGson(obj.getJSONArray("list").toString(), Setting[].class, obj);
        }

        return list;
    }

    public interface OnSettingsNotificationGetListener {
        void onFinish(RESTObject obj, SettingsNotification[] list);
    }

    /**
     * Reads per-device notification settings.
     */
    public void settingsNotificationGet(Context context, final OnSettingsNotificationGetListener listener) {

        Bundle params = new Bundle();

        params.putString("device_id", Utils.getDeviceId());


        RESTTask todo = new RESTTask(context, "settings-notification-get", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                SettingsNotification[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    list = createGson(obj.getJSONArray("list").toString(), SettingsNotification[].class, obj);
                }
                listener.onFinish(obj, list);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Sends the whole settings array as one JSON field for this device.
     */
    public void settingsNotificationSet(final Context context, SettingsNotification[] list,
                                        final OnResultListener listener) {

        Bundle params = new Bundle();

        params.putString("device_id", Utils.getDeviceId());
        params.putString("items", Utils.objectToJson(list));


        RESTTask todo = new RESTTask(context, "settings-notification-set", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Only the contact id and hashed phones and e-mails go to the server.
     */
    private class ContactListItem {
        public long id;
        public String[] phones;
        public String[] emails;
    }

    public interface OnInviteQueryListener {
        void onFinish(RESTObject obj, ContactItem[] list);
    }

    /**
     * Builds one hashed entry per contact and asks the server which contacts to invite; the reply
     * is read back as ContactItem entries.
     */
    public void inviteQuery(Context context, ArrayList<ContactItem> list, final OnInviteQueryListener listener) {

        Bundle params = new Bundle();

        params.putString("device_id", Utils.getDeviceId());

        ArrayList<ContactListItem> contactList = new ArrayList<ContactListItem>();
        ContactListItem contactListItem;
        ArrayList<String> hashList = new ArrayList<String>();
        for (ContactItem contactItem : list) {

            contactListItem = new ContactListItem();

            contactListItem.id = contactItem.id;

            // Phones and e-mails are sent only as hashes
            hashList.clear();
            for (String phone : contactItem.phones) {
                hashList.add(Utils.getHash(phone));
            }
            contactListItem.phones = hashList.toArray(new String[hashList.size()]);

            hashList.clear();
            for (String email : contactItem.emails) {
                hashList.add(Utils.getHash(email));
            }
            contactListItem.emails = hashList.toArray(new String[hashList.size()]);

            contactList.add(contactListItem);
        }

        params.putString("contact_list", Utils.objectToJson(contactList.toArray()));


        RESTTask todo = new RESTTask(context, "invite-query", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                ContactItem[] emails = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    emails = createGson(obj.getJSONArray("list").toString(), ContactItem[].class, obj);
                }
                listener.onFinish(obj, emails);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnBusinessTypeListListener {
        void onFinish(RESTObject obj, BusinessCategory[] categoryList, BusinessType[] list);
    }

    /**
     * Returns categories and types together; both arrays are null on failure.
     */
    public void businessTypeList(final Context context, final OnBusinessTypeListListener listener) {

        Bundle params = new Bundle();


        RESTTask todo = new RESTTask(context, "business-type-list", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                BusinessCategory[] categoryList = null;
                BusinessType[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    categoryList = createGson(obj.getJSONArray("category_list").toString(), BusinessCategory[].class,
                            obj);
                    list = createGson(obj.getJSONArray("list").toString(), BusinessType[].class, obj);
                }
                listener.onFinish(obj, categoryList, list);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    public interface OnGeocodingListener {
        void onFinish(RESTObject obj, City city);
    }

    /**
     * Reverse-geocodes a point; doHttp adds the "language" and "key" fields and the package and
     * certificate headers for this function.
     */
    public AsyncTask geocoding(final Context context, LatLng location, final OnGeocodingListener listener) {

        Bundle params = new Bundle();

        // Utils.formatCoordinate controls the text form of each coordinate, unlike the
        // Double.toString used elsewhere.
        params.putString("lat", Utils.formatCoordinate(location.latitude));
        params.putString("lng", Utils.formatCoordinate(location.longitude));


        RESTTask todo = new RESTTask(context, "geocoding", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                City city = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    city = createGson(obj.toString(), City.class, obj);
                }
                listener.onFinish(obj, city);
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    /**
     * Blocking reverse geocoding through the cache layer; null on failure or parse error.
     */
    public City geocoding(LatLng location) {

        Bundle params = new Bundle();

        params.putString("lat", Utils.formatCoordinate(location.latitude));
        params.putString("lng", Utils.formatCoordinate(location.longitude));


        RESTObject obj = doRequest("geocoding", HttpMethod.POST, params, CacheStrategy.REST_FIRST, null);
        if ((obj != null) && (obj.getResult() == RESTResult.SUCCESS)) {
            return createGson(obj.toString(), City.class, obj);
        } else {
            return null;
        }
    }

    /**
     * Looks up a place by its id instead of by coordinates, through the same geocoding function.
     */
    public AsyncTask geocoding(final Context context, String placeId, final OnGeocodingListener listener) {

        Bundle params = new Bundle();

        params.putString("place_id", placeId);


        RESTTask todo = new RESTTask(context, "geocoding", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                City city = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    city = createGson(obj.toString(), City.class, obj);
                }
                listener.onFinish(obj, city);
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    /**
     * Joins the ids with commas, so ["a","b"] is sent as "a,b", and returns one City per entry of
     * the reply's "list".
     */
    public City[] geocoding(ArrayList<String> placeIds) {

        Bundle params = new Bundle();

        params.putString("place_ids", TextUtils.join(",", placeIds));


        RESTObject obj = doRequest("geocoding", HttpMethod.POST, params, CacheStrategy.REST_FIRST, null);
        if ((obj != null) && (obj.getResult() == RESTResult.SUCCESS)) {
            return createGson(obj.getJSONArray("list").toString(), City[].class, obj);
        } else {
            return null;
        }
    }

    public interface OnWalletHistoryListener {
        void onFinish(RESTObject obj, WalletHistoryItem[] list);
    }

    /**
     * from and limit page through the history; the list is parsed with Serializer's builder
     * through the restSerializer flag.
     */
    public AsyncTask walletHistory(final Context context, int userId, long from, int limit,
                                   final OnWalletHistoryListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(userId));
        params.putString("from", Long.toString(from));
        params.putString("limit", Integer.toString(limit));
        params.putString("version", "1");


        RESTTask todo = new RESTTask(context, "wallet-history", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                WalletHistoryItem[] list = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    list = createGson(obj.getJSONArray("list").toString(), WalletHistoryItem[].class, obj, true);
                }
                listener.onFinish(obj, list);
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    public interface OnAmalgamGetAccountListener {
        void onFinish(RESTObject obj, Account account, DynamicGlobalProperties dgp);
    }

    /**
     * Reads the account and dgp objects nested in the reply with Serializer's builder; both stay
     * null on failure.
     */
    public void amalgamGetAccount(final Context context, int userId, final OnAmalgamGetAccountListener listener) {

        Bundle params = new Bundle();

        params.putString("id", Integer.toString(userId));


        RESTTask todo = new RESTTask(context, "amalgam-get-account", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                Account account = null;
                DynamicGlobalProperties dgp = null;
                if (obj.getResult() == RESTResult.SUCCESS) {
                    account = createGson(obj.getJSONObject("account").toString(), Account.class, obj, true);
                    dgp = createGson(obj.getJSONObject("dgp").toString(), DynamicGlobalProperties.class, obj, true);
                }
                listener.onFinish(obj, account, dgp);
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Empty function name, so the request goes to the bare API root; no listener, and the reply is
     * dropped.
     */
    public void serviceCheck() {

        Bundle params = new Bundle();


        RESTTask todo = new RESTTask(null, "", HttpMethod.GET, null);

        Utils.executeNetwork(todo, params);
    }

    public interface OnVoipTokenListener {
        void onFinish(RESTObject obj, String token);
    }

    /**
     * Fetches a call token for a channel and role.
     */
    public void voipTokenGet(final Context context, String channelName, int role, final OnVoipTokenListener listener) {

        Bundle params = new Bundle();

        params.putString("channel_name", channelName);
        params.putString("role", Integer.toString(role));


        RESTTask todo = new RESTTask(context, "voip-token-get", HttpMethod.GET, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getString("token"));
            }
        });

        Utils.executeNetwork(todo, params);
    }

    /**
     * Starts a call described by chatItem; no context, so the listener always gets the token
     * reply.
     */
    public AsyncTask voipCallStart(ChatItem chatItem, int role, final OnVoipTokenListener listener) {

        Bundle params = new Bundle();

        params.putString("ChatItem[id]", chatItem.id);
        params.putString("ChatItem[chat_id]", chatItem.chat_id);
        params.putString("ChatItem[chat_type]", Integer.toString(chatItem.chat_type));
        params.putString("ChatItem[media_type]", Integer.toString(chatItem.media_type));
        params.putString("ChatItem[channel_name]", chatItem.channel_name);
        params.putString("ChatItem[device_id]", chatItem.device_id);
        params.putString("role", Integer.toString(role));


        RESTTask todo = new RESTTask(null, "voip-call-start", HttpMethod.POST, new OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                listener.onFinish(obj, obj.getString("token"));
            }
        });

        return Utils.executeNetwork(todo, params);
    }

    /**
     * Tells the other user the call on the channel has ended.
     */
    public void voipCallEnd(int userId, String channelName) {

        Bundle params = new Bundle();

        params.putString("to_user_id", Integer.toString(userId));
        params.putString("channel_name", channelName);


        RESTTask todo = new RESTTask(null, "voip-call-end", HttpMethod.POST, null);

        Utils.executeNetwork(todo, params);
    }

    /**
     * Accepts a call on this device.
     */
    public void voipCallAccept(String channelName) {

        Bundle params = new Bundle();

        params.putString("device_id", Utils.getDeviceId());
        params.putString("channel_name", channelName);


        RESTTask todo = new RESTTask(null, "voip-call-accept", HttpMethod.POST, null);

        Utils.executeNetwork(todo, params);
    }

    /**
     * Declines a call and names the caller's user and device as well as this device.
     */
    public void voipCallDecline(int userId, String deviceId, String channelName) {

        Bundle params = new Bundle();

        params.putString("caller_user_id", Integer.toString(userId));
        params.putString("caller_device_id", deviceId);
        params.putString("device_id", Utils.getDeviceId());
        params.putString("channel_name", channelName);


        RESTTask todo = new RESTTask(null, "voip-call-decline", HttpMethod.POST, null);

        Utils.executeNetwork(todo, params);
    }

    /**
     * Blocking call that ignores the reply, unlike the other voip calls, which go through
     * RESTTask.
     */
    public void voipCallBusy(int userId, String deviceId, String channelName) {

        Bundle params = new Bundle();

        params.putString("caller_user_id", Integer.toString(userId));
        params.putString("caller_device_id", deviceId);
        params.putString("channel_name", channelName);


        doREST("voip-call-busy", HttpMethod.POST, params, null);
    }

    /**
     * Parses with a plain builder; see the four-argument form for failure handling.
     */
    public static <T> T createGson(String json, Class<T> type, RESTObject obj) {
        return createGson(json, type, obj, false);
    }

    /**
     * Returns null on any parse error and marks obj as ERROR through checkError, so callers must
     * handle a null result even after a successful reply.
     */
    public static <T> T createGson(String json, Class<T> type, RESTObject obj, boolean restSerializer) {
        try {
            GsonBuilder gsonBuilder;
            if (restSerializer) {
                // restSerializer selects the builder from Serializer.getBuilder(), whose own
                // adapters then also apply.
                gsonBuilder = Serializer.getBuilder();
            } else {
                gsonBuilder = new GsonBuilder();
            }
            // The adapter is registered for primitive boolean only, so it applies to boolean
            // fields while Boolean object fields use Gson's default handling.
            gsonBuilder.registerTypeAdapter(boolean.class, new BooleanTypeAdapter());
            Gson gson = gsonBuilder.create();
            return gson.fromJson(json, type);
        } catch (Exception e) {
            checkError(e, obj);
            return null;
        }
    }

    // Accepts "true", "TRUE" and "1" as true; anything else is false
    private static class BooleanTypeAdapter implements JsonDeserializer<Boolean> {
        @Override
        public Boolean deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            Boolean result = false;
            String sResult = json.getAsString();
            // The match is exact, so "True" and "0" give false, and a number 2 read as "2" gives
            // false too.
            if (TextUtils.equals(sResult, "true") ||
                    TextUtils.equals(sResult, "TRUE") ||
                    TextUtils.equals(sResult, "1")) {
                result = true;
            }
            return result;
        }
    }

    /**
     * Sets obj to ERROR with a readable message; which flag it sets depends on the exception type.
     */
    private static void checkError(Exception e, RESTObject obj) {
        String error;
        // SocketTimeoutException is an InterruptedIOException, but this branch comes first, so
        // timeouts count as no connection and are logged, not treated as interrupted.
        if ((e instanceof SocketException) ||
                (e instanceof SocketTimeoutException) ||
                (e instanceof UnknownHostException) ||
                (e instanceof SSLException)) {
            obj.setNoConnection(true);
            error = App.getAppContext().getString(R.string.error_network);
            // Only real network failures start connectivity monitoring; Utils.ConnectionError does
            // not.
            NetworkWatcher.monitorConnectivity();
        } else if (e instanceof Utils.ConnectionError) {
            obj.setNoConnection(true);
            error = e.getMessage();
        } else if (e instanceof InterruptedIOException) {
            obj.setInterrupted(true);
            error = Utils.getErrorMessage(e);
        } else {
            error = Utils.getErrorMessage(e);
        }
        // Interrupted I/O, such as a cancelled task, is not logged; everything else is logged with
        // its stack trace.
        if (!(e instanceof InterruptedIOException)) {
            Log.e(TAG, e.toString(), e);
        }
        obj.setResult(RESTResult.ERROR);
        obj.setError(error);
    }

    /**
     * The numbers are the wire codes: 1 success, 0 error, 2 cancel.
     */
    public enum RESTResult {
        SUCCESS(1),
        ERROR(0),
        CANCEL(2);

        /**
         * Linear search through the three values; any other number, such as 3, gives null rather
         * than an exception.
         */
        static public RESTResult fromInt(int value) {
            for (RESTResult item : RESTResult.values()) {
                if (item.getValue() == value) {
                    return item;
                }
            }
            return null;
        }

        private int mValue;

        RESTResult(int value) {
            mValue = value;
        }

        public int getValue() {
            return mValue;
        }
    }

    /**
     * Default form, which skips the broadcast for unconfirmed users and for users whose verified
     * value is 2.
     */
    private void checkNotAuthorized(RESTObject obj) {
        checkNotAuthorized(obj, false);
    }

    /**
     * Broadcasts AUTHORIZATION_FAILED on a not-authorized reply; with allowNotConfirmed true the
     * broadcast is sent for every user.
     */
    private void checkNotAuthorized(RESTObject obj, boolean allowNotConfirmed) {
        if (obj.isNotAuthorized()) {
            if (!allowNotConfirmed && (Utils.getUser().isNotConfirmedUser() || (Utils.getUser().verified == 2))) {
                return;
            }
            LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(new Intent("com.melmero.reflective.AUTHORIZATION_FAILED"));
        }
    }

    /**
     * Runs one request off the main thread and delivers it on the main thread; the weak context
     * keeps the task from holding an Activity alive.
     */
    private class RESTTask extends AsyncTask<Bundle, Void, RESTObject> {

        private final WeakReference<Context> mContextReference;
        private final String mFunction;
        private final HttpMethod mMethod;
        private final CacheStrategy mCacheStrategy;
        private final OnResultListener mListener;

        RESTTask(Context context, String function, HttpMethod method, OnResultListener listener) {
            this(context, function, method, CacheStrategy.REST_FIRST, listener);
        }

        RESTTask(Context context, String function, HttpMethod method, CacheStrategy cacheStrategy,
                 OnResultListener listener) {
            // A null context gives a null reference, which AsyncTaskList.checkContextReference
            // must accept for context-free calls to reach their listener.
            mContextReference = (context == null ? null : new WeakReference<Context>(context));
            mFunction = function;
            mMethod = method;
            mCacheStrategy = cacheStrategy;
            mListener = listener;
            // Every task registers itself with the shared task list as soon as it is built, before
            // it runs.
            Utils.getTaskList().add(this, mContextReference);
        }

        @Override
        protected RESTObject doInBackground(Bundle... params) {
            // Only the first bundle is read; the task itself is passed so doHttp can check
            // isCancelled.
            return doRequest(mFunction, mMethod, params[0], mCacheStrategy, this);
        }

        @Override
        protected void onPostExecute(RESTObject resultObject) {
            // The listener is skipped when none was given or the context reference fails the
            // check, but the logout check below still runs.
            if ((mListener != null) && AsyncTaskList.checkContextReference(mContextReference)) {
                resultObject.setAsyncTask(this);
                mListener.onFinish(resultObject);
            }

            // Not-authorized replies force a logout except for unconfirmed users and users whose
            // verified value is 2.
            if (resultObject.isNotAuthorized() &&
                    !Utils.getUser().isNotConfirmedUser() &&
                    (Utils.getUser().verified != 2)) {
                Utils.forcedLogout();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so this builds a CANCEL result for the
            // listener under the same context rule.
            if ((mListener != null) && AsyncTaskList.checkContextReference(mContextReference)) {
                RESTObject resultObject = new RESTObject();
                resultObject.setResult(RESTResult.CANCEL);
                resultObject.setAsyncTask(this);
                mListener.onFinish(resultObject);
            }
        }
    }

    /**
     * The common single-result callback, shared by RESTTask and by most simple endpoints.
     */
    public interface OnResultListener {
        void onFinish(RESTObject obj);
    }

    /**
     * A key is a file key when it ends with "_file": "reflection_file" and "avatar_file" are,
     * while "avatar" is not.
     */
    public boolean isFile(String key) {
        return key.endsWith("_file");
    }

    /**
     * Raw POST that skips the cache layer and the not-authorized handling.
     */
    public RESTObject postData(String function, Bundle params) {
        return doREST(function, HttpMethod.POST, params, null);
    }

    /**
     * REST_FIRST asks the network and lets the cache record the result; CACHE_FIRST tries the
     * cache and goes to the network only on an error or not-found; CACHE_ONLY never uses the
     * network.
     */
    public enum CacheStrategy {REST_FIRST, CACHE_FIRST, CACHE_ONLY}

    /**
     * Puts App.getCache() around doREST according to the strategy; prepare can stop a request
     * before it is sent, and perform lets the cache record or answer with the result.
     */
    private RESTObject doRequest(String function, HttpMethod method, Bundle params, CacheStrategy cacheStrategy,
                                 AsyncTask task) {

        RESTObject obj = new RESTObject();

        switch (cacheStrategy) {
            case REST_FIRST:
                // prepare returning false ends the call with whatever obj it filled.
                if (!App.getCache().prepare(obj, function, params)) {
                    return obj;
                }

                // prepare may mark obj as ERROR without stopping the call; then no request is
                // sent, and neither is perform called.
                if (obj.getResult() != RESTResult.ERROR) {
                    // Deferred functions are first sent without their file parameters
                    if (App.getCache().isDeferred(function)) {
                        // A copy is used so the original params, file keys included, still reach
                        // perform below.
                        Bundle deferredParams = new Bundle(params);
                        App.getCache().removeFileParams(deferredParams);
                        deferredParams.putString("step", "0");
                        obj = doREST(function, method, deferredParams, task);
                    } else {
                        obj = doREST(function, method, params, task);
                    }
                    // perform gets the original params even when a deferred copy without file
                    // fields was sent.
                    App.getCache().perform(obj, function, params);
                }
                break;

            case CACHE_FIRST:
                // The no-connection flag tells perform that this answer comes from the cache, not
                // the network.
                obj.setNoConnection(true);
                App.getCache().perform(obj, function, params);
                // The network is tried only when the cache gave an error or reported not found.
                if ((obj.getResult() == RESTResult.ERROR) || obj.isNotFound()) {
                    if (!App.getCache().prepare(obj, function, params)) {
                        return obj;
                    }
                    if (obj.getResult() != RESTResult.ERROR) {
                        obj = doREST(function, method, params, task);
                        App.getCache().perform(obj, function, params);
                    }
                }
                break;

            case CACHE_ONLY:
                obj.setNoConnection(true);
                App.getCache().perform(obj, function, params);
                break;
        }

        return obj;
    }

    /**
     * Sends the request and sets SUCCESS or ERROR from the reply's shape; exceptions become an
     * ERROR object instead of being thrown, and a null from doHttp (a cancelled task) is passed up
     * as null.
     */
    private RESTObject doREST(String function, HttpMethod method, Bundle params, AsyncTask task) {
        try {
            // Anything this or doHttp throws ends in checkError, so connectivity failures look the
            // same to callers as network exceptions.
            Utils.checkConnected();

            RESTObject obj = doHttp(function, method, params, task);
            if (obj == null) {
                return null;
            }

            // An object with name, message and type is read as an error; message is the error
            // text, with name as the fallback when message is empty.
            if (obj.has("name") && obj.has("message") && obj.has("type")) {
                obj.setResult(RESTResult.ERROR);
                String error = obj.getString("message");
                if (TextUtils.isEmpty(error)) {
                    error = obj.getString("name");
                }
                obj.setError(error);
            } else {
                obj.setResult(RESTResult.SUCCESS);
            }

            return obj;
        } catch (Exception e) {
            RESTObject obj = new RESTObject();
            checkError(e, obj);
            return obj;
        }
    }

    /**
     * Builds the URL and body from params, sends them with the bearer token, and parses the reply;
     * returns null only when the given task is cancelled during upload or reading.
     */
    private RESTObject doHttp(String function, HttpMethod method, Bundle params, AsyncTask task) throws Exception {

        String token = Utils.getAuthToken();

        // Changes the caller's bundle, so later reads of the same params, such as in callbacks,
        // also see "lang".
        params.putString("lang", Utils.getDefaultLanguage());

        boolean isGeocoding = TextUtils.equals(function, "geocoding");
        if (isGeocoding) {
            params.putString("language", Locale.getDefault().getLanguage());
            // The key is decoded on every geocoding call, and is never attached to other
            // functions.
            params.putString("key", Utils.decodeString(sKey));
        }

        URL url = null;
        boolean multiPart = false;
        String boundary = "";
        String fileFieldName = null;
        String reflectionId = null;
        StringBuilder fields = new StringBuilder();

        // One file key is enough to make the whole request multipart; the boundary mixes in the
        // current time so it differs between requests.
        for (String key : params.keySet()) {
            if (isFile(key)) {
                multiPart = true;
                boundary = "===" + System.currentTimeMillis() + "===";
                // Upload progress is reported only for the reflection file of ray-reflect
                if (TextUtils.equals(function, "ray-reflect")) {
                    if (params.containsKey("Reflection[id]")) {
                        fileFieldName = "reflection_file";
                        reflectionId = params.getString("Reflection[id]");
                    }
                }
                break;
            }
        }

        // Multipart always goes by POST, even if GET was asked for, since files cannot go in a
        // query string.
        if (multiPart) {
            url = new URL(App.REST_API_URL + "/" + function);
            method = HttpMethod.POST;
        } else {
            // Fields are joined as key=value pairs with "&", both parts URL-encoded, so key "a b"
            // with value "x&y" becomes "a+b=x%26y".
            for (String key : params.keySet()) {

                if (fields.length() > 0) {
                    fields.append("&");
                }

                String value = params.getString(key);
                // A null value is sent as an empty string, not left out.
                if (value == null) {
                    value = "";
                }

                fields.append(URLEncoder.encode(key, CHARSET))
                        .append("=")
                        .append(URLEncoder.encode(value, CHARSET));
            }

            if (method == HttpMethod.GET) {
                url = new URL(App.REST_API_URL + "/" + function + "?" + fields.toString());
            } else {
                url = new URL(App.REST_API_URL + "/" + function);
            }
        }

        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        try {
            // The Settings timeouts are in seconds; a value of 15 becomes 15000 ms.
            httpURLConnection.setConnectTimeout(Settings.getInt("Core.connectTimeout") * 1000);
            httpURLConnection.setReadTimeout(Settings.getInt("Core.readTimeout") * 1000);

            httpURLConnection.setUseCaches(false);

            // Without a stored token the request goes out with no Authorization header.
            if (token != null) {
                httpURLConnection.setRequestProperty("Authorization", "Bearer " + Utils.decodeString(token));
            }
            // The package name and signing certificate headers go only with geocoding requests.
            if (isGeocoding) {
                httpURLConnection.setRequestProperty("X-Android-Package", App.getAppContext().getPackageName());
                httpURLConnection.setRequestProperty("X-Android-Cert", Utils.getSignature());
            }

            httpURLConnection.setRequestProperty("Accept-Charset", CHARSET);

            if (method == HttpMethod.GET) {
                httpURLConnection.setRequestMethod("GET");
            } else if (method == HttpMethod.POST) {
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setRequestProperty("Content-Type",
                        multiPart ? "multipart/form-data; boundary=" + boundary : "application/x-www-form-urlencoded");

                httpURLConnection.setDoOutput(true);

                // Multipart bodies use fixed-length streaming, so the exact size must be known
                // before the first byte is written.
                if (multiPart) {
                    // Dry run without a stream to compute the exact body length
                    long size = 0;
                    for (String key : params.keySet()) {
                        String value = params.getString(key);
                        if (value == null) {
                            value = "";
                        }
                        if (isFile(key)) {
                            size += addFile(null, null, boundary, key, value, null);
                        } else {
                            size += addField(null, boundary, key, value);
                        }
                    }
                    size += addClosingBoundary(null, boundary);
                    httpURLConnection.setFixedLengthStreamingMode(size);
                }

                DataOutputStream dos = new DataOutputStream(httpURLConnection.getOutputStream());
                try {
                    if (multiPart) {
                        for (String key : params.keySet()) {
                            // Cancelling between parts returns null before more is written; the
                            // finally blocks close the stream and disconnect.
                            if (task != null && task.isCancelled()) {
                                return null;
                            }
                            String value = params.getString(key);
                            if (value == null) {
                                value = "";
                            }
                            if (isFile(key)) {
                                // Only the field picked earlier reports progress, keyed by the
                                // reflection id.
                                String rId = TextUtils.equals(key, fileFieldName) ? reflectionId : null;
                                // -1 from addFile means the task was cancelled mid-file, so the
                                // upload stops and null is returned.
                                if (addFile(rId, dos, boundary, key, value, task) == -1) {
                                    return null;
                                }
                            } else {
                                addField(dos, boundary, key, value);
                            }
                        }
                        addClosingBoundary(dos, boundary);
                    } else {
                        dos.write(fields.toString().getBytes(CHARSET));
                    }
                    dos.flush();
                } finally {
                    dos.close();
                }
            }

            int statusCode;
            try {
                // One retry: if the first read of the status code throws, it is read again, and a
                // second failure propagates.
                statusCode = httpURLConnection.getResponseCode();
            } catch (IOException e) {
                statusCode = httpURLConnection.getResponseCode();
            }

            InputStream is;
            // Any status other than 200 reads the error stream, so a 201 reply body is read as an
            // error stream too.
            if (statusCode == 200) {
                is = httpURLConnection.getInputStream();
            } else {
                is = httpURLConnection.getErrorStream();
            }

            // With no body, only the status code is kept, and the maintenance state is set from
            // whether it is 503.
            if (is == null) {
                RESTObject obj = new RESTObject();
                obj.setResponseCode(statusCode);
                App.setMaintenance(statusCode == 503, null);
                return obj;
            }

            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            try {
                StringBuilder response = new StringBuilder();
                String line;
                // Lines are joined without their line breaks, which is harmless for JSON but drops
                // breaks inside bodies that are not JSON.
                while ((line = reader.readLine()) != null) {
                    // The task's cancel flag is checked once per line, so a long single-line reply
                    // is read in full before the check runs.
                    if (task != null && task.isCancelled()) {
                        is.close();
                        httpURLConnection.disconnect();
                        return null;
                    }
                    response.append(line);
                }

                RESTObject obj = new RESTObject(response.toString());
                obj.setResponseCode(statusCode);
                // Every reply updates the maintenance state; the info text is shown only on 503.
                App.setMaintenance(statusCode == 503, (statusCode == 503) ? obj.getString("info") : null);

                // Version check fields are read only from 200 replies that carry "_version_check".
                if ((statusCode == 200) && obj.has("_version_check")) {
                    App.setVersionCheck(obj.getInt("_version_check"), obj.getInt("_version_check_days"),
                            obj.getString("_version_check_info"));
                }

                return obj;
            } finally {
                reader.close();
                is.close();
            }
        } finally {
            httpURLConnection.disconnect();
        }
    }

    /**
     * Writes one text part when dos is non-null and always returns its UTF-8 byte length; with a
     * 19-character boundary, name "id" and value "7" give 112 bytes.
     */
    private long addField(DataOutputStream dos, String boundary, String paramName, String value) throws Exception {
        byte[] bytes = ("--" + boundary + LINE_FEED +
                "Content-Disposition: form-data; name=\"" + paramName + "\"" + LINE_FEED +
                "Content-Type: text/plain; charset=" + CHARSET + LINE_FEED + LINE_FEED +
                value + LINE_FEED).getBytes(CHARSET);
        if (dos != null) {
            dos.write(bytes);
            dos.flush();
        }
        return bytes.length;
    }

    /**
     * Writes one file part, or only measures it when dos is null; the length is the header bytes
     * plus the CR LF plus UriUtils.getSize, so a wrong size breaks the fixed-length upload.
     */
    private long addFile(String reflectionId, DataOutputStream dos, String boundary, String paramName, String fileName,
                         AsyncTask task) throws Exception {

        // An empty file name is sent as an empty text field, which keeps the measuring pass and
        // the write pass in step.
        if (TextUtils.isEmpty(fileName)) {
            return addField(dos, boundary, paramName, fileName);
        }

        byte[] startBytes = ("--" + boundary + LINE_FEED +
                "Content-Disposition: form-data; name=\"" + paramName + "\"; filename=\"" +
                UriUtils.getName(fileName) + "\"" + LINE_FEED +
                "Content-Type: " + UriUtils.getMimeType(fileName) + LINE_FEED +
                "Content-Transfer-Encoding: binary" + LINE_FEED + LINE_FEED).getBytes(CHARSET);
        byte[] endBytes = LINE_FEED.getBytes(CHARSET);

        long fileSize = UriUtils.getSize(fileName);

        if (dos != null) {
            dos.write(startBytes);
            dos.flush();

            Uri uri = Uri.parse(fileName);
            String schema = uri.getScheme();
            InputStream inputStream;
            // A plain path or a file: URI is opened directly; other schemes, such as content:, go
            // through the ContentResolver.
            if (schema == null || schema.equals("file")) {
                inputStream = new FileInputStream(uri.getPath());
            } else {
                inputStream = App.getAppContext().getContentResolver().openInputStream(uri);
            }
            try {
                long processed = 0;
                // Copies in 4 KB chunks and checks for cancellation after each read, before
                // writing the chunk.
                byte[] buffer = new byte[1024 * 4];
                while (true) {
                    int count = inputStream.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    if (task != null && task.isCancelled()) {
                        return -1;
                    }
                    dos.write(buffer, 0, count);

                    processed += count;
                    // Progress is reported only for a tracked reflection and a known size; 4096
                    // bytes of a 10000-byte file give 40 percent, capped at 100.
                    if (!TextUtils.isEmpty(reflectionId) && (fileSize > 0)) {
                        final int percent = Math.min((int) ((100 * processed) / fileSize), 100);
                        final String id = reflectionId;
                        // ProgressManager is updated on the UI thread, one posted Runnable per
                        // chunk.
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressManager.setProgress(id, percent);
                            }
                        });
                    }
                }

                dos.flush();
            } finally {
                inputStream.close();
            }
            dos.write(endBytes);

            dos.flush();
        }

        return startBytes.length + endBytes.length + fileSize;
    }

    /**
     * Ends the body with "--boundary--" and no trailing CR LF, 23 bytes for a 19-character
     * boundary; the measuring pass counts the same bytes.
     */
    private long addClosingBoundary(DataOutputStream dos, String boundary) throws Exception {
        byte[] bytes = ("--" + boundary + "--").getBytes(CHARSET);
        if (dos != null) {
            dos.write(bytes);
            dos.flush();
        }

        return bytes.length;
    }
}
