package com.melmero.reflective;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Horizontal list of square reflection previews of a ray gallery, with a loading item while the
 * ListFetcher fetches the next page. A tap on a preview is passed on with its item.
 */
public class RayGalleryAdapter extends ProgressAdapter {
    public interface OnItemClickListener {
        void onClick(RayGalleryItem item);
    }

    private List<RayGalleryItem> mList;
    private OnItemClickListener mListener;

    public RayGalleryAdapter(List<RayGalleryItem> list, OnItemClickListener listener) {
        super(list, LIST_TYPE_HORIZONTAL);
        mList = list;
        mListener = listener;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ReflectionPreviewView reflectionPreview;
        public RayGalleryItem item;

        public ViewHolder(ReflectionPreviewView view) {
            super(view);
            reflectionPreview = view;
            reflectionPreview.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mListener != null && item != null) {
                mListener.onClick(item);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        if (holder == null) {
            int size = Utils.getGalleryItemSize(4);
            ReflectionPreviewView view = new ReflectionPreviewView(parent.getContext());
            view.setLayoutParams(new RecyclerView.LayoutParams(size, size));
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!(holder instanceof ViewHolder)) {
            return;
        }
        ViewHolder h = (ViewHolder) holder;
        RayGalleryItem item = mList.get(position);
        boolean changed = !item.isEqualKey(h.item);
        h.item = item;
        if (changed || item.media_type == 4) {
            h.reflectionPreview.apply(item, Reflection.getReflectionPreview(item.reflection_id, item.reflection),
                    item.media_type, item.style_id);
        }
    }
}
