/*
 * Serializable holder for one privacy entry of a ray: a creation time, a type, a privacy value,
 * and a user id and name.
 */
package com.melmero.reflective;

import java.io.Serializable;

public class RayPrivacy implements Serializable {
    public static final int TYPE_CREATOR = 0;
    public static final int TYPE_TARGET = 1;

    public int created_at;
    public int type;
    public int privacy;
    public int user_id;
    public String username;
}
