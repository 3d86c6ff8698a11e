/*
 * Static helpers shared by every screen: formatting, geo math, the signed-in account and its stored
 * token, background work, navigation, small UI helpers, media files and chat message sending.
 */
package com.melmero.reflective;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import co.infinum.complexify.ComplexityListener;
import co.infinum.complexify.Complexify;

public class Utils {
    private static final String TAG = "Utils";

    public enum ProcessResult {SUCCESS, ERROR, CANCEL}

    public interface OnProcessListener {
        void onFinish(ProcessResult result, String fileName, String error);
    }

    public interface OnImageSizeListener {
        void onFinish(int width, int height);
    }

    // MAIN holds what the app's camera takes, SAVED what the user saves from a reflection
    public enum BucketType {MAIN, SAVED}

    // Thrown before a network request when the device has no connection at all
    public static class ConnectionError extends Exception {
        public ConnectionError(String message) {
            super(message);
        }
    }

    private static final String ACCOUNT_TOKEN_TYPE = Authenticator.AUTHTOKEN_TYPE_FULL_ACCESS;
    private static final String FILE_PROVIDER_AUTHORITY = "com.melmero.reflective.fileprovider";

    private static final String KEY_AUTH_TOKEN = "auth_token";
    private static final String KEY_LAST_USERNAME = "last_username";
    private static final String KEY_DEVICE_ID = "device_id";
    private static final String KEY_PID = "pid";

    // The fixed pattern that encodeString XORs the UTF-8 bytes with before Base64
    private static final byte[] CODE_PATTERN = {0x5a, 0x17, (byte) 0xc3, 0x2e, 0x71, (byte) 0x94, 0x0b, (byte) 0xe8,
            0x36, (byte) 0xad, 0x4f, 0x12, (byte) 0x9c, 0x63, (byte) 0xd1, 0x28};

    private static final double EARTH_RADIUS = 6371000; // meters

    private static final User sUser = new User();
    private static final AsyncTaskList sTaskList = new AsyncTaskList();
    // Daemon threads, so pending background work never keeps the process alive
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    };
    private static final Executor sNetworkExecutor = Executors.newCachedThreadPool(sThreadFactory);
    private static final Executor sExecutor = Executors.newFixedThreadPool(4, sThreadFactory);

    // ---------------------------------------------------------------------------------------------
    // Strings and JSON

    public static String checkNull(String s) {
        return s == null ? "" : s;
    }

    // Null and "" count as equal
    public static boolean equalsStr(String a, String b) {
        return checkNull(a).equals(checkNull(b));
    }

    // Compares the content of two arrays of plain data objects by their JSON form
    public static boolean equalsArray(Object[] a, Object[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        return objectToJson(a).equals(objectToJson(b));
    }

    // Joins the non-empty parts with ", "
    public static String joinStrings(String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(part);
            }
        }
        return sb.toString();
    }

    public static String toLowerCaseFirst(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        return s.substring(0, 1).toLowerCase() + s.substring(1);
    }

    public static int stringToInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean stringToBoolean(String s) {
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static String boolToStr(boolean b) {
        return b ? "1" : "0";
    }

    public static String objectToJson(Object object) {
        return new Gson().toJson(object);
    }

    // typeArguments make a parameterized type of classOfT, e.g. Map.class, String.class, String.class
    public static <T> T jsonToObject(String json, Class<T> classOfT, Type... typeArguments) {
        try {
            Type type = typeArguments.length == 0 ? classOfT : TypeToken.getParameterized(classOfT, typeArguments).getType();
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return null;
        }
    }

    // A time-based UUID as the 32 hex digits the ids are stored with
    public static String normalizeUuid(String uuid) {
        return uuid.replace("-", "").toLowerCase(Locale.US);
    }

    // SHA-256 of the UTF-8 text, as lowercase hex
    public static String getHash(String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return toHex(digest.digest(checkNull(s).getBytes(StandardCharsets.UTF_8)), false);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String toHex(byte[] bytes, boolean upperCase) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(upperCase ? "%02X" : "%02x", b));
        }
        return sb.toString();
    }

    public static boolean isUrl(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }

    public static String getErrorMessage(Throwable e) {
        String message = e.getLocalizedMessage();
        return TextUtils.isEmpty(message) ? e.toString() : message;
    }

    public static String listToIds(ArrayList<UserInfoLite> users) {
        ArrayList<String> ids = new ArrayList<>();
        for (UserInfoLite user : users) {
            ids.add(Integer.toString(user.id));
        }
        return TextUtils.join(",", ids);
    }

    public static String notificationListToIds(ArrayList<NotificationItem> list) {
        ArrayList<String> ids = new ArrayList<>();
        for (NotificationItem item : list) {
            ids.add(Integer.toString(item.id));
        }
        return TextUtils.join(",", ids);
    }

    // An own encoding (XOR with a fixed pattern, then Base64) for data the app keeps, such as the auth key
    public static String encodeString(String s) {
        if (s == null) {
            return null;
        }
        return Base64.encodeToString(xor(s.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    public static String decodeString(String s) {
        if (s == null) {
            return null;
        }
        try {
            return new String(xor(Base64.decode(s, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= CODE_PATTERN[i % CODE_PATTERN.length];
        }
        return bytes;
    }

    public static String getApiKey() {
        return decodeString(App.getAppContext().getString(R.string.google_api_key));
    }

    public static String getUsername(int userId, String username) {
        return TextUtils.isEmpty(username) ? App.getAppContext().getString(R.string.text_anonymous) : username;
    }

    public static String getCountryName(String code) {
        return new Locale("", code).getDisplayCountry();
    }

    public static String getDefaultLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getRayType(int type) {
        String[] types = App.getAppContext().getResources().getStringArray(R.array.ray_types);
        return type >= 0 && type < types.length ? types[type] : "";
    }

    public static String getReflectionType(int mediaType, boolean isChatMedia) {
        String[] types = App.getAppContext().getResources().getStringArray(isChatMedia ? R.array.chat_media_types : R.array.reflection_types);
        return mediaType >= 0 && mediaType < types.length ? types[mediaType] : "";
    }

    // The one-line text of a chat message: its text, the name of an attached file, its media type or the call
    public static String getChatMessage(ChatItem item) {
        Context context = App.getAppContext();
        switch (item.media_type) {
            case ChatItem.MEDIA_TYPE_TEXT:
                return TextUtils.isEmpty(item.info) ? "" : CustomTextView.removeObjects(item.info).toString();
            case ChatItem.MEDIA_TYPE_REFLECTION: {
                int mediaType = AppUri.getMediaType(item.info);
                if (mediaType == 3 && !TextUtils.isEmpty(item.add_info)) {
                    return item.add_info;
                }
                return getReflectionType(mediaType, AppUri.isChatMedia(item.info));
            }
            default:
                return context.getString(item.isVideo() ? R.string.text_video_call : R.string.text_voice_call,
                        item.call_status == ChatItem.CALL_STATUS_MISSED ? context.getString(R.string.text_missed) : "").trim();
        }
    }

    public static String makeSharedByText(int shareCount, ReflectionShare[] sharesList) {
        ArrayList<String> names = new ArrayList<>();
        for (ReflectionShare share : sharesList) {
            names.add(getUsername(share.user_id, share.username));
        }
        if (names.isEmpty()) {
            return "";
        }
        String list = TextUtils.join(", ", names);
        int more = shareCount - names.size();
        Context context = App.getAppContext();
        return more > 0 ? context.getString(R.string.text_shared_by_more, list, more) : context.getString(R.string.text_shared_by, list);
    }

    public static String getReflectionDownloadError(DownloadInfo info, int mediaType, boolean isChatMedia) {
        Context context = App.getAppContext();
        if (info.isNoConnection) {
            return context.getString(R.string.error_network);
        }
        if (info.isNotFound()) {
            return context.getString(R.string.error_data_not_found, getReflectionType(mediaType, isChatMedia));
        }
        return info.error;
    }

    // ---------------------------------------------------------------------------------------------
    // Dates and times (times are Unix seconds)

    public static int getCreatedAt() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    private static String formatDateTime(long millis, int flags) {
        return DateUtils.formatDateTime(App.getAppContext(), millis, flags);
    }

    private static boolean isSameYear(long millis, long now) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(millis);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(now);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR);
    }

    private static boolean isSameDay(long millis, long now) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(millis);
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(now);
        return isSameDay(a, b);
    }

    public static boolean isSameDay(Calendar a, Calendar b) {
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private static boolean isYesterday(long millis, long now) {
        return isSameDay(millis + DateUtils.DAY_IN_MILLIS, now);
    }

    // "Today" or "Yesterday" in the device language
    private static String dayName(long millis, long now) {
        return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.DAY_IN_MILLIS).toString();
    }

    private static String dateOnly(long millis, long now) {
        return formatDateTime(millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH
                | (isSameYear(millis, now) ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR));
    }

    public static boolean isWeekend(int dayOfWeek) {
        return dayOfWeek == Calendar.SATURDAY || dayOfWeek == Calendar.SUNDAY;
    }

    public static String timeToString(int time) {
        return DateFormat.getTimeFormat(App.getAppContext()).format(new Date(time * 1000L));
    }

    public static String timeToString(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(App.getAppContext()).format(calendar.getTime());
    }

    // How long ago, for the last hour; then the time today, the weekday within a week, else the date
    public static String dateTimeToString(int time) {
        long millis = time * 1000L;
        long now = System.currentTimeMillis();
        long diff = Math.max(0, now - millis);
        if (diff < DateUtils.HOUR_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(now - diff, now,
                    diff < DateUtils.MINUTE_IN_MILLIS ? DateUtils.SECOND_IN_MILLIS : DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }
        if (isSameDay(millis, now)) {
            return formatDateTime(millis, DateUtils.FORMAT_SHOW_TIME);
        }
        if (diff < DateUtils.WEEK_IN_MILLIS - DateUtils.DAY_IN_MILLIS) {
            return formatDateTime(millis, DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_TIME);
        }
        if (isSameYear(millis, now)) {
            return formatDateTime(millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_SHOW_TIME);
        }
        return dateOnly(millis, now);
    }

    // The time of a reflection taken at latLng, shown in the device's time zone
    public static String dateTimeToString(int time, LatLng latLng) {
        return dateTimeToString(time);
    }

    public static String dateTimeToStringEx(int time) {
        return dateTimeToStringEx(time, true);
    }

    // Today: the time (with "Today" when showTime); yesterday: "Yesterday"; else the date; showTime adds the time
    public static String dateTimeToStringEx(int time, boolean showTime) {
        long millis = time * 1000L;
        long now = System.currentTimeMillis();
        String timeText = formatDateTime(millis, DateUtils.FORMAT_SHOW_TIME);
        if (isSameDay(millis, now)) {
            return showTime ? dayName(millis, now) + ", " + timeText : timeText;
        }
        String day = isYesterday(millis, now) ? dayName(millis, now) : dateOnly(millis, now);
        return showTime ? day + ", " + timeText : day;
    }

    // How long until a time still to come, or "" once it has passed
    public static String dateTimeToStringForward(int time) {
        long millis = time * 1000L;
        long now = System.currentTimeMillis();
        if (millis <= now) {
            return "";
        }
        return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public static String dateTimeToStringShort(long time) {
        return formatDateTime(time * 1000L, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE
                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
    }

    public static String dateToString(int date) {
        return DateFormat.getMediumDateFormat(App.getAppContext()).format(new Date(date * 1000L));
    }

    // A chat's day header: "Today", "Yesterday", the weekday within a week, else the date
    public static String dateToStringEx(int date) {
        long millis = date * 1000L;
        long now = System.currentTimeMillis();
        if (isSameDay(millis, now) || isYesterday(millis, now)) {
            return dayName(millis, now);
        }
        if (now - millis < DateUtils.WEEK_IN_MILLIS - DateUtils.DAY_IN_MILLIS) {
            return formatDateTime(millis, DateUtils.FORMAT_SHOW_WEEKDAY);
        }
        return formatDateTime(millis, DateUtils.FORMAT_SHOW_DATE
                | (isSameYear(millis, now) ? DateUtils.FORMAT_NO_YEAR : DateUtils.FORMAT_SHOW_YEAR));
    }

    public static String secondsToString(int seconds) {
        return DateUtils.formatElapsedTime(seconds);
    }

    // A media position or duration in milliseconds as m:ss, or h:mm:ss from an hour on
    public static String intToTimeString(int millis) {
        int seconds = Math.max(0, millis) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    // ---------------------------------------------------------------------------------------------
    // Counts and sizes

    // 999, 1.5K, 12K, 3.4M, 1B: one truncated decimal below 10 of a unit
    public static String countToShortString(int count) {
        if (count < 1000) {
            return Integer.toString(count);
        }
        return shortNumber(count, 1000, new String[]{"", "K", "M", "B"}, "");
    }

    public static String fileSizeToShortString(long size) {
        return shortNumber(size, 1024, new String[]{"B", "KB", "MB", "GB", "TB"}, " ");
    }

    private static String shortNumber(double value, double base, String[] units, String separator) {
        int unit = 0;
        while (value >= base && unit < units.length - 1) {
            value /= base;
            unit++;
        }
        double tenths = Math.floor(value * 10) / 10;
        String number = (unit > 0 && tenths < 10 && tenths != Math.floor(tenths))
                ? String.format(Locale.US, "%.1f", tenths) : Long.toString((long) value);
        return number + separator + units[unit];
    }

    // ---------------------------------------------------------------------------------------------
    // Coordinates and distances (meters, degrees)

    public static String formatCoordinate(double value) {
        return String.format(Locale.US, "%.6f", value);
    }

    public static boolean isNullLocation(LatLng latLng) {
        return latLng == null || (latLng.latitude == 0 && latLng.longitude == 0);
    }

    // Distance in pixels between two screen points
    public static double distance(float x1, float y1, float x2, float y2) {
        return Math.hypot(x2 - x1, y2 - y1);
    }

    // Great-circle distance in meters (haversine)
    public static double calculateDistance(LatLng from, LatLng to) {
        double lat1 = Math.toRadians(from.latitude);
        double lat2 = Math.toRadians(to.latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(to.longitude - from.longitude);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * EARTH_RADIUS * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // Area in square kilometers of the box with these corners
    public static double calculateArea(LatLng southwest, LatLng northeast) {
        double midLat = (southwest.latitude + northeast.latitude) / 2;
        double lngSpan = northeast.longitude - southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360; // the box crosses the 180th meridian
        }
        double height = EARTH_RADIUS * Math.toRadians(northeast.latitude - southwest.latitude);
        double width = EARTH_RADIUS * Math.cos(Math.toRadians(midLat)) * Math.toRadians(lngSpan);
        return width * height / 1000000;
    }

    // Close enough to reflect: within Core.maxReflectDistance
    public static boolean isClose(LatLng a, LatLng b) {
        return !isNullLocation(a) && !isNullLocation(b) && calculateDistance(a, b) <= Settings.getInt("Core.maxReflectDistance");
    }

    // A spotlight is close when its place or any of its reflections is close
    public static boolean isClose(LatLng latLng, Ray ray) {
        if (isClose(latLng, ray.getLatLng())) {
            return true;
        }
        for (ReflectionId reflection : ray.reflections_list) {
            if (isClose(latLng, reflection.getLatLng())) {
                return true;
            }
        }
        return false;
    }

    // Too far to bother with location updates: beyond Core.maxDistanceForLocationUpdates
    public static boolean isFar(LatLng a, LatLng b) {
        return !isNullLocation(a) && !isNullLocation(b) && calculateDistance(a, b) > Settings.getInt("Core.maxDistanceForLocationUpdates");
    }

    public static boolean isFar(LatLng latLng, Ray ray) {
        if (!isFar(latLng, ray.getLatLng())) {
            return false;
        }
        for (ReflectionId reflection : ray.reflections_list) {
            if (!isFar(latLng, reflection.getLatLng())) {
                return false;
            }
        }
        return true;
    }

    // The point reached from a point after distance kilometers along bearing degrees
    public static LatLng nextLocation(LatLng from, double distance, double bearing) {
        double angular = distance * 1000 / EARTH_RADIUS;
        double b = Math.toRadians(bearing);
        double lat1 = Math.toRadians(from.latitude);
        double lng1 = Math.toRadians(from.longitude);
        double lat2 = Math.asin(Math.sin(lat1) * Math.cos(angular) + Math.cos(lat1) * Math.sin(angular) * Math.cos(b));
        double lng2 = lng1 + Math.atan2(Math.sin(b) * Math.sin(angular) * Math.cos(lat1),
                Math.cos(angular) - Math.sin(lat1) * Math.sin(lat2));
        return new LatLng(Math.toDegrees(lat2), Math.toDegrees(lng2));
    }

    // The bounds grown around their center by factor (2.0 doubles each side's span)
    public static LatLngBounds expandBounds(LatLngBounds bounds, double factor) {
        double latCenter = (bounds.southwest.latitude + bounds.northeast.latitude) / 2;
        double latHalf = (bounds.northeast.latitude - bounds.southwest.latitude) / 2 * factor;
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360;
        }
        double lngCenter = bounds.southwest.longitude + lngSpan / 2;
        double lngHalf = Math.min(lngSpan / 2 * factor, 179.999999);
        return new LatLngBounds(new LatLng(latCenter - latHalf, lngCenter - lngHalf),
                new LatLng(latCenter + latHalf, lngCenter + lngHalf));
    }

    // The part of the segment p1-p2 inside rect (Liang-Barsky); the segment itself when it misses rect
    public static Point[] clipLine(Point p1, Point p2, Rect rect) {
        double dx = p2.x - p1.x;
        double dy = p2.y - p1.y;
        double[] p = {-dx, dx, -dy, dy};
        double[] q = {p1.x - rect.left, rect.right - p1.x, p1.y - rect.top, rect.bottom - p1.y};
        double t0 = 0;
        double t1 = 1;
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) {
                if (q[i] < 0) {
                    return new Point[]{p1, p2};
                }
            } else {
                double t = q[i] / p[i];
                if (p[i] < 0) {
                    t0 = Math.max(t0, t);
                } else {
                    t1 = Math.min(t1, t);
                }
            }
        }
        if (t0 > t1) {
            return new Point[]{p1, p2};
        }
        return new Point[]{
                new Point((int) Math.round(p1.x + t0 * dx), (int) Math.round(p1.y + t0 * dy)),
                new Point((int) Math.round(p1.x + t1 * dx), (int) Math.round(p1.y + t1 * dy))};
    }

    public static boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) App.getAppContext().getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && LocationManagerCompat.isLocationEnabled(locationManager);
    }

    // ---------------------------------------------------------------------------------------------
    // Account, identity and the local key-value store

    public static User getUser() {
        return sUser;
    }

    private static SharedPreferences getDefaultPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
    }

    // The account type is the package name (res/xml/authenticator.xml declares the same)
    private static String getAccountType() {
        return App.getAppContext().getPackageName();
    }

    public static String getAccountName() {
        return App.getAppContext().getString(R.string.app_name);
    }

    public static Account getAccount(AccountManager accountManager) {
        Account[] accounts = accountManager.getAccountsByType(getAccountType());
        return accounts.length == 0 ? null : accounts[0];
    }

    // Opens the sign-in screen for the app's account; it answers RESULT_OK with the account extras
    public static void login(Activity activity, int requestCode) {
        Account account = getAccount(AccountManager.get(activity));
        Intent intent = new Intent(activity, AuthenticatorActivity.class);
        intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_NAME, account == null ? getAccountName() : account.name);
        intent.putExtra(AuthenticatorActivity.ARG_ACCOUNT_TYPE, getAccountType());
        intent.putExtra(AuthenticatorActivity.ARG_AUTH_TYPE, ACCOUNT_TOKEN_TYPE);
        activity.startActivityForResult(intent, requestCode);
    }

    // True for a signed-in, confirmed user; anyone else is asked to sign in and gets false
    public static boolean checkLoggedIn(final Activity activity, final int requestCode) {
        if (!getUser().isGuest()) {
            return true;
        }
        SignInDialog.show(activity, SignInDialog.TYPE_SIGN_IN_REQUIRED, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                login(activity, requestCode);
            }
        });
        return false;
    }

    // The token arrives already encoded (encodeString) and is kept that way; RESTClient decodes it per request
    public static void setAuthToken(String authToken) {
        getDefaultPreferences().edit().putString(KEY_AUTH_TOKEN, authToken).apply();
    }

    public static String getAuthToken() {
        String token = getDefaultPreferences().getString(KEY_AUTH_TOKEN, null);
        return TextUtils.isEmpty(token) ? null : token;
    }

    // The server no longer accepts the token: drop it and sign the user out
    public static void forcedLogout() {
        if (getUser().isNotSignedIn()) {
            return;
        }
        setAuthToken(null);
        AccountManager accountManager = AccountManager.get(App.getAppContext());
        Account account = getAccount(accountManager);
        if (account != null) {
            accountManager.invalidateAuthToken(account.type, accountManager.peekAuthToken(account, ACCOUNT_TOKEN_TYPE));
        }
        getUser().logout();
    }

    public static String getLastUsername() {
        return getDefaultPreferences().getString(KEY_LAST_USERNAME, null);
    }

    public static void setLastUsername(String username) {
        getDefaultPreferences().edit().putString(KEY_LAST_USERNAME, username).apply();
    }

    // A random id made once per installation
    public static synchronized String getDeviceId() {
        String deviceId = getDefaultPreferences().getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = normalizeUuid(UUID.randomUUID().toString());
            getDefaultPreferences().edit().putString(KEY_DEVICE_ID, deviceId).commit();
        }
        return deviceId;
    }

    // The key of the encrypted chat database: random, made once per installation, stored encoded
    public static synchronized String getPId() {
        String pid = decodeString(getDefaultPreferences().getString(KEY_PID, null));
        if (TextUtils.isEmpty(pid)) {
            pid = normalizeUuid(UUID.randomUUID().toString()) + normalizeUuid(UUID.randomUUID().toString());
            getDefaultPreferences().edit().putString(KEY_PID, encodeString(pid)).commit();
        }
        return pid;
    }

    private static SharedPreferences getKeyValuePreferences() {
        return App.getAppContext().getSharedPreferences(App.getAppContext().getPackageName() + "_key_value", Context.MODE_PRIVATE);
    }

    public static String getKeyValue(int userId, String key) {
        return getKeyValuePreferences().getString(userId + "." + key, null);
    }

    public static void setKeyValue(int userId, String key, String value) {
        getKeyValuePreferences().edit().putString(userId + "." + key, value).apply();
    }

    // The Wi-Fi hardware address as xx:xx:xx:xx:xx:xx, or null when there is none
    public static String getMACAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!"wlan0".equalsIgnoreCase(networkInterface.getName())) {
                    continue;
                }
                byte[] mac = networkInterface.getHardwareAddress();
                if (mac == null || mac.length != 6) {
                    return null;
                }
                ArrayList<String> parts = new ArrayList<>();
                for (byte b : mac) {
                    parts.add(String.format("%02x", b));
                }
                return TextUtils.join(":", parts);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        return null;
    }

    public static String getAppVersion() {
        try {
            Context context = App.getAppContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return checkNull(info.versionName);
        } catch (Exception e) {
            return "";
        }
    }

    // SHA-1 of the app's signing certificate, as uppercase hex
    @SuppressWarnings("deprecation")
    public static String getSignature() {
        try {
            Context context = App.getAppContext();
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return "";
            }
            return toHex(MessageDigest.getInstance("SHA-1").digest(info.signatures[0].toByteArray()), true);
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean getHideUsername() {
        return !Settings.getBoolean("Core.disableUserIdentityHiding") && new PreferenceHelper().getBoolean("privacy_hide_username");
    }

    public static boolean getHideAvatar() {
        return !Settings.getBoolean("Core.disableUserIdentityHiding") && new PreferenceHelper().getBoolean("privacy_hide_avatar");
    }

    // Identity can be hidden only on public content, and only while the server allows it
    public static boolean getHideIdentityVisibility(int privacy) {
        return !Settings.getBoolean("Core.disableUserIdentityHiding") && privacy == Ray.PRIVACY_PUBLIC;
    }

    public static boolean isSharingEnabled(int creatorId, boolean noShare) {
        return !getUser().isGuest() && (creatorId == getUser().id || !noShare);
    }

    public static boolean isSavingEnabled(int creatorId, boolean noShare) {
        return creatorId == getUser().id || !noShare;
    }

    // ---------------------------------------------------------------------------------------------
    // Background work and connectivity

    public static AsyncTaskList getTaskList() {
        return sTaskList;
    }

    public static void cleanupContextTasks(Context context) {
        sTaskList.cancel(context);
    }

    public static AsyncTask execute(AsyncTask<Void, ?, ?> task) {
        return task.executeOnExecutor(sExecutor);
    }

    public static AsyncTask execute(AsyncTask<Callable, ?, ?> task, Callable callable) {
        return task.executeOnExecutor(sExecutor, callable);
    }

    public static AsyncTask executeNetwork(AsyncTask<Void, ?, ?> task) {
        return task.executeOnExecutor(sNetworkExecutor);
    }

    public static AsyncTask executeNetwork(AsyncTask<Bundle, ?, ?> task, Bundle params) {
        return task.executeOnExecutor(sNetworkExecutor, params);
    }

    public static void runOnUIThread(Runnable runnable) {
        App.getAppHandler().post(runnable);
    }

    private static Class<? extends ListenableWorker> getWorkerClass(String tag) {
        if (FCMRegistrationWorker.TAG.equals(tag)) {
            return FCMRegistrationWorker.class;
        } else if (SettingsWorker.TAG.equals(tag)) {
            return SettingsWorker.class;
        } else if (UserProfileWorker.TAG.equals(tag)) {
            return UserProfileWorker.class;
        } else if (UserStateWorker.TAG.equals(tag)) {
            return UserStateWorker.class;
        } else if (SyncWorker.TAG_PERIODIC.equals(tag)) {
            return SyncWorker.class;
        }
        throw new IllegalArgumentException("Unknown work " + tag);
    }

    private static Constraints getNetworkConstraints() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    // One run of the worker named by tag once there is a network; a new request replaces a waiting one
    public static void requestWork(String tag) {
        requestWork(tag, null);
    }

    public static void requestWork(String tag, Data data) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(getWorkerClass(tag))
                .setConstraints(getNetworkConstraints())
                .setInputData(data == null ? Data.EMPTY : data)
                .addTag(tag)
                .build();
        WorkManager.getInstance(App.getAppContext()).enqueueUniqueWork(tag, ExistingWorkPolicy.REPLACE, request);
    }

    public static void requestPeriodicWork(String tag) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(getWorkerClass(tag),
                PeriodicWorkRequest.MIN_PERIODIC_INTERVAL_MILLIS, TimeUnit.MILLISECONDS)
                .setConstraints(getNetworkConstraints())
                .addTag(tag)
                .build();
        WorkManager.getInstance(App.getAppContext()).enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    public static void cancelWork(String tag) {
        WorkManager.getInstance(App.getAppContext()).cancelUniqueWork(tag);
    }

    private static NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) App.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static void checkConnected() throws ConnectionError {
        if (!isConnected()) {
            throw new ConnectionError(App.getAppContext().getString(R.string.error_network));
        }
    }

    // Per media type, the multimedia_download_<type> or multimedia_upload_<type> setting: "0" any network,
    // "1" Wi-Fi or Ethernet only, "2" never (text has no media and always passes)
    public static boolean checkMediaConnectionPreference(PreferenceHelper preferenceHelper, int mediaType, boolean download) {
        String[] names = {"photo", "video", "audio", "file"};
        if (mediaType < 0 || mediaType >= names.length) {
            return true;
        }
        String key = (download ? "multimedia_download_" : "multimedia_upload_") + names[mediaType];
        switch (stringToInt(preferenceHelper.getString(key))) {
            case 1: {
                NetworkInfo info = getActiveNetworkInfo();
                return info != null && info.isConnected()
                        && (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
            }
            case 2:
                return false;
            default:
                return true;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Navigation and intents

    public static int getIntentFlags() {
        return getIntentFlags(false);
    }

    // PendingIntent flags: immutable unless the receiver must fill in the intent (inline reply, system results)
    public static int getIntentFlags(boolean mutable) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (!mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        } else if (mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return flags;
    }

    // The resumed activity if it is of this class
    private static <T extends Activity> T getCurrentActivity(Class<T> activityClass) {
        Activity activity = App.getCurrentActivity();
        return activityClass.isInstance(activity) ? activityClass.cast(activity) : null;
    }

    public static MainActivity getMainActivity() {
        return MainActivity.getActivity();
    }

    public static ChatActivity getChatActivity() {
        return getCurrentActivity(ChatActivity.class);
    }

    public static CommentActivity getCommentActivity() {
        return getCurrentActivity(CommentActivity.class);
    }

    public static NotificationActivity getNotificationActivity() {
        return getCurrentActivity(NotificationActivity.class);
    }

    public static RayActivity getRayActivity() {
        return getCurrentActivity(RayActivity.class);
    }

    public static ShareActivity getShareActivity() {
        return getCurrentActivity(ShareActivity.class);
    }

    public static VoiceNoteActivity getVoiceNoteActivity() {
        return getCurrentActivity(VoiceNoteActivity.class);
    }

    // MainActivity on top of its task, an existing instance receiving the extras in onNewIntent
    private static Intent newMainActivityIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    // Back to what a recording (9018) or playing (9021) belongs to: a ray (audioType 0), a voice note (1) or a chat (2)
    public static void showMainActivity(int requestCode, int audioType, String rayId, String reflectionId, Chat chat) {
        Context context = App.getAppContext();
        Intent intent = newMainActivityIntent(context);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("REQUEST_CODE", requestCode);
        intent.putExtra("AUDIO_TYPE", audioType);
        intent.putExtra("RAY_ID", rayId);
        intent.putExtra("REFLECTION_ID", reflectionId);
        intent.putExtra("CHAT", chat);
        context.startActivity(intent);
    }

    public static void showOnMap(Activity activity, LatLng latLng, Ray ray, Reflection reflection) {
        Intent intent = newMainActivityIntent(activity);
        intent.putExtra("SHOW_ON_MAP", true);
        intent.putExtra("LATLNG", latLng);
        intent.putExtra("RAY", ray);
        intent.putExtra("REFLECTION", reflection);
        activity.startActivity(intent);
    }

    // Asks the user's device for a fresh location and shows it on the map
    public static void showOnMap(final int userId, final Activity activity) {
        new WaitLocationDialog(activity, userId, new WaitLocationDialog.OnFinishListener() {
            @Override
            public void onLocation(LatLng latLng) {
                Intent intent = newMainActivityIntent(activity);
                intent.putExtra("SHOW_ON_MAP", true);
                intent.putExtra("LATLNG", latLng);
                intent.putExtra("USER_ID", userId);
                activity.startActivity(intent);
            }

            @Override
            public void onTimeout() {
                showMessage(activity, activity.getString(R.string.error_location_timeout));
            }
        }).show();
    }

    public static void showMessenger(Activity activity) {
        Intent intent = newMainActivityIntent(activity);
        intent.putExtra("SHOW_MESSENGER", true);
        activity.startActivity(intent);
    }

    // A user tag opens the user, a hashtag the search for it, a reflection tag its ray at the reflection
    private static Intent getTagIntent(Context context, TextTag tag) {
        switch (tag.type) {
            case TextTag.TYPE_USER: {
                int userId = stringToInt(tag.id);
                if (userId == 0) {
                    return null;
                }
                Intent intent = new Intent(context, UserActivity.class);
                intent.putExtra("USER_ID", userId);
                intent.putExtra("USERNAME", tag.name);
                return intent;
            }
            case TextTag.TYPE_HASHTAG: {
                Intent intent = new Intent(context, RayListActivity.class);
                intent.putExtra("LIST_TYPE", RayListFragment.SEARCH);
                intent.putExtra("SEARCH", tag.name);
                return intent;
            }
            case TextTag.TYPE_REFLECTION: {
                AppUri.ReflectionKey key = tag.getReflection();
                if (key == null) {
                    return null;
                }
                Intent intent = new Intent(context, RayActivity.class);
                intent.putExtra("RAY_ID", key.rayId);
                intent.putExtra("REFLECTION_ID", key.reflectionId);
                return intent;
            }
            default:
                return null;
        }
    }

    public static void performTagClick(Activity activity, TextTag tag) {
        Intent intent = getTagIntent(activity, tag);
        if (intent != null) {
            activity.startActivity(intent);
        }
    }

    public static void performTagClick(Fragment fragment, TextTag tag) {
        Context context = fragment.getContext();
        Intent intent = context == null ? null : getTagIntent(context, tag);
        if (intent != null) {
            fragment.startActivity(intent);
        }
    }

    // Starts the camera app writing into a new gallery item of the MAIN bucket and returns that item's uri:
    // the caller submits it (submitUri) on RESULT_OK and deletes it (deleteUri) otherwise
    public static Uri takePhotoOrVideo(Activity activity, int requestCode, boolean video) {
        return takePhotoOrVideo(activity, activity, null, requestCode, video);
    }

    public static Uri takePhotoOrVideo(Fragment fragment, int requestCode, boolean video) {
        Activity activity = fragment.getActivity();
        return activity == null ? null : takePhotoOrVideo(activity, null, fragment, requestCode, video);
    }

    private static Uri takePhotoOrVideo(Context context, final Activity activity, final Fragment fragment, final int requestCode,
                                        boolean video) {
        String name = (video ? "VID_" : "IMG_") + DateFormat.format("yyyyMMdd_HHmmss", new Date()) + (video ? ".mp4" : ".jpg");
        final Uri uri = insertMedia(video ? 1 : 0, BucketType.MAIN, name, video ? "video/mp4" : "image/jpeg");
        if (uri == null) {
            return null;
        }
        final Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        if (video) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, Settings.getInt("Media.videoDuration"));
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        PermissionActivity.requestPermissions(context, PermissionActivity.PermissionsType.CAMERA, new PermissionActivity.OnResultListener() {
            @Override
            public void onFinish() {
                try {
                    if (fragment != null) {
                        fragment.startActivityForResult(intent, requestCode);
                    } else {
                        activity.startActivityForResult(intent, requestCode);
                    }
                } catch (ActivityNotFoundException e) {
                    deleteUri(uri);
                    showToast(App.getAppContext().getString(R.string.error_no_app));
                }
            }
        });
        return uri;
    }

    public static void chooseAudio(final Activity activity, final int requestCode) {
        PermissionActivity.requestPermissions(activity, PermissionActivity.PermissionsType.AUDIO, new PermissionActivity.OnResultListener() {
            @Override
            public void onFinish() {
                startChooser(activity, requestCode, "audio/*");
            }
        });
    }

    public static void chooseFile(Activity activity, int requestCode) {
        startChooser(activity, requestCode, "*/*");
    }

    private static void startChooser(Activity activity, int requestCode, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType(mimeType);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            showToast(activity.getString(R.string.error_no_app));
        }
    }

    // Records a voice note of a ray (audioType 0) or of a reflection (1), or a voice message to a chat (2),
    // into an app file that isAudioExternal recognises as the app's own recording
    public static void recordAudio(final Context context, final int audioType, final Ray ray, final String reflectionId,
                                   final LatLng latLng, final Chat chat) {
        PermissionActivity.requestPermissions(context, PermissionActivity.PermissionsType.RECORD_AUDIO, new PermissionActivity.OnResultListener() {
            @Override
            public void onFinish() {
                File file = new File(App.getAppContext().getFilesDir(), "voice_" + App.getCache().getId() + ".m4a");
                Intent intent = new Intent(context, AudioRecorderService.class);
                intent.putExtra("AUDIO_TYPE", audioType);
                intent.putExtra("RAY", ray);
                intent.putExtra("REFLECTION_ID", reflectionId);
                intent.putExtra("URI_STRING", Uri.fromFile(file).toString());
                intent.putExtra("LATLNG", latLng);
                intent.putExtra("CHAT", chat);
                ContextCompat.startForegroundService(context, intent);
            }
        });
    }

    public static void viewFile(Activity activity, String uriString) {
        Uri uri = Uri.parse(uriString);
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            uri = getUriForFile(uri.getPath());
            if (uri == null) {
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, UriUtils.getMimeType(uriString));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            showToast(activity.getString(R.string.error_no_app));
        }
    }

    public static Intent createSendIntent(Uri uri, String mimeType, String text, String username) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_SUBJECT, username);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    public static void openAppSettings() {
        Context context = App.getAppContext();
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // The app's store page, in the store app when there is one
    public static void updateApplication(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException ex) {
                showToast(activity.getString(R.string.error_no_app));
            }
        }
    }

    public static void copyToClipboard(CharSequence text) {
        Context context = App.getAppContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), text));
    }

    // ---------------------------------------------------------------------------------------------
    // UI helpers

    // While working: the progress view shows, the form hides and the view the action came from is disabled
    public static void showProgress(boolean show, View progress, View form, View disabled) {
        if (progress != null) {
            progress.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (form != null) {
            form.setVisibility(show ? View.GONE : View.VISIBLE);
        }
        if (disabled != null) {
            disabled.setEnabled(!show);
        }
    }

    public static void showSnackbar(View view, CharSequence text) {
        if (view == null || TextUtils.isEmpty(text)) {
            return;
        }
        Snackbar.make(view, text, Snackbar.LENGTH_LONG).show();
    }

    public static void showSnackbarRetry(View view, CharSequence text, View.OnClickListener retryListener) {
        if (view == null) {
            return;
        }
        Snackbar.make(view, text == null ? "" : text, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.action_retry, retryListener)
                .show();
    }

    public static void showToast(CharSequence text) {
        Toast.makeText(App.getAppContext(), text, Toast.LENGTH_SHORT).show();
    }

    public static void showMessage(Context context, CharSequence message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void confirm(Context context, String title, String message, DialogInterface.OnClickListener listener) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_button_yes, listener)
                .setNegativeButton(R.string.dialog_button_no, null)
                .show();
    }

    // After a share: a toast, or the names of the users whose privacy kept the ray or reflection from them
    public static void displayShareResult(Activity activity, ArrayList<UserInfoLite> users, int[] noPrivacyList, int rayType,
                                          boolean isReflection) {
        ArrayList<String> names = new ArrayList<>();
        for (UserInfoLite user : users) {
            for (int id : noPrivacyList) {
                if (id == user.id) {
                    names.add(user.username);
                }
            }
        }
        if (names.isEmpty()) {
            showToast(activity.getString(R.string.text_shared));
        } else {
            showMessage(activity, activity.getString(R.string.text_share_not_allowed, TextUtils.join(", ", names),
                    isReflection ? activity.getString(R.string.text_reflection) : getRayType(rayType)));
        }
    }

    public static void setEditError(String error, EditText editText) {
        editText.setError(error);
        if (error != null) {
            editText.requestFocus();
        }
    }

    public static void resetEditError(EditText editText) {
        editText.setError(null);
    }

    // The layout's toolbar (R.id.toolbar) as the action bar, with the up button
    public static void setupToolbar(AppCompatActivity activity) {
        if (activity.getSupportActionBar() == null) {
            Toolbar toolbar = activity.findViewById(R.id.toolbar);
            if (toolbar != null) {
                activity.setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    public static void setHasFixedSize(RecyclerView recyclerView) {
        recyclerView.setHasFixedSize(true);
    }

    public static void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        hideKeyboard(view);
    }

    public static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setViewWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    public static void setViewWidthHeight(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    // The side of a square gallery item when spanCount items share the screen's short side
    public static int getGalleryItemSize(int spanCount) {
        Context context = App.getAppContext();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int spacing = context.getResources().getDimensionPixelSize(R.dimen.list_item_spacing);
        int side = Math.min(metrics.widthPixels, metrics.heightPixels);
        return (side - spacing * (spanCount - 1)) / spanCount;
    }

    public static void animateView(View view, boolean show) {
        animateView(view, show, false);
    }

    // Fades the view in or out; a hidden view keeps its place in the layout when keepLayout
    public static void animateView(final View view, final boolean show, final boolean keepLayout) {
        final int hidden = keepLayout ? View.INVISIBLE : View.GONE;
        if (show == (view.getVisibility() == View.VISIBLE)) {
            return;
        }
        int duration = view.getResources().getInteger(android.R.integer.config_shortAnimTime);
        view.animate().cancel();
        if (show) {
            view.setAlpha(0);
            view.setVisibility(View.VISIBLE);
            view.animate().alpha(1).setDuration(duration).setListener(null);
        } else {
            view.animate().alpha(0).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(hidden);
                    view.setAlpha(1);
                }
            });
        }
    }

    // Pulses the view's color from color to glowColor and back (text color, or image tint)
    public static void animateGlow(final View view, int color, int glowColor) {
        ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), color, glowColor, color);
        animator.setDuration(view.getResources().getInteger(android.R.integer.config_longAnimTime) * 2L);
        animator.setRepeatCount(1);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                if (view instanceof TextView) {
                    ((TextView) view).setTextColor(value);
                } else if (view instanceof ImageView) {
                    ((ImageView) view).setColorFilter(value);
                }
            }
        });
        animator.start();
    }

    public static void showCircularReveal(View anchor, View view, boolean show) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        showCircularReveal(anchor, view, location[0] + anchor.getWidth() / 2, location[1] + anchor.getHeight() / 2, show, false);
    }

    // Reveals or hides view with a circle growing from or shrinking to the screen point (x, y);
    // activateAnchor marks the anchor activated while the view shows
    public static void showCircularReveal(View anchor, final View view, int x, int y, final boolean show, boolean activateAnchor) {
        if (activateAnchor) {
            anchor.setActivated(show);
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int cx = x - location[0];
        int cy = y - location[1];
        float radius = (float) Math.hypot(Math.max(cx, view.getWidth() - cx), Math.max(cy, view.getHeight() - cy));
        if (!view.isAttachedToWindow() || view.getWidth() == 0) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
            return;
        }
        Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, show ? 0 : radius, show ? radius : 0);
        if (show) {
            view.setVisibility(View.VISIBLE);
        } else {
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.GONE);
                }
            });
        }
        animator.start();
    }

    // Grows the view from no height to its wrapped height
    public static void expandView(final View view) {
        int width = view.getParent() instanceof View ? ((View) view.getParent()).getWidth() : 0;
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) : View.MeasureSpec.UNSPECIFIED,
                View.MeasureSpec.UNSPECIFIED);
        ValueAnimator animator = ValueAnimator.ofInt(0, view.getMeasuredHeight());
        animator.setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setViewHeight(view, (Integer) animation.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setViewHeight(view, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        });
        setViewHeight(view, 0);
        view.setVisibility(View.VISIBLE);
        animator.start();
    }

    public static void showView(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    // Selects the item equal to value in a spinner of Integer items
    public static void setIntegerSpinner(Spinner spinner, int value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (Integer.valueOf(value).equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    // Selects the item whose key is value in a spinner of KeyValuePair items
    public static void setKeyValueSpinner(Spinner spinner, int value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (Integer.valueOf(value).equals(((KeyValuePair<?, ?>) spinner.getItemAtPosition(i)).getKey())) {
                spinner.setSelection(i);
                return;
            }
        }
    }

    // Selects the phone prefix of this country code, or the first (empty) item
    public static void setPhonePrefixSpinner(Spinner spinner, String countryCode) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (!TextUtils.isEmpty(countryCode) && countryCode.equalsIgnoreCase(((PhonePrefix) spinner.getItemAtPosition(i)).code)) {
                spinner.setSelection(i);
                return;
            }
        }
        spinner.setSelection(0);
    }

    // Shows the upload/download state of an item, or hides the indicator when nothing runs
    public static void setProgressState(ProgressView view, ProgressInfo info) {
        if (info == null) {
            view.setVisibility(View.GONE);
            return;
        }
        view.setState(info.state);
        view.setValue(info.progress);
        view.setVisibility(View.VISIBLE);
    }

    public static void setProgressValue(ProgressView view, ProgressInfo info) {
        if (info != null) {
            view.setValue(info.progress);
        }
    }

    // A counter badge: the count (99+ above 99), hidden at zero
    public static void setBadge(View badge, int count) {
        if (badge instanceof TextView) {
            ((TextView) badge).setText(count > 99 ? "99+" : Integer.toString(count));
        }
        badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    // Shows the text, then the text with the place name once geocoding finds it
    public static void setTextWithLocation(Context context, final TextView textView, final String text, LatLng latLng) {
        textView.setText(text);
        if (isNullLocation(latLng)) {
            return;
        }
        Geocoding.getLocation(context, latLng, new Geocoding.OnResultListener() {
            @Override
            public void onFinish(City city) {
                textView.setText(text + " " + App.getAppContext().getString(R.string.text_in_location, city.toString()));
            }
        });
    }

    // Fills the strength bar (0..100): red below 50 (weak), amber below 75, green above
    public static void checkPassword(Complexify complexify, String password, final ProgressBar strength) {
        complexify.checkComplexityOfPassword(password, new ComplexityListener() {
            @Override
            public void onSuccess(boolean valid, double complexity) {
                int progress = (int) complexity;
                strength.setProgress(progress);
                int color = progress < 50 ? R.color.red : (progress < 75 ? R.color.amber : R.color.green);
                strength.setProgressTintList(ColorStateList.valueOf(ContextCompat.getColor(strength.getContext(), color)));
            }
        });
    }

    // Offers the e-mail addresses known on the device and the user's own
    public static void populateAutoCompleteEmail(Activity activity, AutoCompleteTextView view) {
        Set<String> emails = new LinkedHashSet<>();
        if (!TextUtils.isEmpty(getUser().email)) {
            emails.add(getUser().email);
        }
        try {
            for (Account account : AccountManager.get(activity).getAccounts()) {
                if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches()) {
                    emails.add(account.name);
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, e.toString(), e);
        }
        view.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, new ArrayList<>(emails)));
    }

    // ---------------------------------------------------------------------------------------------
    // Images, icons and markers

    public static void setImage(ImageView view, String fileName) {
        GlideApp.with(view).load(fileName).into(view);
    }

    public static void setImage(ImageView view, int resId) {
        if (resId == 0) {
            clearImage(view);
            return;
        }
        GlideApp.with(view).load(Integer.valueOf(resId)).into(view);
    }

    public static void setImage(SubsamplingScaleImageView view, String uriString) {
        view.setOrientation(SubsamplingScaleImageView.ORIENTATION_USE_EXIF);
        view.setImage(ImageSource.uri(uriString));
    }

    public static void clearImage(ImageView view) {
        GlideApp.with(view).clear(view);
        view.setImageDrawable(null);
    }

    // The image file scaled and cropped to width x height, or null; blocks, so not on the main thread
    public static Bitmap setImageBitmap(Context context, String fileName, int width, int height) {
        try {
            return GlideApp.with(context).asBitmap().load(new File(fileName)).centerCrop().submit(width, height).get();
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return null;
        }
    }

    // Reads the image's size from its header and reports it from the view's thread
    public static void getImageSize(View view, String fileName, final OnImageSizeListener listener) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);
        view.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinish(options.outWidth, options.outHeight);
            }
        });
    }

    // The photo fades in once its first tiles are ready; listener still gets every event
    public static void prepareImageAnimation(final SubsamplingScaleImageView view, final SubsamplingScaleImageView.OnImageEventListener listener) {
        view.setAlpha(0);
        view.setOnImageEventListener(new SubsamplingScaleImageView.OnImageEventListener() {
            @Override
            public void onReady() {
                view.animate().alpha(1).setDuration(view.getResources().getInteger(android.R.integer.config_shortAnimTime));
                listener.onReady();
            }

            @Override
            public void onImageLoaded() {
                listener.onImageLoaded();
            }

            @Override
            public void onPreviewLoadError(Exception e) {
                listener.onPreviewLoadError(e);
            }

            @Override
            public void onImageLoadError(Exception e) {
                view.setAlpha(1);
                listener.onImageLoadError(e);
            }

            @Override
            public void onTileLoadError(Exception e) {
                listener.onTileLoadError(e);
            }

            @Override
            public void onPreviewReleased() {
                listener.onPreviewReleased();
            }
        });
    }

    public static Drawable colorDrawable(int resId, ColorStateList tint) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(App.getAppContext(), resId).mutate());
        DrawableCompat.setTintList(drawable, tint);
        return drawable;
    }

    public static void setupMediaTypeIcon(ImageView icon, int mediaType) {
        int[] icons = {R.drawable.ic_image, R.drawable.ic_videocam, R.drawable.ic_play, R.drawable.ic_more_horiz,
                R.drawable.ic_view_headline};
        icon.setImageResource(mediaType >= 0 && mediaType < icons.length ? icons[mediaType] : 0);
    }

    // Business types share one icon; a place without a type gets the plain place icon
    public static int getPlaceResId(int businessTypeId) {
        return businessTypeId == 0 ? R.drawable.ic_place : R.drawable.ic_business_center;
    }

    // The drawable flag_<country code> when there is one, else a globe
    public static int getFlagResId(String countryCode) {
        Context context = App.getAppContext();
        int resId = TextUtils.isEmpty(countryCode) ? 0 : context.getResources().getIdentifier(
                "flag_" + countryCode.toLowerCase(Locale.US), "drawable", context.getPackageName());
        return resId == 0 ? R.drawable.ic_public : resId;
    }

    // A map marker: the background tinted with color, then an icon or a round image on it, a small
    // badge at its bottom right, and all of it grayed out when stale
    public static Bitmap createMarker(int bgResId, int iconResId, Bitmap image, int badgeResId, int color, boolean stale) {
        Context context = App.getAppContext();
        Drawable background = DrawableCompat.wrap(ContextCompat.getDrawable(context, bgResId).mutate());
        int size = context.getResources().getDimensionPixelSize(R.dimen.marker_size);
        int width = background.getIntrinsicWidth() > 0 ? background.getIntrinsicWidth() : size;
        int height = background.getIntrinsicHeight() > 0 ? background.getIntrinsicHeight() : size;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        DrawableCompat.setTint(background, color);
        background.setBounds(0, 0, width, height);
        background.draw(canvas);

        int side = Math.min(width, height);
        Rect inner = new Rect((width - side) / 2 + side / 5, (height - side) / 2 + side / 5,
                (width + side) / 2 - side / 5, (height + side) / 2 - side / 5);
        if (image != null) {
            canvas.drawBitmap(image, null, new RectF(inner), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        } else if (iconResId != 0) {
            Drawable icon = DrawableCompat.wrap(ContextCompat.getDrawable(context, iconResId).mutate());
            DrawableCompat.setTint(icon, Color.WHITE);
            icon.setBounds(inner);
            icon.draw(canvas);
        }
        if (badgeResId != 0) {
            Drawable badge = ContextCompat.getDrawable(context, badgeResId);
            badge.setBounds(width - side / 2, height - side / 2, width, height);
            badge.draw(canvas);
        }
        if (!stale) {
            return bitmap;
        }
        Bitmap grayed = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        paint.setAlpha(160);
        new Canvas(grayed).drawBitmap(bitmap, 0, 0, paint);
        bitmap.recycle();
        return grayed;
    }

    // The ray's map color, by the same rules as its marker
    private static int getRayColor(Ray ray) {
        MapRay mapRay = new MapRay();
        mapRay.type = ray.type;
        mapRay.creator_id = ray.creator_id;
        mapRay.to_user_id = ray.to_user_id;
        mapRay.is_friend = ray.creator_is_friend;
        return mapRay.getColor();
    }

    // The ray as its map marker shows it
    public static Drawable getRayDrawable(Ray ray) {
        return new BitmapDrawable(App.getAppContext().getResources(), createMarker(
                ray.type == Ray.TYPE_BUSINESS ? R.drawable.ic_marker_rectangle : R.drawable.ic_marker_round,
                MapRay.getIconResourceId(ray.type, ray.to_user_id, ray.business_type_id), null, 0, getRayColor(ray), false));
    }

    // The round reflect button of a ray, gray when the user can't reflect into it
    public static Drawable getRayRoundDrawable(Ray ray, boolean canReflect) {
        Context context = App.getAppContext();
        return new BitmapDrawable(context.getResources(), createMarker(R.drawable.ic_marker_round,
                MapRay.getIconResourceId(ray.type, ray.to_user_id, ray.business_type_id), null, 0,
                canReflect ? getRayColor(ray) : ContextCompat.getColor(context, R.color.gray), false));
    }

    // ---------------------------------------------------------------------------------------------
    // Media and files

    // Video and audio stream through the local caching proxy; a local file is played as it is
    public static String getProxyUrl(String url) {
        return isUrl(url) ? App.getProxyCache().getProxyUrl(url) : url;
    }

    // The preview of a media file or URL: its extension replaced by "_preview.jpg" (the server serves previews
    // by the same rule), e.g. ".../media/abc.mp4" -> ".../media/abc_preview.jpg"
    public static String makePreviewFileName(String fileName) {
        if (TextUtils.isEmpty(fileName)) {
            return fileName;
        }
        int dot = fileName.lastIndexOf('.');
        return (dot > fileName.lastIndexOf('/') ? fileName.substring(0, dot) : fileName) + "_preview.jpg";
    }

    // Where a media URL is cached: named after its path, e.g. ".../media/abc.jpg" -> cache/c_media_abc.jpg
    public static File cachedFileFromUrl(String url) {
        String path = Uri.parse(url).getPath();
        return new File(App.getAppContext().getCacheDir(), "c" + checkNull(path).replace('/', '_'));
    }

    // Whether the media can be shown without downloading: a local file, a cached download, or a
    // stream the proxy has cached completely
    public static boolean checkUrlCached(String url, int mediaType) {
        if (!isUrl(url)) {
            return true;
        }
        if (cachedFileFromUrl(url).exists()) {
            return true;
        }
        return (mediaType == 1 || mediaType == 2) && !isUrl(getProxyUrl(url));
    }

    // The local file of a local or downloaded media, or null while it is only on the server
    public static String getLocalFileFromUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (!isUrl(url)) {
            return UriUtils.uriExists(url) ? url : null;
        }
        File file = cachedFileFromUrl(url);
        return file.exists() ? file.getAbsolutePath() : null;
    }

    public static boolean fileExists(String fileName) {
        return !TextUtils.isEmpty(fileName) && new File(fileName).exists();
    }

    public static void copyFile(String source, String destination) throws IOException {
        InputStream input = new FileInputStream(source);
        try {
            OutputStream output = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    // copyFile that reports failure instead of throwing
    public static boolean copyFileEx(String source, String destination) {
        try {
            copyFile(source, destination);
            return true;
        } catch (IOException e) {
            Log.e(TAG, e.toString(), e);
            return false;
        }
    }

    public static void deleteFile(String fileName) {
        if (!TextUtils.isEmpty(fileName)) {
            new File(fileName).delete();
        }
    }

    public static void deleteUri(Uri uri) {
        try {
            if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                deleteFile(uri.getPath());
            } else {
                App.getAppContext().getContentResolver().delete(uri, null, null);
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    // Makes a gallery item written by the app visible to other apps
    public static void submitUri(Uri uri) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || !ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return;
        }
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            App.getAppContext().getContentResolver().update(uri, values, null, null);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    // Tells the gallery about a new item: a file is scanned, a content item announced
    public static void refreshGallery(Uri uri) {
        Context context = App.getAppContext();
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            MediaScannerConnection.scanFile(context, new String[]{uri.getPath()}, null, null);
        } else {
            context.getContentResolver().notifyChange(uri, null);
        }
    }

    // A content uri other apps may read, for an app file
    public static Uri getUriForFile(String fileName) {
        try {
            return FileProvider.getUriForFile(App.getAppContext(), FILE_PROVIDER_AUTHORITY, new File(fileName));
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return null;
        }
    }

    // Keeps a received media file for good (the download cache may be cleared) under the name it was sent
    // with, or its media type's extension; returns where it is kept, or null
    public static String saveReceivedFile(String fileName, String url, int mediaType, String originalName) {
        String name = originalName;
        if (TextUtils.isEmpty(name)) {
            String[] extensions = {"jpg", "mp4", "m4a"};
            String extension = mediaType >= 0 && mediaType < extensions.length ? extensions[mediaType] : UriUtils.getExtension(url);
            name = "media" + (TextUtils.isEmpty(extension) ? "" : "." + extension);
        }
        File folder = new File(new File(App.getAppContext().getFilesDir(), "received"), getHash(url));
        File file = new File(folder, name);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        folder.mkdirs();
        return copyFileEx(fileName, file.getAbsolutePath()) ? file.getAbsolutePath() : null;
    }

    // Media types taken from a file's kind for items stored before media types existed: photo, video or audio
    public static int validateMediaType(int mediaType) {
        return mediaType == 1 || mediaType == 2 ? mediaType : 0;
    }

    // Audio the app did not record itself (and so must be resampled before upload)
    public static boolean isAudioExternal(String uriString) {
        Uri uri = Uri.parse(uriString);
        if (uri.getScheme() != null && !ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return true;
        }
        return !checkNull(uri.getPath()).startsWith(App.getAppContext().getFilesDir().getAbsolutePath() + File.separator);
    }

    // The gallery folder name of the app's camera items (MAIN) or of the reflections the user saved (SAVED)
    public static String getBucketName(int mediaType, BucketType type) {
        String name = App.getAppContext().getString(R.string.app_name);
        return type == BucketType.MAIN ? name : name + " " + App.getAppContext().getString(R.string.text_saved);
    }

    public static boolean isOwnContent(String bucket, String mainBucket, String savedBucket) {
        return TextUtils.equals(bucket, mainBucket) || TextUtils.equals(bucket, savedBucket);
    }

    private static String getMediaDirectory(int mediaType, BucketType type) {
        if (type == BucketType.MAIN) {
            return Environment.DIRECTORY_DCIM;
        }
        switch (mediaType) {
            case 0:
                return Environment.DIRECTORY_PICTURES;
            case 1:
                return Environment.DIRECTORY_MOVIES;
            case 2:
                return Environment.DIRECTORY_MUSIC;
            default:
                return Environment.DIRECTORY_DOWNLOADS;
        }
    }

    @SuppressWarnings("deprecation")
    private static Uri insertMedia(int mediaType, BucketType type, String displayName, String mimeType) {
        Uri collection;
        switch (mediaType) {
            case 0:
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case 1:
                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case 2:
                collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
            default:
                collection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? MediaStore.Downloads.EXTERNAL_CONTENT_URI
                        : MediaStore.Files.getContentUri("external");
                break;
        }
        String directory = getMediaDirectory(mediaType, type);
        String bucket = getBucketName(mediaType, type);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + File.separator + bucket);
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        } else {
            File folder = new File(Environment.getExternalStoragePublicDirectory(directory), bucket);
            folder.mkdirs();
            values.put(MediaStore.MediaColumns.DATA, new File(folder, displayName).getAbsolutePath());
        }
        try {
            return App.getAppContext().getContentResolver().insert(collection, values);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return null;
        }
    }

    // Saves a reflection into the gallery's SAVED bucket; a photo of someone else gets the app's watermark
    public static void saveReflection(final String uriString, final int mediaType, final boolean addWatermark,
                                      final OnProcessListener listener) {
        execute(new AsyncTask<Void, Void, String>() {
            private String mError;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return saveToGallery(uriString, mediaType, addWatermark);
                } catch (Exception e) {
                    Log.e(TAG, e.toString(), e);
                    mError = getErrorMessage(e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String fileName) {
                listener.onFinish(mError == null ? ProcessResult.SUCCESS : ProcessResult.ERROR, fileName, mError);
            }
        });
    }

    private static String saveToGallery(String uriString, int mediaType, boolean addWatermark) throws Exception {
        String name = UriUtils.getName(uriString);
        String directory = getMediaDirectory(mediaType, BucketType.SAVED) + File.separator
                + getBucketName(mediaType, BucketType.SAVED) + File.separator;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && UriUtils.mediaExists(directory, name)) {
            return directory + name;
        }
        Uri target = insertMedia(mediaType, BucketType.SAVED, name, UriUtils.getMimeType(uriString));
        if (target == null) {
            throw new IOException(App.getAppContext().getString(R.string.error_save_failed));
        }
        try {
            if (addWatermark && mediaType == 0) {
                writeWatermarked(uriString, target);
            } else {
                UriUtils.copy(Uri.parse(uriString), target);
            }
        } catch (Exception e) {
            deleteUri(target);
            throw e;
        }
        submitUri(target);
        return target.toString();
    }

    // The photo with the app's name in its bottom right corner
    private static void writeWatermarked(String uriString, Uri target) throws IOException {
        Context context = App.getAppContext();
        Uri source = Uri.parse(uriString);
        InputStream input = source.getScheme() == null || ContentResolver.SCHEME_FILE.equals(source.getScheme())
                ? new FileInputStream(source.getPath()) : context.getContentResolver().openInputStream(source);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(input);
        } finally {
            input.close();
        }
        if (bitmap == null) {
            throw new IOException(context.getString(R.string.error_save_failed));
        }
        Bitmap photo = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmap.recycle();
        String text = context.getString(R.string.app_name);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(Math.max(16, photo.getWidth() / 24f));
        paint.setShadowLayer(paint.getTextSize() / 8, 0, 0, Color.BLACK);
        float margin = paint.getTextSize() / 2;
        new Canvas(photo).drawText(text, photo.getWidth() - paint.measureText(text) - margin, photo.getHeight() - margin, paint);
        OutputStream output = context.getContentResolver().openOutputStream(target);
        try {
            photo.compress(Bitmap.CompressFormat.JPEG, Settings.getInt("Media.imageCompressionQuality"), output);
        } finally {
            output.close();
            photo.recycle();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Chat messages

    public static RESTObject sendChatMessageSync(Chat chat, int mediaType, String info, String addInfo) {
        return sendChatItem(chat, mediaType, info, addInfo, false, 0);
    }

    // Sends a text message off the main thread; ttl (seconds) 0 takes the chat's disappearing-messages setting
    public static void sendChatMessage(final Chat chat, final String text, final boolean silent, final int ttl,
                                       final RESTClient.OnResultListener listener) {
        executeNetwork(new AsyncTask<Void, Void, RESTObject>() {
            @Override
            protected RESTObject doInBackground(Void... params) {
                return sendChatItem(chat, ChatItem.MEDIA_TYPE_TEXT, text, null, silent, ttl);
            }

            @Override
            protected void onPostExecute(RESTObject result) {
                if (listener != null) {
                    listener.onFinish(result);
                }
            }
        });
    }

    // Stores the outgoing message as sending, then sends it with chat-message-send. Offline, or while its
    // media is still uploading, the cache puts the send in the sync queue and SyncService delivers it later
    // (the status follows then). Returns the result of storing it, with the message as "chat_item".
    private static RESTObject sendChatItem(Chat chat, int mediaType, String info, String addInfo, boolean silent, int ttl) {
        ChatItem item = new ChatItem();
        item.id = App.getCache().getId();
        item.chat_id = chat.id;
        item.chat_name = chat.name;
        item.chat_avatar = chat.avatar;
        item.chat_type = chat.type;
        item.user_id = getUser().id;
        item.username = getUser().username;
        item.avatar = getUser().avatar;
        item.type = ChatItem.TYPE_OUTGOING_MESSAGE;
        item.media_type = mediaType;
        item.info = info;
        item.add_info = addInfo;
        item.status = ChatItem.STATUS_SENDING;
        item.created_at = getCreatedAt();
        item.is_silent = silent;
        item.ttl = ttl != 0 ? ttl : getDisappearingMessagesTtl();
        RESTObject result = item.create();
        if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
            RESTObject sent = App.getREST().chatMessageSend(item);
            if (sent.getResult() == RESTClient.RESTResult.SUCCESS) {
                item.updateStatus(sent.getString("status"));
            } else {
                item.updateStatus(ChatItem.STATUS_ERROR_GENERAL);
            }
        }
        return result;
    }

    // The disappearing-messages choice of the messenger privacy screen, in seconds
    private static int getDisappearingMessagesTtl() {
        switch (new MessengerPrivacyItem(MessengerPrivacyItem.TYPE_DISAPPEARING_MESSAGES).value) {
            case MessengerPrivacyItem.DISAPPEARING_MESSAGES_1_DAY:
                return (int) TimeUnit.DAYS.toSeconds(1);
            case MessengerPrivacyItem.DISAPPEARING_MESSAGES_1_WEEK:
                return (int) TimeUnit.DAYS.toSeconds(7);
            case MessengerPrivacyItem.DISAPPEARING_MESSAGES_90_DAYS:
                return (int) TimeUnit.DAYS.toSeconds(90);
            default:
                return 0;
        }
    }
}
