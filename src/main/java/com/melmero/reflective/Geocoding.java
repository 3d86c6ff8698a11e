/*
 * Resolves coordinates and place ids to City objects through App.getREST(), with one static LRU
 * cache per lookup kind. Each lookup checks its cache first and stores only results that pass the
 * City validity check, so failures are requested again on the next call. Synchronous variants
 * return the result directly. Asynchronous ones call the listener synchronously on a cache hit,
 * and not at all when the request fails or the city is invalid.
 */
package com.melmero.reflective;

import android.content.Context;
import android.os.AsyncTask;
import android.util.LruCache;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class Geocoding {

    /**
     * Both caches hold up to 1000 entries and are shared by the whole process.
     */
    private static LruCache<String, City> mCacheLocation = new LruCache<>(1000);
    private static LruCache<String, City> mCachePlace = new LruCache<>(1000);

    public interface OnResultListener {
        void onFinish(City city);
    }

    public static City getLocation(LatLng latLng) {
        // Coordinates are keyed by their formatted text, so points that format the same share one
        // entry.
        String key = makeKey(latLng);
        City city = mCacheLocation.get(key);
        if (city != null)//! DUPLICATE CODE
            return city;

        city = App.getREST().geocoding(latLng);
        if (city != null && city.isValidLocation()) {
            mCacheLocation.put(key, city);
            return city;
        }

        // A failed or invalid lookup returns a new empty City instead of null.
        return new City();
    }

    public static AsyncTask getLocation(Context context, final LatLng latLng, final OnResultListener listener) {
        final String key = makeKey(latLng);
        City city = mCacheLocation.get(key);
        if (city != null) {//! DUPLICATE CODE
            if (listener != null)
                listener.onFinish(city);
            // Null means the result was delivered from the cache and no request was started.
            return null;
        }

        return App.getREST().geocoding(context, latLng, new RESTClient.OnGeocodingListener() {
            @Override
            public void onFinish(RESTObject object, City city) {
                if (object.getResult() == RESTClient.RESTResult.SUCCESS) {
                    // Invalid cities are neither cached nor reported, so the listener is never
                    // called.
                    if (city.isValidLocation()) {
                        mCacheLocation.put(key, city);
                        if (listener != null)
                            listener.onFinish(city);
                    }
                }
            }
        });
    }

    public static ArrayList<City> getPlaces(ArrayList<String> placeIds) {
        ArrayList<String> requestPlaceIds = new ArrayList<>();
        // Only ids missing from the cache are requested, in one batch call.
        for (String id : placeIds) {
            City city = mCachePlace.get(id);
            if (city == null)
                requestPlaceIds.add(id);
        }

        if (requestPlaceIds.size() != 0) {
            City[] cities = App.getREST().geocoding(requestPlaceIds);
            if (cities != null) {
                for (City city : cities)
                    if (city.isValid())
                        mCachePlace.put(city.place_id, city);
            }
        }

        ArrayList<City> list = new ArrayList<>();
        // Output follows the order of placeIds and skips ids still missing, so it can be shorter
        // than the input; a duplicate id appears once per occurrence.
        for (String id : placeIds) {
            City city = mCachePlace.get(id);
            if (city != null)
                list.add(city);
        }
        return list;
    }

    public static void getPlace(Context context, final String placeId, final OnResultListener listener) {
        City city = mCachePlace.get(placeId);
        if (city != null) {
            if (listener != null)
                listener.onFinish(city);
            return;
        }

        App.getREST().geocoding(context, placeId, new RESTClient.OnGeocodingListener() {
            @Override
            public void onFinish(RESTObject object, City city) {
                if (object.getResult() == RESTClient.RESTResult.SUCCESS) {
                    if (city.isValid()) {
                        // Unlike the batch path, the single lookup caches under the requested id.
                        mCachePlace.put(placeId, city);
                        if (listener != null)
                            listener.onFinish(city);
                    }
                }
            }
        });
    }

    private static String makeKey(LatLng latLng) {
        return Utils.formatCoordinate(latLng.latitude) + "," + Utils.formatCoordinate(latLng.longitude);
    }
}
