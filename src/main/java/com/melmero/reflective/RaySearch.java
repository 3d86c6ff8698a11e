/*
 * Holds one ray search result and prepares its display text. init lowercases the query, records
 * where it matches the description and resolves a location label. getPrimaryText then applies the
 * given style to those match ranges, and getSecondaryText returns the label.
 */
package com.melmero.reflective;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RaySearch {
    public String ray_id;
    public String reflection_id;
    public int type;
    public String description;
    public String location;
    public int to_user_id;
    public double lat;
    public double lng;
    public int business_type_id;

    private class SearchItem {
        public int searchPosition;
        public int searchLength;
    }

    /**
     * Match ranges in the description, each a start index and length; init only adds to this list.
     */
    private ArrayList<SearchItem> mSearchItems = new ArrayList<>();

    public void init(String query) {
        if(!TextUtils.isEmpty(query) && !TextUtils.isEmpty(description)) {
            query = query.toLowerCase();
            // Quoted phrase first, then the whole query, then single words
            if(query.length() >= 2 && query.startsWith("\"") && query.endsWith("\"")) {
                checkWord(query.substring(1, query.length() - 1));
            }
            // Example: for "Sunset Beach", the phrase sunset beach is matched as one unit if the
            // description contains it; otherwise sunset and beach are looked up separately.
            if(mSearchItems.size() == 0) {
                checkWord(query);
            }
            if(mSearchItems.size() == 0) {
                // Words are runs of letters, digits, underscore or #, so tags like #beach stay
                // whole; checkWord then drops one-letter words.
                Pattern pattern = Pattern.compile("[\\w#]+");
                Matcher matcher = pattern.matcher(query);
                while(matcher.find()) {
                    checkWord(matcher.group());
                }
            }
        }

        // The label is set even with no query; a null location gives the friend-ray text instead
        // of a geocoded place.
        location = Utils.isNullLocation(getLatLng()) ? App.getAppContext().getString(R.string.text_ray_to_friend) :
                Geocoding.getLocation(getLatLng()).toString();
    }

    public void checkWord(String word) {
        if(word.length() >= 2) {
            // Only the first occurrence is recorded, and the match ignores case only when the word
            // is already lowercase, as init supplies it.
            int pos = description.toLowerCase().indexOf(word);
            if(pos != -1) {
                SearchItem searchItem = new SearchItem();
                searchItem.searchPosition = pos;
                searchItem.searchLength = word.length();

                mSearchItems.add(searchItem);
            }
        }
    }

    public CharSequence getPrimaryText(StyleSpan styleSpan) {
        Spannable spannable = new SpannableString(description);
        if(styleSpan != null) {
            for(SearchItem searchItem: mSearchItems) {
                // Each match needs its own span object, since setting the same object again would
                // move it rather than add it; a null style leaves the text plain.
                spannable.setSpan(
                            new StyleSpan(styleSpan.getStyle()),
                            searchItem.searchPosition,
                            searchItem.searchPosition + searchItem.searchLength,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }

    /**
     * The style argument is unused; the location label is returned as it is.
     */
    public CharSequence getSecondaryText(StyleSpan styleSpan) {
        return location;
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }
}
