/*
 * Hosts two wallet tabs, balance and history, for the user id passed in the USER_ID extra, in a
 * ViewPager linked to a TabLayout. While the activity is resumed, a Handler runnable refreshes
 * whichever page is in front every 3 seconds. It finds that page through the adapter's
 * setPrimaryItem tracking, and onPause stops the loop. The toolbar's home button acts like Back.
 */
package com.melmero.reflective;

import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class WalletActivity extends AppCompatActivity {
    private ViewPager mPager;
    private TabLayout mTabLayout;
    private WalletPagerAdapter mAdapter;
    private Handler mHandler;
    private Runnable mRunnable;
    private int mUserId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallet);
        Utils.setupToolbar(this);

        mPager = (ViewPager) findViewById(R.id.pager);
        mTabLayout = (TabLayout) findViewById(R.id.tab_layout);

        // Defaults to 0 when the extra is absent; both pages receive this id.
        mUserId = getIntent().getIntExtra("USER_ID", 0);
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                refreshCurrentFragment();
                // Reposts itself, so the loop continues until onPause clears the handler.
                mHandler.postDelayed(this, 3000);
            }
        };

        mAdapter = new WalletPagerAdapter(getSupportFragmentManager());

        mPager.setAdapter(mAdapter);
        mTabLayout.setupWithViewPager(mPager);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The first refresh runs right away on resume, then every 3 seconds.
        mHandler.post(mRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();

        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshCurrentFragment() {
        Fragment fragment = mAdapter.getCurrentFragment();
        // Until a page has become primary the fragment is null, so neither instanceof matches and
        // nothing is refreshed.
        if(fragment instanceof WalletBalanceFragment) {
            ((WalletBalanceFragment) fragment).refresh();
        } else if(fragment instanceof WalletHistoryFragment) {
            ((WalletHistoryFragment) fragment).refresh();
        }
    }

    private class WalletPagerAdapter extends FragmentPagerAdapter {
        private Fragment mCurrentFragment = null;

        public WalletPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions match getCount: 0 is the balance page, 1 the history page.
            if(position == 0) {
                return WalletBalanceFragment.newInstance(mUserId);
            } else if(position == 1) {
                return WalletHistoryFragment.newInstance(mUserId);
            }
            return null;
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // The title array is indexed by page position, so it needs at least two entries.
            String[] titles = App.getAppContext().getResources().getStringArray(R.array.wallet_fragment_titles);
            return titles[position];
        }

        /**
         * The pager calls this with the page currently in front; remembering it is what lets
         * refreshCurrentFragment reach the visible page.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            Fragment fragment = (Fragment) object;
            if(mCurrentFragment != fragment) {
                mCurrentFragment = fragment;
            }
        }

        public Fragment getCurrentFragment() {
            return mCurrentFragment;
        }
    }
}
