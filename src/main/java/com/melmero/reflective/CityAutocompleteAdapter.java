/*
 * Provides city suggestions to an autocomplete field from Places autocomplete predictions. The
 * filter asks for predictions matching the typed text, restricted to mCountryCode when one is set,
 * waits for them and resolves the returned place ids to City objects through Geocoding.
 * publishResults puts that list into mResultList, which getCount, getItem and getView read. Each
 * row shows the flag for the city's country code with the City.toString text, and picking a row
 * puts the same text into the field.
 */
package com.melmero.reflective;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CityAutocompleteAdapter extends ArrayAdapter<City> implements Filterable {
    /**
     * Count and items are served from this list rather than from ArrayAdapter's internal storage,
     * and publishResults replaces it as a whole.
     */
    private ArrayList<City> mResultList = new ArrayList<>();
    private PlacesClient mPlacesClient;
    private String mCountryCode;
    private final String TAG = getClass().getSimpleName();

    public CityAutocompleteAdapter(Context context, PlacesClient client) {
        super(context, R.layout.city_country_list_item, R.id.text1);
        mPlacesClient = client;
    }

    public void setCountry(String countryCode) {
        // An empty code is turned into null so the request is never built with an empty country
        // string.
        mCountryCode = TextUtils.isEmpty(countryCode) ? null : countryCode;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public City getItem(int position) {
        return mResultList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass creates or reuses the row from the layout given to the constructor; the
        // flag and text are then set explicitly from the City.
        View row = super.getView(position, convertView, parent);

        City city = getItem(position);

        ImageView image = (ImageView) row.findViewById(R.id.image);
        TextView text = (TextView) row.findViewById(R.id.text1);

        Utils.setImage(image, Utils.getFlagResId(city.country_code));
        text.setText(city.toString());

        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<City> results = new ArrayList<>();
                // A null constraint gives an empty list without sending any request.
                if (constraint != null) {
                    results = getAutocomplete(constraint);
                }
                filterResults.values = results;
                // getAutocomplete returns null on a timeout or failure, which is counted as zero
                // results.
                if (results != null) {
                    filterResults.count = results.size();
                } else {
                    filterResults.count = 0;
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // When there are no results, the previous mResultList is kept and only an
                // invalidation is signalled, so getCount still reports the old size.
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<City>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // Picking a suggestion fills the field with the same toString text that the row
                // shows.
                if (resultValue instanceof City) {
                    return ((City) resultValue).toString();
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    private ArrayList<City> getAutocomplete(CharSequence constraint) {
        // Every query gets a new session token.
        AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder()
                .setSessionToken(token)
                .setQuery(constraint.toString())
                .setTypeFilter(TypeFilter.CITIES)
                .setCountry(mCountryCode)
                .build();

        Task<FindAutocompletePredictionsResponse> task = mPlacesClient.findAutocompletePredictions(request);

        // This method should have been called off the main UI thread. Block and wait for at most 60s
        // for a result from the API.
        try {
            // A timeout or interruption is only logged; the task is then not successful and the
            // method falls through to returning null.
            Tasks.await(task, 60, TimeUnit.SECONDS);

        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }

        try {
            if (task.isSuccessful()) {
                FindAutocompletePredictionsResponse response = task.getResult();
                if (response != null) {
                    ArrayList<String> places = new ArrayList<>();
                    // Only the place ids are kept from the predictions, and Geocoding supplies the
                    // City fields from those ids.
                    for (AutocompletePrediction prediction : response.getAutocompletePredictions())
                        places.add(prediction.getPlaceId());

                    ArrayList<City> result = Geocoding.getPlaces(places);

                    return result;
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, ex.toString(), ex);
        }

        // Null covers an unfinished or failed task, an empty response and any exception raised
        // while resolving the places.
        return null;
    }
}
