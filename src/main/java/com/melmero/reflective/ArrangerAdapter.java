/*
 * Binds the shared list of news items to rows with a preview, a running number and a checkbox used
 * in selection mode. In ascending mode every position is mapped to the reverse list index through
 * convert, and that mapping serves binding, ids and moves alike. The selection list is owned here
 * but handed out by reference, so the activity edits it directly. Check changes and row clicks are
 * sent to the listener.
 */
package com.melmero.reflective;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ArrangerAdapter extends RecyclerView.Adapter<ArrangerAdapter.ViewHolder> {
    /**
     * The same list object the activity mutates; the adapter never copies it.
     */
    private List<NewsItem> mList;
    private boolean mAscending;
    private OnItemClickListener mListener;

    private boolean mSelectionMode;
    /**
     * Holds the checked items; the list is returned to callers as is, not copied.
     */
    private ArrayList<NewsItem> mSelected = new ArrayList<>();

    public ArrangerAdapter(List<NewsItem> list, boolean ascending, OnItemClickListener listener) {
        mList = list;
        mAscending = ascending;
        mListener = listener;
    }

    public void setAscending(boolean ascending) {
        mAscending = ascending;
        notifyDataSetChanged();
    }

    public boolean getSelectionMode() {
        return mSelectionMode;
    }

    public void setSelectionMode(boolean enable) {
        mSelectionMode = enable;
        // Leaving selection mode drops every checked item, so reentering starts empty.
        if (!mSelectionMode) {
            mSelected.clear();
        }
        notifyDataSetChanged();
    }

    public ArrayList<NewsItem> getSelected() {
        return mSelected;
    }

    /**
     * Moves one element step by step with adjacent swaps, so the items in between shift by one
     * instead of trading places with it.
     */
    public void moveItem(int from, int to) {
        from = convert(from);
        to = convert(to);
        // For example, moving index 1 to 3 swaps (1,2) then (2,3), so the order A,B,C,D becomes
        // A,C,D,B.
        if (from < to) {
            for (int i = from; i < to; i++) {
                Collections.swap(mList, i, i + 1);
            }
        } else {
            for (int i = from; i > to; i--) {
                Collections.swap(mList, i, i - 1);
            }
        }
        notifyItemMoved(convert(from), convert(to));
        // The full refresh that follows redraws the row numbers, which depend on list index and
        // change for every shifted item.
        notifyDataSetChanged();
    }

    // Maps an adapter position to a list index; the order is reversed in ascending mode
    private int convert(int i) {
        // With 5 items in ascending mode, position 0 maps to index 4 and 4 to 0; a negative
        // position such as -1 is passed through unchanged.
        return (i < 0 || !mAscending ? i : mList.size() - i - 1);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.arranger_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        int p = convert(position);
        NewsItem item = mList.get(p);
        Reflection r = item.reflection;
        // Compares against the item that the recycled holder showed last, so an unchanged preview
        // is not rebuilt.
        boolean sameItem = item.isEqualKey(holder.item);

        holder.item = item;

        // Items whose media_type is 4 have their preview reapplied on every bind.
        if (!sameItem || r.media_type == 4) {
            holder.reflectionPreview.apply(item, r.getReflectionPreview(), r.media_type, r.style_id);
        }
        // Numbers count down from the list start: with 5 items, index 0 shows 5 and index 4 shows
        // 1, whatever the display order.
        holder.itemNumber.setText(Integer.toString(mList.size() - p));
        holder.check.setVisibility(mSelectionMode ? View.VISIBLE : View.GONE);
        // Checked state is rebuilt from mSelected on every bind, because recycled holders keep
        // their old checkbox state.
        holder.check.setChecked(mSelected.contains(item));
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        // Ids follow the same mapping as binding, so stable ids stay tied to items after a
        // reversal or a move.
        return mList.get(convert(position)).getItemId();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public NewsItem item;

        public ReflectionPreviewView reflectionPreview;
        public TextView itemNumber;
        public CheckBox check;

        public ViewHolder(View view) {
            super(view);
            reflectionPreview = view.findViewById(R.id.reflection_preview);
            itemNumber = view.findViewById(R.id.item_number);
            check = view.findViewById(R.id.check);

            view.setOnClickListener(this);
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A holder that has not been bound yet has no item to toggle.
                    if (item == null) {
                        return;
                    }
                    // The checkbox has already flipped when this runs, so its new state decides
                    // add or remove; duplicates are never added.
                    if (check.isChecked()) {
                        if (!mSelected.contains(item)) {
                            mSelected.add(item);
                        }
                    } else {
                        if (mSelected.contains(item)) {
                            mSelected.remove(item);
                        }
                    }
                    // Rebinds every row, then lets the listener update the title count.
                    notifyDataSetChanged();
                    if (mListener != null) {
                        mListener.onCheckClick(item);
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            if (mListener != null && item != null) {
                mListener.onClick(item);
            }
        }
    }

    public interface OnItemClickListener {
        void onClick(NewsItem item);
        void onCheckClick(NewsItem item);
    }
}
