// Stand-in for the Places SDK's FindAutocompletePredictionsRequest (Google's place server is not here).
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;

public final class FindAutocompletePredictionsRequest {
    private final String mQuery;
    private final AutocompleteSessionToken mSessionToken;
    private final RectangularBounds mLocationBias;
    private final RectangularBounds mLocationRestriction;
    private final TypeFilter mTypeFilter;
    private final String mCountry;

    private FindAutocompletePredictionsRequest(Builder builder) {
        mQuery = builder.mQuery;
        mSessionToken = builder.mSessionToken;
        mLocationBias = builder.mLocationBias;
        mLocationRestriction = builder.mLocationRestriction;
        mTypeFilter = builder.mTypeFilter;
        mCountry = builder.mCountry;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return mQuery;
    }

    public RectangularBounds getLocationBias() {
        return mLocationBias;
    }

    public RectangularBounds getLocationRestriction() {
        return mLocationRestriction;
    }

    public TypeFilter getTypeFilter() {
        return mTypeFilter;
    }

    public String getCountry() {
        return mCountry;
    }

    public static final class Builder {
        private String mQuery;
        private AutocompleteSessionToken mSessionToken;
        private RectangularBounds mLocationBias;
        private RectangularBounds mLocationRestriction;
        private TypeFilter mTypeFilter;
        private String mCountry;

        private Builder() {
        }

        public Builder setQuery(String query) {
            mQuery = query;
            return this;
        }

        public Builder setSessionToken(AutocompleteSessionToken sessionToken) {
            mSessionToken = sessionToken;
            return this;
        }

        public Builder setLocationBias(RectangularBounds locationBias) {
            mLocationBias = locationBias;
            return this;
        }

        public Builder setLocationRestriction(RectangularBounds locationRestriction) {
            mLocationRestriction = locationRestriction;
            return this;
        }

        public Builder setTypeFilter(TypeFilter typeFilter) {
            mTypeFilter = typeFilter;
            return this;
        }

        public Builder setCountry(String country) {
            mCountry = country;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
