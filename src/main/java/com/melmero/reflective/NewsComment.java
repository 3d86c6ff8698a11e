/*
 * Serializable comment record; getCreatorUsername resolves the shown name from creator_id and
 * creator_username, and an empty or null creator_username marks it hidden.
 */
package com.melmero.reflective;

import android.text.TextUtils;

import java.io.Serializable;

public class NewsComment implements Serializable {

    public int creator_id;
    public String creator_username;
    public String info;

    public String getCreatorUsername() {
        return Utils.getUsername(creator_id, creator_username);
    }

    public boolean isHiddenUsername() {
        return TextUtils.isEmpty(creator_username);
    }
}
