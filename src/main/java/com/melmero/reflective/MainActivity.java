package com.melmero.reflective;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.navigation.NavigationView;
import com.melmero.amalgamj.Account;
import com.melmero.amalgamj.DynamicGlobalProperties;

public class MainActivity extends AppCompatActivity {
    private static final int REQ_SIGNIN = 9301;
    private static final int REQ_CHANGE_EMAIL = 9302;
    // MapFragment's own request code for the publish wizard: its onActivityResult reports what was published
    private static final int REQ_PUBLISH = 9108;

    private static final String ACTION_CHECK_VERSION = "com.melmero.reflective.CHECK_VERSION";
    private static final String ACTION_NEW_CONTENT = "com.melmero.reflective.NEW_CONTENT";
    private static final String ACTION_NOTIFICATION = "com.melmero.reflective.ACTION_NOTIFICATION";
    private static final String ACTION_CHAT_MESSAGE_NEW = "com.melmero.reflective.CHAT_MESSAGE_NEW";

    private static final int[] PAGES = {R.id.page_map, R.id.page_news, R.id.page_messenger, R.id.page_friends,
            R.id.page_history};

    private static MainActivity sActivity;
    // The update prompt is shown once per run of the app
    private static boolean sVersionPrompted;

    private Toolbar mToolbar;
    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private BottomNavigationView mBottomNavigation;
    private View mOptionsView;
    private int mPageId = R.id.page_map;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case ACTION_CHECK_VERSION:
                    checkVersion();
                    break;
                case ACTION_NEW_CONTENT:
                    checkNewContent();
                    break;
                case ACTION_NOTIFICATION:
                case ACTION_CHAT_MESSAGE_NEW:
                    updateNotificationBadges();
                    break;
            }
        }
    };

    private final SignInHelper.EventListener mSignInHelperListener = new SignInHelper.EventListener() {
        @Override
        public void onThresholdReached() {
            SignInDialog.show(MainActivity.this, SignInDialog.TYPE_SIGN_IN_ADVISED, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Utils.login(MainActivity.this, REQ_SIGNIN);
                }
            });
        }
    };

    public static MainActivity getActivity() {
        return sActivity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivity = this;

        setContentView(R.layout.activity_main);

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mOptionsView = findViewById(R.id.options_anchor);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mNavigationView = findViewById(R.id.navigation_view);
        mBottomNavigation = findViewById(R.id.bottom_navigation);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, mToolbar,
                R.string.main_drawer_open, R.string.main_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        mNavigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                closeDrawer();
                onDrawerItemSelected(item.getItemId());
                return false;
            }
        });

        mBottomNavigation.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                showPage(item.getItemId());
                return true;
            }
        });

        Utils.getUser().setOnChangeListener(new User.OnChangeListener() {
            @Override
            public void onChange() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateDrawer();
                    }
                });
            }
        });
        updateDrawer();

        if (savedInstanceState == null) {
            mBottomNavigation.setSelectedItemId(R.id.page_map);
            if (!Utils.getUser().isNotSignedIn()) {
                Notification.checkAndAskAuthorization(this, new Notification.CompletionListener() {
                    @Override
                    public void onFinish() {
                    }
                });
            }
            handleIntent(getIntent());
        } else {
            mPageId = savedInstanceState.getInt("mPageId", R.id.page_map);
            setTitle(mBottomNavigation.getMenu().findItem(mPageId).getTitle());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onDestroy() {
        if (sActivity == this) {
            sActivity = null;
            Utils.getUser().setOnChangeListener(null);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter(ACTION_CHECK_VERSION);
        filter.addAction(ACTION_NEW_CONTENT);
        filter.addAction(ACTION_NOTIFICATION);
        filter.addAction(ACTION_CHAT_MESSAGE_NEW);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        SignInHelper.addListener(mSignInHelperListener);

        updateNotificationBadges();
        checkNewContent();
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        SignInHelper.removeListener(mSignInHelperListener);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("mPageId", mPageId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_SIGNIN:
                if (resultCode == RESULT_OK && data != null && data.getExtras().size() != 0) {
                    restart(true);
                }
                break;
            case REQ_CHANGE_EMAIL:
                if (resultCode == RESULT_OK && data != null) {
                    String info = data.getStringExtra(ChangeEmailActivity.ARG_INFO);
                    if (!TextUtils.isEmpty(info)) {
                        Utils.showMessage(this, info);
                    }
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MainBaseFragment page = getMainBasePage();
        if (page != null) {
            page.menuCreate(menu, getMenuInflater());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        MainBaseFragment page = getMainBasePage();
        if (page != null && page.menuAction(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
            return;
        }
        MainBaseFragment page = getMainBasePage();
        if (page != null && page.onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (mPageId == R.id.page_map && !mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            MainBaseFragment page = getMainBasePage();
            if (page instanceof MapFragment && ((MapFragment) page).dispatchTouchEvent(event)) {
                return true;
            }
        }
        return super.dispatchTouchEvent(event);
    }

    public Toolbar getToolbar() {
        return mToolbar;
    }

    public View getOptionsView() {
        return mOptionsView;
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(GravityCompat.START);
    }

    public boolean checkLoggedIn() {
        return Utils.checkLoggedIn(this, REQ_SIGNIN);
    }

    public void updateBalance(Account account, DynamicGlobalProperties properties) {
        mNavigationView.getMenu().findItem(R.id.nav_wallet).setTitle(
                getString(R.string.main_nav_wallet_balance, account.balance.toString()));
    }

    public void updateNotificationBadges() {
        User user = Utils.getUser();
        Menu menu = mNavigationView.getMenu();
        setCounter(menu.findItem(R.id.nav_notifications), R.string.main_nav_notifications,
                user.direct_notifications_count + user.non_direct_notifications_count);
        setCounter(menu.findItem(R.id.nav_friend_requests), R.string.title_activity_received_requests,
                user.friend_request_received_count);
        setCounter(menu.findItem(R.id.nav_received_rays), R.string.main_nav_received_rays, user.received_rays_count);

        int chatMessages = Notification.getChatMessagesCounter();
        if (chatMessages > 0) {
            mBottomNavigation.getOrCreateBadge(R.id.page_messenger).setNumber(chatMessages);
        } else {
            mBottomNavigation.removeBadge(R.id.page_messenger);
        }
    }

    private void setCounter(MenuItem item, int titleResId, int count) {
        item.setTitle(count > 0 ? getString(R.string.main_counter, getString(titleResId), count) : getString(titleResId));
    }

    private void updateDrawer() {
        User user = Utils.getUser();
        boolean signedIn = !user.isNotSignedIn();
        Menu menu = mNavigationView.getMenu();
        menu.setGroupVisible(R.id.group_signed_out, !signedIn);
        menu.setGroupVisible(R.id.group_signed_in, signedIn);
        menu.setGroupVisible(R.id.group_account, signedIn);
        if (signedIn) {
            menu.findItem(R.id.nav_profile).setTitle(TextUtils.isEmpty(user.username) ?
                    getString(R.string.main_nav_profile) : user.username);
            menu.findItem(R.id.nav_wallet).setVisible(user.is_in_chain);
            menu.findItem(R.id.nav_add_account).setVisible(!user.is_in_chain);
            menu.findItem(R.id.nav_resend_confirmation).setVisible(!user.confirmed);
        }
        updateNotificationBadges();
    }

    private static String getPageTag(int pageId) {
        return "PAGE_" + pageId;
    }

    private Fragment getPage(int pageId) {
        return getSupportFragmentManager().findFragmentByTag(getPageTag(pageId));
    }

    // The page shown, once its view exists
    private MainBaseFragment getMainBasePage() {
        Fragment page = getPage(mPageId);
        return page instanceof MainBaseFragment && page.getView() != null ? (MainBaseFragment) page : null;
    }

    private Fragment newPage(int pageId) {
        if (pageId == R.id.page_news) {
            return NewsFragment.newInstance(NewsFragment.TYPE_MAIN);
        } else if (pageId == R.id.page_messenger) {
            return MessengerFragment.newInstance();
        } else if (pageId == R.id.page_friends) {
            return FriendsFragment.newInstance();
        } else if (pageId == R.id.page_history) {
            return HistoryFragment.newInstance();
        }
        return MapFragment.newInstance();
    }

    // Pages are added when first chosen and then shown and hidden, so each keeps its state
    private void showPage(int pageId) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int id : PAGES) {
            Fragment page = fragmentManager.findFragmentByTag(getPageTag(id));
            if (id == pageId) {
                if (page == null) {
                    transaction.add(R.id.main_container, newPage(id), getPageTag(id));
                } else {
                    transaction.show(page);
                }
            } else if (page != null && !page.isHidden()) {
                transaction.hide(page);
            }
        }
        transaction.commitNow();

        mPageId = pageId;
        setTitle(mBottomNavigation.getMenu().findItem(pageId).getTitle());
        invalidateOptionsMenu();
    }

    private MapFragment selectMap() {
        mBottomNavigation.setSelectedItemId(R.id.page_map);
        return (MapFragment) getPage(R.id.page_map);
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("SIGNED_IN", false)) {
            intent.removeExtra("SIGNED_IN");
            // a page whose view is not made yet loads for the signed-in user when it is
            MapFragment mapFragment = (MapFragment) getPage(R.id.page_map);
            if (mapFragment != null && mapFragment.getView() != null) {
                mapFragment.refresh();
            }
            NewsFragment newsFragment = (NewsFragment) getPage(R.id.page_news);
            if (newsFragment != null && newsFragment.getView() != null) {
                newsFragment.refresh();
            }
        }

        if (intent.getBooleanExtra("SHOW_MESSENGER", false)) {
            mBottomNavigation.setSelectedItemId(R.id.page_messenger);
            return;
        }

        if (intent.getBooleanExtra("SHOW_ON_MAP", false)) {
            LatLng latLng = intent.getParcelableExtra("LATLNG");
            Ray ray = (Ray) intent.getSerializableExtra("RAY");
            Reflection reflection = (Reflection) intent.getSerializableExtra("REFLECTION");
            selectMap().showOnMap(latLng, ray == null ? null : new RayMarker(latLng, ray, reflection),
                    intent.getIntExtra("USER_ID", 0));
            return;
        }

        if (intent.getBooleanExtra(Notification.ARG_IS_NOTIFICATION, false)) {
            Notification.resetNotificationCounter(intent.getAction());
            int toUserId = intent.getIntExtra(Notification.ARG_TO_USER_ID, 0);
            if (toUserId != 0 && toUserId != Utils.getUser().id) {
                return;
            }
        }

        switch (intent.getIntExtra(Notification.ARG_REQUEST_CODE, 0)) {
            case 9001:
            case 9002:
            case 9003:
            case 9004:
            case 9005:
            case 9006:
            case 9007:
            case 9010:
            case 9011:
            case 9012:
            case 9014:
            case 9015:
            case 9016:
            case 9026: {
                LatLng latLng = intent.getParcelableExtra("LATLNG");
                if (latLng != null) {
                    selectMap().showOnMap(latLng, null, 0);
                }
                Intent rayIntent = new Intent(this, RayActivity.class);
                rayIntent.putExtra("RAY_ID", intent.getStringExtra("RAY_ID"));
                if (intent.hasExtra("REFLECTION_ID")) {
                    rayIntent.putExtra("REFLECTION_ID", intent.getStringExtra("REFLECTION_ID"));
                }
                if (intent.hasExtra("COMMENT_ID")) {
                    rayIntent.putExtra("COMMENT_ID", intent.getStringExtra("COMMENT_ID"));
                }
                startActivity(rayIntent);
                break;
            }

            case 9008:
            case 9009:
            case 9020: {
                Intent userIntent = new Intent(this, UserActivity.class);
                userIntent.putExtra("USER_ID", intent.getIntExtra("USER_ID", 0));
                userIntent.putExtra("USERNAME", intent.getStringExtra("USERNAME"));
                startActivity(userIntent);
                break;
            }

            case 9013:
            case 9028:
                startChat((Chat) intent.getSerializableExtra("CHAT"));
                break;

            case 9017:
            case 9027:
                Utils.updateApplication(this);
                break;

            // What a recording (9018) or playing (9021) belongs to: a ray (0), a voice note (1) or a chat (2)
            case 9018:
            case 9021:
                switch (intent.getIntExtra("AUDIO_TYPE", -1)) {
                    case 0:
                    case 1: {
                        Intent rayIntent = new Intent(this, RayActivity.class);
                        rayIntent.putExtra("RAY_ID", intent.getStringExtra("RAY_ID"));
                        rayIntent.putExtra("REFLECTION_ID", intent.getStringExtra("REFLECTION_ID"));
                        if (intent.getIntExtra("AUDIO_TYPE", -1) == 1) {
                            rayIntent.putExtra("SHOW_VOICE_NOTES", true);
                        }
                        startActivity(rayIntent);
                        break;
                    }
                    case 2:
                        startChat((Chat) intent.getSerializableExtra("CHAT"));
                        break;
                }
                break;
        }
    }

    private void startChat(Chat chat) {
        if (chat == null) {
            return;
        }
        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("CHAT", chat);
        startActivity(intent);
    }

    // A fresh start for the user now signed in or out
    private void restart(boolean signedIn) {
        Intent intent = new Intent(this, MainActivity.class);
        if (signedIn) {
            intent.putExtra("SIGNED_IN", true);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    private void checkVersion() {
        if (sVersionPrompted || App.getVersionCheck() <= 0) {
            return;
        }
        sVersionPrompted = true;
        String info = App.getVersionCheckInfo();
        Utils.confirm(this, null,
                TextUtils.isEmpty(info) ? getString(R.string.main_update_available, getString(R.string.app_name)) : info,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Utils.updateApplication(MainActivity.this);
                    }
                });
    }

    // New camera-roll content seen by MediaObserver: offer the publish wizard once
    private void checkNewContent() {
        if (Utils.getUser().isGuest() || !App.getMediaObserver().getShowPublishWizard()) {
            return;
        }
        App.getMediaObserver().setShowPublishWizard(false);
        Utils.confirm(this, null, getString(R.string.main_new_content), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectMap().startActivityForResult(new Intent(MainActivity.this, ShareActivity.class), REQ_PUBLISH);
            }
        });
    }

    private void startActivity(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
    }

    private void startRayList(String type) {
        Intent intent = new Intent(this, RayListActivity.class);
        intent.putExtra(RayListFragment.ARG_LIST_TYPE, type);
        startActivity(intent);
    }

    private void startUserList(String type) {
        Intent intent = new Intent(this, UserListActivity.class);
        intent.putExtra(UserListActivity.ARG_LIST_TYPE, type);
        startActivity(intent);
    }

    private void onDrawerItemSelected(int itemId) {
        User user = Utils.getUser();
        if (itemId == R.id.nav_sign_in) {
            Utils.login(this, REQ_SIGNIN);
        } else if (itemId == R.id.nav_profile) {
            Intent intent = new Intent(this, UserActivity.class);
            intent.putExtra("USER_ID", user.id);
            intent.putExtra("USERNAME", user.username);
            startActivity(intent);
        } else if (itemId == R.id.nav_notifications) {
            startActivity(NotificationActivity.class);
        } else if (itemId == R.id.nav_received_rays) {
            startRayList(RayListFragment.RECEIVED_RAYS);
        } else if (itemId == R.id.nav_favorites) {
            startRayList(RayListFragment.FAVORITES);
        } else if (itemId == R.id.nav_shares) {
            startRayList(RayListFragment.SHARES);
        } else if (itemId == R.id.nav_followers) {
            startUserList(UserListFragment.FOLLOWERS);
        } else if (itemId == R.id.nav_friend_requests) {
            startUserList(UserListFragment.RECEIVED_REQUESTS);
        } else if (itemId == R.id.nav_sent_requests) {
            startUserList(UserListFragment.SENT_REQUESTS);
        } else if (itemId == R.id.nav_wallet) {
            Intent intent = new Intent(this, WalletActivity.class);
            intent.putExtra("USER_ID", user.id);
            startActivity(intent);
        } else if (itemId == R.id.nav_add_account) {
            startActivity(AddAccountActivity.class);
        } else if (itemId == R.id.nav_privacy_location) {
            startActivity(PrivacyLocationActivity.class);
        } else if (itemId == R.id.nav_new_business_spotlight) {
            selectMap().createBusinessSpotlight();
        } else if (itemId == R.id.nav_search) {
            startActivity(SearchActivity.class);
        } else if (itemId == R.id.nav_settings) {
            startActivity(SettingsActivity.class);
        } else if (itemId == R.id.nav_about) {
            startActivity(AboutActivity.class);
        } else if (itemId == R.id.nav_resend_confirmation) {
            resendConfirmation();
        } else if (itemId == R.id.nav_change_email) {
            startActivityForResult(new Intent(this, ChangeEmailActivity.class), REQ_CHANGE_EMAIL);
        } else if (itemId == R.id.nav_change_password) {
            startActivity(ChangePasswordActivity.class);
        } else if (itemId == R.id.nav_change_username) {
            startActivity(ChangeUsernameActivity.class);
        } else if (itemId == R.id.nav_request_data) {
            requestData();
        } else if (itemId == R.id.nav_delete_account) {
            requestDeleteAccount();
        } else if (itemId == R.id.nav_sign_out) {
            signOut();
        }
    }

    private void resendConfirmation() {
        App.getREST().userResendConfirmation(this, new RESTClient.OnInfoListener() {
            @Override
            public void onFinish(RESTObject obj, String info) {
                switch (obj.getResult()) {
                    case SUCCESS:
                        Utils.showMessage(MainActivity.this,
                                TextUtils.isEmpty(info) ? getString(R.string.main_confirmation_sent) : info);
                        break;
                    case ERROR:
                        Utils.showMessage(MainActivity.this, obj.getError());
                        break;
                }
            }
        });
    }

    private void requestData() {
        Utils.confirm(this, null, getString(R.string.main_confirm_request_data), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getREST().userRequestData(MainActivity.this, new RESTClient.OnUserRequestDataListener() {
                    @Override
                    public void onFinish(RESTObject obj, boolean ready, String url) {
                        switch (obj.getResult()) {
                            case SUCCESS:
                                if (ready && !TextUtils.isEmpty(url)) {
                                    try {
                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                                    } catch (ActivityNotFoundException e) {
                                        Utils.showMessage(MainActivity.this, url);
                                    }
                                } else {
                                    Utils.showMessage(MainActivity.this, getString(R.string.main_data_requested));
                                }
                                break;
                            case ERROR:
                                Utils.showMessage(MainActivity.this, obj.getError());
                                break;
                        }
                    }
                });
            }
        });
    }

    private void requestDeleteAccount() {
        Utils.confirm(this, null, getString(R.string.main_confirm_delete_account), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                App.getREST().userRequestDeleteAccount(MainActivity.this, new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject obj) {
                        switch (obj.getResult()) {
                            case SUCCESS:
                                Utils.showMessage(MainActivity.this, getString(R.string.main_delete_account_requested));
                                break;
                            case ERROR:
                                Utils.showMessage(MainActivity.this, obj.getError());
                                break;
                        }
                    }
                });
            }
        });
    }

    // The server forgets this device first; the local sign-out (token, account, user) follows whatever it answers
    private void signOut() {
        final WaitSignOutDialog dialog = new WaitSignOutDialog(this);
        dialog.show();
        App.getREST().userSignOut(new RESTClient.OnResultListener() {
            @Override
            public void onFinish(RESTObject obj) {
                dialog.dismiss();
                Utils.forcedLogout();
                restart(false);
            }
        });
    }
}
