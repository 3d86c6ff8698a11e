/*
 * Renders each location privacy level as a row with an icon, a title, a description or the names
 * of users in that level, a check mark on the current level and an add button. The level and its
 * users are read from a SettingsUser shared with the caller, so the caller refreshes rows by
 * changing that object and calling notifyDataSetChanged. Add-button taps are passed to
 * OnItemClickListener with the row's level.
 */
package com.melmero.reflective;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class PrivacyLocationAdapter extends ArrayAdapter<Integer> {
    /**
     * Indexed by level value, so only levels 0..4 are valid.
     */
    private final int[] mIcons = new int[]{
            R.drawable.ic_lock,
            R.drawable.ic_family,
            R.drawable.ic_people,
            R.drawable.ic_public,
            R.drawable.ic_close_friends,
    };

    /**
     * The layout passed to the constructor is also used to inflate each row.
     */
    private int mResource;
    private SettingsUser mSettingsUser;
    private OnItemClickListener mListener;

    public PrivacyLocationAdapter(Context context, int resource, List<Integer> objects, SettingsUser settingsUser, OnItemClickListener listener) {
        super(context, resource, objects);

        mResource = resource;
        mSettingsUser = settingsUser;
        mListener = listener;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder = null;

        final int privacy = getItem(position);
        if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(mResource, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        holder.icon.setImageResource(mIcons[privacy]);
        holder.title.setText(App.getAppContext().getResources().getStringArray(R.array.privacy_location_titles)[privacy]);
        String users = getUsers(privacy);
        // When a level has no users, the fixed description for that level is shown instead.
        holder.description.setText(TextUtils.isEmpty(users) ? App.getAppContext().getResources().getStringArray(R.array.privacy_location_descriptions)[privacy] : users);
        // INVISIBLE rather than GONE keeps the space for the check mark, so titles stay aligned
        // across rows.
        holder.check.setVisibility(privacy == mSettingsUser.privacy_location ? View.VISIBLE : View.INVISIBLE);

        // Levels 2 and 3 have no add button; the listener is still reset on each bind so recycled
        // rows report their own level.
        holder.btnAdd.setVisibility(privacy == 3 ||
                privacy == 2 ? View.GONE : View.VISIBLE);
        holder.btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onAddClick(privacy);
                }
            }
        });

        return v;
    }

    private class ViewHolder {
        public ImageView icon;
        public TextView title;
        public TextView description;
        public ImageButton btnAdd;
        public ImageView check;

        public ViewHolder(View v) {
            icon = v.findViewById(R.id.icon);
            title = v.findViewById(R.id.title);
            description = v.findViewById(R.id.description);
            btnAdd = v.findViewById(R.id.add);
            check = v.findViewById(R.id.check);
        }
    }

    /**
     * Example: entries for level 4 with usernames "ann" and "bob" give "+ ann, bob"; the plus sign
     * is added only before the first name, and no match gives an empty string.
     */
    private String getUsers(int privacyLocationLevel) {
        StringBuilder sb = new StringBuilder();

        for (SettingsPrivacy settingsPrivacy : mSettingsUser.privacy_list) {
            if (settingsPrivacy.privacy == privacyLocationLevel) {
                if (sb.length() != 0) {
                    sb.append(", ");
                } else {
                    sb.append("+ ");
                }
                sb.append(settingsPrivacy.username);
            }
        }

        return sb.toString();
    }

    public interface OnItemClickListener {
        void onAddClick(int itemPosition);
    }
}
