// Stand-in for Google Maps' CameraUpdateFactory (the Play services map host is not here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    static float clampZoom(double zoom) {
        return (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(projection -> new CameraPosition(latLng, clampZoom(zoom)));
    }

    // The largest zoom at which the bounds fit into width x height pixels less the padding on each side.
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate(projection -> {
            double world = Projection.worldSize(0, projection.getDensity());
            double east = bounds.northeast.longitude;
            if (east < bounds.southwest.longitude) {
                east += 360.0;
            }
            double spanX = (east - bounds.southwest.longitude) / 360.0 * world;
            double top = Projection.y(bounds.northeast.latitude, world);
            double bottom = Projection.y(bounds.southwest.latitude, world);
            double spanY = bottom - top;
            double fitX = (spanX > 0) ? Math.max(1, width - 2 * padding) / spanX : Double.MAX_VALUE;
            double fitY = (spanY > 0) ? Math.max(1, height - 2 * padding) / spanY : Double.MAX_VALUE;
            double zoom = Math.log(Math.min(fitX, fitY)) / Math.log(2);
            double centerX = (Projection.x(bounds.southwest.longitude, world) + spanX / 2) % world;
            LatLng center = Projection.fromWorld(centerX, (top + bottom) / 2, world);
            return new CameraPosition(center, clampZoom(zoom));
        });
    }

    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate(projection -> new CameraPosition(
                projection.fromScreen(projection.getWidth() / 2.0 + xPixel, projection.getHeight() / 2.0 + yPixel),
                projection.getCameraPosition().zoom));
    }
}
