/*
 * RecyclerView adapter that lists every entry of TextStyleList.list as a bordered swatch, with a
 * check mark on the selected one. mSelected holds an array position and changes only through
 * select(id). A tap on a row calls select(id) and then the optional listener, and select() rebinds
 * the whole list so the old check mark disappears. Each bind builds its own background drawable,
 * so the rounded corners and stroke it adds never touch the styles' shared data.
 */
package com.melmero.reflective;

import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;

public class TextStyleAdapter extends RecyclerView.Adapter<TextStyleAdapter.ViewHolder> {

    /**
     * This is an index into TextStyleList.list, not a style id, and it starts on the first entry.
     */
    private int mSelected = 0;
    public void select(int id) {
        // A linear search by id; an unknown id leaves the selection unchanged and triggers no
        // refresh.
        for (int i = 0; i < TextStyleList.list.length; i++)
            if (TextStyleList.list[i].id == id) {
                mSelected = i;
                this.notifyDataSetChanged();
                break;
            }
    }

    public interface OnItemClickListener {
        void onClick(TextStyle item);
    }
    private OnItemClickListener mListener;

    public TextStyleAdapter(OnItemClickListener listener) {
        mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.text_style_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.item = TextStyleList.list[position];
        GradientDrawable background = holder.item.getBackgroundDrawable();
        // A style with a transparent background gets an empty drawable so that the corner radius
        // and border are still drawn.
        if (background == null)
            background = new GradientDrawable();
        float density = App.getAppContext().getResources().getDisplayMetrics().density;
        // Sizes are in dp converted to pixels; at density 3 this gives a 6px radius and a 3px
        // stroke.
        background.setCornerRadius((int)(2 * density));
        background.setStroke((int)(density), ContextCompat.getColor(App.getAppContext(),
                (holder.item.id == 0) ? android.R.color.black : android.R.color.white));
        holder.itemLayout.setBackground(background);
        // The check mark is tinted with the style's text colour so it contrasts with that swatch.
        ImageViewCompat.setImageTintList(holder.selectedView,
                ColorStateList.valueOf(holder.item.textColor));
        holder.selectedView.setVisibility((mSelected == position) ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return TextStyleList.list.length;
    }

    @Override
    public long getItemId(int position) {
        // Returns the style's own id rather than its position.
        return TextStyleList.list[position].id;
    }

    public class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        public TextStyle item;

        public View itemLayout;
        public ImageView selectedView;

        public ViewHolder(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_layout);
            selectedView = (ImageView)itemView.findViewById(R.id.selected_view);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // item stays null until the first bind, so a click before then does nothing.
            if (item != null) {
                select(item.id);
                if (mListener != null)
                    mListener.onClick(item);
            }
        }
    }


}
