/*
 * Holds a serializable copy of one ray's map marker data, filled either from a search result or
 * from a ray, an optional reflection and a map coordinate. The coordinate is kept as two doubles,
 * and getLatLng builds a new LatLng on each call; getIconResId passes type, to_user_id and
 * business_type_id to MapRay to pick the icon.
 */
package com.melmero.reflective;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class RayMarker implements Serializable {
    public String ray_id;
    public String reflection_id;
    public int type;
    public int to_user_id;
    public double lat;
    public double lng;
    public int business_type_id;

    public RayMarker(RaySearch raySearch) {
        ray_id = raySearch.ray_id;
        reflection_id = raySearch.reflection_id;
        type = raySearch.type;
        to_user_id = raySearch.to_user_id;
        lat = raySearch.lat;
        lng = raySearch.lng;
        business_type_id = raySearch.business_type_id;
    }

    public RayMarker(LatLng latLng, Ray ray, Reflection reflection) {
        ray_id = ray.id;
        // Without a reflection, reflection_id stays null.
        if(reflection != null) {
            reflection_id = reflection.id;
        }
        type = ray.type;
        to_user_id = ray.to_user_id;
        lat = latLng.latitude;
        lng = latLng.longitude;
        business_type_id = ray.business_type_id;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public int getIconResId() {
        return MapRay.getIconResourceId(type, to_user_id, business_type_id);
    }
}
