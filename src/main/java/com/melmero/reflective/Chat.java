/*
 * Serializable chat descriptor in which a user chat's id is the user id written as 32-digit
 * zero-padded lowercase hex, with a parse back to the number.
 */
package com.melmero.reflective;

import java.io.Serializable;

public class Chat implements Serializable {
    public static final int ACTION_TYPE_NONE = 0;
    public static final int ACTION_TYPE_TYPING = 1;
    public static final int ACTION_TYPE_RECORDING = 2;

    public static final int TYPE_USER = 0;

    public Chat() {
    }

    public Chat(String id, String name, String avatar, int type) {
        this.id = id;
        this.name = name;
        this.avatar = avatar;
        this.type = type;
    }

    public String id;
    public String name;
    public String avatar;
    public int type;

    public static Chat newUser(int user_id, String name, String avatar) {
        return new Chat(userIdToChatId(user_id), name, avatar, TYPE_USER);
    }

    /**
     * Parses the id as base 16; leading zeros are accepted, so the id for 26 maps back to 26. A
     * null, unparsable or out-of-int-range id gives 0.
     */
    public static int chatIdToUserId(String id) {
        try {
            return Integer.parseInt(id, 16);

        } catch (Exception ex) {

        }
        return 0;
    }

    public static String userIdToChatId(int userId) {
        // For example, user id 26 becomes 30 zeros followed by "1a".
        return String.format("%032x", userId);
    }

}
