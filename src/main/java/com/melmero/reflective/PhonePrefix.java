/*
 * Holds a dialling prefix and country code, deriving the country name from the code; an empty code
 * or prefix gives an empty name or label, as for the blank list entry.
 */
package com.melmero.reflective;

import android.text.TextUtils;

import androidx.annotation.NonNull;

public class PhonePrefix {
	public String prefix;
	public String code;
	public String name;

	public PhonePrefix(String prefix, String code) {
		this.prefix = prefix;
		this.code = code;
		name = TextUtils.isEmpty(code) ? "" : Utils.getCountryName(code);
	}

	@NonNull
	@Override
	public String toString() {
		return TextUtils.isEmpty(prefix) ? "" : App.getAppContext().getString(R.string.text_phone_prefix, prefix);
	}
}
