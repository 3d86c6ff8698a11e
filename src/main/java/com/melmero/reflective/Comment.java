/*
 * Holds one serializable comment and derives its list identity from the string id. Two comments
 * match when their ids are equal, and the numeric item id is the id's hash, or -1 for a null id.
 */
package com.melmero.reflective;

import android.text.TextUtils;

import java.io.Serializable;

public class Comment extends BaseListItem implements Serializable {

    public String id;
    public int creator_id;
    public String creator_username;
    public String creator_avatar;
    public boolean creator_is_friend;
    public int created_at;
    public int updated_at;
    public String info;

    public String getCreatorUsername() {
        return Utils.getUsername(creator_id, creator_username);
    }

    /**
     * A null or empty username marks the creator as hidden.
     */
    public boolean isHiddenUsername() {
        return TextUtils.isEmpty(creator_username);
    }

    @Override
    public boolean isEqualKey(BaseListItem item) {
        return item != null && TextUtils.equals(this.id, ((Comment) item).id);
    }

    @Override
    public int getItemId() {
        return id == null ? -1 : id.hashCode();
    }
}
