/*
 * Pairs a country code with its display name, which stays empty for an empty code; toString
 * supplies the text that adapters show.
 */
package com.melmero.reflective;

import android.text.TextUtils;

public class Country
{
    public String name;
    public String code;

    public Country(String code)
    {
        this.code = code;
        this.name = TextUtils.isEmpty(code) ? "" : Utils.getCountryName(code);
    }

    @Override
    public String toString()
    {
        return name;
    }
}
