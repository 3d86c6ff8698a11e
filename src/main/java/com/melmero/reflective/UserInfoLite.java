/*
 * Compact user entry for lists. It extends BaseListItem so list code matches items by id alone,
 * through isEqualKey and getItemId.
 */
package com.melmero.reflective;

import java.io.Serializable;

public class UserInfoLite extends BaseListItem implements Serializable {

    public int id;
    public String avatar;
    public String username;
    public String country_code;
    public boolean is_friend;
    public boolean is_friend_request_sent;
    public boolean is_friend_request_received;
    public boolean show_location_enabled;
    public UserListAdapter.EventType event;
    public boolean is_checked;

    @Override
    public boolean isEqualKey(BaseListItem o) {
        // Casts without a type check, so o must be a UserInfoLite or null; fields other than id
        // are ignored.
        return o != null && id == ((UserInfoLite) o).id;
    }

    @Override
    public int getItemId() {
        return id;
    }

}
