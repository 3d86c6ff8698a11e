/*
 * Gives every item a horizontal margin of the navigator spacing and draws white connector lines
 * across the gaps between neighbouring items. onDraw first collects the visible children, noting
 * whether each is the leftmost or rightmost item of the whole list with reverse layout taken into
 * account. It then draws a half-gap line on each inner side.
 */
package com.melmero.reflective;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RayNavigatorItemDecoration extends RecyclerView.ItemDecoration {
    private Paint mPaint;
    private int mSpacing;

    /**
     * One visible child, plus whether it is the leftmost (first) or rightmost (last) item of the
     * adapter on screen.
     */
    private class DrawInfo {
        public View view;
        public boolean first;
        public boolean last;
    }

    public RayNavigatorItemDecoration() {
        super();

        mSpacing = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.ray_navigator_spacing);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.ray_navigator_line_width));
        mPaint.setColor(Color.WHITE);
    }

    @Override
    public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        if(parent.getAdapter() == null) {
            return;
        }

        ArrayList<DrawInfo> infoList = new ArrayList<>();
        for(int i = 0, count = parent.getChildCount(); i < count; ++i) {
            View view = parent.getChildAt(i);
            RecyclerView.ViewHolder vh = parent.getChildViewHolder(view);
            if(vh != null) {
                int position = vh.getBindingAdapterPosition();
                // If any child has no adapter position, as during a pending data change, nothing
                // is drawn this frame.
                if(position == RecyclerView.NO_POSITION) {
                    return;
                }

                RecyclerView.LayoutManager layoutManager = parent.getLayoutManager();
                boolean reverseLayout = false;
                if(layoutManager instanceof LinearLayoutManager) {
                    reverseLayout = ((LinearLayoutManager) layoutManager).getReverseLayout();
                }
                DrawInfo info = new DrawInfo();
                info.view = view;
                // With reverse layout and 4 items, position 3 is drawn at the left and counts as
                // first, and position 0 at the right counts as last.
                info.first = position == (reverseLayout ? parent.getAdapter().getItemCount() - 1 : 0);
                info.last = position == (reverseLayout ? 0 : parent.getAdapter().getItemCount() - 1);
                infoList.add(info);
            }
        }

        // Connecting lines between neighbouring items
        for(DrawInfo info: infoList) {
            View view = info.view;
            int centerY = view.getTop() + (view.getBottom() - view.getTop()) / 2;
            if(!info.first) {
                // Neighbouring offsets leave a gap of two spacings, so this left half-line and the
                // neighbour's right half-line meet in the middle to form one connector.
                c.drawLine(view.getLeft(), centerY, view.getLeft() - mSpacing, centerY, mPaint);
            }
            if(!info.last) {
                c.drawLine(view.getRight(), centerY, view.getRight() + mSpacing, centerY, mPaint);
            }
        }
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // The same spacing on both sides matches the slot width the fragment uses: item width plus
        // two spacings.
        outRect.set(mSpacing, 0, mSpacing, 0);
    }
}
