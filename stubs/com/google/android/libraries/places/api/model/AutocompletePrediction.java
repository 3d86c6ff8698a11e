// Stand-in for the Places SDK's AutocompletePrediction (Google's place server is not here): a place that matches a query, its texts with the matched part styled.
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import java.util.Locale;

public final class AutocompletePrediction {
    private final String mPlaceId;
    private final String mPrimaryText;
    private final String mSecondaryText;
    private final String mQuery;

    public AutocompletePrediction(String placeId, String primaryText, String secondaryText, String query) {
        mPlaceId = placeId;
        mPrimaryText = primaryText;
        mSecondaryText = secondaryText;
        mQuery = query;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public SpannableString getPrimaryText(CharacterStyle matchStyle) {
        return styled(mPrimaryText, matchStyle);
    }

    public SpannableString getSecondaryText(CharacterStyle matchStyle) {
        return styled(mSecondaryText, matchStyle);
    }

    public SpannableString getFullText(CharacterStyle matchStyle) {
        return styled(TextUtils.isEmpty(mSecondaryText) ? mPrimaryText : mPrimaryText + ", " + mSecondaryText, matchStyle);
    }

    private SpannableString styled(String text, CharacterStyle matchStyle) {
        SpannableString spannable = new SpannableString(text);
        if (matchStyle != null && !TextUtils.isEmpty(mQuery)) {
            int start = text.toLowerCase(Locale.ROOT).indexOf(mQuery.toLowerCase(Locale.ROOT));
            if (start >= 0) {
                spannable.setSpan(CharacterStyle.wrap(matchStyle), start, start + mQuery.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return spannable;
    }
}
