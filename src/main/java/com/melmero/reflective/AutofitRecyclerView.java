/*
 * Sizes a grid of equal items to the screen: portrait uses the span count from the layout
 * attribute (default 3), while landscape fits as many items of that size as the screen width
 * holds. Each measure pass updates the GridLayoutManager span count and attaches a
 * GridSpacingItemDecoration matching it, keeping one tracked decoration through setItemDecoration.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class AutofitRecyclerView extends RecyclerView {

    private int mSpanCount;
    private boolean mShowTopSpacing;

    private GridSpacingItemDecoration mGridItemDecoration;
    private ItemDecoration mDecoration;

    public AutofitRecyclerView(Context context) {
        super(context);
        init(context, null);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public AutofitRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AutofitRecyclerView);
        // Attribute indices within the AutofitRecyclerView styleable
        mSpanCount = a.getInteger(1, 3);
        mShowTopSpacing = a.getBoolean(0, false);
        a.recycle();
    }

    /**
     * Keeps one tracked decoration: the previous one is removed first, and null just removes it.
     */
    public void setItemDecoration(ItemDecoration decoration) {
        if (mDecoration != null) {
            removeItemDecoration(mDecoration);
            mDecoration = null;
        }

        if (decoration != null) {
            mDecoration = decoration;
            addItemDecoration(decoration);
        }
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        super.onMeasure(widthSpec, heightSpec);

        LayoutManager manager = getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            // Adjust span counts
            DisplayMetrics displayMetrics = App.getAppContext().getResources().getDisplayMetrics();
            int spanCount;
            if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
                // Image view width plus spaces
                int itemSize = Utils.getGalleryItemSize(mSpanCount);
                int spaceSize = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.list_item_spacing);
                // Adding one spacing to the width accounts for n items needing n−1 gaps; width
                // 1920, item 400, spacing 16 gives 1936/416 = 4 spans.
                spanCount = (displayMetrics.widthPixels + spaceSize) / (itemSize + spaceSize);
            } else {
                spanCount = mSpanCount;
            }
            ((GridLayoutManager) manager).setSpanCount(spanCount);

            // Adjust space items
            if (mGridItemDecoration == null
                    || mGridItemDecoration.getSpanCount() != spanCount) {
                mGridItemDecoration = new GridSpacingItemDecoration(spanCount, mShowTopSpacing);
            }

            if (mDecoration != mGridItemDecoration) {
                setItemDecoration(mGridItemDecoration);
            }
        }
    }
}
