/*
 * Binds a list of notification items to three row layouts inside a list whose base class can also
 * supply rows of its own. Each row picks a layout from the item's type and fields. It shows an
 * avatar, a message built from the item, an optional place name resolved in the background, and
 * either a reflection preview or a horizontal gallery. Unread items seen while binding are
 * recorded. The fragment reads them through getViewedItems, reports them and hands them back
 * through resetViewedItems, so no item is reported twice.
 */
package com.melmero.reflective;

import android.content.res.ColorStateList;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class NotificationAdapter extends ProgressAdapter {

    /**
     * These types are picked only when the base class's getItemViewType returns -1 for a position.
     */
    private static final int TYPE_BASE = 0;
    private static final int TYPE_REFLECTION = 1;
    private static final int TYPE_REFLECTION_GROUP = 2;

    private List<NotificationItem> mList;
    private NotificationAdapter.OnItemClickListener mListener;
    private RayGalleryAdapter.OnItemClickListener mGalleryClickListener;

    /**
     * Ids of unread items that have been bound at least once, collected in onBindViewHolder.
     */
    private HashSet<Integer> mViewedItems = new HashSet<>();
    /**
     * Ids already reported as viewed. getViewedItems leaves these out, so an item is not returned
     * again once resetViewedItems has marked it.
     */
    private HashSet<Integer> mProcessedItems = new HashSet<>();

    public NotificationAdapter(List<NotificationItem> list, NotificationAdapter.OnItemClickListener listener, RayGalleryAdapter.OnItemClickListener galleryClickListener) {
        super(list);
        mList = list;
        mListener = listener;
        mGalleryClickListener = galleryClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The base class creates a holder for its own view types and returns null otherwise. Only
        // in that null case is one of the three layouts inflated here.
        RecyclerView.ViewHolder viewHolder = super.onCreateViewHolder(parent, viewType);
        if (viewHolder == null) {
            switch (viewType) {
                case TYPE_REFLECTION_GROUP: {
                    viewHolder = new NotificationAdapter.ReflectionGroupViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_reflection_group_list_item, parent, false));
                    break;
                }

                case TYPE_REFLECTION: {
                    viewHolder = new NotificationAdapter.ReflectionViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_reflection_list_item, parent, false));
                    break;
                }

                case TYPE_BASE: {
                    viewHolder = new NotificationAdapter.BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.notification_base_list_item, parent, false));
                    break;
                }
            }
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The base class binds first. The rest acts only on holders of this adapter's classes, so
        // the base class's rows fail every instanceof check below.
        super.onBindViewHolder(holder, position);

        final NotificationItem item = mList.get(position);

        boolean keyChanged = false;
        if (holder instanceof NotificationAdapter.BaseViewHolder) {
            final NotificationAdapter.BaseViewHolder h = (NotificationAdapter.BaseViewHolder) holder;
            // Compares against the item this holder last showed. When the key is unchanged, the
            // avatar, text, colour and location lookup are left alone, so binding the same item
            // again does not reload them.
            keyChanged = !item.isEqualKey(h.item);
            h.item = item;

            if (keyChanged) {
                // These three types show the launcher icon instead of the sender's avatar.
                if (item.type == 21 || item.type == 39 || item.type == 40) {
                    h.avatar.setRoundImage(R.mipmap.ic_launcher);
                } else {
                    h.avatar.load(h.avatar.getContext(), item.user_id, item.avatar);
                }

                final Notification.NotificationInfo info = Notification.getNotificationInfo(item);
                h.info.setText(info.messageText);

                // A viewed_at of zero marks the item unread: it is shown in the accent colour and
                // its id is queued for getViewedItems. Read items get back the text colour
                // captured when the holder was built, which is needed because holders are reused.
                if (item.viewed_at == 0) {
                    h.info.setTextColor(ContextCompat.getColor(App.getAppContext(), R.color.colorAccent));
                    mViewedItems.add(item.id);
                } else {
                    h.info.setTextColor(h.textColor);
                }

                if (info.wantLocation != 0 && !Utils.isNullLocation(item.getLatLng())) {
                    // The lookup task is kept in the holder's task helper. By the time it
                    // finishes, the holder may have been rebound to another item, so the result is
                    // applied only if the holder still shows this item.
                    h.taskLocation.put(Geocoding.getLocation(h.info.getContext(), item.getLatLng(), new Geocoding.OnResultListener() {
                        @Override
                        public void onFinish(City city) {
                            if (!BaseListItem.compare(h.item, item)) {
                                return;
                            }

                            // A wantLocation of 1 uses the "in" string, and any other nonzero
                            // value uses the "to" string; either way the city follows the message
                            // after a space.
                            h.info.setText(info.messageText + " "
                                    + (info.wantLocation == 1 ? App.getAppContext().getString(R.string.text_in_location, city.toString()) : App.getAppContext().getString(R.string.text_to_location, city.toString()))
                            );
                        }
                    }));
                }
            }

            // Set outside the key check, so the time text is refreshed on every bind.
            h.createdAt.setText(Utils.dateTimeToString(item.created_at));
        }

        // The preview is reapplied whenever the key changes, and on every bind when media_type is
        // 4.
        if (holder instanceof NotificationAdapter.ReflectionViewHolder && (keyChanged || item.media_type == 4)) {
            final NotificationAdapter.ReflectionViewHolder h = (NotificationAdapter.ReflectionViewHolder) holder;
            h.reflectionPreview.apply(item, Reflection.getReflectionPreview(item.reflection_id, item.reflection), item.media_type, item.style_id);
        }

        if (holder instanceof NotificationAdapter.ReflectionGroupViewHolder) {
            final NotificationAdapter.ReflectionGroupViewHolder h = (NotificationAdapter.ReflectionGroupViewHolder) holder;
            // The item builds its own gallery from the holder's horizontal list and the gallery
            // click listener. h.item was already set above, because ReflectionGroupViewHolder
            // extends BaseViewHolder.
            h.item.init(h.listView, mGalleryClickListener);
        }
    }

    @Override
    public int getItemViewType(int position) {
        int type = super.getItemViewType(position);
        if (type == -1) {
            NotificationItem item = mList.get(position);

            // A group row is used for types 3 and 14. It is also used for types 4 and 7 when the
            // item has a group id and more than one member. Otherwise an item with a reflection id
            // gets a reflection row and the rest get a base row. For example, type 4 with
            // group_count 1 and a reflection id becomes TYPE_REFLECTION.
            if (((item.type == 4 || item.type == 7) && !TextUtils.isEmpty(item.group_id) && item.group_count > 1)
                    || item.type == 3 || item.type == 14) {
                type = TYPE_REFLECTION_GROUP;
            } else if (!TextUtils.isEmpty(item.reflection_id)) {
                type = TYPE_REFLECTION;
            } else {
                type = TYPE_BASE;
            }
        }

        return type;
    }


    /**
     * Returns, in list order, the unread items bound so far that have not yet been passed to
     * resetViewedItems. The result is a new list, so later changes to the sets do not alter it.
     */
    public ArrayList<NotificationItem> getViewedItems() {
        ArrayList<NotificationItem> list = new ArrayList<>();
        for (NotificationItem item : mList) {
            if (mViewedItems.contains(item.id) && !mProcessedItems.contains(item.id)) {
                list.add(item);
            }
        }

        return list;
    }

    /**
     * Marks the given items as reported. Their ids stay in both sets, so an item is never returned
     * again even if it is bound again.
     */
    public void resetViewedItems(ArrayList<NotificationItem> list) {
        for (NotificationItem item : list) {
            mProcessedItems.add(item.id);
        }
    }


    public interface OnItemClickListener {
        void onClick(NotificationItem notificationItem);
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {

        public NotificationItem item;

        public AvatarView avatar;
        public TextView info;
        public TextView createdAt;
        public ColorStateList textColor;

        public AsyncTaskHelper taskLocation = new AsyncTaskHelper();

        /**
         * The text colour is captured before any binding changes it, so read items can be reset to
         * the layout's own colour.
         */
        public BaseViewHolder(View itemView) {
            super(itemView);
            avatar = itemView.findViewById(R.id.avatar);
            info = itemView.findViewById(R.id.info);
            createdAt = itemView.findViewById(R.id.created_at);
            textColor = info.getTextColors();

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // item is null until the first bind, so a click before that is ignored.
                    if (mListener != null && item != null) {
                        mListener.onClick(item);
                    }
                }
            });
        }
    }

    public class ReflectionViewHolder extends BaseViewHolder {

        public ReflectionPreviewView reflectionPreview;

        public ReflectionViewHolder(View itemView) {
            super(itemView);
            reflectionPreview = itemView.findViewById(R.id.reflection_preview);

            // The preview is made square, with each side the size Utils.getGalleryItemSize(4)
            // returns.
            int itemSize = Utils.getGalleryItemSize(4);
            Utils.setViewWidthHeight(reflectionPreview, itemSize, itemSize);
        }
    }

    public class ReflectionGroupViewHolder extends BaseViewHolder {

        public RecyclerView listView;

        public ReflectionGroupViewHolder(View itemView) {
            super(itemView);
            listView = itemView.findViewById(R.id.list);

            // The horizontal list gets the same height as a single-reflection preview, so group
            // rows and reflection rows line up.
            int itemSize = Utils.getGalleryItemSize(4);
            Utils.setViewHeight(listView, itemSize);

            listView.setLayoutManager(new LinearLayoutManager(itemView.getContext(), LinearLayoutManager.HORIZONTAL, false));
            Utils.setHasFixedSize(listView);
            listView.addItemDecoration(new SpacingItemDecoration(false, false));
        }
    }


}
