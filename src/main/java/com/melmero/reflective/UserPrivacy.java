/*
 * Serializable record of one privacy setting of a user, where type is one of the TYPE_ constants
 * naming the profile field that privacy applies to.
 */
package com.melmero.reflective;

import java.io.Serializable;

public class UserPrivacy implements Serializable {
    public int user_id;
    public int type;
    public int privacy;
    public int created_at;

    public String username;

    public static final int TYPE_AVATAR = 1;
    public static final int TYPE_NAME = 2;
    public static final int TYPE_ADDRESS = 3;
    public static final int TYPE_PHONE = 4;
    public static final int TYPE_EMAIL = 5;
    public static final int TYPE_BIRTHDAY = 6;
    public static final int TYPE_ABOUT = 7;
    public static final int TYPE_COUNTRY = 8;
}
