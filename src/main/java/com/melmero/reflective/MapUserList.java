/*
 * Keeps one Google Maps marker per user-and-device pair and moves those markers smoothly as
 * position updates arrive. update() records the shared current time, removes markers for users
 * absent from the new list when they are on screen or far from the camera, then creates new
 * markers or refreshes existing ones. Each inner UserMarker owns its Marker and up to two
 * ValueAnimators: one catches up to a newly computed position, the other keeps moving along speed
 * and bearing until the next update. Icons come from two LRU caches keyed by colour, activity,
 * avatar and staleness, with a generic marker shown while an avatar loads.
 */
package com.melmero.reflective;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

public class MapUserList {
    /////////////////////
    // private classes

    private class UserMarker {

        MapUser       user;
        Marker        marker;
        /**
         * mMovementAnimator drives both the plain move between refreshes and the speed-and-bearing
         * extrapolation; mNewPositionAnimator is only used for the catch-up step when speed and
         * bearing are enabled.
         */
        private ValueAnimator mMovementAnimator;
        private ValueAnimator mNewPositionAnimator;

        /**
         * Reads mCurrentTime through extrapolateCurrentPosition, so update() must set the time
         * before constructing markers.
         */
        UserMarker(MapUser u, GoogleMap map) {
            user = u;
            marker = map.addMarker(new MarkerOptions()
                    .position(u.getLatLng())
                    .icon(getIcon())
                    .zIndex(1.0f)
            );
            startExtrapolateMovement(extrapolateCurrentPosition());
        }

        public void refreshIcon() {
            marker.setIcon(getIcon());
        }

        /**
         * Animates from the marker's displayed position, not the last reported one, so an
         * interrupted animation continues from where the marker actually is; nothing happens when
         * the target equals the shown position.
         */
        public void refreshPosition() {
            final LatLng prevLatLng = marker.getPosition();
            final LatLng currentLatLng = extrapolateCurrentPosition();

            if (currentLatLng.equals(prevLatLng))
                return;

            cancelAnimation();

            if (Settings.getBoolean("MainScreen.useSpeedAndBearingForUserAnimation")) {
                mNewPositionAnimator = ValueAnimator.ofFloat(0, 1);
                mNewPositionAnimator.setInterpolator(new LinearInterpolator());
                // The setting is passed to setDuration as is, so it is read as milliseconds,
                // unlike the refresh interval below, which is in seconds.
                mNewPositionAnimator.setDuration(Settings.getInt("MainScreen.userPositionAnimationDuration"));
                mNewPositionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float t = (Float) animation.getAnimatedValue();
                        interpolatePosition(prevLatLng, currentLatLng, t);
                    }
                });
                mNewPositionAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mNewPositionAnimator = null;
                        // continue
                        startExtrapolateMovement(currentLatLng);
                    }
                });
                mNewPositionAnimator.start();
            } else {
                mMovementAnimator = ValueAnimator.ofFloat(0, 1);
                mMovementAnimator.setInterpolator(new LinearInterpolator());
                // Stretches the move over a whole refresh interval, e.g. 5 seconds gives 5000 ms,
                // so the marker arrives about when the next update is due.
                mMovementAnimator.setDuration(Settings.getInt("MainScreen.refreshInterval") * 1000);
                mMovementAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float t = (Float) animation.getAnimatedValue();
                        interpolatePosition(prevLatLng, currentLatLng, t);
                    }
                });
                mMovementAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mMovementAnimator = null;
                    }
                });
                mMovementAnimator.start();
            }
        }

        /**
         * Order matters: ValueAnimator.cancel() also fires onAnimationEnd, and the catch-up end
         * listener starts a new movement animator, so the catch-up animator is cancelled first and
         * the movement animator checked afterwards.
         */
        private void cancelAnimation() {
            if (mNewPositionAnimator != null) {
                mNewPositionAnimator.cancel();
                mNewPositionAnimator = null;
            }

            if (mMovementAnimator != null) {
                mMovementAnimator.cancel();
                mMovementAnimator = null;
            }
        }

        /**
         * Returns the reported position unless speed-and-bearing mode is on, speed and bearing are
         * both non-zero and the current time is known; an exact 0 for either counts as no motion
         * data.
         */
        private LatLng extrapolateCurrentPosition() {
             if (!Settings.getBoolean("MainScreen.useSpeedAndBearingForUserAnimation") ||
                user.speed == 0f || user.bearing == 0f ||
                mCurrentTime == 0) {
                return user.getLatLng();
            }

            // A zero or negative travel time means the report is not older than the current time,
            // so there is nothing to extrapolate.
            int travelTime = mCurrentTime - user.updated_at;

            if (travelTime <= 0)
                return user.getLatLng();

            // The travel time is scaled by speed / 1000, e.g. 30 and 2.0 give 0.06, and passed to
            // Utils.nextLocation with the bearing.
            return Utils.nextLocation(user.getLatLng(), travelTime * user.speed / 1000, user.bearing);
        }

        /**
         * Moves the marker forward for the extrapolation duration in seconds, e.g. 60 seconds at
         * speed 5 targets a point 60 * 5 / 1000 = 0.3 along the bearing, animated linearly over
         * 60000 ms.
         */
        private void startExtrapolateMovement(final LatLng currentPos) {
            if (!Settings.getBoolean("MainScreen.useSpeedAndBearingForUserAnimation") ||
                user.speed == 0f || user.bearing == 0f) {
                return;
            }

            // ok, the user is continuing moving with that speed and bearing
            // until we get a next update. Let's animate this movement.

            int duration = Settings.getInt("MainScreen.userPositionExtrapolationDuration");

            final LatLng fromLatLng = currentPos;
            final LatLng toLatLng = Utils.nextLocation(fromLatLng, duration * user.speed / 1000, user.bearing);

            mMovementAnimator = ValueAnimator.ofFloat(0, 1);
            mMovementAnimator.setInterpolator(new LinearInterpolator());
            mMovementAnimator.setDuration(1000 * duration);
            mMovementAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float t = (Float) animation.getAnimatedValue();
                    interpolatePosition(fromLatLng, toLatLng, t);
                }
            });
            mMovementAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mMovementAnimator = null;
                }
            });
            mMovementAnimator.start();
        }

        /**
         * Latitude is interpolated linearly; longitude takes the short way round, e.g. from 179 to
         * -179 the delta -358 becomes 2, so t = 0.5 gives 180 instead of 0.
         */
        private void interpolatePosition(LatLng l0, LatLng l1, float t) {
            if (marker == null)
                return;

            double lat = (l1.latitude - l0.latitude)*t + l0.latitude;

            double lngDelta = l1.longitude - l0.longitude;
            // Take the shortest path across the 180th meridian.
            if (Math.abs(lngDelta) > 180) {
                lngDelta -= Math.signum(lngDelta) * 360;
            }
            double lng = lngDelta * t + l0.longitude;
            LatLng pos = new LatLng(lat, lng);
            marker.setPosition(pos);
        }

        /**
         * Users without an avatar get no user id or avatar in the key, so all of them with the
         * same colour, activity and staleness share one icon.
         */
        private BitmapDescriptor getIcon() {
            int color = user.getColor();
            int activity_resid = user.getActivityResId();
            boolean is_location_stale = user.is_location_stale;

            String key =
                         Integer.toHexString(color)  + "," +
                Integer.toString(activity_resid)     + "," +
               (TextUtils.isEmpty(user.avatar)? "" : Integer.toString(user.user_id)) + "," +
               (TextUtils.isEmpty(user.avatar)? "" : user.avatar) + "," +
                Utils.boolToStr(is_location_stale);

            // A cached descriptor is reused directly, avoiding another
            // BitmapDescriptorFactory.fromBitmap call.
            BitmapDescriptor descriptor = mCacheDescriptor.get(key);
            if (descriptor != null)
                return descriptor;

            Bitmap bmp = mCacheBitmap.get(key);
            if (bmp == null) {
                // fall back to a generic marker while the avatar is loading
                final String fkey = Integer.toHexString(color)  + "," +
                                   Integer.toString(activity_resid) + "," +
                                   Utils.boolToStr(is_location_stale);
                // The fallback key omits avatar parts, so one generic icon per colour, activity
                // and staleness serves every user still waiting for an avatar.
                descriptor = mCacheDescriptor.get(fkey);
                if (descriptor == null) {
                    bmp = mCacheBitmap.get(fkey);

                    if (bmp == null) {
                        bmp = Utils.createMarker(R.drawable.ic_marker_round, R.drawable.ic_person, null, activity_resid, color, is_location_stale);
                        mCacheBitmap.put(fkey, bmp);
                    }
                    descriptor = BitmapDescriptorFactory.fromBitmap(bmp);
                    mCacheDescriptor.put(fkey, descriptor);
                }

                // The avatar is requested as a square of the marker avatar dimension in pixels.
                final int size = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.marker_avatar_size);
                final int resid = activity_resid;

                // The generic descriptor is returned now; the avatar icon is cached under the full
                // key when it arrives, so later getIcon calls hit the cache.
                AvatarView.load(user.user_id, user.avatar, size, size, new AvatarView.OnBitmapReadyListener() {
                    @Override
                    public void onReady(Bitmap result) {
                        Bitmap bmp = Utils.createMarker(R.drawable.ic_marker_round, 0, result, resid, color, is_location_stale);
                        mCacheBitmap.put(key, bmp);
                        final BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bmp);
                        mCacheDescriptor.put(key, descriptor);

                        // The marker is changed only on the UI thread, because the load callback
                        // is not assumed to arrive on it.
                        Utils.runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                if (marker != null)
                                    marker.setIcon(descriptor);
                            }
                        });
                    }
                });
            } else {
                descriptor = BitmapDescriptorFactory.fromBitmap(bmp);
                mCacheDescriptor.put(key, descriptor);
            }

            return descriptor;
        }
    }

    ///////////////
    // variables

    private ArrayList<UserMarker> mList = new ArrayList<UserMarker>();
    /**
     * Neither cache overrides sizeOf, so each holds at most 100 entries, counting fallback and
     * avatar keys alike.
     */
    private LruCache<String, Bitmap> mCacheBitmap = new LruCache<String, Bitmap>(100);
    private LruCache<String, BitmapDescriptor> mCacheDescriptor = new LruCache<String, BitmapDescriptor>(100);

    /**
     * Shares the time base of MapUser.updated_at; 0 means no update has run yet and disables
     * extrapolation.
     */
    private int mCurrentTime;

    ///////////////
    // methods

    // find by user id and device id
    private UserMarker find(int user_id, String device_id) {
        // TextUtils.equals treats two null device ids as equal, so a user without a device id
        // still matches.
        for (UserMarker u: mList) {
            if (user_id == u.user.user_id &&
                TextUtils.equals(device_id, u.user.device_id))
                return u;
        }
        return null;
    }

    // update a list of user's coordinates
    public void update(MapUser[] users, int currentTime, GoogleMap map) {
        boolean found;

        // Stored before markers are created or refreshed, since both extrapolate against it.
        mCurrentTime = currentTime;

        LatLng cameraTarget = map.getCameraPosition().target;

        LatLngBounds bounds = map.getProjection().getVisibleRegion().latLngBounds;
        // The diagonal of the visible region serves as the scale for deciding which markers are
        // far away.
        double distance = Utils.calculateDistance(bounds.southwest, bounds.northeast);

        // remove users which are not in the list and are either visible or far from the screen
        for (int i=mList.size()-1; i>=0; --i) {
            UserMarker u = mList.get(i);
            found = false;
            for (MapUser mu: users) {
                if (mu.user_id == u.user.user_id &&
                    TextUtils.equals(mu.device_id, u.user.device_id)) {
                    found = true;
                    break;
                }
            }

            // A missing user is dropped when visible or more than twice the diagonal from the
            // camera target; with a diagonal of 10, one 15 away but off screen is kept, one 25
            // away is removed.
            if (!found &&
                (
                 bounds.contains(u.marker.getPosition()) ||
                 Utils.calculateDistance(u.marker.getPosition(), cameraTarget) > 2 * distance)
                ) {
                // Animators are stopped first so they stop moving a marker that is gone.
                u.cancelAnimation();
                u.marker.remove();
                mList.remove(i);
            }
        }

        // refresh or add users as necessary
        for (MapUser mu: users) {
            // Motion data older than the extrapolation duration is discarded, e.g. a 90-second-old
            // report with a 60-second limit gets speed and bearing 0, which also changes the
            // caller's MapUser.
            int timeAgo = mCurrentTime - mu.updated_at;
            if (timeAgo > Settings.getInt("MainScreen.userPositionExtrapolationDuration")) {
                mu.speed = 0f;
                mu.bearing = 0f;
            }
            UserMarker u = find(mu.user_id, mu.device_id);
            if (u == null) {
                mList.add(new UserMarker(mu, map));
            } else {

                // The icon is rebuilt only when one of the compared fields changed, sparing cache
                // lookups on plain moves.
                if (!Utils.equalsStr(u.user.avatar, mu.avatar) ||
                    u.user.is_friend != mu.is_friend ||
                    u.user.is_family != mu.is_family ||
                    u.user.is_close != mu.is_close ||
                    u.user.activity != mu.activity ||
                    u.user.is_location_stale != mu.is_location_stale) {
                    u.user.avatar = mu.avatar;
                    u.user.is_friend = mu.is_friend;
                    u.user.is_family = mu.is_family;
                    u.user.is_close = mu.is_close;
                    u.user.activity = mu.activity;
                    u.user.is_location_stale = mu.is_location_stale;
                    u.refreshIcon();
                }
                // Position and motion are copied on every update before refreshPosition reads them
                // through extrapolateCurrentPosition.
                u.user.lat = mu.lat;
                u.user.lng = mu.lng;
                u.user.speed = mu.speed;
                u.user.bearing = mu.bearing;
                u.user.updated_at = mu.updated_at;
                u.refreshPosition();
            }
        }
    }

    /**
     * Linear scan matching the Marker id; returns null when no marker matches.
     */
    public MapUser findByMarkerId(String markerId) {
        for (UserMarker u: mList) {
            if (TextUtils.equals(u.marker.getId(), markerId))
               return u.user;
        }
        return null;
    }

}
