/*
 * Base RecyclerView adapter for lists that show a loading row among their items. Items whose
 * isProgress is true get view type VIEW_TYPE_PROGRESS and a progress layout chosen by the list
 * type; every other item gets VIEW_TYPE_UNKNOWN. Progress rows need no binding, and their item id
 * is the fixed VIEW_TYPE_PROGRESS value.
 */
package com.melmero.reflective;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ProgressAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Negative values are used for these view types.
     */
    public static final int VIEW_TYPE_UNKNOWN = -1;
    public static final int VIEW_TYPE_PROGRESS = -10;

    public static final int LIST_TYPE_VERTICAL = 0;
    public static final int LIST_TYPE_HORIZONTAL = 1;
    public static final int LIST_TYPE_GRID = 2;

    /**
     * Held by reference, so changes made by the caller to this list are what the adapter reports
     * after a notify call.
     */
    private List<? extends BaseListItem> mList;
    private int mListType;

    public ProgressAdapter(List<? extends BaseListItem> list) {
        this(list, LIST_TYPE_VERTICAL);
    }

    public ProgressAdapter(List<? extends BaseListItem> list, int listType) {
        mList = list;
        mListType = listType;
    }

    private class ProgressViewHolder extends RecyclerView.ViewHolder {
        public View progress;

        public ProgressViewHolder(View itemView) {
            super(itemView);

            progress = itemView.findViewById(R.id.progress);
        }
    }

    /**
     * Only VIEW_TYPE_PROGRESS is built here; for any other view type this method returns null, so
     * an adapter whose list holds other items must override it to create their holders.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder vh = null;

        switch (viewType) {
            case VIEW_TYPE_PROGRESS:
                int layoutId;
                // The list type picks a progress layout; an unknown list type falls back to the
                // vertical one.
                switch (mListType) {
                    case LIST_TYPE_HORIZONTAL:
                        layoutId = R.layout.progress_horizontal_list_item;
                        break;
                    case LIST_TYPE_GRID:
                        layoutId = R.layout.progress_grid_list_item;
                        break;
                    case LIST_TYPE_VERTICAL:
                    default:
                        layoutId = R.layout.progress_vertical_list_item;
                }
                vh = new ProgressViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
                break;
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        BaseListItem listItem = mList.get(position);
        return listItem.isProgress() ? VIEW_TYPE_PROGRESS : VIEW_TYPE_UNKNOWN;
    }

    /**
     * Progress rows show a static layout, so nothing is bound.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        BaseListItem listItem = mList.get(position);
        // Every progress row gets the same id, -10, while other items use their own getItemId.
        return listItem.isProgress() ? VIEW_TYPE_PROGRESS : listItem.getItemId();
    }
}
