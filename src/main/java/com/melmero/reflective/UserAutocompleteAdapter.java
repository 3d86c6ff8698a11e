/*
 * Drop-down adapter that searches users on the server as text is typed and shows each match's
 * avatar, username and full name. Android runs the Filter's performFiltering on a worker thread,
 * which calls getAutocomplete for a blocking REST search, and then runs publishResults on the UI
 * thread to swap in mResultList. getCount and getItem read that list instead of ArrayAdapter's own
 * storage. mType and mId are sent with each search, and a chosen match becomes the string form of
 * a user TextTag.
 */
package com.melmero.reflective;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;

public class UserAutocompleteAdapter extends ArrayAdapter<UserSearch> implements Filterable {

    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_REFLECTION = 1;
    public static final int TYPE_COMMENT = 2;

    /**
     * Replaced only when a search returns at least one match; an empty result leaves it as it is
     * and just invalidates the view.
     */
    private ArrayList<UserSearch> mResultList = new ArrayList<>();

    private int mType;
    private String mId;

    public UserAutocompleteAdapter(Context context, int type, String id) {
        // Passing the row layout and text1 lets super.getView inflate rows.
        super(context, R.layout.user_search_list_item, R.id.text1);
        mType = type;
        mId = id;
    }

    public UserAutocompleteAdapter(Context context) {
        // Defaults to a message search with no id.
        this(context, TYPE_MESSAGE, null);
    }

    /**
     * Takes effect for the next filtering pass; current results stay.
     */
    public void setType(int type, String id) {
        mType = type;
        mId = id;
    }

    @Override
    public int getCount() {
        return mResultList.size();
    }

    @Override
    public UserSearch getItem(int position) {
        return mResultList.get(position);
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // super.getView inflates or recycles the row and fills text1 from the item; that text is
        // overwritten below with the username.
        View v = super.getView(position, convertView, parent);

        UserSearch user = getItem(position);

        AvatarView imageView = v.findViewById(R.id.image);
        TextView text1View = v.findViewById(R.id.text1);
        TextView text2View = v.findViewById(R.id.text2);

        imageView.load(getContext(), user.id, user.avatar);
        text1View.setText(user.username);

        // Example: first name "Ann" and an empty last name give "Ann"; if both are missing the
        // second line is blank.
        ArrayList<String> items = new ArrayList<>();
        if (!TextUtils.isEmpty(user.first_name)) {
            items.add(user.first_name);
        }
        if (!TextUtils.isEmpty(user.last_name)) {
            items.add(user.last_name);
        }
        text2View.setText(TextUtils.join(" ", items));

        return v;
    }

    @NonNull
    @Override
    public Filter getFilter() {
        return new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                ArrayList<UserSearch> results = new ArrayList<>();
                // A null constraint yields an empty list, and getAutocomplete yields null for no
                // matches; both end up with count 0.
                if (constraint != null) {
                    results = getAutocomplete(constraint);
                }
                filterResults.values = results;
                if (results != null) {
                    filterResults.count = results.size();
                } else {
                    filterResults.count = 0;
                }
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence contraint, FilterResults results) {
                if (results != null && results.count > 0) {
                    mResultList = (ArrayList<UserSearch>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                if (resultValue instanceof UserSearch) {
                    UserSearch us = (UserSearch) resultValue;
                    return TextTag.newUser(us.id, us.username).toString();
                } else {
                    return super.convertResultToString(resultValue);
                }
            }

        };
    }

    private ArrayList<UserSearch> getAutocomplete(CharSequence constraint) {
        ArrayList<UserSearch> items = new ArrayList<>();
        String username = constraint.toString();
        if (username != null) {
            if (username.startsWith("@")) {
                username = username.substring(1);
            }
            if (username.length() >= Settings.getInt("Search.minSearchLength") && Utils.isConnected()) {
                UserSearch[] users = App.getREST().userSearch(username, mType, mId);
                if (users != null) {
                    Collections.addAll(items, users);
                }
            }
        }
        return items.size() == 0 ? null : items;
    }

}
