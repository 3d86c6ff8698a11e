/*
 * Serializable profile of another user. It holds contact, location and personal fields, flags for
 * friendship and following, counters, and whether a complaint was already filed. Its only
 * behaviour is newComplaint, which sends a complaint through the REST client and updates
 * complained from the result.
 */
package com.melmero.reflective;

import android.content.Context;

import java.io.Serializable;

public class UserInfo implements Serializable {

    public int id;
    public String email;
    public String avatar;
    public int spotlights_count;
    public String first_name;
    public String middle_name;
    public String last_name;
    public String address;
    public String city_place_id;
    public String country_code;
    public String zip_code;
    public String phone_prefix;
    public String phone;
    public boolean is_friend;
    public boolean is_friend_request_sent;
    public boolean is_friend_request_received;
    public int gender;
    public int birthday;
    public String about;
    public boolean is_following;
    public boolean followers_enabled;
    public boolean show_location_enabled;
    public int followers_count;
    public int rays_count;
    public int reflections_count;
    public double points;
    public boolean complained;
    public UserListAdapter.EventType event;

    /**
     * complained becomes true only on SUCCESS. The caller's listener is invoked for every result
     * without a null check, so callers must pass one.
     */
    public void newComplaint(Context context, int type, final RESTClient.OnResultListener listener) {
        App.getREST().userNewComplaint(context, id, type, new RESTClient.OnResultListener() {

            @Override
            public void onFinish(RESTObject rest) {
                if (rest.getResult() == RESTClient.RESTResult.SUCCESS) {
                    complained = true;
                }
                listener.onFinish(rest);
            }

        });
    }

}
