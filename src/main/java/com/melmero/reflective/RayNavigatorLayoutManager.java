/*
 * Lays the navigator out horizontally and swaps in a smooth scroller that moves at a fixed pace
 * and stops with the target item centred in the list rather than at an edge.
 */
package com.melmero.reflective;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class RayNavigatorLayoutManager extends LinearLayoutManager {
    public RayNavigatorLayoutManager(Context context, boolean reverseLayout) {
        super(context, LinearLayoutManager.HORIZONTAL, reverseLayout);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            private static final float MILLISECONDS_PER_INCH = 300f;

            @Nullable
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                return RayNavigatorLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Time per pixel is 300 ms per inch divided by the screen density, so at 480 dpi
                // each pixel takes 0.625 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }

            // Scroll so that the target view ends up centered
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // snapPreference is ignored. For example, a box from 0 to 300 and a view from 200
                // to 260 give 150 − 230 = −80, moving the view 80 px left so its centre lands on
                // 150.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
