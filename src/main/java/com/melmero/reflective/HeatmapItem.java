/*
 * Holds one heatmap sample (latitude, longitude and intensity) and converts arrays of samples into
 * the heatmap library's weighted points. Samples compare by value through the equals and hashCode
 * overrides.
 */
package com.melmero.reflective;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.heatmaps.WeightedLatLng;

import java.util.ArrayList;

public class HeatmapItem {
    public double lat;
    public double lng;
    public double intensity;


    public LatLng getLatLng() {
        return new LatLng(this.lat, this.lng);
    }

    /**
     * A null array returns an empty list rather than null; otherwise the result holds one point
     * per element, in array order, and each element must be non-null.
     */
    public static ArrayList<WeightedLatLng> toWeightedData(HeatmapItem[] data) {
        ArrayList<WeightedLatLng> weightedData = new ArrayList<>();
        if (data != null) {
            for (HeatmapItem item : data) {
                weightedData.add(new WeightedLatLng(item.getLatLng(), item.intensity));
            }
        }
        return weightedData;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        long temp;
        temp = Double.doubleToLongBits(lat);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(lng);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(intensity);
        result = prime * result + (int) (temp ^ (temp >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof HeatmapItem)) return false;
        HeatmapItem other = (HeatmapItem) obj;
        // Plain == on the doubles, so all three fields must match exactly; there is no tolerance
        // for rounding.
        return lat == other.lat && lng == other.lng && intensity == other.intensity;
    }
}
