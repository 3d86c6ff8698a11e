/*
 * Adds horizontal spacing to RecyclerView items: each item gets right spacing except the last,
 * unless lastItemRightSpacing is set, and the first may also get left spacing. Example with 3
 * items and (true, false): item 0 gets left and right spacing, item 1 right only, item 2 none.
 */
package com.melmero.reflective;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration
{
    private boolean mFirstItemLeftSpacing;
    private boolean mLastItemRightSpacing;
    private int mSpacing;

    /**
     * Takes the spacing in pixels from the list_item_spacing dimension.
     */
    public SpacingItemDecoration(boolean firstItemLeftSpacing, boolean lastItemRightSpacing)
    {
        this(firstItemLeftSpacing, lastItemRightSpacing,
                App.getAppContext().getResources().getDimensionPixelSize(R.dimen.list_item_spacing));
    }

    public SpacingItemDecoration(boolean firstItemLeftSpacing, boolean lastItemRightSpacing,
                                 int spacing)
    {
        mFirstItemLeftSpacing = firstItemLeftSpacing;
        mLastItemRightSpacing = lastItemRightSpacing;
        mSpacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        super.getItemOffsets(outRect, view, parent, state);

        int itemPosition = parent.getChildAdapterPosition(view);
        if (mFirstItemLeftSpacing && itemPosition == 0)
            outRect.left = mSpacing;

        // The last item is found by comparing with the adapter's current item count.
        if (mLastItemRightSpacing || itemPosition != parent.getAdapter().getItemCount() - 1)
            outRect.right = mSpacing;
    }
}
