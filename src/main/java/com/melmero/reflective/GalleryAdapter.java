/*
 * Shows gallery items in a RecyclerView and keeps an ordered multi-selection of them.
 * onBindViewHolder loads each thumbnail in the background and fills the duration, location and
 * selection badges. A tap toggles the item through selectInternal, which caps the selection size
 * from Settings, rebinds every row and then reports to the OnItemClickListener. A long press only
 * forwards the item to the listener. The list is held by reference, so its owner changes it and
 * sends the matching notify call, while mSelected keeps tap order, which gives each row its
 * number.
 */
package com.melmero.reflective;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {
        /**
         * Item currently bound to this row; null until the first bind. onBindViewHolder and the
         * thumbnail task compare against it to tell whether the row was recycled for another item.
         */
        public GalleryItem item;
        public ImageView imageView;
        public ImageView mediaTypeIcon;
        public AsyncTaskHelper task = new AsyncTaskHelper();
        public TextView duration;
        public ImageView hasLocation;
        public View selectedView;
        public TextView selectedNumber;

        public ViewHolder(View v) {
            super(v);
            this.imageView = v.findViewById(R.id.image_view);
            this.mediaTypeIcon = v.findViewById(R.id.media_type_icon);
            this.duration = v.findViewById(R.id.duration);
            this.hasLocation = v.findViewById(R.id.has_location);
            this.selectedView = v.findViewById(R.id.selected_view);
            this.selectedNumber = v.findViewById(R.id.selected_number);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps that arrive before the first bind are ignored.
            if (item != null)
                selectInternal(item);
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning false when there is no listener or no bound item leaves the long press
            // unconsumed.
            if (mListener != null) {
                if (item != null) {
                    mListener.onLongClick(item);
                    return true;
                }
            }
            return false;
        }
    }

    private List<GalleryItem> mList;
    private OnItemClickListener mListener;
    /**
     * Selected items in the order they were picked; an item's position here plus one is the number
     * shown on its row.
     */
    private ArrayList<GalleryItem> mSelected = new ArrayList<>();
    private Ray mRay;

    public interface OnItemClickListener {
        void onClick(GalleryItem item);
        void onLongClick(GalleryItem item);
    }

    public GalleryAdapter(List<GalleryItem> list, Ray ray, OnItemClickListener listener) {
        mList = list;
        mRay = ray;
        mListener = listener;
    }

    public ArrayList<GalleryItem> getSelected() {
        return mSelected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_list_item, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final GalleryItem item = mList.get(position);
        // Rebinding the same key, as happens after every notifyDataSetChanged from selectInternal,
        // skips clearing and reloading the thumbnail, so a selection change doesn't blank the
        // image.
        boolean newItem = !item.isEqualKey(holder.item);
        holder.item = item;
        if (newItem) {
            holder.imageView.setImageBitmap(null);
            holder.mediaTypeIcon.setVisibility(View.GONE);
            // Type 2 gets a fixed drawable and the type icon at once; every other type fetches a
            // bitmap in the background.
            if (item.media_type == 2) {
                holder.imageView.setImageResource(R.drawable.audio_reflection);
                holder.mediaTypeIcon.setVisibility(View.VISIBLE);
            } else {
                holder.task.put(Utils.execute(new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... voids) {
                        return item.getGalleryThumbnail();
                    }

                    @Override
                    protected void onPostExecute(Bitmap bitmap) {
                        // The holder may have been recycled for a different item while the bitmap
                        // loaded; a stale result is dropped so it never lands on the wrong row.
                        if (!BaseListItem.compare(holder.item, item))
                            return;
                        FadingDrawable.setBitmap(holder.imageView, holder.imageView.getContext(), bitmap);
                        // The type icon appears only for type 1, the items whose thumbnail comes
                        // from MediaUtils.getVideoThumbnail.
                        holder.mediaTypeIcon.setVisibility(item.media_type == 1 ? View.VISIBLE : View.GONE);
                    }
                }));
            }
        }
        // Only types 1 and 2 with a nonzero duration get a label; clearing the text in the else
        // branch keeps a recycled row from showing the previous item's value.
        if ((item.media_type == 1 || item.media_type == 2) && item.duration != 0) {
            holder.duration.setText(Utils.intToTimeString((int)item.duration));
            holder.duration.setVisibility(View.VISIBLE);
        } else {
            holder.duration.setText(null);
            holder.duration.setVisibility(View.GONE);
        }
        holder.hasLocation.setVisibility(item.hasLocation() ? View.VISIBLE : View.GONE);
        holder.selectedView.setVisibility(mSelected.contains(item) ? View.VISIBLE : View.GONE);
        // For an unselected item indexOf gives -1, so the text is "0"; the third selected item
        // shows "3".
        holder.selectedNumber.setText(Integer.toString(mSelected.indexOf(item) + 1));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int i) {
        // Stable ids come from GalleryItem.getItemId, which narrows the long media id to int.
        return mList.get(i).getItemId();
    }

    /**
     * Only selects, never deselects: a key-equal item already in mSelected is skipped, the loop
     * stops at the first match, and a key with no entry in the list changes nothing.
     */
    public void select(GalleryItem item) {
        // If item is returned from another activity, it's a new object
        // with the same key with some properties changed. Therefore need loop.
        for (GalleryItem i : mList) {
            if (i.isEqualKey(item) && !mSelected.contains(i)) {
                selectInternal(i);
                break;
            }
        }
    }

    private void selectInternal(GalleryItem item) {
        if (mSelected.contains(item))
            mSelected.remove(item);
        else {
            // The cap is read on each selection: rays of type 2 use the business-spotlight limit,
            // all others, including a null ray, the publish limit. Example: with a limit of 5 and
            // five items picked, a sixth tap shows the toast and returns before notifying or
            // calling the listener.
            int maxItems = Settings.getInt(mRay != null && mRay.type == 2 /*TYPE_BUSINESS*/ ? "Core.maxItemsInBusinessSpotlight" : "Core.maxItemsToPublish");
            if (mSelected.size() >= maxItems) {
                Utils.showToast(App.getAppContext().getString(R.string.text_max_items_to_publish, maxItems));
                return;
            }
            mSelected.add(item);
        }
        // A full rebind is needed because removing one item renumbers every later selected row.
        notifyDataSetChanged();
        if (mListener != null)
            mListener.onClick(item);
    }
}
