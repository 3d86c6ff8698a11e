/*
 * RecyclerView adapter that shows a list of TimeInterval breaks, each as a begin time, an end time
 * and a remove button. Taps are sent to the listener along with the interval bound to that row.
 * The adapter never changes the list itself, so the caller who owns it must update it and notify
 * the adapter.
 */
package com.melmero.reflective;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class RayAttributeEditHoursBreakAdapter extends RecyclerView.Adapter<RayAttributeEditHoursBreakAdapter.ViewHolder> {
    /**
     * The same list the caller passed in, not a copy, so outside changes show up on the next bind.
     */
    private List<TimeInterval> mList;
    private OnItemClickListener mListener;

    public RayAttributeEditHoursBreakAdapter(List<TimeInterval> list, OnItemClickListener listener) {
        mList = list;
        mListener = listener;
    }

    @Override public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.ray_attribute_edit_hours_break_item, parent, false);
        return new ViewHolder(view);
    }

    @Override public void onBindViewHolder(ViewHolder holder, int position) {
        TimeInterval item = mList.get(position);

        // The click listeners are set once per holder, so they read this field to report whichever
        // interval the recycled row currently shows.
        holder.item = item;
        holder.timeBegin.setText(Utils.timeToString(item.hourBegin, item.minuteBegin));
        holder.timeEnd.setText(Utils.timeToString(item.hourEnd, item.minuteEnd));
    }

    @Override public int getItemCount() {
        return mList.size();
    }

    /**
     * RecyclerView uses this only when stable ids are enabled with setHasStableIds.
     */
    @Override public long getItemId(int pos) {
        return mList.get(pos).getItemId();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView timeBegin;
        public TextView timeEnd;
        public ImageButton btnRemove;

        public TimeInterval item;

        public ViewHolder(View itemView) {
            super(itemView);
            timeBegin = (TextView) itemView.findViewById(R.id.time_begin);
            timeEnd = (TextView) itemView.findViewById(R.id.time_end);
            btnRemove = (ImageButton) itemView.findViewById(R.id.remove);

            // One listener serves both time fields; the id of the tapped view decides is_begin,
            // which is true only for the begin field.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // item is null until the first bind, and taps before then are ignored.
                    if (mListener != null && item != null) {
                        mListener.onTimeClick(item, v.getId() == R.id.time_begin);
                    }
                }
            };

            timeBegin.setOnClickListener(listener);
            timeEnd.setOnClickListener(listener);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    if (mListener != null && item != null) {
                        mListener.onRemoveClick(item);
                    }
                }
            });
        }
    }

    public interface OnItemClickListener {
        void onTimeClick(TimeInterval item, boolean is_begin);
        void onRemoveClick(TimeInterval item);
    }
}
