/*
 * Suggests places for an autocomplete field by merging results from the app's own REST search with
 * Google Places predictions. The Filter calls getAutocomplete on its worker thread, which queries
 * both sources, blocks on the Places task and returns one list with the app's hits first.
 * publishResults then swaps that list into mResultList on the UI thread. getCount and getItem read
 * mResultList rather than the ArrayAdapter's own list, and getView picks an icon and text per item
 * type.
 */
package com.melmero.reflective;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class PlaceAutocompleteAdapter extends ArrayAdapter<Object> implements Filterable {
	private static final StyleSpan STYLE_BOLD = new StyleSpan(Typeface.BOLD);
	/**
	 * Mixed list of RaySearch and AutocompletePrediction items; replaced as a whole by
	 * publishResults.
	 */
	private ArrayList<Object> mResultList = new ArrayList<Object>();
	private PlacesClient mPlacesClient;
	/**
	 * Area used to bias or restrict Google predictions; null sends no location hint.
	 */
	private LatLngBounds mBounds;
	private final String TAG = getClass().getSimpleName();

	public PlaceAutocompleteAdapter(Context context, PlacesClient placesClient, LatLngBounds bounds) {
		super(context, R.layout.image_text_list_item, R.id.text1);
		mPlacesClient = placesClient;
		mBounds = bounds;
	}

	/**
	 * Takes effect from the next filtering pass.
	 */
	public void setBounds(LatLngBounds bounds) {
		mBounds = bounds;
	}

	@Override
	public int getCount() {
		return mResultList.size();
	}

	@Nullable
	@Override
	public Object getItem(int position) {
		return mResultList.get(position);
	}

	@NonNull
	@Override
	public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
		// The superclass inflates the row and fills text1 from the item, which is then overwritten
		// below.
		View view = super.getView(position, convertView, parent);
		Object o = getItem(position);
		ImageView image = view.findViewById(R.id.image);
		TextView primaryText = view.findViewById(R.id.text1);
		TextView secondaryText = view.findViewById(R.id.text2);
		if (o instanceof RaySearch) {
			RaySearch predictionReflective = (RaySearch) o;
			int resId;
			// An item with a reflection id always shows the image icon, whatever its type; unknown
			// types get resource 0, which leaves the image empty.
			if (!TextUtils.isEmpty(predictionReflective.reflection_id)) {
				resId = R.drawable.ic_image;
			} else {
				switch (predictionReflective.type) {
					case 0:
						resId = R.drawable.ic_flare;
						break;
					case 1:
						resId = R.drawable.ic_spotlight;
						break;
					case 2:
						resId = Utils.getPlaceResId(predictionReflective.business_type_id);
						break;
					default:
						resId = 0;
						break;
				}
			}
			image.setImageResource(resId);
			primaryText.setText(predictionReflective.getPrimaryText(STYLE_BOLD));
			secondaryText.setText(predictionReflective.getSecondaryText(STYLE_BOLD));
		} else if (o instanceof AutocompletePrediction) {
			AutocompletePrediction predictionGoogle =  (AutocompletePrediction) o;
			image.setImageResource(R.drawable.ic_google);
			primaryText.setText(predictionGoogle.getPrimaryText(STYLE_BOLD));
			secondaryText.setText(predictionGoogle.getSecondaryText(STYLE_BOLD));
		}
		return view;
	}

	@NonNull
	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				ArrayList<Object> list = new ArrayList<Object>();

				// Skip the autocomplete query if no constraints are given.
				if (constraint != null) {
					// Query the autocomplete API for the (constraint) search string.
					list = getAutocomplete(constraint);
				}

				// getAutocomplete returns null when neither source finds anything, which is
				// counted as zero results.
				results.values = list;
				if (list != null) {
					results.count = list.size();
				} else {
					results.count = 0;
				}

				return results;
			}

			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				// On zero results mResultList keeps its previous contents and only the
				// invalidation is signalled.
				if (results != null && results.count > 0) {
					// The API returned at least one result, update the data.
					mResultList = (ArrayList<Object>) results.values;
					notifyDataSetChanged();
				} else {
					// The API did not return any results, invalidate the data set.
					notifyDataSetInvalidated();
				}
			}

			@Override
			public CharSequence convertResultToString(Object result) {
				// Override this method to display a readable result in the AutocompleteTextView.
				if (result instanceof RaySearch) {
					// Text put into the field when a suggestion is chosen.
					return ((RaySearch) result).description;
				}
				if (result instanceof AutocompletePrediction) {
					return ((AutocompletePrediction) result).getFullText(null);
				}
				return super.convertResultToString(result);
			}
		};
	}

	/**
	 * Submits an autocomplete query to the Reflective search and the Google Places API.
	 * This method should be called on a background thread.
	 */
	private ArrayList<Object> getAutocomplete(CharSequence constraint) {
		ArrayList<Object> resultList = new ArrayList<Object>();

		String searchQuery = constraint.toString();

		// Query Reflective search
		RaySearch[] searchPredictions = null;
		// Both sources use the same query; the app search runs only if the query meets
		// Search.minSearchLength and the device is online.
		if (searchQuery != null && searchQuery.length() >= Settings.getInt("Search.minSearchLength") && Utils.isConnected()) {
			searchPredictions = App.getREST().raySearch(searchQuery);
		}

		// Query Google Places SDK
		AutocompleteSessionToken token = AutocompleteSessionToken.newInstance();
		FindAutocompletePredictionsRequest.Builder builder = FindAutocompletePredictionsRequest.builder()
				.setSessionToken(token)
				.setQuery(constraint.toString());
		if (mBounds != null) {
			// Strict mode restricts results to the bounds widened by Utils.expandBounds with
			// factor 2.0; otherwise the bounds only bias the ranking.
			if (Settings.getBoolean("Search.strictLocationPredictions")) {
				builder.setLocationRestriction(RectangularBounds.newInstance(Utils.expandBounds(mBounds, 2.0)));
			} else {
				builder.setLocationBias(RectangularBounds.newInstance(mBounds));
			}
		}
		Task<FindAutocompletePredictionsResponse> predictions = mPlacesClient.findAutocompletePredictions(builder.build());
		// Wait for the predictions to be ready
		try {
			// Blocks up to 60 seconds; Tasks.await may not be called on the main thread, which the
			// Filter's worker thread satisfies. A timeout or failure is only logged and then shows
			// up as an unsuccessful task below.
			Tasks.await(predictions, 60, TimeUnit.SECONDS);
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}
		List<AutocompletePrediction> autocompletePredictions = null;
		try {
			if (predictions.isSuccessful()) {
				FindAutocompletePredictionsResponse result = predictions.getResult();
				if (result != null) {
					autocompletePredictions = result.getAutocompletePredictions();
					if (autocompletePredictions.size() > 0) {
						// Copied into a new list; an empty response is turned into null so it is
						// skipped in the merge.
						autocompletePredictions = new ArrayList<AutocompletePrediction>(autocompletePredictions);
					} else {
						autocompletePredictions = null;
					}
				}
			}
		} catch (Exception e) {
			Log.e(TAG, e.toString(), e);
		}

		// Merge both result lists in one
		if (searchPredictions != null) {
			// Each source is capped separately: with 5 app hits and a cap of 3, plus 4 Google hits
			// and a cap of 2, the result holds 3 app hits followed by 2 Google ones.
			int count = Math.min(searchPredictions.length, Settings.getInt("Search.maxSearchPredictionsReflective"));
			for (int i = 0; i < count; i++) {
				RaySearch prediction = searchPredictions[i];
				// Each kept hit is given the query before it is shown.
				prediction.init(searchQuery);
				resultList.add(prediction);
			}
		}
		if (autocompletePredictions != null) {
			int count = Math.min(autocompletePredictions.size(), Settings.getInt("Search.maxSearchPredictionsGoogle"));
			for (int i = 0; i < count; i++) {
				resultList.add(autocompletePredictions.get(i));
			}
		}

		// Null rather than an empty list when nothing was found.
		return resultList.size() == 0 ? null : resultList;
	}
}
