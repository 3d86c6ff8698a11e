package com.melmero.reflective;

import android.view.View;
import android.view.ViewGroup;

import androidx.collection.LongSparseArray;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A FragmentStatePagerAdapter that keys its pages by getItemId instead of by position, so pages
 * can be inserted before the current one, moved or removed (getItemPosition) and each fragment
 * stays with its item. A page's fragment is removed when the pager lets it go, keeping its saved
 * state for the item's return.
 */
public abstract class CustomFragmentStatePagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private FragmentTransaction mCurTransaction;
    private final LongSparseArray<Fragment> mFragments = new LongSparseArray<>();
    private final LongSparseArray<Fragment.SavedState> mSavedState = new LongSparseArray<>();

    public CustomFragmentStatePagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public long getItemId(int position) {
        return position;
    }

    /**
     * The fragments of the pages the pager holds now.
     */
    public List<Fragment> getFragments() {
        List<Fragment> fragments = new ArrayList<>();
        for (int i = 0; i < mFragments.size(); i++) {
            fragments.add(mFragments.valueAt(i));
        }
        return fragments;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        long id = getItemId(position);
        Fragment fragment = mFragments.get(id);
        if (fragment != null) {
            return fragment;
        }

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        fragment = getItem(position);
        Fragment.SavedState state = mSavedState.get(id);
        if (state != null) {
            fragment.setInitialSavedState(state);
        }
        mFragments.put(id, fragment);
        mCurTransaction.add(container.getId(), fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        int index = mFragments.indexOfValue(fragment);
        if (index < 0) {
            return;
        }
        long id = mFragments.keyAt(index);
        mFragments.removeAt(index);

        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }
        if (fragment.isAdded()) {
            mSavedState.put(id, mFragmentManager.saveFragmentInstanceState(fragment));
        }
        mCurTransaction.remove(fragment);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
