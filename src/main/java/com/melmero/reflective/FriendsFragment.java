/*
 * Shows three UserListFragment pages, for the FRIENDS, CLOSE_FRIENDS and FAMILY keys, in a
 * ViewPager linked to a TabLayout. The adapter remembers which page is primary. It calls
 * invalidateOptionsMenu whenever that page changes. Menu creation and menu actions go to that
 * page, with actions falling back to the base class. When the fragment is shown again after being
 * hidden, the current page is refreshed.
 */
package com.melmero.reflective;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;

public class FriendsFragment extends MainBaseFragment {
    private ViewPager mPager;
    private TabLayout mTabLayout;

    private FriendsPagerAdapter mAdapter;
    private ArrayList<String> mList;

    static FriendsFragment newInstance() {
        return new FriendsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_friends, container, false);

        mPager = view.findViewById(R.id.pager);
        mTabLayout = view.findViewById(R.id.tab_layout);

        // The order of this list sets both the page order and the icon each tab gets.
        mList = new ArrayList<>();
        mList.add("FRIENDS");
        mList.add("CLOSE_FRIENDS");
        mList.add("FAMILY");

        mAdapter = new FriendsPagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mPager);

        // setupWithViewPager creates one tab per adapter page, so tab index i matches
        // mList.get(i).
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            tab.setIcon(UserListFragment.getIcon(mList.get(i)));
        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // Nothing happens until a page has become primary through setPrimaryItem.
            UserListFragment f = mAdapter.getCurrentFragment();
            if (f != null) {
                f.refresh();
            }
        }
    }

    @Override
    public boolean menuCreate(Menu menu, MenuInflater inflater) {
        if (mAdapter != null) {
            UserListFragment f = mAdapter.getCurrentFragment();
            if (f != null) {
                f.menuCreate(menu, inflater);
                return true;
            }
        }
        // Returns false before the view is created or while no page is primary yet.
        return false;
    }

    @Override
    public boolean menuAction(int itemID) {
        if (mAdapter != null) {
            UserListFragment f = mAdapter.getCurrentFragment();
            if (f != null && f.menuAction(itemID)) {
                return true;
            }
        }
        // Actions the current page does not handle go to the base fragment.
        return super.menuAction(itemID);
    }

    private class FriendsPagerAdapter extends FragmentStatePagerAdapter {
        private UserListFragment mCurrentFragment;

        public FriendsPagerAdapter(FragmentManager manager) {
            super(manager);
            mCurrentFragment = null;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Fragment getItem(int position) {
            return UserListFragment.newInstance(mList.get(position));
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {

            // The cast holds because getItem only ever creates UserListFragment pages.
            UserListFragment f = (UserListFragment) object;
            if (mCurrentFragment != f) {
                mCurrentFragment = f;
                // invalidateOptionsMenu is called only when the primary page actually changes, not
                // on every setPrimaryItem call.
                invalidateOptionsMenu();
            }
        }

        public UserListFragment getCurrentFragment() {
            return mCurrentFragment;
        }
    }
}
