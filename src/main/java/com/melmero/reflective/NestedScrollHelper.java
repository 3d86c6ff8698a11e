/*
 * Records where each touch gesture starts and how far the tracked pointer has moved before the
 * list starts dragging. When the RecyclerView's scroll state goes from idle to dragging, it stops
 * the scroll if the list scrolls on one axis only and the drag leans toward the other axis. It
 * must be added to the same RecyclerView both as an item touch listener and as a scroll listener,
 * because onInterceptTouchEvent fills mDx/mDy and onScrollStateChanged reads them. It never
 * intercepts events itself.
 */
package com.melmero.reflective;

import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

// Stops a drag that starts across the list's only scroll direction, so a parent can handle it
public class NestedScrollHelper extends RecyclerView.OnScrollListener implements RecyclerView.OnItemTouchListener {

    /**
     * This is the last state passed to onScrollStateChanged; it freezes the deltas while a drag is
     * in progress.
     */
    private int mScrollState = RecyclerView.SCROLL_STATE_IDLE;
    /**
     * The value -1 means no pointer has been seen yet, so findPointerIndex returns a negative
     * index and moves are ignored.
     */
    private int mScrollPointerId = -1;
    private int mInitialTouchX = 0;
    private int mInitialTouchY = 0;
    private int mDx = 0;
    private int mDy = 0;

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        final int action = e.getActionMasked();
        final int actionIndex = e.getActionIndex();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                mScrollPointerId = e.getPointerId(0);
                // Adding 0.5 before truncating rounds non-negative coordinates to the nearest
                // pixel; for example, 10.6 becomes 11.
                mInitialTouchX = (int) (e.getX() + 0.5f);
                mInitialTouchY = (int) (e.getY() + 0.5f);
                return false;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A new finger becomes the tracked pointer, and the gesture origin resets to where
                // it landed.
                mScrollPointerId = e.getPointerId(actionIndex);
                mInitialTouchX = (int) (e.getX(actionIndex) + 0.5f);
                mInitialTouchY = (int) (e.getY(actionIndex) + 0.5f);
                return false;

            case MotionEvent.ACTION_MOVE: {
                final int index = e.findPointerIndex(mScrollPointerId);
                // A negative index means the tracked pointer is not in this event, for example
                // after it was lifted.
                if (index < 0) {
                    return false;
                }

                final int x = (int) (e.getX(index) + 0.5f);
                final int y = (int) (e.getY(index) + 0.5f);
                // The deltas stop updating once dragging starts, so the decision uses the movement
                // that started the drag.
                if (mScrollState != RecyclerView.SCROLL_STATE_DRAGGING) {
                    mDx = x - mInitialTouchX;
                    mDy = y - mInitialTouchY;
                }
            }
            return false;
        }
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    @Override
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        final int previousState = mScrollState;
        mScrollState = newState;

        if (previousState == RecyclerView.SCROLL_STATE_IDLE && mScrollState == RecyclerView.SCROLL_STATE_DRAGGING) {
            RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
            if (layoutManager != null) {
                boolean mCanScrollHorizontally = layoutManager.canScrollHorizontally();
                boolean mCanScrollVertically = layoutManager.canScrollVertically();
                // If both flags are equal, the list scrolls on both axes or on neither, so no
                // direction is judged.
                if (mCanScrollHorizontally != mCanScrollVertically) {
                    // For example, in a horizontal list with mDx=5 and mDy=20 the scroll is
                    // stopped. Equal magnitudes never stop it.
                    if ((mCanScrollHorizontally && (Math.abs(mDy) > Math.abs(mDx))) || (mCanScrollVertically && (Math.abs(mDx) > Math.abs(mDy)))) {
                        recyclerView.stopScroll();
                    }
                }
            }
        }
    }
}
