/*
 * Place result with a city name, country name and country code, shown as name plus country and
 * checked for completeness before use.
 */
package com.melmero.reflective;

import android.text.TextUtils;

public class City {
    public String place_id;
    public String name;
    public String country_name;
    public String country_code;

    @Override
    public String toString() {
        String n = Utils.checkNull(name);
        String c = Utils.checkNull(country_name);
        // When the city name equals the country name, for example both "Singapore", the name is
        // blanked so the country appears only once.
        return Utils.joinStrings(TextUtils.equals(n, c) ? "" : n, c);
    }

    public boolean isValid() {
        return !TextUtils.isEmpty(name)
                && !TextUtils.isEmpty(country_name)
                && !TextUtils.isEmpty(country_code);
    }

    /**
     * Country-level check that passes even when the city name is missing.
     */
    public boolean isValidLocation() {
        return !TextUtils.isEmpty(country_name)
                && !TextUtils.isEmpty(country_code);
    }

}
