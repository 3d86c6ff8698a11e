package com.melmero.reflective;

import androidx.annotation.Keep;

import com.google.android.gms.maps.model.LatLng;

@Keep
public class MapRay {
    public String ray_id;
    public String reflection_id;

    public int type;

    public int creator_id;
    public int to_user_id;

    public int business_type_id;

    public boolean no_reflect;

    public double from_lat;
    public double from_lng;
    public double lat;
    public double lng;

    public boolean is_new;
    public boolean is_friend;
    public boolean is_close;
    public boolean is_family;
    public boolean reflected;

    public int created_at;

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public LatLng getFromLatLng() {
        return new LatLng(from_lat, from_lng);
    }

    public static int getIconResourceId(int type, int to_user_id, int business_type_id) {
        switch (type) {
            case 0:
                if (to_user_id == 0)
                    return R.drawable.ic_flare;
                else
                    return R.drawable.ic_flare_received;

            case 1:
                return R.drawable.ic_spotlight;

            case 2:
                return Utils.getPlaceResId(business_type_id);

            default:
                return 0;
        }
    }

    public int getIconResId() {
        return getIconResourceId(type, to_user_id, business_type_id);
    }

    public int getColor() {
        if (type == 0 && to_user_id == 0 && !reflected) {
            return getRayColor();
        }
        if (type == 2) {
            return getBusinessColor();
        }
        else {
            if (creator_id == Utils.getUser().id)
                return 0xfffa18fa;
            else if (is_family)
                return 0xff1889fa;
            else if (is_close)
                return 0xff18fafa;
            else if (is_friend)
                return 0xff18fa18;
            else
                return 0xfffafa18;
        }
    }

    public static int getBusinessColor() {
        return 0xfffa8918;
    }

    public static int getRayColor() {
        return 0xfffa1818;
    }
}
