// Stand-in for the Places SDK's Places (Google's place server is not here): its client answers autocomplete and fetchPlace from a small list of real cities and landmarks, which loadPlaceList() also gives to the local server's geocoding.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class Places {
    // id | city or landmark | name | locality | address | country code | country | lat | lng | viewport half-size in degrees | phone | website
    private static final String[] PLACES = {
        "place-paris|city|Paris|Paris|Paris, France|FR|France|48.8566|2.3522|0.1||",
        "place-london|city|London|London|London, UK|GB|United Kingdom|51.5074|-0.1278|0.2||",
        "place-new-york|city|New York|New York|New York, NY, USA|US|United States|40.7128|-74.0060|0.2||",
        "place-san-francisco|city|San Francisco|San Francisco|San Francisco, CA, USA|US|United States|37.7749|-122.4194|0.1||",
        "place-toronto|city|Toronto|Toronto|Toronto, ON, Canada|CA|Canada|43.6532|-79.3832|0.2||",
        "place-mexico-city|city|Mexico City|Mexico City|Mexico City, CDMX, Mexico|MX|Mexico|19.4326|-99.1332|0.2||",
        "place-sao-paulo|city|S\u00e3o Paulo|S\u00e3o Paulo|S\u00e3o Paulo, State of S\u00e3o Paulo, Brazil|BR|Brazil|-23.5505|-46.6333|0.3||",
        "place-buenos-aires|city|Buenos Aires|Buenos Aires|Buenos Aires, Argentina|AR|Argentina|-34.6037|-58.3816|0.15||",
        "place-rome|city|Rome|Rome|Rome, Metropolitan City of Rome, Italy|IT|Italy|41.9028|12.4964|0.15||",
        "place-berlin|city|Berlin|Berlin|Berlin, Germany|DE|Germany|52.5200|13.4050|0.2||",
        "place-madrid|city|Madrid|Madrid|Madrid, Spain|ES|Spain|40.4168|-3.7038|0.15||",
        "place-cairo|city|Cairo|Cairo|Cairo, Cairo Governorate, Egypt|EG|Egypt|30.0444|31.2357|0.2||",
        "place-cape-town|city|Cape Town|Cape Town|Cape Town, South Africa|ZA|South Africa|-33.9249|18.4241|0.2||",
        "place-mumbai|city|Mumbai|Mumbai|Mumbai, Maharashtra, India|IN|India|19.0760|72.8777|0.2||",
        "place-tokyo|city|Tokyo|Tokyo|Tokyo, Japan|JP|Japan|35.6762|139.6503|0.3||",
        "place-seoul|city|Seoul|Seoul|Seoul, South Korea|KR|South Korea|37.5665|126.9780|0.2||",
        "place-sydney|city|Sydney|Sydney|Sydney NSW, Australia|AU|Australia|-33.8688|151.2093|0.3||",
        "place-eiffel-tower|landmark|Eiffel Tower|Paris|Champ de Mars, 5 Av. Anatole France, 75007 Paris, France|FR|France|48.8584|2.2945|0.003|+33 892 70 12 39|https://www.toureiffel.paris/",
        "place-big-ben|landmark|Big Ben|London|Westminster, London SW1A 0AA, UK|GB|United Kingdom|51.5007|-0.1246|0.002||https://www.parliament.uk/bigben",
        "place-statue-of-liberty|landmark|Statue of Liberty|New York|Liberty Island, New York, NY 10004, USA|US|United States|40.6892|-74.0445|0.003|+1 212-363-3200|https://www.nps.gov/stli/",
        "place-golden-gate-bridge|landmark|Golden Gate Bridge|San Francisco|Golden Gate Bridge, San Francisco, CA, USA|US|United States|37.8199|-122.4783|0.02||https://www.goldengate.org/",
        "place-colosseum|landmark|Colosseum|Rome|Piazza del Colosseo, 1, 00184 Rome, Italy|IT|Italy|41.8902|12.4922|0.003|+39 06 3996 7700|https://colosseo.it/",
        "place-brandenburg-gate|landmark|Brandenburg Gate|Berlin|Pariser Platz, 10117 Berlin, Germany|DE|Germany|52.5163|13.3777|0.002||",
        "place-tokyo-tower|landmark|Tokyo Tower|Tokyo|4 Chome-2-8 Shibakoen, Minato City, Tokyo 105-0011, Japan|JP|Japan|35.6586|139.7454|0.003|+81 3-3433-5111|https://www.tokyotower.co.jp/",
        "place-sydney-opera-house|landmark|Sydney Opera House|Sydney|Bennelong Point, Sydney NSW 2000, Australia|AU|Australia|-33.8568|151.2153|0.003|+61 2 9250 7111|https://www.sydneyoperahouse.com/",
    };

    private static List<Place> sPlaceList;

    private Places() {
    }

    // There is no key to check here.
    public static void initialize(Context context, String apiKey) {
    }

    public static PlacesClient createClient(Context context) {
        return new LocalPlacesClient();
    }

    public static synchronized List<Place> loadPlaceList() {
        if (sPlaceList == null) {
            List<Place> list = new ArrayList<>();
            for (String row : PLACES) {
                String[] f = row.split("\\|", -1);
                double lat = Double.parseDouble(f[7]);
                double lng = Double.parseDouble(f[8]);
                double span = Double.parseDouble(f[9]);
                LatLngBounds viewport = new LatLngBounds(new LatLng(lat - span, lng - span), new LatLng(lat + span, lng + span));
                list.add(new Place(f[0], f[2], f[4], "city".equals(f[1]), f[3], f[5], f[6], new LatLng(lat, lng), viewport, f[10], f[11]));
            }
            sPlaceList = Collections.unmodifiableList(list);
        }
        return sPlaceList;
    }

    private static final class LocalPlacesClient implements PlacesClient {
        private static String lower(String text) {
            return (text == null) ? "" : text.toLowerCase(Locale.ROOT);
        }

        private static boolean contains(RectangularBounds bounds, LatLng latLng) {
            return new LatLngBounds(bounds.getSouthwest(), bounds.getNortheast()).contains(latLng);
        }

        // Places whose name or address holds the query, those inside the location bias first.
        @Override
        public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(FindAutocompletePredictionsRequest request) {
            String query = (request.getQuery() == null) ? "" : request.getQuery().trim();
            List<AutocompletePrediction> biased = new ArrayList<>();
            List<AutocompletePrediction> others = new ArrayList<>();
            for (Place place : loadPlaceList()) {
                if (query.isEmpty()
                        || !(lower(place.getName()).contains(lower(query)) || lower(place.getAddress()).contains(lower(query)))
                        || (request.getTypeFilter() == TypeFilter.CITIES && !place.isCity())
                        || (request.getCountry() != null && !request.getCountry().equalsIgnoreCase(place.getCountryCode()))
                        || (request.getLocationRestriction() != null && !contains(request.getLocationRestriction(), place.getLatLng()))) {
                    continue;
                }
                String secondary = place.getAddress();
                if (secondary.startsWith(place.getName() + ", ")) {
                    secondary = secondary.substring(place.getName().length() + 2);
                }
                AutocompletePrediction prediction = new AutocompletePrediction(place.getId(), place.getName(), secondary, query);
                if (request.getLocationBias() == null || contains(request.getLocationBias(), place.getLatLng())) {
                    biased.add(prediction);
                } else {
                    others.add(prediction);
                }
            }
            biased.addAll(others);
            return Tasks.forResult(FindAutocompletePredictionsResponse.newInstance(biased));
        }

        @Override
        public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
            for (Place place : loadPlaceList()) {
                if (place.getId().equals(request.getPlaceId())) {
                    return Tasks.forResult(FetchPlaceResponse.newInstance(place));
                }
            }
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR, "NOT_FOUND: " + request.getPlaceId())));
        }
    }
}
