/*
 * Holds one user's position, relationship flags and motion state for drawing on the map, and turns
 * them into a marker color and an activity icon.
 */
package com.melmero.reflective;

import com.google.android.gms.maps.model.LatLng;

/**
 * 지도에서 사용하는 사용자
 */
public class MapUser {
  public double lat;
  public double lng;
  public String username;
  public String avatar;
  public int user_id;
  public int updated_at;
  public int online_status = 1;
  public boolean is_friend;
  public boolean is_family;
  public boolean is_close;

  public int activity = 3;
  public boolean is_location_stale;
  public String device_id;
  public float speed;
  public float bearing;

  public LatLng getLatLng() {
    return new LatLng(lat, lng);
  }

  /**
   * Family wins over close, close over friend; a user with none of the flags gets the last color.
   */
  public int getColor() {
    if (is_family) return 0xFF1889FA;
    if (is_close) return 0xFF18FAFA;
    if (is_friend) return 0xFF18FA18;
    return 0xFFFAFA18;
  }

  /**
   * Returns 0 when the location is stale or the activity code has no icon, which includes the
   * default 3.
   */
  public int getActivityResId() {
    if (is_location_stale) {
      return 0;
    }
    switch (activity) {
      case 0:
        return R.drawable.ic_activity_marker_in_vehicle;
      case 1:
        return R.drawable.ic_activity_marker_on_bicycle;
      case 7:
        return R.drawable.ic_activity_marker_walking;
      case 8:
        return R.drawable.ic_activity_marker_running;
      default:
        return 0;
    }
  }

}
