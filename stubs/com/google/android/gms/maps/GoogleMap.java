// Stand-in for Google Maps' GoogleMap (the Play services app that draws the map is not here): keeps the camera, map type, markers, overlays and listeners that the code sets, runs camera moves and their callbacks, draws the markers' icons on a plain background and turns taps, long presses and drags on its view into marker clicks, long clicks and camera moves.
package com.google.android.gms.maps;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final SupportMapFragment mFragment;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final UiSettings mUiSettings = new UiSettings();
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<TileOverlay> mTileOverlays = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private boolean mTrafficEnabled;
    private int mNextMarkerId;

    private OnCameraIdleListener mOnCameraIdleListener;
    private OnCameraMoveStartedListener mOnCameraMoveStartedListener;
    private OnMapLongClickListener mOnMapLongClickListener;
    private OnMarkerClickListener mOnMarkerClickListener;

    private Runnable mAnimation;
    private CancelableCallback mAnimationCallback;
    private boolean mDragging;
    private GestureDetector mGestureDetector;

    private final Runnable mIdle = new Runnable() {
        @Override
        public void run() {
            if (mOnCameraIdleListener != null) {
                mOnCameraIdleListener.onCameraIdle();
            }
        }
    };

    GoogleMap(SupportMapFragment fragment) {
        mFragment = fragment;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + mNextMarkerId++, options, this::changed);
        mMarkers.add(marker);
        changed();
        return marker;
    }

    public final TileOverlay addTileOverlay(TileOverlayOptions options) {
        final TileOverlay[] overlay = new TileOverlay[1];
        overlay[0] = new TileOverlay(options, () -> mTileOverlays.remove(overlay[0]));
        mTileOverlays.add(overlay[0]);
        return overlay[0];
    }

    public final void moveCamera(CameraUpdate update) {
        cancelAnimation();
        moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        mCamera = update.apply(getProjection());
        changed();
        postIdle();
    }

    public final void animateCamera(CameraUpdate update) {
        animateCamera(update, null);
    }

    // The move is posted on the main looper; a later move cancels it before it ends.
    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        cancelAnimation();
        moveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        final CameraPosition target = update.apply(getProjection());
        mAnimationCallback = callback;
        mAnimation = new Runnable() {
            @Override
            public void run() {
                CancelableCallback finished = mAnimationCallback;
                mAnimation = null;
                mAnimationCallback = null;
                mCamera = target;
                changed();
                if (finished != null) {
                    finished.onFinish();
                }
                mIdle.run();
            }
        };
        mHandler.post(mAnimation);
    }

    public final CameraPosition getCameraPosition() {
        return mCamera;
    }

    public final int getMapType() {
        return mMapType;
    }

    public final void setMapType(int type) {
        mMapType = type;
        changed();
    }

    public final Projection getProjection() {
        View view = mFragment.getView();
        DisplayMetrics metrics = (mFragment.getContext() != null)
                ? mFragment.getContext().getResources().getDisplayMetrics()
                : android.content.res.Resources.getSystem().getDisplayMetrics();
        int width = (view != null && view.getWidth() > 0) ? view.getWidth() : metrics.widthPixels;
        int height = (view != null && view.getHeight() > 0) ? view.getHeight() : metrics.heightPixels;
        return new Projection(mCamera, width, height, metrics.density);
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    public final void setTrafficEnabled(boolean enabled) {
        mTrafficEnabled = enabled;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mOnCameraIdleListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        mOnCameraMoveStartedListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mOnMapLongClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    private void cancelAnimation() {
        if (mAnimation != null) {
            mHandler.removeCallbacks(mAnimation);
            CancelableCallback canceled = mAnimationCallback;
            mAnimation = null;
            mAnimationCallback = null;
            if (canceled != null) {
                canceled.onCancel();
            }
        }
    }

    private void moveStarted(int reason) {
        if (mOnCameraMoveStartedListener != null) {
            mOnCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
    }

    private void postIdle() {
        mHandler.removeCallbacks(mIdle);
        mHandler.post(mIdle);
    }

    private void changed() {
        mMarkers.removeIf(Marker::isRemoved);
        View view = mFragment.getView();
        if (view != null) {
            view.setBackgroundColor(backgroundColor());
            view.invalidate();
        }
    }

    private int backgroundColor() {
        switch (mMapType) {
            case MAP_TYPE_NORMAL:
                return Color.rgb(0xE8, 0xE4, 0xD8);
            case MAP_TYPE_SATELLITE:
                return Color.rgb(0x2E, 0x3B, 0x2C);
            case MAP_TYPE_TERRAIN:
                return Color.rgb(0xD5, 0xE3, 0xC3);
            case MAP_TYPE_HYBRID:
                return Color.rgb(0x3C, 0x4A, 0x52);
            default:
                return Color.TRANSPARENT;
        }
    }

    // The markers, lowest z-index first, each with its icon's bottom centre at its position.
    void draw(Canvas canvas) {
        Projection projection = getProjection();
        List<Marker> markers = new ArrayList<>(mMarkers);
        markers.sort(Comparator.comparingDouble(Marker::getZIndex));
        for (Marker marker : markers) {
            Bitmap icon = (marker.getIcon() == null) ? null : marker.getIcon().getBitmap();
            if (icon != null && marker.getPosition() != null) {
                Point point = projection.toScreenLocation(marker.getPosition());
                canvas.drawBitmap(icon, point.x - icon.getWidth() / 2f, point.y - icon.getHeight(), null);
            }
        }
    }

    // The topmost marker whose icon covers the point, or null.
    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        Marker found = null;
        for (Marker marker : mMarkers) {
            Bitmap icon = (marker.getIcon() == null) ? null : marker.getIcon().getBitmap();
            if (icon == null || marker.getPosition() == null) {
                continue;
            }
            Point point = projection.toScreenLocation(marker.getPosition());
            if (x >= point.x - icon.getWidth() / 2f && x <= point.x + icon.getWidth() / 2f
                    && y >= point.y - icon.getHeight() && y <= point.y
                    && (found == null || marker.getZIndex() >= found.getZIndex())) {
                found = marker;
            }
        }
        return found;
    }

    void attach(View view) {
        mGestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Marker marker = markerAt(e.getX(), e.getY());
                if (marker != null && (mOnMarkerClickListener == null || !mOnMarkerClickListener.onMarkerClick(marker))) {
                    animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mCamera.zoom));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mOnMapLongClickListener != null) {
                    mOnMapLongClickListener.onMapLongClick(getProjection().fromScreen(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!mDragging) {
                    mDragging = true;
                    cancelAnimation();
                    moveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
                }
                mCamera = CameraUpdateFactory.scrollBy(distanceX, distanceY).apply(getProjection());
                changed();
                return true;
            }
        });
        view.setOnTouchListener((v, event) -> {
            mGestureDetector.onTouchEvent(event);
            int action = event.getActionMasked();
            if (mDragging && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)) {
                mDragging = false;
                postIdle();
            }
            return true;
        });
        changed();
    }
}
