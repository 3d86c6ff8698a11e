// Stand-in for maps-utils' HeatmapTileProvider (the Play services map host, which would ask it for tiles, is not here): keeps the weighted points, radius and opacity that the code sets.
package com.google.maps.android.heatmaps;

import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class HeatmapTileProvider implements TileProvider {
    private List<WeightedLatLng> mData;
    private final int mRadius;
    private final double mOpacity;

    public static class Builder {
        private Collection<WeightedLatLng> mData;
        private int mRadius = 20;
        private double mOpacity = 0.7;

        public Builder weightedData(Collection<WeightedLatLng> data) {
            mData = data;
            return this;
        }

        public Builder radius(int radius) {
            mRadius = radius;
            return this;
        }

        public Builder opacity(double opacity) {
            mOpacity = opacity;
            return this;
        }

        public HeatmapTileProvider build() {
            if (mData == null || mData.isEmpty()) {
                throw new IllegalStateException("No input data: you must use weightedData() before building");
            }
            return new HeatmapTileProvider(this);
        }
    }

    private HeatmapTileProvider(Builder builder) {
        mData = new ArrayList<>(builder.mData);
        mRadius = builder.mRadius;
        mOpacity = builder.mOpacity;
    }

    public void setWeightedData(Collection<WeightedLatLng> data) {
        if (data == null || data.isEmpty()) {
            throw new IllegalArgumentException("No input points.");
        }
        mData = new ArrayList<>(data);
    }
}
