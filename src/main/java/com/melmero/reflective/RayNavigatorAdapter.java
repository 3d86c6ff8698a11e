/*
 * Feeds a horizontal RecyclerView with one numbered row per ReflectionId and tracks one selected
 * index. Rows are numbered from the end, and only the selected row shows its marker view. A tap
 * finds the row's item in the array, selects that index (which rebinds every row), then passes the
 * item to the listener given at construction.
 */
package com.melmero.reflective;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

public class RayNavigatorAdapter extends RecyclerView.Adapter<RayNavigatorAdapter.ViewHolder> {
    public interface OnItemClickListener {
        void onClick(ReflectionId reflectionId);
    }

    /**
     * Index of the highlighted row; it isn't checked against the list length, so an index outside
     * the list highlights nothing.
     */
    private int mSelected = 0;
    private OnItemClickListener mListener = null;
    private ReflectionId[] mList = new ReflectionId[0];

    public RayNavigatorAdapter(ReflectionId[] list, OnItemClickListener listener) {
        super();
        mList = list;
        mListener = listener;
    }

    public void select(int selected) {
        mSelected = selected;
        notifyDataSetChanged();
    }

    public int getSelected() {
        return mSelected;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ray_navigator_list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RayNavigatorAdapter.ViewHolder holder, int position) {
        holder.item = mList[position];
        // Counts down: with 5 items, position 0 shows "5" and position 4 shows "1".
        String text = Integer.toString(mList.length - position);
        holder.number.setText(text);
        // Narrows numbers longer than two digits: "99" keeps scale 1, "100" gets 0.7 and "1000"
        // gets 0.49.
        holder.number.setTextScaleX((float)(Math.pow(0.7, Math.max(text.length() - 2, 0))));

        holder.selectedView.setVisibility(mSelected == position ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return mList.length;
    }

    @Override
    public long getItemId(int position) {
        // Ids come from each ReflectionId, which the fragment relies on when it turns on stable
        // ids.
        return mList[position].getItemId();
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView number;
        public View selectedView;
        public ReflectionId item;

        public ViewHolder(View view) {
            super(view);
            number = view.findViewById(R.id.number);
            selectedView = view.findViewById(R.id.selected_view);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if(item != null) {
                // indexOf matches by equals; if the item is no longer in mList the selection stays
                // put but the listener still fires.
                int index = Arrays.asList(mList).indexOf(item);
                if(index != -1) {
                    select(index);
                }
                if(mListener != null) {
                    mListener.onClick(item);
                }
            }
        }
    }
}
