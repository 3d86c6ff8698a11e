/*
 * Spaces the cells of a RecyclerView grid: each item gets half the spacing on its left and right,
 * and a full spacing on top of every row after the first. The first row also gets top spacing when
 * mShowTopSpacing is set.
 */
package com.melmero.reflective;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private int mSpanCount;
    private int mSpacing;
    private boolean mShowTopSpacing;

    public GridSpacingItemDecoration(int spanCount, boolean showTopItemDecoration) {
        this.mSpanCount = spanCount;
        this.mShowTopSpacing = showTopItemDecoration;
        // The spacing is read once from the application context, so a change to the dimension
        // needs a new decoration.
        this.mSpacing = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.list_item_spacing);
    }

    public int getSpanCount(){ return mSpanCount;}

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int position = parent.getChildAdapterPosition(view); // item position
        // Half on each side gives neighbours a full gap: spacing 16px leaves 8px at the outer
        // edges and 16px between cells.
        outRect.left = mSpacing / 2;
        outRect.right = mSpacing / 2;
        // Positions below the span count form the first row; with spanCount 3, positions 0 to 2
        // get no top gap unless mShowTopSpacing is set. A view with no adapter position (-1) is
        // handled the same way.
        if (mShowTopSpacing || position >= mSpanCount){
            outRect.top = mSpacing; // item top
        }
    }
}
