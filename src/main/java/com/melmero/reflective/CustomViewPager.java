/*
 * Extends ViewPager so pages can be shown in reverse order and so horizontal swipes past the first
 * or last page are reported to a listener. The pager holds a wrapper adapter that mirrors each
 * page index to count - index - 1 while reverse mode is on, and getAdapter and setAdapter let
 * callers see only their own adapter. A data set observer on the caller's adapter forwards its
 * change notices to the wrapper. The public position methods translate between the caller's page
 * numbers and the pager's visual items, and touch dispatch compares the down and up coordinates to
 * detect swipe-outs.
 */
package com.melmero.reflective;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class CustomViewPager extends ViewPager {
    // Swipe gestures
    private float mStartDragX;
    private float mStartDragY;

    // Listener
    private OnSwipeOutListener mOnSwipeOutListener;

    // Custom page change
    private boolean mReverseLayout;
    /**
     * Minimum horizontal travel, in the pixel units of MotionEvent.getX, before a release counts
     * as a swipe-out.
     */
    private static final int SWIPE_DISTANCE_THRESHOLD = 100;

    // Observer for adapter changes
    private DataSetObserver mObserver;
    /**
     * Tracks whether mObserver is on the current inner adapter, so setAdapter neither registers it
     * twice nor unregisters it from an adapter it was never added to.
     */
    private boolean mObserverRegistered;

    // Listener to know whether we are at the boundaries
    public interface OnSwipeOutListener {
        void onSwipeOutStart();
        void onSwipeOutEnd();
    }

    /**
     * Adapter wrapper for reverse layout
     */
    private class CustomPagerAdapter extends PagerAdapter {
        /**
         * The caller's adapter, which receives every call after indexes are mapped.
         */
        private final PagerAdapter mAdapter;
        /**
         * True while setReverseLayout detaches and reattaches this wrapper, and setPrimaryItem is
         * not forwarded during that time.
         */
        private boolean mChanging;

        protected CustomPagerAdapter(PagerAdapter adapter) {
            mAdapter = adapter;
        }

        /**
         * Returns the internal adapter
         */
        public PagerAdapter getInnerAdapter() {
            return mAdapter;
        }

        /**
         * Sets whether page set adapter is being changed
         */
        public void setChanging(boolean changing) {
            mChanging = changing;
        }

        /**
         * Mirrors an index when reverse mode is on: with 5 pages, 1 becomes 3 and 4 becomes 0. The
         * mirror is its own inverse, so one function maps both ways. Negative values such as
         * POSITION_UNCHANGED and POSITION_NONE pass through unchanged, which keeps getItemPosition
         * results meaningful.
         */
        private int convert(int position) {
            if (position >= 0 && mReverseLayout) {
                return getCount() - position - 1;
            }
            return position;
        }

        @Override
        public int getCount() {
            return mAdapter.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mAdapter.isViewFromObject(view, object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mAdapter.getPageTitle(convert(position));
        }

        @Override
        public float getPageWidth(int position) {
            return mAdapter.getPageWidth(convert(position));
        }

        @Override
        public int getItemPosition(Object object) {
            return convert(mAdapter.getItemPosition(object));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return mAdapter.instantiateItem(container, convert(position));
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            mAdapter.destroyItem(container, convert(position), object);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Ignored while the adapter is being swapped
            if (!mChanging) {
                mAdapter.setPrimaryItem(container, convert(position), object);
            }
        }

        @Override
        public Parcelable saveState() {
            // Saved state belongs to the inner adapter and is passed through without index
            // mapping.
            return mAdapter.saveState();
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            mAdapter.restoreState(state, loader);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mAdapter.startUpdate(container);
        }

        /**
         * Forwarded like startUpdate, so the inner adapter sees both ends of each update.
         */
        public void finishUpdate(ViewGroup container) {
            mAdapter.finishUpdate(container);
        }

    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public CustomViewPager(Context context) {
        super(context);

        init();
    }

    private void init() {
        // The inner adapter's notifyDataSetChanged reaches this observer, which notifies the
        // wrapper so the pager re-reads counts and positions. The wrapper is fetched through
        // super.getAdapter because this class's getAdapter returns the inner adapter.
        mObserver = new DataSetObserver() {
            public void onChanged() {
                PagerAdapter adapter = CustomViewPager.super.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            public void onInvalidated() {
                PagerAdapter adapter = CustomViewPager.super.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
    }

    public void setOnSwipeOutListener(OnSwipeOutListener listener) {
        mOnSwipeOutListener = listener;
    }

    /**
     * Returns the inner adapter.
     */
    @Override
    public PagerAdapter getAdapter() {
        // Anything set through this class's setAdapter is wrapped, so the pager's own adapter is a
        // CustomPagerAdapter here.
        CustomPagerAdapter customAdapter = (CustomPagerAdapter) super.getAdapter();
        return customAdapter == null ? null : customAdapter.getInnerAdapter();
    }

    /**
     * Set a new pager adapter.
     */
    @Override
    public void setAdapter(PagerAdapter adapter) {
        // This is the inner adapter, the one the observer was registered on.
        PagerAdapter oldAdapter = getAdapter();
        if (oldAdapter != null && mObserverRegistered) {
            oldAdapter.unregisterDataSetObserver(mObserver);
            mObserverRegistered = false;
        }
        // A new wrapper reads mReverseLayout on every call, so the current direction applies as
        // soon as it is attached.
        super.setAdapter(adapter == null ? null : new CustomPagerAdapter(adapter));
        if (adapter != null && !mObserverRegistered) {
            adapter.registerDataSetObserver(mObserver);
            mObserverRegistered = true;
        }
    }
    /**
     * Sets a new adapter for this ViewPager.
     * If {@code reverseLayout} is set to true, the pages will be shown in the reversed order.
     */
    public void setAdapter(PagerAdapter adapter, boolean reverseLayout) {
        // Detaching first unregisters the observer and empties the pager before the direction
        // flips, and the adapter is then attached fresh under the new mode.
        setAdapter(null);
        mReverseLayout = reverseLayout;
        setAdapter(adapter);
    }
    /**
     * Sets whether this ViewPager supports reverse layouts or not.
     */
    public void setReverseLayout(boolean reverseLayout) {
        CustomPagerAdapter adapter = (CustomPagerAdapter) super.getAdapter();

        // If there's no adapter set, just change the direction.
        // Otherwise, swap the adapter and save the current page!
        if (adapter == null) {
            mReverseLayout = reverseLayout;
        } else {
            // Marks the wrapper so setPrimaryItem calls made while the pager detaches and
            // reattaches it are not forwarded.
            adapter.setChanging(true);
            int currentPosition = getPosition();
            // Calls super directly so the observer registration on the inner adapter is left
            // alone.
            super.setAdapter(null);
            mReverseLayout = reverseLayout;
            super.setAdapter(adapter);
            adapter.setChanging(false);
            // Restores the same logical page: with 5 pages and page 1 shown at item 1, turning
            // reverse on makes setPosition(1) select item 3.
            setPosition(currentPosition);
        }
    }
    /**
     * Maps between caller pages and visual items using the inner adapter's count, and returns 0 in
     * reverse mode when no adapter is set.
     */
    public int convert(int position) {
        if (position >= 0 && mReverseLayout) {
            position = getAdapter() == null ? 0 : getAdapter().getCount() - position - 1;
        }
        return position;
    }
    public void setPosition(int position, boolean smoothScroll) {
        setCurrentItem(convert(position), smoothScroll);
    }
    public void setPosition(int position) {
        setCurrentItem(convert(position));
    }
    /**
     * Converts the pager's visual item back to the caller's page number.
     */
    public int getPosition() {
        return convert(getCurrentItem());
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Needed so swipe gestures work properly
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // Records where the gesture starts, so ACTION_UP can measure the travel.
            case MotionEvent.ACTION_DOWN:
                mStartDragX = event.getX();
                mStartDragY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                PagerAdapter adapter = getAdapter();
                if (adapter != null && mOnSwipeOutListener != null) {
                    float diffX = event.getX() - mStartDragX;
                    float diffY = event.getY() - mStartDragY;

                    // If finger move on the X-axis is greater and the move is way
                    // enough to trigger a complete toggle, do it
                    if (Math.abs(diffX) > Math.abs(diffY) && Math.abs(diffX) > SWIPE_DISTANCE_THRESHOLD) {
                        // getCurrentItem is the visual item, so item 0 is the left edge in either
                        // mode. In reverse mode that is the caller's last page, hence
                        // onSwipeOutEnd. Example: down at x=300 and up at x=450 with 20 px of
                        // vertical drift gives diffX=150, which is above 100 and above |diffY|, so
                        // on item 0 the listener fires.
                        if (diffX > 0 && getCurrentItem() == 0) {
                            // It's a swipe out on the left
                            if (mReverseLayout) {
                                mOnSwipeOutListener.onSwipeOutEnd();
                            } else {
                                mOnSwipeOutListener.onSwipeOutStart();
                            }
                        } else if (diffX < 0 && getCurrentItem() == adapter.getCount() - 1) {
                            // It's a swipe out on the right
                            if (mReverseLayout) {
                                // The last visual item is the caller's first page in reverse mode.
                                mOnSwipeOutListener.onSwipeOutStart();
                            } else {
                                mOnSwipeOutListener.onSwipeOutEnd();
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }

        // The event is always passed on, so paging still works and the listener only observes.
        return super.dispatchTouchEvent(event);
    }

    /**
     * Catches an IllegalArgumentException thrown by the superclass and ignores the event.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        try {
            return super.onInterceptTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            // Reporting no interception leaves the event stream with the child views.
            return false;
        }
    }

    /**
     * Catches an IllegalArgumentException thrown by the superclass and ignores the event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        try {
            return super.onTouchEvent(event);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }
}
