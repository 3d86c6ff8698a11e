// Stand-in for maps-utils' WeightedLatLng (the heatmap is drawn by the Play services map host, which is not here).
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.LatLng;

public class WeightedLatLng {
    private final LatLng mLatLng;
    private final double mIntensity;

    public WeightedLatLng(LatLng latLng, double intensity) {
        mLatLng = latLng;
        mIntensity = intensity;
    }
}
