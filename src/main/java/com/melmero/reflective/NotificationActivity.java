/*
 * Shows two pages of notifications in a tabbed pager and keeps a count badge on each tab in step
 * with the user's counters. A local broadcast carrying a notification type triggers refresh.
 * refresh fetches fresh counters from the REST client, stores them on the current user, redraws
 * the badges and reloads only the matching page's fragment. refreshOnView redraws the badges and
 * rebinds every page without a network call. The receiver is registered in onCreate and
 * unregistered in onDestroy, so it lives exactly as long as the activity.
 */
package com.melmero.reflective;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class NotificationActivity extends AppCompatActivity {

    private ViewPager mPager;
    private TabLayout mTabLayout;

    private BroadcastReceiver mNotificationReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);

        Utils.setupToolbar(this);

        mPager = findViewById(R.id.pager);
        mTabLayout = findViewById(R.id.tab_layout);

        NotificationPagerAdapter adapter = new NotificationPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(adapter);
        mTabLayout.setupWithViewPager(mPager);

        // Each tab gets the badge layout as its custom view. refreshBadges looks up the badge view
        // inside that custom view, so this loop must run before the first refreshBadges call.
        for (int i = 0; i < mTabLayout.getTabCount(); i++) {
            mTabLayout.getTabAt(i).setCustomView(R.layout.tab_badge);
        }

        // Shows the counts already stored on the user before any fresh counters arrive.
        refreshBadges();

        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle bundle = intent.getExtras();
                // Maps the broadcast's notification type to a page type: direct-to-user
                // notifications give 1 and all others give 2. These match the types the pager
                // adapter hands its fragments (position + 1), so a direct notification refreshes
                // the first tab's fragment.
                int type = Notification.isDirectToUser(bundle.getInt("TYPE")) ? 1 : 2;
                refresh(type);
            }
        };
        // Registered through LocalBroadcastManager, so only broadcasts sent inside this app with
        // this action reach the receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mNotificationReceiver, new IntentFilter("com.melmero.reflective.ACTION_NOTIFICATION"));
    }

    @Override
    public void onDestroy() {
        // Removes the receiver registered in onCreate so no refresh runs against a destroyed
        // activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mNotificationReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // The toolbar's home button behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Tab 0 shows the direct count and tab 1 the non-direct count. The badge views come from the
     * custom views set in onCreate.
     */
    private void refreshBadges() {
        Utils.setBadge(mTabLayout.getTabAt(0).getCustomView().findViewById(R.id.badge), Utils.getUser().direct_notifications_count);
        Utils.setBadge(mTabLayout.getTabAt(1).getCustomView().findViewById(R.id.badge), Utils.getUser().non_direct_notifications_count);
    }

    /**
     * type is 1 or 2, as derived in the receiver. If the request does not succeed, counters,
     * badges and lists are all left as they were.
     */
    public void refresh(final int type) {
        App.getREST().notificationGetCounters(this, new RESTClient.OnNotificationGetCountersListener() {
            @Override
            public void onFinish(RESTObject restObject, int direct_notifications_count, int non_direct_notifications_count) {
                if (restObject.getResult() == RESTClient.RESTResult.SUCCESS) {
                    Utils.getUser().direct_notifications_count = direct_notifications_count;
                    Utils.getUser().non_direct_notifications_count = non_direct_notifications_count;
                    refreshBadges();

                    // Scans the fragments the manager holds right now. A page the pager has not
                    // created yet is skipped and loads its own list when it is created.
                    for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                        if (fragment instanceof NotificationFragment) {
                            NotificationFragment notificationFragment = (NotificationFragment) fragment;
                            if (notificationFragment.getType() == type) {
                                notificationFragment.refresh();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Redraws from the counters already held, with no request to the server.
     */
    public void refreshOnView() {
        refreshBadges();

        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof NotificationFragment) {
                NotificationFragment notificationFragment = (NotificationFragment) fragment;
                notificationFragment.refreshOnView();
            }
        }
    }


    /**
     * Page positions 0 and 1 map to fragment types 1 and 2. Titles come from the string array at
     * the same position, so that array needs at least two entries.
     */
    private class NotificationPagerAdapter extends FragmentPagerAdapter {

        public NotificationPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return NotificationFragment.newInstance(position + 1);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return App.getAppContext().getResources().getStringArray(R.array.notification_fragment_titles)[position];
        }

        @Override
        public int getCount() {
            // Fixed at two pages, which refreshBadges relies on when it reads tabs 0 and 1.
            return 2;
        }
    }
}
