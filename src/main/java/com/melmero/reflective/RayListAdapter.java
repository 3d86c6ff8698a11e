/*
 * Shows a list of ray items in a RecyclerView and lets the user pick some of them. Holder creation
 * and binding go to ProgressAdapter first; this class only builds and fills its own ray row when
 * the superclass returns no holder or gives back one of its ViewHolder instances. On each bind the
 * row gets its text, share controls and type icon, then the checkbox, the reflections gallery and
 * a date line that a geocoding callback later extends with a city name. The mode string mType
 * controls which controls appear, and mSelected holds the checked items for every row.
 */
package com.melmero.reflective;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class RayListAdapter extends ProgressAdapter {

    /**
     * Indexed by item.type for every ray whose ray_type is not 2, so item.type must be between 0
     * and 6; entries 4 to 6 give a transparent image, so no icon shows.
     */
    private static final int[] mTypeIcons = new int[]{
        R.drawable.ic_flare,
        R.drawable.ic_image,
        R.drawable.ic_spotlight,
        R.drawable.ic_flare_received,
        android.R.color.transparent,
        android.R.color.transparent,
        android.R.color.transparent,
    };

    private List<RayListItem> mList;
    private String mType;
    private RayGalleryAdapter.OnItemClickListener mGalleryClickListener;
    private OnItemClickListener mListener;
    /**
     * Persists across binds, so a recycled row gets its checkbox state back from here; contains
     * and remove rely on RayListItem equality.
     */
    private ArrayList<RayListItem> mSelected = new ArrayList<>();

    public RayListAdapter(List<RayListItem> list, String type, OnItemClickListener listener, RayGalleryAdapter.OnItemClickListener galleryListener) {
        super(list);
        mList = list;
        mType = type;
        mListener = listener;
        mGalleryClickListener = galleryListener;
    }

    /**
     * Returns the live list itself, so changes a caller makes show up in the checkboxes on the
     * next bind.
     */
    public ArrayList<RayListItem> getSelected() {
        return mSelected;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A non-null holder from the superclass is used as is; only null leads to inflating a ray
        // row.
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (holder == null) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_list_item, parent, false);
            holder = new ViewHolder(v);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        if (holder instanceof ViewHolder) {
            final ViewHolder vh = (ViewHolder) holder;
            final RayListItem item = mList.get(position);

            // Row content is rewritten only when the holder last showed an item with a different
            // key, so rebinds such as the full refresh after a checkbox click skip this work;
            // vh.item is still updated so click handlers and the geocoding callback see the
            // current item.
            boolean changed = !item.isEqualKey(vh.item);
            vh.item = item;
            if (changed) {
                vh.description.setText(item.description);
                vh.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
                vh.sharedBy.setText(Utils.makeSharedByText(item.share_count, item.shares_list));
                // The share count and share button are hidden in both selection modes; the count
                // also needs share_count above zero.
                vh.sharedBy.setVisibility(
                    (
                        !"SELECT_TO_PUBLISH".equals(mType)
                        && !"RAYS_TO_REFLECT".equals(mType)
                        && item.share_count > 0
                    )
                    ? View.VISIBLE : View.GONE
                );
                vh.btnShare.setVisibility(
                    (
                        !"SELECT_TO_PUBLISH".equals(mType)
                        && !"RAYS_TO_REFLECT".equals(mType)
                        && Utils.isSharingEnabled(item.creator_id, item.no_share)
                    )
                    ? View.VISIBLE : View.GONE
                );
                // Rays with ray_type 2 take their icon from the business type instead of the type
                // table.
                vh.typeIcon.setImageResource(
                    item.ray_type == 2 ? Utils.getPlaceResId(item.business_type_id) : mTypeIcons[item.type]
                );
            }

            // Checkbox state is set on every bind, outside the changed block, because a selection
            // can change while the item key stays the same.
            vh.check.setVisibility("SELECT_TO_PUBLISH".equals(mType) ? View.VISIBLE : View.GONE);
            vh.check.setChecked(mSelected.contains(item));
            vh.item.init(mType, vh.reflections, mGalleryClickListener);

            // Location and sent date/time

            LatLng loc = item.reflected_at == 0 ? item.getLatLng() : item.getReflectedLatLng();
            String createdAt;

            // There are three date forms. An unreflected ray with ray_type 0 gets "sent" text with
            // a %TO_LOCATION% marker, plus a "by user" part when someone other than the current
            // user created it. Other unreflected rays get "created". Reflected rays get "updated"
            // from reflected_at, and in that case loc above uses the reflected coordinates.
            if (item.reflected_at == 0) {
                if (item.ray_type == 0) {
                    String sendText = (item.creator_id != Utils.getUser().id) ? "%TO_LOCATION%" + App.getAppContext().getString(R.string.text_by_user, item.getCreatorUsername()) + " " : "%TO_LOCATION%";
                    sendText += Utils.dateTimeToString(item.created_at);
                    createdAt = App.getAppContext().getString(R.string.text_sent_at, sendText);
                } else {
                    createdAt = App.getAppContext().getString(R.string.text_created_at, Utils.dateTimeToString(item.created_at));
                }
            } else {
                createdAt = App.getAppContext().getString(R.string.text_updated_at, Utils.dateTimeToString(item.reflected_at));
            }

            // The marker is dropped for the first display, so the date shows at once without a
            // location.
            vh.createdAt.setText(createdAt.replace("%TO_LOCATION%", ""));

            if (!Utils.isNullLocation(loc)) {
                // Keeps the text with the marker, so the callback can put the city where the
                // marker was.
                final String sendText = createdAt;

                vh.taskLocation.put(Geocoding.getLocation(vh.createdAt.getContext(), loc, new Geocoding.OnResultListener() {
                    @Override
                    public void onFinish(City city) {
                        // By the time geocoding finishes, the holder may have been rebound to
                        // another item; in that case the result is ignored so it does not
                        // overwrite the other row's text.
                        if (!BaseListItem.compare(vh.item, item)) {
                            return;
                        }

                        // For sent text, "to city" replaces the marker; otherwise "in city" is
                        // added after the date, for example "created at ..." followed by the city.
                        if (sendText.contains("%TO_LOCATION%")) {
                            vh.createdAt.setText(
                                sendText.replace("%TO_LOCATION%", App.getAppContext().getString(R.string.text_to_location, city.toString()) + " ")
                            );
                        } else {
                            vh.createdAt.setText(sendText + " " + App.getAppContext().getString(R.string.text_in_location, city.toString()));
                        }
                    }
                }));
            }
        }
    }

    public interface OnItemClickListener {
        void onRayTitleClick(RayListItem item);
        void onTagClick(TextTag tag);
        void onShareClick(RayListItem item);
        void onCheckClick(RayListItem item);
    }

    /**
     * It is an inner class so the click handlers can reach mListener, mSelected and
     * notifyDataSetChanged of the outer adapter.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public RayListItem item;
        public CustomTextView description;
        public TextView sharedBy;
        public TextView createdAt;
        public ImageView typeIcon;
        public RecyclerView reflections;
        public ImageButton btnShare;
        public CustomCheckBox check;

        public AsyncTaskHelper taskLocation = new AsyncTaskHelper();

        public ViewHolder(View view) {
            super(view);

            description  = (CustomTextView) view.findViewById(R.id.description);
            sharedBy     = (TextView) view.findViewById(R.id.shared_by);
            createdAt    = (TextView) view.findViewById(R.id.created_at);
            typeIcon     = (ImageView) view.findViewById(R.id.type);
            reflections  = (RecyclerView) view.findViewById(R.id.reflections);
            btnShare     = (ImageButton) view.findViewById(R.id.share);
            check        = (CustomCheckBox) view.findViewById(R.id.check);

            // Reflections scroll horizontally, and the strip height is fixed at
            // Utils.getGalleryItemSize(4).
            Utils.setViewHeight(reflections, Utils.getGalleryItemSize(4));
            reflections.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
            Utils.setHasFixedSize(reflections);

            reflections.addItemDecoration(new SpacingItemDecoration(false, false));

            description.setTypes(0);

            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && item != null) {
                        mListener.onRayTitleClick(item);
                    }
                }
            });

            description.setOnTagClickListener(new CustomTextView.OnTagClickListener() {
                @Override
                public void onClick(View v, TextTag tag) {
                    if (mListener != null) {
                        mListener.onTagClick(tag);
                    }
                }
            });

            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null && item != null) {
                        mListener.onShareClick(item);
                    }
                }
            });

            // Checking an item when mSelected already holds Core.maxRaysToSelect items undoes the
            // check and shows a toast. For example, with a maximum of 5 and 5 already selected, a
            // sixth check is reverted and neither the refresh nor the listener runs.
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (item == null) {
                        return;
                    }

                    if (check.isChecked()) {
                        int max = Settings.getInt("Core.maxRaysToSelect");
                        if (mSelected.size() >= max) {
                            check.setChecked(false);
                            Utils.showToast(App.getAppContext().getString(R.string.text_max_rays_to_select, max));
                            return;
                        } else {
                            mSelected.add(item);
                        }
                    } else {
                        // Unchecking an item that is not selected leaves mSelected unchanged.
                        if (mSelected.contains(item)) {
                            mSelected.remove(item);
                        }
                    }

                    // Rebinds every row so each checkbox matches mSelected again.
                    notifyDataSetChanged();

                    if (mListener != null) {
                        mListener.onCheckClick(item);
                    }
                }
            });
        }
    }
}
