/*
 * Holds the signed-in account's profile and acts as the session switch. setId checks whether the
 * account id changed. If the new id is 0 it clears the profile through logout and stops background
 * work; otherwise it copies the profile through load and starts that work. A few fields are
 * written per user by saveToCache and read back by loadFromCache, and the current id is kept in
 * default shared preferences so loadFromPrefs can restore the session on start. Most mutators end
 * with triggerOnChange so one registered listener can refresh. Static helpers check email,
 * username, login and password input, and the privacy helpers filter and replace entries in
 * privacy_list.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

import androidx.preference.PreferenceManager;

import java.io.Serializable;
import java.util.ArrayList;

public class User implements Serializable {

    /**
     * Key in the default shared preferences under which setId stores the current id; loadFromPrefs
     * reads it back with 0 as the default, meaning no session.
     */
    private static final String KEY_USER_ID = "user_id";

    /**
     * isGuest treats every value except ACCEPTED as a guest, while isNotConfirmedUser counts only
     * REVIEWING and AGE_WAITING, so a REJECTED user is a guest but not "not confirmed".
     */
    public static final int VERIFIED_TYPE_REVIEWING = 0;
    public static final int VERIFIED_TYPE_ACCEPTED = 1;
    public static final int VERIFIED_TYPE_REJECTED = 2;
    public static final int VERIFIED_TYPE_AGE_WAITING = 3;

    public int id;
    public String username;
    public String email;
    public String avatar;
    public String photo_avatar;
    /**
     * Snapshot of photo_avatar taken in load; update compares against it to tell the server
     * whether the photo changed.
     */
    private String old_photo_avatar;
    public boolean no_password;
    public String first_name;
    public String middle_name;
    public String last_name;
    public String address;
    public String city_country;
    public String city_place_id;
    public String country_code;
    public String zip_code;
    public String phone_country_code;
    public String phone_prefix;
    public String phone;
    public int gender;
    public int birthday;
    public String about;
    public int privacy_avatar;
    public int privacy_name;
    public int privacy_country;
    public int privacy_address;
    public int privacy_phone;
    public int privacy_birthday;
    public int privacy_about;
    public int privacy_email;
    /**
     * Starts as an empty array so the privacy helpers can loop over it; load copies the source's
     * array reference, so both objects share it until setPrivacyUsers assigns a new array.
     */
    public UserPrivacy[] privacy_list = new UserPrivacy[0];
    public int friend_request_received_count;
    public int received_rays_count;
    public int direct_notifications_count;
    public int non_direct_notifications_count;
    /**
     * These defaults (ACCEPTED, confirmed) mean a fresh User() is a guest only because its id is
     * 0.
     */
    public int verified = VERIFIED_TYPE_ACCEPTED;
    public boolean confirmed = true;
    public int avatar_type;
    public boolean is_in_chain;
    public String account_name;
    public boolean tester_internal;

    /**
     * Only one listener is kept; setOnChangeListener replaces any previous one.
     */
    private OnChangeListener mListener;

    public interface OnChangeListener {

        void onChange();

    }

    /**
     * Copies every profile field, id included, but not the listener. old_photo_avatar is set to
     * the source's photo so the freshly loaded photo counts as unchanged for the next update.
     */
    public void load(User user) {
        id = user.id;
        username = user.username;
        email = user.email;
        avatar = user.avatar;
        photo_avatar = user.photo_avatar;
        old_photo_avatar = user.photo_avatar;
        no_password = user.no_password;
        first_name = user.first_name;
        middle_name = user.middle_name;
        last_name = user.last_name;
        address = user.address;
        city_country = user.city_country;
        city_place_id = user.city_place_id;
        country_code = user.country_code;
        zip_code = user.zip_code;
        phone_country_code = user.phone_country_code;
        phone_prefix = user.phone_prefix;
        phone = user.phone;
        gender = user.gender;
        birthday = user.birthday;
        about = user.about;
        privacy_avatar = user.privacy_avatar;
        privacy_name = user.privacy_name;
        privacy_country = user.privacy_country;
        privacy_address = user.privacy_address;
        privacy_phone = user.privacy_phone;
        privacy_birthday = user.privacy_birthday;
        privacy_about = user.privacy_about;
        privacy_email = user.privacy_email;
        privacy_list = user.privacy_list;
        friend_request_received_count = user.friend_request_received_count;
        received_rays_count = user.received_rays_count;
        direct_notifications_count = user.direct_notifications_count;
        non_direct_notifications_count = user.non_direct_notifications_count;
        verified = user.verified;
        confirmed = user.confirmed;
        avatar_type = user.avatar_type;
        is_in_chain = user.is_in_chain;
        account_name = user.account_name;
        tester_internal = user.tester_internal;
        triggerOnChange();
    }

    /**
     * Refreshes only the four request and notification counters and leaves the rest of the profile
     * as it is.
     */
    public void loadCounters(User user) {
        friend_request_received_count = user.friend_request_received_count;
        received_rays_count = user.received_rays_count;
        direct_notifications_count = user.direct_notifications_count;
        non_direct_notifications_count = user.non_direct_notifications_count;
        triggerOnChange();
    }

    /**
     * With a non-zero id, setId(new User()) sets id to 0 and calls logout again. That inner call's
     * setId finds both ids at 0 and only writes 0 to preferences. So the fields are cleared and
     * the listener fired once inside setId, and then again here after the workers are stopped.
     */
    public void logout() {
        setId(new User(), false);
        username = null;
        email = null;
        avatar = null;
        photo_avatar = null;
        old_photo_avatar = null;
        no_password = false;
        first_name = null;
        middle_name = null;
        last_name = null;
        address = null;
        city_country = null;
        city_place_id = null;
        country_code = null;
        zip_code = null;
        phone_country_code = null;
        phone_prefix = null;
        phone = null;
        gender = 0;
        birthday = 0;
        about = null;
        privacy_avatar = 0;
        privacy_name = 0;
        privacy_country = 0;
        privacy_address = 0;
        privacy_phone = 0;
        privacy_birthday = 0;
        privacy_about = 0;
        privacy_email = 0;
        privacy_list = new UserPrivacy[0];
        friend_request_received_count = 0;
        received_rays_count = 0;
        direct_notifications_count = 0;
        non_direct_notifications_count = 0;
        verified = VERIFIED_TYPE_ACCEPTED;
        confirmed = true;
        // AVATAR_TYPE_PHOTO is 0, the same value a new User gets by default.
        avatar_type = AVATAR_TYPE_PHOTO;
        is_in_chain = false;
        account_name = null;
        tester_internal = false;
        triggerOnChange();
    }

    /**
     * Sends this whole object. The flag is true when photo_avatar differs from the snapshot taken
     * in the last load, and TextUtils.equals treats two nulls as equal. The snapshot is not
     * updated here, so it only changes on the next load. The wrapper listener just forwards the
     * result.
     */
    public void update(Context context, final RESTClient.OnResultListener listener) {
        App.getREST().userUpdate(context, this, !TextUtils.equals(photo_avatar, old_photo_avatar), new RESTClient.OnResultListener() {

            @Override
            public void onFinish(RESTObject rest) {
                listener.onFinish(rest);
            }

        });
    }

    /**
     * Example: id 5 with verified REJECTED gives true; id 5, ACCEPTED and confirmed gives false.
     * Synchronized on the same monitor as setId, so it never sees a half-switched id.
     */
    public synchronized boolean isGuest() {
        return id == 0 || verified != VERIFIED_TYPE_ACCEPTED || !confirmed;
    }

    public synchronized boolean isNotSignedIn() {
        return id == 0;
    }

    /**
     * Example: id 5 with REVIEWING gives true; id 0 always gives false, whatever verified holds.
     */
    public synchronized boolean isNotConfirmedUser() {
        return id != 0 && (verified == VERIFIED_TYPE_REVIEWING || verified == VERIFIED_TYPE_AGE_WAITING || !confirmed);
    }

    /**
     * force is false, so if the id is unchanged load is skipped and saveToCache persists the
     * current in-memory fields rather than those of the passed user.
     */
    public void loadFromSignIn(User user) {
        setId(user, false);
        saveToCache();
    }

    /**
     * With no stored id the lookup yields 0, and loadFromCache returns a blank User. setId then
     * takes the logout path only if this object currently has a non-zero id.
     */
    public void loadFromPrefs() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        int userId = sp.getInt(KEY_USER_ID, 0);
        setId(loadFromCache(userId), false);
    }

    public void setOnChangeListener(OnChangeListener listener) {
        mListener = listener;
    }

    /**
     * Calls the listener on the caller's thread; with no listener set it does nothing.
     */
    public void triggerOnChange() {
        if (mListener != null) {
            mListener.onChange();
        }
    }

    /**
     * id is assigned before logout or load runs, so the setId call nested inside logout sees equal
     * ids and skips this branch instead of recursing. force reruns the switch for the same id.
     * App.releaseDbHelpers runs before either branch.
     */
    public synchronized void setId(User user, boolean force) {
        if (id != user.id || force) {
            id = user.id;
            App.releaseDbHelpers();
            if (user.id == 0) {
                logout();
                Notification.unregisterPush();
                SyncWorker.stopWorker();
                FCMRegistrationWorker.stopWorker();
                UserProfileWorker.stopWorker();
                UserStateWorker.stopWorker();
                App.getMediaObserver().stop();
                App.getDbClient().stopMonitorDisappearingMessages();
            } else {
                load(user);
                refresh();
                FCMRegistrationWorker.start(null);
                // Evaluated after load so it uses the new verified and confirmed values.
                // Unconfirmed users still get FCM registration and DownloadService, but no push
                // subscription, state worker, sync, media observer or disappearing-message
                // monitor.
                if (!isNotConfirmedUser()) {
                    Notification.subscribe();
                    UserStateWorker.start();
                    SyncWorker.startPeriodic();
                    App.getMediaObserver().start();
                    App.getDbClient().startMonitorDisappearingMessages();
                }
                DownloadService.start();
            }
            triggerOnChange();
        }
        // Runs on every call, including when the id did not change. Sign-in help is enabled only
        // when signed out and no last username is stored, and the id is written asynchronously
        // through apply.
        SignInHelper.clear();
        SignInHelper.setEnabled(id == 0 && TextUtils.isEmpty(Utils.getLastUsername()));
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
        SharedPreferences.Editor spe = sp.edit();
        spe.putInt(KEY_USER_ID, id);
        spe.apply();
    }

    /**
     * saveToCache returns at once when the id is 0, so on a signed-out object this change lives
     * only in memory.
     */
    public void setUsername(String username) {
        this.username = username;
        saveToCache();
        triggerOnChange();
    }

    public void setEmail(String email) {
        this.email = email;
        saveToCache();
        triggerOnChange();
    }

    public void setAccountName(boolean isInChain, String accountName) {
        is_in_chain = isInChain;
        account_name = accountName;
        saveToCache();
        triggerOnChange();
    }

    /**
     * An id of 0 returns a default User with id 0. Otherwise only these seven fields are restored,
     * and missing keys fall back to ACCEPTED, confirmed and not in chain; all other fields keep
     * their defaults.
     */
    private static User loadFromCache(int userId)
    {
        User user = new User();
        if (userId != 0) {
            PreferenceHelper prefs = new PreferenceHelper(userId);
            user.id = userId;
            user.username = prefs.getString("username");
            user.email = prefs.getString("email");
            user.avatar = prefs.getString("avatar");
            user.verified = prefs.getSharedPreferences().getInt("verified", VERIFIED_TYPE_ACCEPTED);
            user.confirmed = prefs.getSharedPreferences().getBoolean("confirmed", true);
            user.is_in_chain = prefs.getSharedPreferences().getBoolean("is_in_chain", false);
            // account_name goes through the Utils key-value store rather than these preferences,
            // matching how saveToCache writes it.
            user.account_name = Utils.getKeyValue(userId, "account_name");
        }
        return user;
    }

    /**
     * Writes the same seven fields that loadFromCache reads. Here the PreferenceHelper is built
     * without an id, while loadFromCache passes one.
     */
    public void saveToCache() {
        if (id == 0) {
            return;
        }
        PreferenceHelper prefs = new PreferenceHelper();
        SharedPreferences.Editor spe = prefs.getSharedPreferences().edit();
        spe.putString("username", username);
        spe.putString("email", email);
        spe.putString("avatar", avatar);
        spe.putInt("verified", verified);
        spe.putBoolean("confirmed", confirmed);
        spe.putBoolean("is_in_chain", is_in_chain);
        spe.apply();
        // Written separately from the apply batch above.
        Utils.setKeyValue(id, "account_name", account_name);
    }

    /**
     * Static, so it acts on no particular instance; setId calls it after each load of a signed-in
     * user.
     */
    public static void refresh() {
        UserProfileWorker.start();
    }

    /**
     * Empty input gives the required-field error and a pattern mismatch gives the invalid-email
     * error. The message, or null, is passed to the EditText, and the result is true only when
     * neither check failed.
     */
    public static boolean validateEmail(String email, EditText editText) {
        String error = null;
        if (TextUtils.isEmpty(email)) {
            error = App.getAppContext().getString(R.string.error_field_required);
        } else if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            error = App.getAppContext().getString(R.string.error_invalid_email);
        }
        Utils.setEditError(error, editText);
        return error == null;
    }

    /**
     * Returns null when valid, otherwise one localized message from the first failed check, in
     * this order. Length must be 3 to 16. Examples: "ab" fails as too short, "1abc" fails the
     * first-letter check, "abc-" fails the last-character check, and "a..b" passes those and fails
     * the single-dot check.
     */
    public static String validateUsername(String username) {
        Context context = App.getAppContext();
        if (TextUtils.isEmpty(username)) {
            return context.getString(R.string.error_username_should, context.getString(R.string.error_not_be_empty));
        }
        if (username.length() < 3) {
            return context.getString(R.string.error_username_should, context.getString(R.string.error_be_longer));
        }
        if (username.length() > 16) {
            return context.getString(R.string.error_username_should, context.getString(R.string.error_be_shorter));
        }
        if (!username.matches("^[a-zA-Z0-9-_.]*$")) {
            return context.getString(R.string.error_username_should, context.getString(R.string.error_have_only_letters_digits_special_characters));
        }
        if (!username.matches("^[a-zA-Z].*$")) {
            return context.getString(R.string.error_username_should, context.getString(R.string.error_start_with_a_letter));
        }
        if (!username.matches("^.*[a-zA-Z0-9]$")) {
            return context.getString(R.string.error_username_should, context.getString(R.string.error_end_with_a_letter_or_digit));
        }
        if (username.contains("..")) {
            return context.getString(R.string.error_username_should, context.getString(R.string.error_have_only_one_dot_in_a_row));
        }
        if (username.contains("--")) {
            return context.getString(R.string.error_username_should, context.getString(R.string.error_have_only_one_dash_in_a_row));
        }
        if (username.contains("__")) {
            return context.getString(R.string.error_username_should, context.getString(R.string.error_have_only_one_underscore_in_a_row));
        }
        // Catches mixed runs that the identical-pair checks above miss, such as "a.-b" or "a_.b".
        if (username.matches("^.*[-_.]{2,}.*$")) {
            return context.getString(R.string.error_username_should, context.getString(R.string.error_have_special_characters_near_each_other));
        }
        return null;
    }

    /**
     * Only rejects empty input; no format is checked.
     */
    public static boolean validateLogin(String login, EditText editText) {
        String error = null;
        if (TextUtils.isEmpty(login)) {
            error = App.getAppContext().getString(R.string.error_field_required);
        }
        Utils.setEditError(error, editText);
        return error == null;
    }

    /**
     * An empty password always fails; allowEmpty only skips the eight-character minimum. Example:
     * "abc" fails with allowEmpty false and passes with it true.
     */
    public static boolean validatePassword(String password, EditText editText, boolean allowEmpty) {
        String error = null;
        if (TextUtils.isEmpty(password)) {
            error = App.getAppContext().getString(R.string.error_field_required);
        } else if (!allowEmpty && password.length() < 8) {
            error = App.getAppContext().getString(R.string.error_invalid_password, 8);
        }
        Utils.setEditError(error, editText);
        return error == null;
    }

    /**
     * Appends the five values in the order 0, 1, 4, 2, 3 to the caller's list without clearing it,
     * so a second call adds duplicates.
     */
    public void fillPrivacyList(ArrayList<Integer> list) {
        list.add(0);
        list.add(1);
        list.add(4);
        list.add(2);
        list.add(3);
    }

    /**
     * Takes (privacy, type), the reverse of the order used by getPrivacyUsers and setPrivacyUsers.
     * Example: matches "ann" and "bob" with needPrefix give "+ ann, bob". With no match the result
     * is "".
     */
    public String getPrivacyNames(int privacy, int type, boolean needPrefix) {
        StringBuilder sb = new StringBuilder();
        for (UserPrivacy up : privacy_list) {
            if (up.privacy == privacy && up.type == type) {
                if (sb.length() != 0) {
                    sb.append(", ");
                } else if (needPrefix) {
                    sb.append("+ ");
                }
                sb.append(up.username);
            }
        }
        return sb.toString();
    }

    /**
     * The returned entries carry only id and username; the other UserInfoLite fields stay at their
     * defaults.
     */
    public ArrayList<UserInfoLite> getPrivacyUsers(int type, int privacy) {
        ArrayList<UserInfoLite> users = new ArrayList<>();
        for (UserPrivacy up : privacy_list) {
            if (up.type == type && up.privacy == privacy) {
                UserInfoLite user = new UserInfoLite();
                user.id = up.user_id;
                user.username = up.username;
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Keeps entries for every other (type, privacy) pair in their original order and appends the
     * new ones stamped with Utils.getCreatedAt. An empty users list removes the pair. Only
     * privacy_list in memory changes: nothing is saved and no listener is fired.
     */
    public void setPrivacyUsers(int type, int privacy, ArrayList<UserInfoLite> users) {
        ArrayList<UserPrivacy> privacies = new ArrayList<>();
        for (UserPrivacy up : privacy_list) {
            if (up.type != type || up.privacy != privacy) {
                privacies.add(up);
            }
        }
        for (UserInfoLite user : users) {
            UserPrivacy up = new UserPrivacy();
            up.type = type;
            up.privacy = privacy;
            up.user_id = user.id;
            up.username = user.username;
            up.created_at = Utils.getCreatedAt();
            privacies.add(up);
        }
        privacy_list = privacies.toArray(new UserPrivacy[privacies.size()]);
    }

    /**
     * Friend-request and rays counters are not included in this sum.
     */
    public boolean hasNotifications() {
        return direct_notifications_count + non_direct_notifications_count > 0;
    }

    /**
     * logout resets avatar_type to AVATAR_TYPE_PHOTO.
     */
    public static final int AVATAR_TYPE_PHOTO = 0;
    public static final int AVATAR_TYPE_USERNAME = 1;
    public static final int AVATAR_TYPE_NAME = 2;
    public static final int AVATAR_TYPE_EMPTY = 3;

}
