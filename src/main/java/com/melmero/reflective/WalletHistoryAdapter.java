/*
 * Binds wallet history items to rows that show a tag-aware description and a short timestamp, on
 * top of ProgressAdapter. The base class is asked first for each holder; when it returns none, a
 * history row is inflated. Binding likewise calls the base class first and fills in only this
 * class's ViewHolder rows. Tag clicks in the description go to the OnItemClickListener given at
 * construction.
 */
package com.melmero.reflective;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melmero.amalgamj.AppliedOperation;

import java.util.List;

public class WalletHistoryAdapter extends ProgressAdapter {
    private List<WalletHistoryItem> mList;
    private OnItemClickListener mListener;

    public static interface OnItemClickListener {
        void onTagClick(TextTag textTag);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public CustomTextView info;
        public TextView timestamp;
        public WalletHistoryItem item;

        public ViewHolder(View view) {
            super(view);

            info = (CustomTextView) view.findViewById(R.id.info);
            timestamp = (TextView) view.findViewById(R.id.timestamp);

            info.setTypes(1, 2, 3);
            info.setOnTagClickListener(new CustomTextView.OnTagClickListener() {
                @Override
                public void onClick(View view, TextTag tag) {
                    // With no listener, tag clicks are ignored.
                    if (mListener != null) {
                        mListener.onTagClick(tag);
                    }
                }
            });
        }
    }

    public WalletHistoryAdapter(List<WalletHistoryItem> list, OnItemClickListener listener) {
        super(list);

        // The same list object goes to the base class, so both see the same positions; the caller
        // changes the list and notifies the adapter.
        mList = list;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The base class returns a holder for the view types it handles itself; null leads to a
        // history row here.
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if(holder == null) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallet_history_list_item, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Holders created by the base class skip this binding.
        if(holder instanceof ViewHolder) {
            ViewHolder h = (ViewHolder) holder;

            WalletHistoryItem item = mList.get(position);
            // The holder keeps a reference to its bound item.
            h.item = item;

            AppliedOperation operation = item.operation;
            // Items without an operation get blank text, so a recycled row does not keep another
            // item's content.
            if(operation == null || operation.op == null) {
                h.info.setText("");
                h.timestamp.setText("");
                return;
            }

            h.info.setText(item.description);
            h.timestamp.setText(Utils.dateTimeToStringShort(operation.timestamp.value));
        }
    }
}
