// Stand-in for Google Maps' Projection (the Play services map host is not here): Web Mercator around the camera target, with a world of 256 dp x 2^zoom, on the map view's size.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private static final double TILE_SIZE = 256.0;
    private static final double MAX_LATITUDE = 85.05112878;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final float mDensity;

    Projection(CameraPosition camera, int width, int height, float density) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mDensity = density;
    }

    static double worldSize(float zoom, float density) {
        return TILE_SIZE * density * Math.pow(2, zoom);
    }

    static double x(double longitude, double world) {
        return (longitude + 180.0) / 360.0 * world;
    }

    static double y(double latitude, double world) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * world;
    }

    static LatLng fromWorld(double x, double y, double world) {
        y = Math.max(0, Math.min(world, y));
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / world))));
        return new LatLng(latitude, x / world * 360.0 - 180.0);
    }

    CameraPosition getCameraPosition() {
        return mCamera;
    }

    int getWidth() {
        return mWidth;
    }

    int getHeight() {
        return mHeight;
    }

    float getDensity() {
        return mDensity;
    }

    private double world() {
        return worldSize(mCamera.zoom, mDensity);
    }

    LatLng fromScreen(double screenX, double screenY) {
        double world = world();
        return fromWorld(x(mCamera.target.longitude, world) + screenX - mWidth / 2.0,
                y(mCamera.target.latitude, world) + screenY - mHeight / 2.0, world);
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(point.x, point.y);
    }

    // Of the copies of the world side by side, the one nearest the camera target.
    public Point toScreenLocation(LatLng location) {
        double world = world();
        double dx = x(location.longitude, world) - x(mCamera.target.longitude, world);
        if (dx > world / 2) {
            dx -= world;
        } else if (dx < -world / 2) {
            dx += world;
        }
        double dy = y(location.latitude, world) - y(mCamera.target.latitude, world);
        return new Point((int) Math.round(mWidth / 2.0 + dx), (int) Math.round(mHeight / 2.0 + dy));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreen(0, mHeight);
        LatLng northeast = fromScreen(mWidth, 0);
        if (mWidth >= world()) {
            southwest = new LatLng(southwest.latitude, -180.0);
            northeast = new LatLng(northeast.latitude, 180.0);
        }
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
