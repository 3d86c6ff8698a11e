/*
 * A list item keyed by a reflection id, with its map position.
 */
package com.melmero.reflective;

import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class ReflectionId extends BaseListItem implements Serializable {

    public String reflection_id;
    public double lat;
    public double lng;

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    /**
     * Null-safe match on reflection_id; the cast requires the other item to be a ReflectionId.
     */
    @Override
    public boolean isEqualKey(BaseListItem item) {
        return item != null && TextUtils.equals(reflection_id, ((ReflectionId) item).reflection_id);
    }

    /**
     * Hash of the id, or -1 when the id is null.
     */
    @Override
    public int getItemId() {
        return reflection_id == null ? -1 : reflection_id.hashCode();
    }

}
