/*
 * Shows NewsItem rows, each with a reflection preview and a reflect button, on top of
 * ProgressAdapter. ProgressAdapter gets the first chance to create and bind each holder. Taps on a
 * row or its button pass the bound item to OnItemClickListener.
 */
package com.melmero.reflective;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class NewsBasicAdapter extends ProgressAdapter {

    public interface OnItemClickListener {
        void onClick(NewsItem item);

        void onReflectClick(NewsItem item);
    }

    private List<NewsItem> mList;
    private OnItemClickListener mListener;

    /**
     * Changing this has no effect until rows are bound again; the setter does not notify the
     * adapter.
     */
    private boolean mReflectButtonVisible;

    public NewsBasicAdapter(List<NewsItem> mList, OnItemClickListener listener) {
        super(mList, 2);
        // The same list is shared with the superclass, so both index the same data by position.
        this.mList = mList;
        this.mListener = listener;
    }

    public void setReflectButtonVisible(boolean visible) {
        mReflectButtonVisible = visible;
    }

    public boolean getReflectButtonVisible() {
        return mReflectButtonVisible;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
        // A null from the superclass means the position is an ordinary news row, so the news
        // layout is inflated.
        if (holder == null) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.news_basic_list_item, parent, false);
            holder = new ViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Holders created by the superclass are other types and skip the item binding.
        if (holder instanceof ViewHolder) {
            ViewHolder viewHolder = (ViewHolder) holder;

            NewsItem item = mList.get(position);
            Reflection reflection = item.reflection;

            // The preview is rebuilt only when this holder shows a different item, as judged by
            // isEqualKey. For media_type 4 it is rebuilt on every bind.
            boolean forceApply = !item.isEqualKey(viewHolder.item);
            viewHolder.item = item;

            if (forceApply || reflection.media_type == 4) {
                viewHolder.reflectionPreview.apply(item, reflection.getReflectionPreview(), reflection.media_type, reflection.style_id, reflection.remark);
            }

            viewHolder.btnReflect.setVisibility(mReflectButtonVisible ? View.VISIBLE : View.GONE);
            // The button drawable depends on the item's ray and on whether the reflection can be
            // reflected with that ray.
            viewHolder.btnReflect.setImageDrawable(Utils.getRayRoundDrawable(item.ray, reflection.canReflect(item.ray)));
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public NewsItem item;
        public ReflectionPreviewView reflectionPreview;
        public ImageButton btnReflect;

        public ViewHolder(View view) {
            super(view);
            reflectionPreview = (ReflectionPreviewView) view.findViewById(R.id.reflection_preview);
            btnReflect = (ImageButton) view.findViewById(R.id.reflect);

            reflectionPreview.setType(ReflectionPreviewView.PreviewType.SIMPLE_WITH_PREVIEW);
            reflectionPreview.getTextView().setTypes(0, 1);

            btnReflect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps that come before the first bind, while item is still null, are ignored.
                    if (mListener != null && item != null) {
                        mListener.onReflectClick(item);
                    }
                }
            });
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (mListener != null && item != null) {
                mListener.onClick(item);
            }
        }
    }
}
