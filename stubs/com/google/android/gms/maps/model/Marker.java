// Stand-in for Google Maps' Marker (the Play services map host is not here): a marker the map keeps and draws as its icon.
package com.google.android.gms.maps.model;

public final class Marker {
    private final String mId;
    private final Runnable mOnChange;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private final float mZIndex;
    private boolean mRemoved;

    // onChange is run by the map that made the marker whenever the marker changes or is removed.
    public Marker(String id, MarkerOptions options, Runnable onChange) {
        mId = id;
        mOnChange = onChange;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
        mZIndex = options.getZIndex();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOnChange.run();
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mOnChange.run();
    }

    public float getZIndex() {
        return mZIndex;
    }

    public boolean isRemoved() {
        return mRemoved;
    }

    public void remove() {
        if (!mRemoved) {
            mRemoved = true;
            mOnChange.run();
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Marker && mId.equals(((Marker) o).mId);
    }

    @Override
    public int hashCode() {
        return mId.hashCode();
    }
}
