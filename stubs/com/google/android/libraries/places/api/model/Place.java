// Stand-in for the Places SDK's Place (Google's place server is not here): one place of the local list in Places.loadPlaceList(), with its locality, country and whether it is a city, which the local server's geocoding reads too.
package com.google.android.libraries.places.api.model;

import android.net.Uri;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.Collections;
import java.util.List;

public final class Place {
    public enum Field {
        ID, NAME, ADDRESS, PHONE_NUMBER, WEBSITE_URI, LAT_LNG, VIEWPORT
    }

    private final String mId;
    private final String mName;
    private final String mAddress;
    private final boolean mCity;
    private final String mLocality;
    private final String mCountryCode;
    private final String mCountryName;
    private final LatLng mLatLng;
    private final LatLngBounds mViewport;
    private final String mPhoneNumber;
    private final String mWebsite;

    public Place(String id, String name, String address, boolean city, String locality, String countryCode, String countryName,
                 LatLng latLng, LatLngBounds viewport, String phoneNumber, String website) {
        mId = id;
        mName = name;
        mAddress = address;
        mCity = city;
        mLocality = locality;
        mCountryCode = countryCode;
        mCountryName = countryName;
        mLatLng = latLng;
        mViewport = viewport;
        mPhoneNumber = phoneNumber;
        mWebsite = website;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getAddress() {
        return mAddress;
    }

    public boolean isCity() {
        return mCity;
    }

    public String getLocality() {
        return mLocality;
    }

    public String getCountryCode() {
        return mCountryCode;
    }

    public String getCountryName() {
        return mCountryName;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public LatLngBounds getViewport() {
        return mViewport;
    }

    public String getPhoneNumber() {
        return TextUtils.isEmpty(mPhoneNumber) ? null : mPhoneNumber;
    }

    public Uri getWebsiteUri() {
        return TextUtils.isEmpty(mWebsite) ? null : Uri.parse(mWebsite);
    }

    // The list is the app's own, so nothing needs to be attributed.
    public List<String> getAttributions() {
        return Collections.emptyList();
    }

    @Override
    public String toString() {
        return "Place{" + mId + ", " + mName + ", " + mAddress + "}";
    }
}
