/*
 * Keeps every app setting as a string in one static map. The map is filled first with built-in
 * defaults and then overwritten by any string values saved in a private SharedPreferences file.
 * update merges a batch of Setting objects into both the map and that file, then sends a local
 * SETTINGS_CHANGED broadcast. The typed getters parse the string on each read and return zero or
 * false when a key is missing or cannot be parsed, so callers never see an exception.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.Map;

public class Settings {

    /**
     * Keys have the form section.key, such as "UI.refreshOnTextChangedInterval". Values stay
     * strings and are parsed by the getters.
     */
    private static HashMap<String, String> mList = new HashMap<String, String>();

    static {
        // Default values, overridden by the values stored on disk

        // Core
        mList.put("Core.pingInterval", "60");
        mList.put("Core.serviceRetryInterval", "60");
        mList.put("Core.connectTimeout", "15");
        mList.put("Core.readTimeout", "60");
        mList.put("Core.pollInterval", "5");
        mList.put("Core.maxReflectDistance", "500");
        mList.put("Core.maxDistanceForLocationUpdates", "3000");
        mList.put("Core.minDistanceForBearingCalculation", "20");
        mList.put("Core.defaultLifespanRay", "12");
        mList.put("Core.defaultLifespanSpotlight", "0");
        mList.put("Core.defaultPrivacyRay", Integer.toString(3));
        mList.put("Core.defaultPrivacySpotlight", Integer.toString(2));
        mList.put("Core.maxSyncRetryCount", "3");
        mList.put("Core.maxResampleRetryCount", "3");
        mList.put("Core.maxDownloadRetryCount", "3");
        mList.put("Core.maxItemsToPublish", "10");
        mList.put("Core.maxItemsInBusinessSpotlight", "5");
        mList.put("Core.maxFriendsToSelect", "10");
        mList.put("Core.maxRaysToSelect", "3");
        mList.put("Core.maxBusinessAttributes", "10");
        mList.put("Core.maxItemAgeToPublish", "60");
        mList.put("Core.maxShareTextLength", "255");
        mList.put("Core.useReverseOrderWhenPublishing", "0");
        // Flags use "0" and "1"; getBoolean treats any non-zero integer as true.
        mList.put("Core.deleteVoiceNoteUponAudioReflectionDeletion", "1");
        mList.put("Core.disableUserIdentityHiding", "0");
        mList.put("Core.autoPopulateReflectionTitle", "0");
        mList.put("Core.enableLogging", "0");
        mList.put("Core.requestedHighAccuracyInterval", "3");
        mList.put("Core.useHighAccuracyForDriving", "0");
        mList.put("Core.fcmTimeToLiveChatMessage", "10080");
        mList.put("Core.maxChatMessageLength", "32768");

        // Media
        mList.put("Media.videoDuration", "180");
        mList.put("Media.maxVideoFileSize", "1536");
        mList.put("Media.voiceNoteDuration", "180");
        mList.put("Media.voiceMessageDuration", "300");
        mList.put("Media.externalVoiceNoteDuration", "300");
        mList.put("Media.externalVoiceMessageDuration", "300");
        mList.put("Media.photoSize", "1600");
        mList.put("Media.videoSize", "640");
        mList.put("Media.previewSize", "640");
        mList.put("Media.avatarSize", "1024");
        mList.put("Media.imageCompressionQuality", "90");
        mList.put("Media.videoBitRate", "900");
        mList.put("Media.voiceNoteSamplingRate", "22050");
        mList.put("Media.voiceNoteBitRate", "64");
        mList.put("Media.voiceMessageSamplingRate", "44100");
        mList.put("Media.voiceMessageBitRate", "128");
        mList.put("Media.externalVoiceNoteBitRate", "128");
        mList.put("Media.maxFileSize", "20");

        // Main screen
        mList.put("MainScreen.refreshInterval", "8");
        mList.put("MainScreen.markerAnimationDuration", "800");
        mList.put("MainScreen.sentRayAnimationDuration", "800"); // in milliseconds
        mList.put("MainScreen.maxIntervalBetweenAnimations", "500");
        mList.put("MainScreen.useSpeedAndBearingForUserAnimation", "1");
        mList.put("MainScreen.userPositionAnimationDuration", "500");
        mList.put("MainScreen.userPositionExtrapolationDuration", "20");
        mList.put("MainScreen.defaultMapZoom", "17");
        mList.put("MainScreen.defaultPlaceZoom", "17");
        mList.put("MainScreen.maxVisibleRays", "50");
        mList.put("MainScreen.maxVisibleUsers", "10");
        mList.put("MainScreen.maxVisibleBusinessSpotlights", "10");
        mList.put("MainScreen.businessMaxArea", "100");
        mList.put("MainScreen.gridViewReflectButtonVisible", "0");
        mList.put("MainScreen.feedViewReflectButtonVisible", "1");
        mList.put("MainScreen.glanceViewReflectButtonVisible", "1");
        mList.put("MainScreen.filtersVisible", "0");

        // Pagination
        mList.put("Pagination.listPageSize", "10");
        mList.put("Pagination.verticalListThreshold", "4");
        mList.put("Pagination.horizontalListThreshold", "4");
        mList.put("Pagination.commentListPageSize", "25");
        mList.put("Pagination.gridListPageSize", "50");
        mList.put("Pagination.gridListThreshold", "15");
        mList.put("Pagination.messengerListPageSize", "20");
        mList.put("Pagination.messengerListThreshold", "6");
        mList.put("Pagination.chatListPageSize", "20");
        mList.put("Pagination.chatListThreshold", "6");

        // UI
        mList.put("UI.uiHideInterval", "5");
        mList.put("UI.refreshOnTextChangedInterval", "500"); // in milliseconds
        mList.put("UI.typingSendInterval", "4000");
        mList.put("UI.typingStopInterval", "4900");
        mList.put("UI.maxCommentsInNews", "3");
        mList.put("UI.maxSmoothScrollPositionsInRayNavigator", "10");
        mList.put("UI.maxSmoothScrollPositionsInChat", "30");
        mList.put("UI.displayAML", "0");

        // Search
        mList.put("Search.minSearchLength", "2");
        mList.put("Search.maxSearchPredictionsReflective", "10");
        mList.put("Search.maxSearchPredictionsGoogle", "10");
        mList.put("Search.strictLocationPredictions", "1");

        // Registration
        mList.put("Registration.validAge", "13");

        // VoIP
        mList.put("VoIP.busyTimeout", "5");
        mList.put("VoIP.noAnswerTimeout", "45");

        // Update the list from disk
        SharedPreferences preferences = getPreferences();
        Map<String, ?> settings = preferences.getAll();

        for (Map.Entry<String, ?> entry : settings.entrySet()) {
            Object value = entry.getValue();

            // Only String entries are copied, which is all that update writes. A value of another
            // type under a key leaves the default in place.
            if (value instanceof String)
                mList.put(entry.getKey(), (String)value);
        }
    }

    private static SharedPreferences getPreferences() {
        // The file is named after the package name plus "_settings", and private mode limits it to
        // this app.
        return App.getAppContext().getSharedPreferences(App.getAppContext().getPackageName() + "_settings", Context.MODE_PRIVATE);
    }

    public static void request() {
        // Hands off to SettingsWorker.start and returns at once.
        SettingsWorker.start();
    }

    public static synchronized void update(Setting[] data) {
        // Populate the list and save to disk
        SharedPreferences.Editor editor = getPreferences().edit();

        for (Setting aData : data) {
            // The key is built the same way as the defaults, so a later entry with the same
            // section and key overwrites an earlier one.
            String key = aData.section + "." + aData.key;

            // The map changes right away, so getters see new values before the file is written.
            mList.put(key, aData.value);

            editor.putString(key, aData.value);
        }

        // apply commits in memory at once and writes to disk in the background. The broadcast
        // after it goes out once the map already holds every new value.
        editor.apply();

        // Broadcast
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(new Intent("com.melmero.reflective.SETTINGS_CHANGED"));
    }

    public static synchronized int getInt(String key) {
        try {
            // Integer.parseInt throws NumberFormatException both for a missing key (null) and for
            // text such as "1.5". Either way the result is 0, which can't be told apart from a
            // stored 0.
            return Integer.parseInt(mList.get(key));
        } catch (Exception ex) {
            return 0;
        }
    }

    public static synchronized double getDouble(String key) {
        try {
            // Double.parseDouble(null) throws NullPointerException, and the broad catch turns
            // that, and any bad text, into 0.
            return Double.parseDouble(mList.get(key));
        } catch (Exception ex) {
            return 0d;
        }
    }

    public static synchronized boolean getBoolean(String key) {
        try {
            // Any non-zero integer is true, so "2" and "-1" count as set; a missing key or
            // non-integer text gives false.
            return Integer.parseInt(mList.get(key)) != 0;
        } catch (Exception ex) {
            return false;
        }
    }
}
