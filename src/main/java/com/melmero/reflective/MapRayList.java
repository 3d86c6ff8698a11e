/*
 * Keeps Google Map markers for rays in step with lists pulled from a server, and animates their
 * arrival and removal with temporary views laid over the map. update compares the server list with
 * mList, refreshes markers that still exist, then queues additions and removals on a main-looper
 * Handler at staggered delays. Animations draw an ImageView, or a SentRayView followed by an
 * ImageView, in the given layout and only then put a real Marker on the map. Static LRU caches
 * shared by all instances remember which ray/reflection pairs have already been animated, and
 * cancelAnimation drops every queued step and overlay.
 */
package com.melmero.reflective;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MapRayList {
    /**
     * Tag put on each overlay ImageView so cancelAnimation can tell them apart from other
     * ImageView children of the layout.
     */
    private static final String TAG_MARKER = "MARKER";

    /**
     * Keys are ray_id and reflection_id joined by "-"; a hit means that pair's creation animation
     * has already started. Being static, the record outlives any one list, and once more than 1000
     * keys are stored the oldest are evicted and may animate again.
     */
    private static LruCache<String, Boolean> mCacheAnimatedCreations = new LruCache<>(1000);
    /**
     * Same scheme as the creation cache, for deletion animations.
     */
    private static LruCache<String, Boolean> mCacheAnimatedDeletions = new LruCache<>(1000);

    /**
     * User id seen on the last update; starting at -1 makes the first update treat the user as
     * changed, so every matching marker gets its icon rebuilt.
     */
    private static int mLastUserId = -1;

    /**
     * Markers currently placed on the map; every lookup is a linear scan.
     */
    private ArrayList<RayMarker> mList = new ArrayList<>();
    /**
     * Both caches are keyed by icon resource id, hex color and border flag and hold at most 20
     * entries each.
     */
    private LruCache<String, Bitmap> mCacheBitmap = new LruCache<>(20);
    private LruCache<String, BitmapDescriptor> mCacheDescriptor = new LruCache<>(20);
    /**
     * Runs every delayed animation step on the main thread; cancelAnimation clears all of its
     * pending callbacks at once.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Rays of type 2 get the rectangular bordered background, all others the round one.
     */
    private Bitmap getBitmap(MapRay ray) {
        return getBitmap(ray.getIconResId(), ray.getColor(), ray.type == 2);
    }

    /**
     * For resId 17, color 0xFF18FA18 and a border, the key starts "17,ff18fa18," followed by
     * Utils.boolToStr(true); a cache miss renders the marker once and stores it.
     */
    public Bitmap getBitmap(int resId, int color, boolean hasBorder) {
        String key = Integer.toString(resId) + "," + Integer.toHexString(color) + ","
                + Utils.boolToStr(hasBorder);
        Bitmap bitmap = mCacheBitmap.get(key);
        if (bitmap == null) {
            int bgResId = hasBorder ? R.drawable.ic_marker_rectangle : R.drawable.ic_marker_round;
            bitmap = Utils.createMarker(bgResId, resId, null, 0, color, false);
            mCacheBitmap.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Built from the cached bitmap and cached on its own, so a descriptor survives even if its
     * bitmap is evicted, and the other way round.
     */
    public BitmapDescriptor getBitmapDescriptor(int resId, int color, boolean hasBorder) {
        String key = Integer.toString(resId) + "," + Integer.toHexString(color) + ","
                + Utils.boolToStr(hasBorder);
        BitmapDescriptor descriptor = mCacheDescriptor.get(key);
        if (descriptor == null) {
            descriptor = BitmapDescriptorFactory.fromBitmap(getBitmap(resId, color, hasBorder));
            mCacheDescriptor.put(key, descriptor);
        }
        return descriptor;
    }

    /**
     * Pairs a ray's data with the Marker drawn for it; is_deleted is set by update to decide
     * whether removal is animated.
     */
    private class RayMarker {
        MapRay ray;
        boolean is_deleted;
        Marker marker;

        /**
         * Constructing one adds the marker to the map straight away, so callers must also put it
         * in mList or the marker cannot be found or removed later.
         */
        RayMarker(MapRay ray, GoogleMap map, int zIndex) {
            this.ray = ray;
            this.marker = map.addMarker(
                    new MarkerOptions()
                            .position(ray.getLatLng())
                            .icon(getIcon())
                            .zIndex(zIndex));
        }

        /**
         * Rebuilds the icon from the ray's current resource, color and type through the shared
         * descriptor cache.
         */
        public void refreshIcon() {
            marker.setIcon(getIcon());
        }

        /**
         * Moves the marker only when the stored coordinates differ from its current position.
         */
        public void refreshPosition() {
            LatLng latLng = ray.getLatLng();
            if (!latLng.equals(this.marker.getPosition())) {
                marker.setPosition(latLng);
            }
        }

        private BitmapDescriptor getIcon() {
            return MapRayList.this.getBitmapDescriptor(
                    ray.getIconResId(), ray.getColor(), ray.type == 2);
        }
    }

    /**
     * Matches both ids through Utils.equalsStr; add passes null as reflection_id when looking up a
     * locally created ray.
     */
    private RayMarker find(String ray_id, String reflection_id) {
        for (RayMarker marker: mList) {
            if (Utils.equalsStr(marker.ray.ray_id, ray_id)
                && Utils.equalsStr(marker.ray.reflection_id, reflection_id)) {
                return marker;
            }
        }
        return null;
    }

    /**
     * Shows a ray the user has just made without waiting for the server. Empty ids and ids already
     * on the map are ignored. The marker is not put in mList here; the animation adds it when it
     * ends.
     */
    public void add(Ray ray, final GoogleMap map, final ViewGroup layout) {
        if (TextUtils.isEmpty(ray.id)) {
            return;
        }
        RayMarker find = find(ray.id, null);
        if (find != null) {
            return;
        }
        final MapRay mapRay = new MapRay();
        mapRay.ray_id = ray.id;
        mapRay.lat = ray.getLatLng().latitude;
        mapRay.lng = ray.getLatLng().longitude;
        mapRay.created_at = Utils.getCreatedAt();
        mapRay.creator_id = Utils.getUser().id;
        mapRay.type = ray.type;
        mapRay.to_user_id = ray.to_user_id;
        // Type 0 keeps the origin so showCreateAnimation draws a line from it; type 2 is marked
        // reflected and keeps its business type.
        switch (ray.type) {
            case 0:
                mapRay.from_lat = ray.getFromLatLng().latitude;
                mapRay.from_lng = ray.getFromLatLng().longitude;
                break;
            case 2:
                mapRay.reflected = true;
                mapRay.business_type_id = ray.business_type_id;
                break;
        }
        showCreateAnimation(map, layout, mapRay);
    }

    /**
     * Reconciles mList with the server list in three phases: update existing markers, collect
     * missing and stale ones, then add and remove them either at once or through staggered
     * animations.
     */
    public void update(MapRay[] svrRayList, MapRay[] svrDeletionRayList, final GoogleMap map,
                       final ViewGroup layout, boolean animated) {
        final ArrayList<RayMarker> objectsToRemove;
        final ArrayList<MapRay> objectsToAdd;
        int markerZIndex = 0;
        // A change of user forces every existing marker to refresh its icon below.
        boolean userChanged = (mLastUserId != Utils.getUser().id);
        if (userChanged) {
            mLastUserId = Utils.getUser().id;
        }
        objectsToAdd = new ArrayList<>();
        // Walking backwards means new rays are queued in reverse server order.
        for (int i = svrRayList.length - 1; i >= 0; i--) {
            MapRay svrRay = svrRayList[i];
            RayMarker find = find(svrRay.ray_id, svrRay.reflection_id);
            if (find == null) {
                objectsToAdd.add(svrRay);
                continue;
            }
            // The icon is rebuilt only when a relationship flag changes or the user changed, while
            // coordinates are copied every time and refreshPosition skips the move if nothing
            // changed.
            if (userChanged ||
                    find.ray.reflected != svrRay.reflected
                            || find.ray.is_friend != svrRay.is_friend
                            || find.ray.is_family != svrRay.is_family
                            || find.ray.is_close != svrRay.is_close)
            {
                find.ray.reflected = svrRay.reflected;
                find.ray.is_friend = svrRay.is_friend;
                find.ray.is_family = svrRay.is_family;
                find.ray.is_close = svrRay.is_close;
                find.refreshIcon();
            }
            find.ray.lat = svrRay.lat;
            find.ray.lng = svrRay.lng;
            find.refreshPosition();
        }
        objectsToRemove = new ArrayList<>();
        // Any marker whose id pair is missing from the server list is scheduled for removal.
        for (RayMarker ray: mList) {
            boolean found = false;
            for (MapRay svrRay: svrRayList) {
                if (Utils.equalsStr(svrRay.ray_id, ray.ray.ray_id)
                        && Utils.equalsStr(svrRay.reflection_id, ray.ray.reflection_id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // With a deletion list, is_deleted becomes true only for markers absent from it,
                // and only those get an animated removal; with no list the flag keeps its earlier
                // value.
                if (svrDeletionRayList != null) {
                    ray.is_deleted = true;
                    for (MapRay svrRay: svrDeletionRayList) {
                        if (Utils.equalsStr(svrRay.ray_id, ray.ray.ray_id)
                                && Utils.equalsStr(svrRay.reflection_id, ray.ray.reflection_id)) {
                            ray.is_deleted = false;
                            break;
                        }
                    }
                }
                objectsToRemove.add(ray);
            }
        }
        // Interleaves additions and removals: three additions A0..A2 and one removal R0 give A0,
        // R0, A1, A2.
        ArrayList<Object> objectList = new ArrayList<>();
        int count = Math.max(objectsToAdd.size(), objectsToRemove.size());
        for (int i = 0; i < count; i++) {
            if (i < objectsToAdd.size()) {
                objectList.add(objectsToAdd.get(i));
            }
            if (i < objectsToRemove.size()) {
                objectList.add(objectsToRemove.get(i));
            }
        }
        if (objectList.size() == 0) {
            return;
        }
        // Spreads animations over the refresh interval: with a refresh interval of 10, 4 items and
        // a cap of 500, 10*1000/4 = 2500 is capped to 500, so item i starts after i*500 ms. Items
        // without animation are applied at once whatever their position.
        int maxIntervalBetweenAnimations =
                Settings.getInt("MainScreen.maxIntervalBetweenAnimations");
        final int interval = Math.min(Settings.getInt("MainScreen.refreshInterval")
                * 1000 / objectList.size(), maxIntervalBetweenAnimations);
        for (int i = 0; i < objectList.size(); i++) {
            Object object = objectList.get(i);
            if (object instanceof MapRay) {
                final MapRay newRay = (MapRay) object;
                // A new ray animates only when animation is wanted, the server flags it as new,
                // and its pair has not been animated yet.
                if (animated && newRay.is_new &&
                        !getAnimatedCreation(newRay.ray_id, newRay.reflection_id)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again when the delay ends because add or an earlier update
                            // may have animated the same pair meanwhile; then the marker is simply
                            // placed.
                            if (getAnimatedCreation(newRay.ray_id, newRay.reflection_id)) {
                                mList.add(new RayMarker(newRay, map, markerZIndex));
                            } else {
                                showCreateAnimation(map, layout, newRay);
                            }
                        }
                    }, i * interval);
                } else {
                    // Markers placed without animation use z-index 0, below the z-index 2 given to
                    // animated ones.
                    mList.add(new RayMarker(newRay, map, markerZIndex));
                }
            } else if (object instanceof RayMarker) {
                final RayMarker ray = (RayMarker) object;
                // Removal is animated only for rays flagged is_deleted whose deletion has not been
                // animated; the check is repeated when the delay ends.
                if (animated && ray.is_deleted
                        && !getAnimatedDeletion(ray.ray.ray_id, ray.ray.reflection_id)) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getAnimatedDeletion(ray.ray.ray_id, ray.ray.reflection_id)) {
                                ray.marker.remove();
                                mList.remove(ray);
                            } else {
                                showDeleteAnimation(map, layout, ray);
                            }
                        }
                    }, i * interval);
                } else {
                    // Immediate removal takes the marker off the map and out of mList together.
                    ray.marker.remove();
                    mList.remove(ray);
                }
            }
        }
    }

    /**
     * The four helpers below build the same key from both ids after passing each through
     * Utils.checkNull.
     */
    private boolean getAnimatedCreation(String ray_id, String reflection_id) {
        return mCacheAnimatedCreations.get(
                Utils.checkNull(ray_id) + "-" + Utils.checkNull(reflection_id)) != null;
    }

    private void setAnimatedCreation(String ray_id, String reflection_id) {
        mCacheAnimatedCreations.put(
                Utils.checkNull(ray_id) + "-" + Utils.checkNull(reflection_id), true);
    }

    private boolean getAnimatedDeletion(String ray_id, String reflection_id) {
        return mCacheAnimatedDeletions.get(
                Utils.checkNull(ray_id) + "-" + Utils.checkNull(reflection_id)) != null;
    }

    private void setAnimatedDeletion(String ray_id, String reflection_id) {
        mCacheAnimatedDeletions.put(
                Utils.checkNull(ray_id) + "-" + Utils.checkNull(reflection_id), true);
    }

    /**
     * Lets the create and delete paths react to the overlay animation's start and end without
     * handling Animation objects themselves.
     */
    private interface AnimationListener {
        void onAnimationStart();
        void onAnimationEnd(ImageView marker);
    }

    /**
     * Marks the pair as animated before anything runs, so pending update steps for it skip the
     * animation. With no origin location the marker just scales up; otherwise a ray is drawn from
     * the origin first.
     */
    private void showCreateAnimation(
            final GoogleMap map, final ViewGroup layout, final MapRay ray) {
        setAnimatedCreation(ray.ray_id, ray.reflection_id);
        LatLng fromLatLng = ray.getFromLatLng();
        if (Utils.isNullLocation(fromLatLng)) {
            createAnimatedMarker(
                    map, layout, ray,
                    true,
                    new AnimationListener() {
                        @Override
                        public void onAnimationStart() {}

                        @Override
                        public void onAnimationEnd(final ImageView marker) {
                            // The overlay is gone from the layout if cancelAnimation ran, and then
                            // no map marker is added. Otherwise the real marker appears under the
                            // overlay and the overlay is removed 300 ms later.
                            if (layout.indexOfChild(marker) != -1) {
                                mList.add(new RayMarker(ray, map, 2));
                                layout.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        layout.removeView(marker);
                                        marker.setImageBitmap(null);
                                    }
                                }, 300);
                            }
                        }
                    });
        } else {
            createAnimatedRay(map, layout, fromLatLng, ray);
        }
    }

    /**
     * The real marker is removed as soon as the scale-down starts, leaving the overlay ImageView
     * to shrink in its place; the overlay is detached on the next layout message after the
     * animation ends.
     */
    private void showDeleteAnimation(
            final GoogleMap map, final ViewGroup layout, final RayMarker rayMarker) {
        setAnimatedDeletion(rayMarker.ray.ray_id, rayMarker.ray.reflection_id);
        createAnimatedMarker(
                map, layout, rayMarker.ray,
                false,
                new AnimationListener() {
                    @Override
                    public void onAnimationStart() {
                        rayMarker.marker.remove();
                        mList.remove(rayMarker);
                    }

                    @Override
                    public void onAnimationEnd(final ImageView marker) {
                        layout.post(new Runnable() {
                            @Override
                            public void run() {
                                layout.removeView(marker);
                                marker.setImageBitmap(null);
                            }
                        });
                    }
                });
    }

    /**
     * Drops every pending delayed step of mHandler, then on the layout's queue removes overlay
     * markers and ray views. Children are visited from the end so removals do not shift the ones
     * still to visit. Rays whose steps were dropped were never marked as animated, so a later
     * update queues them again.
     */
    public void cancelAnimation(final ViewGroup layout) {
        mHandler.removeCallbacksAndMessages(null);
        layout.post(new Runnable() {
            @Override
            public void run() {
                for (int i = layout.getChildCount() - 1; i >= 0; i--) {
                    View child = layout.getChildAt(i);
                    if (child instanceof ImageView) {
                        Object tag = child.getTag();
                        if (tag instanceof String && TAG_MARKER.equals(tag)) {
                            child.clearAnimation();
                            layout.removeView(child);
                            ((ImageView)child).setImageBitmap(null);
                        }
                    } else if (child instanceof SentRayView) {
                        layout.removeView(child);
                    }
                }
            }
        });
    }

    /**
     * Projects origin and target to screen pixels and clips the segment to the layout bounds grown
     * by sent_ray_outside_margin on every side, so an off-screen origin starts just outside the
     * visible area. The full-size SentRayView draws the ray; when its last part begins the marker
     * scales up at the target, and the view is removed after its own animation ends.
     */
    private void createAnimatedRay(final GoogleMap map, final ViewGroup layout,
                                   final LatLng fromPoint, final MapRay ray) {
        android.graphics.Point p1 = map.getProjection().toScreenLocation(fromPoint);
        android.graphics.Point p2 = map.getProjection().toScreenLocation(ray.getLatLng());

        int marginOutside = App.getAppContext().getResources()
                .getDimensionPixelSize(R.dimen.sent_ray_outside_margin);
        Rect rect = new Rect(0, 0, layout.getWidth(), layout.getHeight());
        rect.inset(-marginOutside, -marginOutside);
        android.graphics.Point[] clipLine = Utils.clipLine(p1, p2, rect);
        final SentRayView view = new SentRayView(layout.getContext());
        view.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        layout.addView(view);
        view.start(clipLine[0].x, clipLine[0].y, clipLine[1].x, clipLine[1].y, new SentRayView.AnimationListener() {
            @Override
            public void onAnimationLastPart() {
                createAnimatedMarker(
                        map, layout, ray,
                        true,
                        new AnimationListener() {
                            @Override
                            public void onAnimationStart() {}

                            @Override
                            public void onAnimationEnd(final ImageView marker) {
                                if (layout.indexOfChild(marker) != -1) {
                                    mList.add(new RayMarker(ray, map, 2));
                                    layout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            layout.removeView(marker);
                                            marker.setImageBitmap(null);
                                        }
                                    }, 300);
                                }
                            }
                        });
            }

            @Override
            public void onAnimationEnd() {
                layout.post(new Runnable() {
                    @Override
                    public void run() {
                        layout.removeView(view);
                    }
                });
            }
        }
        );
    }

    /**
     * Places a marker-sized ImageView so its bottom center sits on the ray's screen point: with
     * markerSize 48 and point (300, 500) the top-left margin is (276, 452). The animation takes
     * its duration from settings and forwards start and end to the listener when one is given.
     */
    private void createAnimatedMarker(final GoogleMap map, final ViewGroup layout,
                                      final MapRay ray,
                                      boolean scaleUp,
                                      final AnimationListener listener) {
        Context context = App.getAppContext();
        int markerSize = context.getResources().getDimensionPixelSize(R.dimen.marker_size);
        android.graphics.Point point = map.getProjection().toScreenLocation(ray.getLatLng());
        point.offset(-markerSize / 2, -markerSize);
        final ImageView marker = new ImageView(layout.getContext());
        marker.setTag(TAG_MARKER);
        marker.setImageBitmap(getBitmap(ray));
        ViewGroup.MarginLayoutParams markerParams = new FrameLayout.LayoutParams(
                markerSize, markerSize);
        markerParams.setMargins(point.x, point.y, 0, 0);
        marker.setLayoutParams(markerParams);
        layout.addView(marker);
        Animation animation = AnimationUtils.loadAnimation(context,
                scaleUp ? R.anim.scale_up_marker : R.anim.scale_down_marker);
        animation.setDuration(Settings.getInt("MainScreen.markerAnimationDuration"));
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart();
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (listener != null) {
                    listener.onAnimationEnd(marker);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        marker.startAnimation(animation);
    }

    /**
     * Maps a Google Maps marker id back to its ray; returns null when no marker in mList has that
     * id.
     */
    public MapRay findByMarkerId(String markerId) {
        for (RayMarker marker: mList) {
            if (TextUtils.equals(marker.marker.getId(), markerId)) {
                return marker.ray;
            }
        }
        return null;
    }
}
