/*
 * Shows a strip of numbered reflection buttons for one ray, an image count and a button that flips
 * between ascending and descending order. setAdapter may run before the view exists; its work then
 * waits in mRunnable until onViewCreated runs it once. The strip is sized to at most three items
 * and snaps to one. User drags, taps and order toggles go to the interaction listener. Order
 * changes reverse the layout manager and are forwarded to the host activity if it implements
 * OnModeChangeListener, and item taps are forwarded if it implements the adapter's click listener.
 */
package com.melmero.reflective;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.PagerSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

public class RayNavigatorFragment extends Fragment {
    private FrameLayout mBtnAscending;
    private ImageView mAscendingIcon;
    private TextView mImageCount;
    private RecyclerView mListView;
    private RayNavigatorLayoutManager mLayoutManager;

    /**
     * Pending setAdapter work queued before the view existed; a later call before onViewCreated
     * replaces it, so only the newest ray is shown.
     */
    private Runnable mRunnable;
    private OnInteractionListener mOnInteractionListener;
    /**
     * Last scroll state, read by onScrolled to tell user drags from settling scrolls.
     */
    private int mScrollState;

    private boolean mAscending;

    private static final int MAX_ITEMS = 3;

    public interface OnInteractionListener {
        void onInteraction();
    }

    public interface OnModeChangeListener {
        void onAscendingChange(boolean ascending);
    }

    static RayNavigatorFragment newInstance() {
        return new RayNavigatorFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_ray_navigator, container, false);

        mBtnAscending = view.findViewById(R.id.ascending_button);
        mAscendingIcon = view.findViewById(R.id.ascending_icon);
        mListView = view.findViewById(R.id.list);
        mImageCount = view.findViewById(R.id.image_count);

        mLayoutManager = new RayNavigatorLayoutManager(getContext(), false);
        mListView.setLayoutManager(mLayoutManager);
        Utils.setHasFixedSize(mListView);
        mListView.addItemDecoration(new RayNavigatorItemDecoration());
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                mScrollState = newState;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only horizontal movement during a drag counts as interaction; snapping and
                // setPosition scrolls arrive in other states and stay silent.
                if(mScrollState == RecyclerView.SCROLL_STATE_DRAGGING && dx != 0) {
                    if(mOnInteractionListener != null) {
                        mOnInteractionListener.onInteraction();
                    }
                }
            }
        });
        // Snaps one item to the centre when a drag or fling ends, in line with the centring smooth
        // scroll of the layout manager.
        new PagerSnapHelper().attachToRecyclerView(mListView);

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes touches that reach the root, so taps on empty parts of
                // the panel don't fall through to views behind it.
                return true;
            }
        });
        mBtnAscending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleAscending();
                if(mOnInteractionListener != null) {
                    mOnInteractionListener.onInteraction();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs setAdapter work queued before the view existed, then clears it so it runs only
        // once.
        if(mRunnable != null) {
            mRunnable.run();
            mRunnable = null;
        }
    }

    /**
     * True only after setAdapter's work has actually run on a created view.
     */
    public boolean isInitialized() {
        return mListView != null && mListView.getAdapter() != null;
    }

    public void setAdapter(Ray ray, boolean ascending) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                int size = ray.reflections_list.length;
                int itemWidth = getResources().getDimensionPixelSize(R.dimen.ray_navigator_item_width);
                int spacing = getResources().getDimensionPixelSize(R.dimen.ray_navigator_spacing);
                // Sizes the list for one to three items: 5 reflections give 3 slots, 2 give 2 and
                // 0 still gives 1. Each slot is the item width plus the decoration's spacing on
                // both sides, so 3 slots with width 40 and spacing 4 come to 3 × 48 = 144 px.
                int itemCount = Math.max(Math.min(size, MAX_ITEMS), 1);
                Utils.setViewWidth(mListView, itemCount * (itemWidth + spacing * 2));

                // Sets the order without notifying the activity, unlike setAscending.
                setupAscending(ascending);

                RayNavigatorAdapter adapter = new RayNavigatorAdapter(ray.reflections_list, new RayNavigatorAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(ReflectionId item) {
                        FragmentActivity activity = getActivity();
                        if(activity != null && activity instanceof RayNavigatorAdapter.OnItemClickListener) {
                            ((RayNavigatorAdapter.OnItemClickListener) activity).onClick(item);
                        }
                        if(mOnInteractionListener != null) {
                            mOnInteractionListener.onInteraction();
                        }
                    }
                });
                adapter.setHasStableIds(true);
                mListView.setAdapter(adapter);

                String imageCount = Integer.toString(size);
                mImageCount.setText(imageCount);
                // Narrows counts of two or more digits: "9" keeps scale 1, "12" gets 0.7 and "123"
                // gets 0.49.
                mImageCount.setTextScaleX((float) Math.pow(0.7, Math.max(imageCount.length() - 1, 0)));

                // With no reflections the whole panel is hidden but keeps its space.
                getView().setVisibility(size <= 0 ? View.INVISIBLE : View.VISIBLE);
            }
        };

        // Defer until the view exists
        if(mListView == null) {
            mRunnable = runnable;
        } else {
            runnable.run();
        }
    }

    public void setPosition(int position) {
        if(mListView == null) {
            return;
        }

        RayNavigatorAdapter adapter = (RayNavigatorAdapter) mListView.getAdapter();
        // Out-of-range positions and calls made before setAdapter are ignored.
        if(adapter != null && position >= 0 && position < adapter.getItemCount()) {
            final int currentPosition = adapter.getSelected();
            adapter.select(position);
            // Posting runs the scroll on a later turn of the UI thread, after select has asked for
            // the rows to rebind.
            mListView.post(new Runnable() {
                @Override
                public void run() {
                    // Long jumps scroll at once and short ones animate: with a setting of 3,
                    // moving from 0 to 5 jumps, while 0 to 2 smooth-scrolls to the centred item.
                    if(Math.abs(position - currentPosition) > Settings.getInt("UI.maxSmoothScrollPositionsInRayNavigator")) {
                        mListView.scrollToPosition(position);
                    } else {
                        mListView.smoothScrollToPosition(position);
                    }
                }
            });
        }
    }

    public void notifyDataSetChanged() {
        RayNavigatorAdapter adapter = (RayNavigatorAdapter) mListView.getAdapter();
        if(adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public boolean getAscending() {
        return mAscending;
    }

    public void setAscending(boolean ascending) {
        // An unchanged value returns early, so the activity isn't told about a non-change.
        if(mAscending == ascending) {
            return;
        }

        // Without an adapter the mode stays as it was and the activity isn't notified.
        RayNavigatorAdapter adapter = (RayNavigatorAdapter) mListView.getAdapter();
        if(adapter != null) {
            setupAscending(ascending);
            FragmentActivity activity = getActivity();
            if(activity != null && activity instanceof OnModeChangeListener) {
                ((OnModeChangeListener) activity).onAscendingChange(ascending);
            }
        }
    }

    public void toggleAscending() {
        setAscending(!mAscending);
    }

    /**
     * Ascending reverses the horizontal layout so position 0 sits at the right. With 4 items the
     * strip then reads 1 2 3 4 from left to right instead of 4 3 2 1, because the adapter numbers
     * rows from the end.
     */
    private void setupAscending(boolean ascending) {
        mAscending = ascending;
        mAscendingIcon.setImageResource(ascending ? R.drawable.ic_direction_ccw : R.drawable.ic_direction_cw);
        mLayoutManager.setReverseLayout(mAscending);
    }

    public void setOnInteractionListener(OnInteractionListener listener) {
        mOnInteractionListener = listener;
    }
}
