/*
 * Keeps per-user privacy entries in one array and converts between them and UserInfoLite lists,
 * one privacy level at a time.
 */
package com.melmero.reflective;

import java.util.ArrayList;

public class SettingsUser {
    public int privacy_location;
    /**
     * Starts empty rather than null, so both loops work before any entries are set.
     */
    public SettingsPrivacy[] privacy_list = new SettingsPrivacy[0];

    /**
     * Returns only id and username for entries whose level matches, or an empty list when none do.
     */
    public ArrayList<UserInfoLite> getPrivacyUsers(int level) {
        ArrayList<UserInfoLite> result = new ArrayList<>();

        for (SettingsPrivacy settingsPrivacy : privacy_list) {
            if (settingsPrivacy.privacy == level) {
                UserInfoLite userInfoLite = new UserInfoLite();
                userInfoLite.id = settingsPrivacy.user_id;
                userInfoLite.username = settingsPrivacy.username;
                result.add(userInfoLite);
            }
        }

        return result;
    }

    /**
     * Replaces every entry of the given level with the new users, keeping other levels' entries in
     * order ahead of them. Each new entry gets a fresh created_at, so re-saving an unchanged list
     * still updates its times; an empty list clears that level.
     */
    public void setPrivacyUsers(int level, ArrayList<UserInfoLite> userInfoLiteArray) {
        ArrayList<SettingsPrivacy> privacyArray = new ArrayList<>();
        for (SettingsPrivacy settingsPrivacy : privacy_list) {
            if (settingsPrivacy.privacy != level) {
                privacyArray.add(settingsPrivacy);
            }
        }

        for (UserInfoLite userInfoLite : userInfoLiteArray) {
            SettingsPrivacy privacy = new SettingsPrivacy();
            privacy.privacy = level;
            privacy.user_id = userInfoLite.id;
            privacy.username = userInfoLite.username;
            privacy.created_at = Utils.getCreatedAt();
            privacyArray.add(privacy);
        }

        privacy_list = privacyArray.toArray(new SettingsPrivacy[privacyArray.size()]);
    }
}
