/*
 * Builds one status line, either online or last seen, optionally followed by the user's city, and
 * hands it to a listener. Presence values arrive through setOnlineStatus. The location arrives
 * separately from the request and geocoding started by refreshLocation. Each arrival rebuilds and
 * re-sends the whole text from whatever is known so far. The context is held weakly, so requests
 * are skipped once it is gone.
 */
package com.melmero.reflective;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;

public class OnlineStatusLocation {
    public interface CompletionListener {
        void onFinish(String statusString);
    }

    private WeakReference<Context> mContextReference;
    private CompletionListener mListener;
    private OnlineStatus mOnlineStatus;
    private String mCityCountry;

    public OnlineStatusLocation(Context context, CompletionListener listener) {
        mContextReference = new WeakReference<>(context);
        mListener = listener;
    }

    /**
     * Copies only the status and the last-seen time into a private object, so the caller's
     * instance is not bound or changed here.
     */
    public void setOnlineStatus(OnlineStatus status) {
        if (mOnlineStatus == null) {
            mOnlineStatus = new OnlineStatus();
        }
        mOnlineStatus.online_status = status.online_status;
        mOnlineStatus.last_seen_at = status.last_seen_at;
        callListener();
    }

    public void refreshLocation(int userId) {
        Context context = mContextReference.get();
        if (context == null) {
            return;
        }
        App.getREST().userLocation(context, userId, new RESTClient.OnUserLocationListener() {
            @Override
            public void onFinish(RESTObject restObject, LatLng latLng, int id) {
                // A failed request or a missing position leaves the location text unchanged and
                // sends no update.
                if (restObject.getResult() == RESTClient.RESTResult.SUCCESS && latLng != null) {
                    Context context = mContextReference.get();
                    if (context == null) {
                        return;
                    }
                    Geocoding.getLocation(context, latLng, new Geocoding.OnResultListener() {
                        @Override
                        public void onFinish(City city) {
                            mCityCountry = city.toString();
                            callListener();
                        }
                    });
                }
            }
        });
    }

    /**
     * The listener can receive null, either before any status arrives or when offline with
     * last_seen_at of 0; the city part is appended only to a non-null text.
     */
    private void callListener() {
        String text = null;
        if (mOnlineStatus != null) {
            if (mOnlineStatus.online_status == OnlineStatus.ONLINE) {
                text = App.getAppContext().getString(R.string.text_online);
            } else if (mOnlineStatus.last_seen_at != 0) {
                text = App.getAppContext().getString(R.string.text_last_seen, Utils.toLowerCaseFirst(Utils.dateTimeToStringEx(mOnlineStatus.last_seen_at)));
            }
            if (text != null && !TextUtils.isEmpty(mCityCountry)) {
                text = text + " " + App.getAppContext().getString(R.string.text_in_location, mCityCountry);
            }
        }
        if (mListener != null) {
            mListener.onFinish(text);
        }
    }
}
