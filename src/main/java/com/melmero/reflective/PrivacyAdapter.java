/*
 * Adapts a list of privacy levels to spinner rows and drop-down rows, showing an icon, a title,
 * the names of users tied to that level and an add button. It works either for a Ray or for a
 * User, chosen by the constructor, and for Ray lists it can show a second icon when the ray has a
 * target user. getView and getDropDownView share getCustomView, which picks a layout by view type,
 * then sets only the child views that layout contains. Add-button taps are reported through
 * OnItemClickListener with the row's privacy value.
 */
package com.melmero.reflective;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.List;

public class PrivacyAdapter extends ArrayAdapter<Integer> {
    /**
     * Indexed directly by privacy value, so every item and every ray privacy or privacy_ex value
     * must lie in 0..6.
     */
    private final int[] mIcons = new int[]{
            R.drawable.ic_lock,
            R.drawable.ic_family,
            R.drawable.ic_people,
            R.drawable.ic_public,
            R.drawable.ic_close_friends,
            R.drawable.ic_place,
            R.drawable.ic_more_horiz,
    };

    private ViewType mViewType;
    private ListType mListType;
    private User mUser;
    private Ray mRay;
    /**
     * Only drop-down rows use this; -1 matches no position, so no row is highlighted until
     * setSelectedPosition is called.
     */
    private int mSelectedPosition = -1;
    private int mPrivacyType;
    private OnItemClickListener mListener;

    public enum ViewType {SHORT, SHORT_COMPLEX, LONG}

    public enum ListType {PRIVACY, FILTER}

    /**
     * User-based adapter: mRay stays null, so the second icon and plus sign are never shown and
     * privacyType feeds the user name lookup.
     */
    public PrivacyAdapter(Context context, ViewType viewType, List<Integer> objects, int privacyType, User user, OnItemClickListener listener) {
        super(context, android.R.layout.simple_spinner_item, objects);
        mViewType = viewType;
        mListType = ListType.PRIVACY;
        mPrivacyType = privacyType;
        mUser = user;
        mListener = listener;
    }

    /**
     * Ray-based adapter: mUser and mPrivacyType stay unset, and the list type decides whether
     * filter titles and icons are used.
     */
    public PrivacyAdapter(Context context, ViewType viewType, List<Integer> objects, ListType listType, Ray ray, OnItemClickListener listener) {
        super(context, android.R.layout.simple_spinner_item, objects);
        mViewType = viewType;
        mListType = listType;
        mRay = ray;
        mListener = listener;
    }

    public void setSelectedPosition(final int selectedPosition) {
        mSelectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, false);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent, true);
    }

    private View getCustomView(final int position, View convertView, ViewGroup parent, final boolean isDD) {
        View v = convertView;
        ViewHolder holder = null;

        final int privacy = getItem(position);
        int layoutId = 0;
        // A layout is chosen only when inflating; a recycled view keeps the layout and holder it
        // was built with.
        if (v == null) {

            if (isDD) {
                layoutId = R.layout.ray_privacy_dropdown_item;
            } else if (mViewType == ViewType.SHORT) {
                layoutId = R.layout.ray_privacy_simple_item;
            } else if (mViewType == ViewType.SHORT_COMPLEX) {
                layoutId = R.layout.ray_privacy_complex_item;
            } else if (mViewType == ViewType.LONG) {
                layoutId = R.layout.ray_privacy_item;
            }

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(layoutId, parent, false);
            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // A complex row applies to a SHORT_COMPLEX spinner for a ray of type 0 that has a target
        // user.
        boolean isComplexView = (mViewType == ViewType.SHORT_COMPLEX && mRay != null
                && mRay.type == 0 && mRay.to_user_id != 0);

        boolean isViewerTarget = (mRay != null && mRay.getViewingUser() == Ray.ViewingUser.TARGET);

        if (mListType == ListType.FILTER && privacy == 0) {
            holder.icon.setImageResource(R.drawable.ic_person);
        } else {
            int iconPrivacy = privacy;
            // In the closed complex view seen by the target, the main icon shows the ray's own
            // privacy and the item's privacy moves to icon_ex below, swapping the two.
            if (!isDD && isComplexView && isViewerTarget) {
                iconPrivacy = mRay.privacy;
            }
            holder.icon.setImageResource(mIcons[iconPrivacy]);
        }

        if (mRay != null) {
            // Each layout holds a different subset of views, so every holder field may be null and
            // is checked before use.
            if (holder.plus != null) {
                holder.plus.setVisibility(isComplexView ? View.VISIBLE : View.GONE);
            }
            if (holder.icon_ex != null) {
                // Example: complex view, viewer is target, item 4 and ray privacy 2: main icon
                // uses index 2, icon_ex uses index 4; otherwise icon_ex shows mRay.privacy_ex.
                holder.icon_ex.setImageResource(mIcons[isComplexView && isViewerTarget ? privacy : mRay.privacy_ex]);
                holder.icon_ex.setVisibility(isComplexView ? View.VISIBLE : View.GONE);
            }
        }

        String users = "";
        int listPrivacyType = 0;
        if (mRay != null) {
            // For a ray the lookup type depends only on whether the viewer is the target (1) or
            // not (0).
            listPrivacyType = isViewerTarget ? 1 : 0;
        } else if (mUser != null) {
            listPrivacyType = mPrivacyType;
        }

        Context context = App.getAppContext();
        if (holder.title != null) {
            // Level 6 in the closed view replaces the title with the user names, with no prefix
            // since the third argument is false here, and falls back to the standard title when no
            // names exist.
            if (!isDD && privacy == 6) {
                users = getUsers(privacy, listPrivacyType, privacy != 6);
                holder.title.setText(TextUtils.isEmpty(users) ? context.getResources().getStringArray(R.array.ray_privacy_titles)[privacy] : users);
            } else {
                String title = context.getResources().getStringArray(R.array.ray_privacy_titles)[privacy];
                if (privacy == 0) {
                    if (mListType == ListType.FILTER) {
                        title = context.getString(R.string.text_privacy_me);
                    } else if (mRay != null && mRay.to_user_id != 0 && TextUtils.isEmpty(mRay.id)) {
                        title = context.getString(R.string.text_privacy_me_and_target_user);
                    }
                } else if (privacy == 3 && mListType == ListType.FILTER) {
                    title = context.getString(R.string.text_non_friends);
                }
                holder.title.setText(title);
            }
        }

        if (holder.subtitle != null) {
            // The subtitle is hidden for closed level 6 rows because the names already appear in
            // the title.
            if (!isDD && privacy == 6) {
                holder.subtitle.setVisibility(View.GONE);
            } else {
                users = getUsers(privacy, listPrivacyType, privacy != 6);
                holder.subtitle.setText(users);
                holder.subtitle.setVisibility(TextUtils.isEmpty(users) ? View.GONE : View.VISIBLE);
            }
        }

        if (holder.btnAdd != null) {
            // Example: privacy 2 or 3 hides the button in every list; a FILTER list shows it only
            // for 6.
            holder.btnAdd.setVisibility(privacy == 2 ||
                    privacy == 3 ||
                    (mListType == ListType.FILTER && privacy != 6) ?
                    View.GONE : View.VISIBLE);
            // The listener is set again on every bind because recycled views would otherwise
            // report the privacy of an earlier row.
            holder.btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.OnAddClick(privacy);
                    }
                }
            });
        }

        if (isDD) {
            // The background is reset to transparent for unselected rows so a recycled view does
            // not keep a stale highlight.
            v.setBackgroundColor(position == mSelectedPosition ? ContextCompat.getColor(context, R.color.selected) : Color.TRANSPARENT);
        }

        return v;
    }

    private class ViewHolder {
        public ImageView icon;
        public TextView plus;
        public ImageView icon_ex;
        public TextView title;
        public TextView subtitle;
        public ImageButton btnAdd;

        public ViewHolder(View v) {
            icon = v.findViewById(R.id.icon);
            plus = v.findViewById(R.id.plus);
            icon_ex = v.findViewById(R.id.icon_ex);
            title = v.findViewById(R.id.title);
            subtitle = v.findViewById(R.id.subtitle);
            btnAdd = v.findViewById(R.id.add);
        }
    }

    /**
     * A ray takes precedence over a user; with neither, an empty string makes callers fall back to
     * titles or hide the subtitle.
     */
    private String getUsers(final int privacy, final int listPrivacyType, final boolean addPrefix) {
        if (mRay != null) {
            return mRay.getPrivacyNames(privacy, listPrivacyType, addPrefix);
        } else if (mUser != null) {
            return mUser.getPrivacyNames(privacy, listPrivacyType, addPrefix);
        }
        return "";
    }

    public interface OnItemClickListener {
        void OnAddClick(int privacy);
    }
}
