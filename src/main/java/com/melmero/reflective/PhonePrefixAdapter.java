/*
 * Spinner adapter over phone prefixes read from the phone_prefixes array, sorted by country name
 * with a blank entry first. Both the closed spinner and its dropdown go through getCustomView. It
 * reuses recycled rows through a ViewHolder kept in the view tag. The closed view shows only the
 * prefix, while the dropdown adds the country name.
 */
package com.melmero.reflective;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PhonePrefixAdapter extends ArrayAdapter<PhonePrefix> {
	public static PhonePrefixAdapter getInstance(Context context) {
		ArrayList<PhonePrefix> list = new ArrayList<PhonePrefix>();
		String[] prefixes = context.getResources().getStringArray(R.array.phone_prefixes);
		for (String data : prefixes) {
			// Each entry must be prefix, comma, code; an entry without a comma has no second piece
			// and throws.
			String[] pieces = data.split(",");
			list.add(new PhonePrefix(pieces[0], pieces[1]));
		}
		Collections.sort(list, new Comparator<PhonePrefix>() {
			@Override
			public int compare(PhonePrefix pp1, PhonePrefix pp2) {
				return pp1.name.compareTo(pp2.name);
			}
		});
		// Added after sorting so the empty choice stays at position 0 regardless of its empty
		// name.
		list.add(0, new PhonePrefix("", ""));
		return new PhonePrefixAdapter(context, list);
	}

	public PhonePrefixAdapter(Context context, ArrayList<PhonePrefix> phonePrefixes) {
		super(context, android.R.layout.simple_spinner_item, phonePrefixes);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent, false);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getCustomView(position, convertView, parent, true);
	}

	private View getCustomView(int position, View convertView, ViewGroup parent, boolean showCountryName) {
		View view;
		ViewHolder holder;
		if (convertView == null) {
			view = LayoutInflater.from(parent.getContext()).inflate(R.layout.phone_prefix_list_item, parent, false);
			holder = new ViewHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		PhonePrefix phonePrefix = getItem(position);
		Utils.setImage(holder.icon, Utils.getFlagResId(phonePrefix.code));
		// Rows with a blank code get an empty title; the closed spinner shows only the prefix, the
		// dropdown the country name with the prefix.
		holder.title.setText(TextUtils.isEmpty(phonePrefix.code) ? "" : (showCountryName ? getContext().getString(R.string.text_country_with_prefix, phonePrefix.name, phonePrefix.prefix) : getContext().getString(R.string.text_phone_prefix, phonePrefix.prefix)));
		return view;
	}

	private class ViewHolder {
		public ImageView icon;
		public TextView title;

		public ViewHolder(View view) {
			icon = view.findViewById(R.id.icon);
			title = view.findViewById(R.id.title);
		}
	}
}
