/*
 * Supplies a spinner of all ISO country codes, each shown as a flag icon and a name. getInstance
 * builds the list, sorts it by display name and puts a blank entry first. The closed spinner view
 * and the drop-down rows both go through getCustomView, which inflates the row layout only for new
 * views and keeps its child views in a ViewHolder tag.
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
import java.util.Locale;

public class CountryAdapter extends ArrayAdapter<Country>
{
    public static CountryAdapter getInstance(Context context)
    {
        ArrayList<Country> items = new ArrayList<>();

        String[] countries = Locale.getISOCountries();

        for (String country: countries)
        {
            items.add(new Country(country));
        }

        // String.compareTo compares UTF-16 code units and is case-sensitive, so this order is not
        // locale-aware collation.
        Collections.sort(items, new Comparator<Country>()
        {
            @Override
            public int compare(Country o1, Country o2)
            {
                return o1.name.compareTo(o2.name);
            }
        });

        // Added after sorting so the empty-code entry, shown with a blank title, always stays at
        // position 0.
        items.add(0, new Country(""));

        return new CountryAdapter(context, items);
    }

    private class ViewHolder
    {
        public ImageView icon;
        public TextView title;

        public ViewHolder(View v)
        {
            this.icon = (ImageView)v.findViewById(R.id.icon);
            this.title = (TextView)v.findViewById(R.id.title);
        }
    }

    public CountryAdapter(Context context, ArrayList<Country> items)
    {
        // The layout passed here is not used for rows, since both view methods are overridden to
        // inflate their own layout.
        super(context, android.R.layout.simple_spinner_item, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        return getCustomView(position, convertView, parent, true);
    }

    private View getCustomView(int position, View convertView, ViewGroup parent, boolean dropDown)
    {
        ViewHolder holder;

        if (convertView == null)
        {
            convertView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.phone_prefix_list_item, parent, false);

            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        }
        else
        {
            // Reused views were inflated by this method, so their tag is always a ViewHolder.
            holder = (ViewHolder)convertView.getTag();
        }

        Country country = getItem(position);

        Utils.setImage(holder.icon, Utils.getFlagResId(country.code));
        holder.title.setText(TextUtils.isEmpty(country.code) ? "" : country.name);

        return convertView;
    }
}
