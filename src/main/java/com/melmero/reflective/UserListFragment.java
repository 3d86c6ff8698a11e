/*
 * Shows a paged, searchable list of users whose contents, search hint, menu and row actions all
 * depend on a list-type string. newInstance stores the type and options in the fragment arguments,
 * and onCreate reads them back. onCreateView builds the views, an adapter whose click listener
 * calls REST endpoints or opens other activities, and a ListFetcher whose doFetch loads pages from
 * the REST client into the list that the adapter shares. onActivityCreated and debounced
 * search-field changes call refresh. Results from started activities either copy friendship state
 * back into one row or reload the list. Menus and the current selection are reached through the
 * public menuCreate, menuAction and getSelected methods rather than fragment callbacks.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Fragment driven by mType; each branch below on the type string decides what is fetched, which
 * flags are set on fetched users and what a row click does.
 */
public class UserListFragment extends Fragment {
    public static final String TAG = "UserListFragment";

    // List types
    public static final String FRIENDS = "FRIENDS";
    public static final String CLOSE_FRIENDS = "CLOSE_FRIENDS";
    public static final String FAMILY = "FAMILY";
    /**
     * The SELECT_ types are selection modes; doFetch asks the server for FRIENDS when the type is
     * SELECT_FRIEND or SELECT_FRIENDS_MULTIPLE, while SELECT_CLOSE_FRIENDS and SELECT_FAMILY are
     * sent unchanged.
     */
    public static final String SELECT_FRIEND = "SELECT_FRIEND";
    public static final String SELECT_CLOSE_FRIENDS = "SELECT_CLOSE_FRIENDS";
    public static final String SELECT_FAMILY = "SELECT_FAMILY";
    public static final String SELECT_FRIENDS_MULTIPLE = "SELECT_FRIENDS_MULTIPLE";
    public static final String FOLLOWERS = "FOLLOWERS";
    public static final String ADD_FRIENDS = "ADD_FRIENDS";
    public static final String ADD_FRIENDS_CONTACTS = "ADD_FRIENDS_CONTACTS";
    public static final String SHARES = "SHARES";
    public static final String FLASHES = "FLASHES";
    public static final String SENT_REQUESTS = "SENT_REQUESTS";
    public static final String RECEIVED_REQUESTS = "RECEIVED_REQUESTS";

    // Activities results
    private static final int REQ_SHOW_USER = 9201;
    /**
     * Request codes told apart in onActivityResult: REQ_SHOW_USER copies one user's state back
     * into its row, and REQ_SHOW_USER_LIST reloads the whole list.
     */
    private static final int REQ_SHOW_USER_LIST = 9202;

    // Parameters
    private String mType;
    /**
     * Owner object for the REST tasks started by the fetcher and the invite query; onDestroy hands
     * the same instance to Utils.cleanupContextTasks. Item actions pass the activity instead.
     */
    private Context mContext = new FragmentContext();
    /**
     * Fixed search string from the arguments; when it is non-empty, doFetch sends it in place of
     * whatever is typed in the search field.
     */
    private String mSearch;

    // Data (persistent)
    private ArrayList<UserInfoLite> mList;
    /**
     * Users already selected by the caller, or null; used only for SELECT_FRIENDS_MULTIPLE to
     * pre-check fetched rows and to scroll to the first selected one.
     */
    private ArrayList<UserInfoLite> mSelected;
    /**
     * When true, the submit menu item stays visible even with nothing selected.
     */
    private boolean mAllowEmpty;
    /**
     * Passed unchanged to every userList request.
     */
    private boolean mAddCurrent;

    // UI views
    private View mSearchLayout;
    private EditText mSearchEdit;
    private TextView mHeaderSearch;
    /**
     * Container that holds the list for invite-capable types; for every other type it is hidden
     * and the list is moved out of it in onCreateView.
     */
    private View mScroller;
    private RecyclerView mListView;
    private View mInviteFriendsContainer;
    private TextView mListEmpty;
    private View mProgress;

    // List
    private UserListAdapter mAdapter;
    /**
     * Fills the same mList instance the adapter reads and is given the adapter and RecyclerView;
     * doFetch is the only place it talks to the server.
     */
    private ListFetcher<UserInfoLite> mFetcher;
    /**
     * True only for FRIENDS, SELECT_FRIEND and ADD_FRIENDS; gates both the list relocation and
     * updateInviteFriendsVisibility.
     */
    private boolean mHasInviteFriends;


    /**
     * Shorthand for a plain list: no fixed search, no preselection, empty submit not allowed,
     * current user not added.
     */
    static UserListFragment newInstance(String type) {
        return newInstance(type, null, null, false, false);
    }

    /**
     * Everything travels in the arguments Bundle so a recreated fragment reads the same values in
     * onCreate; the selection is stored with putSerializable, so its elements must be
     * Serializable.
     */
    static UserListFragment newInstance(String type, String search, ArrayList<UserInfoLite> selected,
                                        boolean allowEmpty, boolean addCurrent) {
        UserListFragment fragment = new UserListFragment();

        Bundle args = new Bundle();
        args.putString("LIST_TYPE", type);
        args.putString("SEARCH", search);
        args.putSerializable("ITEMS", selected);
        args.putBoolean("ALLOW_EMPTY", allowEmpty);
        args.putBoolean("ADD_CURRENT", addCurrent);

        fragment.setArguments(args);

        return fragment;
    }

    /**
     * The fragment framework recreates fragments through this no-argument constructor, which is
     * why parameters go through newInstance and the arguments.
     */
    public UserListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retrieve parameters
        Bundle args = getArguments();
        if(args != null) {
            mType = args.getString("LIST_TYPE");
            mSearch = args.getString("SEARCH");
            // Unchecked cast of whatever newInstance stored under ITEMS; the result is null when
            // no selection was passed.
            mSelected = (ArrayList<UserInfoLite>)args.getSerializable("ITEMS");
            mAllowEmpty = args.getBoolean("ALLOW_EMPTY", false);
            mAddCurrent = args.getBoolean("ADD_CURRENT", false);
        }
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy, so tasks registered under mContext are cleaned up while the
        // fragment is still in its destroy callback.
        Utils.cleanupContextTasks(mContext);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_list, container, false);

        // Retrieve views
        mHeaderSearch = rootView.findViewById(R.id.header_search);
        mSearchLayout = rootView.findViewById(R.id.search_layout);
        mSearchEdit = rootView.findViewById(R.id.search);
        final ImageButton btnClear = rootView.findViewById(R.id.clear_button);
        mScroller = rootView.findViewById(R.id.scroller);
        mListView = rootView.findViewById(R.id.list);
        mInviteFriendsContainer = rootView.findViewById(R.id.invite_friends_container);
        mListEmpty = rootView.findViewById(R.id.list_empty);
        mProgress = rootView.findViewById(R.id.progress);

        // Initialize UI
        mHasInviteFriends = FRIENDS.equals(mType) || SELECT_FRIEND.equals(mType) || ADD_FRIENDS.equals(mType);
        // For other types the RecyclerView is detached from its current parent and appended to
        // mScroller's parent with height 0 and weight 1, so it takes the leftover height (weight
        // applies when that parent is a LinearLayout), and mScroller is then hidden.
        if(!mHasInviteFriends) {
            ((ViewGroup)mListView.getParent()).removeView(mListView);
            ((ViewGroup)mScroller.getParent()).addView(mListView,
                                                       new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                                                     0, 1));
            mScroller.setVisibility(View.GONE);
        }

        // Header text is formatted with the app name and is shown only for ADD_FRIENDS.
        mHeaderSearch.setText(App.getAppContext().getString(R.string.text_search_users,
                              App.getAppContext().getString(R.string.app_name)));
        mHeaderSearch.setVisibility(ADD_FRIENDS.equals(mType) ? View.VISIBLE : View.GONE);

        // No default branch: SHARES, FLASHES, SENT_REQUESTS and RECEIVED_REQUESTS get no hint and
        // keep the search layout's visibility from the inflated layout.
        switch(mType) {
        case FRIENDS:
            mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_friends));
            mSearchLayout.setVisibility(View.VISIBLE);
            break;
        case FOLLOWERS:
            mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_followers));
            mSearchLayout.setVisibility(View.VISIBLE);
            break;
        case ADD_FRIENDS:
        case ADD_FRIENDS_CONTACTS:
            mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_add_friends));
            mSearchLayout.setVisibility(View.VISIBLE);
            break;
        case CLOSE_FRIENDS:
            mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_close_friends));
            mSearchLayout.setVisibility(View.VISIBLE);
            break;
        case FAMILY:
            mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_family));
            mSearchLayout.setVisibility(View.VISIBLE);
            break;
        case SELECT_FRIENDS_MULTIPLE:
        case SELECT_CLOSE_FRIENDS:
        case SELECT_FAMILY:
        case SELECT_FRIEND:
            mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_friends));
            mSearchLayout.setVisibility(View.VISIBLE);
            break;
        }

        // Create handler
        final Handler handler = new Handler();

        // Create list
        mListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        Utils.setHasFixedSize(mListView);
        mListView.addItemDecoration(new DividerItemDecoration(getActivity()));

        // A fresh list each time the view is built; the adapter and the fetcher are both handed
        // this same instance, so rows the fetcher adds are the rows the adapter shows.
        mList = new ArrayList<>();
        mAdapter = new UserListAdapter(mList, mType,
                                       new UserListAdapter.OnItemClickListener() {
                @Override
                public void onClick(UserInfoLite user) {
                    // In single-select mode a tap returns the user to the calling activity as the
                    // USER extra with RESULT_OK and finishes it.
                    if(SELECT_FRIEND.equals(mType)) {
                        // Friend selection
                        Activity activity = getActivity();
                        if(activity == null)
                            return;

                        Intent data = new Intent();

                        data.putExtra("USER", user);

                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();
                    } else {
                        // Show user
                        Context context = getContext();
                        if(context == null)
                            return;

                        // Every other type opens the user's page for a result, so onActivityResult
                        // can copy any friendship change back into this row.
                        Intent intent = new Intent(context, UserActivity.class);

                        intent.putExtra("USER_ID", user.id);
                        intent.putExtra("USERNAME", user.username);

                        startActivityForResult(intent, REQ_SHOW_USER);
                    }
                }

                @Override
                public void onCheckClick(UserInfoLite user, Checkable checkable) {
                    // The checkable has already flipped when this runs, so its new state is what
                    // gets sent, while user.is_checked still holds the old state. That old value
                    // is what ERROR and CANCEL restore, and it is overwritten only on SUCCESS.
                    if(SELECT_FAMILY.equals(mType) ||
                       SELECT_CLOSE_FRIENDS.equals(mType)) {
                        // Update list status
                        FragmentActivity activity = getActivity();
                        if(activity == null)
                            return;

                        // Progress covers the list while the request runs; it is hidden after the
                        // result switch, whatever the result.
                        Utils.showProgress(true, mProgress, null, mListView);

                        // The list type itself (SELECT_FAMILY or SELECT_CLOSE_FRIENDS) is sent as
                        // the list name, together with the user id and the wanted membership.
                        App.getREST().friendUpdate(activity, mType, user.id, checkable.isChecked(),
                                                   new RESTClient.OnResultListener() {
                                @Override
                                public void onFinish(RESTObject object) {
                                    switch(object.getResult()) {
                                    case SUCCESS:
                                        // Update user
                                        user.is_checked = checkable.isChecked();

                                        break;

                                    case ERROR:
                                        // Revert changes
                                        checkable.setChecked(user.is_checked);

                                        // Show messages from server
                                        Utils.showSnackbar(mProgress, object.getError());

                                        break;

                                    case CANCEL:
                                        // Revert changes
                                        checkable.setChecked(user.is_checked);

                                        break;
                                    }

                                    Utils.showProgress(false, mProgress, null, mListView);
                                }
                            });
                    } else if(SELECT_FRIENDS_MULTIPLE.equals(mType)) {
                        // Multiple selection
                        Activity activity = getActivity();
                        if(activity == null)
                            return;

                        // Invalidate menu
                        if(mAdapter.toggle(user))
                            activity.invalidateOptionsMenu();
                        else
                            checkable.setChecked(user.is_checked);
                    }
                }

                @Override
                public void onShowOnMapClick(UserInfoLite user) {
                    FragmentActivity activity = getActivity();
                    if(activity == null)
                        return;

                    // Users with location sharing off get a message instead of the map.
                    if(!user.show_location_enabled) {
                        // Show message
                        Utils.showMessage(activity, App.getAppContext().getString(R.string.error_show_location_disabled));

                        return;
                    }

                    Utils.showOnMap(user.id, activity);
                }

                @Override
                public void onSendRayClick(UserInfoLite user) {
                    Context context = getContext();
                    if(context == null)
                        return;

                    Intent intent = new Intent(context, RayCreateActivity.class);

                    // Opens ray creation prefilled with a ray addressed to this user.
                    intent.putExtra("RAY", Ray.newRayToUser(user.id));

                    startActivity(intent);
                }

                @Override
                public void onChatClick(UserInfoLite user) {
                    Context context = getContext();
                    if(context == null)
                        return;

                    Intent intent = new Intent(context, ChatActivity.class);

                    intent.putExtra("CHAT", Chat.newUser(user.id, user.username, user.avatar));

                    startActivity(intent);
                }

                @Override
                public void onRecentPostsClick(UserInfoLite user) {
                    Context context = getContext();
                    if(context == null)
                        return;

                    Intent intent = new Intent(context, RayListActivity.class);

                    intent.putExtra("LIST_TYPE", "RECENT_POSTS");
                    intent.putExtra("USER_ID", user.id);
                    intent.putExtra("USERNAME", user.username);

                    startActivity(intent);
                }

                @Override
                public void onBlockClick(UserInfoLite user) {
                    Context context = getContext();
                    if(context == null)
                        return;

                    Intent intent = new Intent(context, BlockUserActivity.class);

                    intent.putExtra("USER_ID", user.id);
                    intent.putExtra("USERNAME", user.username);

                    startActivity(intent);
                }

                @Override
                public void onAddFriendClick(final UserInfoLite user) {
                    FragmentActivity activity = getActivity();
                    if(activity == null)
                        return;

                    Utils.showProgress(true, mProgress, null, mListView);

                    // On SUCCESS the row's flags and event change in place. On ERROR a snackbar
                    // shows the server message. Other results only hide the progress.
                    App.getREST().friendRequestAdd(activity, user.id, new RESTClient.OnResultListener() {
                            @Override
                            public void onFinish(RESTObject object) {
                                switch(object.getResult()) {
                                case SUCCESS:
                                    user.is_friend_request_sent = true;
                                    user.event = UserListAdapter.EventType.REQUEST_SENT;

                                    // Notify item changed to refresh UI
                                    int pos = mFetcher.findItem(user);
                                    if(pos != -1)
                                        mAdapter.notifyItemChanged(pos);

                                    break;

                                case ERROR:
                                    // Show messages from server
                                    Utils.showSnackbar(mProgress, object.getError());

                                    break;
                                }

                                Utils.showProgress(false, mProgress, null, mListView);
                            }
                        });
                }

                @Override
                public void onDeleteSentClick(final UserInfoLite user) {
                    FragmentActivity activity = getActivity();
                    if(activity == null)
                        return;

                    Utils.showProgress(true, mProgress, null, mListView);

                    // Deletes the request this user sent: the current user's id goes first and the
                    // other user's id second.
                    App.getREST().friendRequestDelete(activity, Utils.getUser().id, user.id,
                                                      new RESTClient.OnResultListener() {
                            @Override
                            public void onFinish(RESTObject object) {
                                switch(object.getResult()) {
                                case SUCCESS:
                                    user.is_friend_request_sent = false;
                                    user.event = UserListAdapter.EventType.SENT_REQUEST_DELETED;

                                    // Notify item changed to refresh UI
                                    int pos = mFetcher.findItem(user);
                                    if(pos != -1)
                                        mAdapter.notifyItemChanged(pos);

                                    break;

                                case ERROR:
                                    // Show messages from server
                                    Utils.showSnackbar(mProgress, object.getError());

                                    break;
                                }

                                Utils.showProgress(false, mProgress, null, mListView);
                            }
                        });
                }

                @Override
                public void onDeleteReceivedClick(final UserInfoLite user) {
                    FragmentActivity activity = getActivity();
                    if(activity == null)
                        return;

                    Utils.showProgress(true, mProgress, null, mListView);

                    // Same call as onDeleteSentClick with the ids swapped, other user first and
                    // current user second, because this deletes a request the current user
                    // received.
                    App.getREST().friendRequestDelete(activity, user.id, Utils.getUser().id,
                                                      new RESTClient.OnResultListener() {
                            @Override
                            public void onFinish(RESTObject object) {
                                switch(object.getResult()) {
                                case SUCCESS:
                                    user.is_friend_request_received = false;
                                    user.event = UserListAdapter.EventType.RECEIVED_REQUEST_DELETED;

                                    // Notify item changed to refresh UI
                                    int pos = mFetcher.findItem(user);
                                    if(pos != -1)
                                        mAdapter.notifyItemChanged(pos);

                                    // Received-request changes here and in onConfirmClick also
                                    // call User.refresh; the sent-request handlers do not.
                                    User.refresh();

                                    break;

                                case ERROR:
                                    // Show messages from server
                                    Utils.showSnackbar(mProgress, object.getError());

                                    break;
                                }

                                Utils.showProgress(false, mProgress, null, mListView);
                            }
                        });
                }

                @Override
                public void onConfirmClick(final UserInfoLite user) {
                    FragmentActivity activity = getActivity();
                    if(activity == null)
                        return;

                    Utils.showProgress(true, mProgress, null, mListView);

                    App.getREST().friendRequestConfirm(activity, user.id, new RESTClient.OnResultListener() {
                            @Override
                            public void onFinish(RESTObject object) {
                                // The activity is read again when the result arrives, and the
                                // not-found message is skipped if the fragment has been detached
                                // in the meantime.
                                FragmentActivity activity2 = getActivity();

                                switch(object.getResult()) {
                                case SUCCESS:
                                    user.is_friend = true;
                                    user.is_friend_request_received = false;
                                    user.event = UserListAdapter.EventType.REQUEST_CONFIRMED;

                                    // Notify item changed to refresh UI
                                    int pos = mFetcher.findItem(user);
                                    if(pos != -1)
                                        mAdapter.notifyItemChanged(pos);

                                    User.refresh();

                                    break;

                                case ERROR:
                                    // A not-found error gets a fixed friend-request-not-found
                                    // message instead of the server's error text.
                                    if(object.isNotFound()) {
                                        if(activity2 != null)
                                            Utils.showMessage(activity2,
                                                              App.getAppContext().getString(R.string.error_friend_request_not_found));
                                    } else
                                        // Show messages from server
                                        Utils.showSnackbar(mProgress, object.getError());

                                    break;
                                }

                                Utils.showProgress(false, mProgress, null, mListView);
                            }
                        });
                }
        });
        // Declares that the adapter's item ids identify rows across changes; RecyclerView only
        // accepts this before an observer is registered, so it must stay before setAdapter.
        mAdapter.setHasStableIds(true);
        mListView.setAdapter(mAdapter);

        // Create fetcher
        mFetcher = new ListFetcher<UserInfoLite>(UserInfoLite.class, mList, mAdapter,
                                                 mListView, Settings.getInt("Pagination.listPageSize"),
                                                 Settings.getInt("Pagination.verticalListThreshold")) {
            @Override
            public AsyncTask doFetch(int page) {
                // Get list
                String type = mType;
                // Both friend pickers list plain friends; the type the server sees differs from
                // mType, but flagging below still switches on mType.
                if(SELECT_FRIEND.equals(mType) ||
                   SELECT_FRIENDS_MULTIPLE.equals(mType)) {
                    // Is friend
                    type = FRIENDS;
                }

                // A non-empty mSearch wins; otherwise the search field's trimmed text is sent,
                // e.g. "  ann " becomes "ann", and an empty string when the field is blank.
                return App.getREST().userList(mContext, type,
                                              (TextUtils.isEmpty(mSearch) ? mSearchEdit.getText().toString().trim() : mSearch),
                                              mAddCurrent, page,
                                              new RESTClient.OnUserListListener() {
                        @Override
                        public void onFinish(RESTObject object, UserInfoLite[] users) {
                            switch(object.getResult()) {
                            case SUCCESS:
                                // Flag entries
                                switch(mType) {
                                case SENT_REQUESTS:
                                    for(int a = 0, c = users.length; a < c; a++)
                                        users[a].is_friend_request_sent = true;

                                    break;

                                case RECEIVED_REQUESTS:
                                    for(int a = 0, c = users.length; a < c; a++)
                                        users[a].is_friend_request_received = true;

                                    break;

                                case FRIENDS:
                                case CLOSE_FRIENDS:
                                case FAMILY:
                                case SELECT_FRIEND:
                                case SELECT_CLOSE_FRIENDS:
                                case SELECT_FAMILY:
                                    for(int a = 0, c = users.length; a < c; a++)
                                        users[a].is_friend = true;

                                    break;

                                case SELECT_FRIENDS_MULTIPLE:
                                    for(int a = 0, c = users.length; a < c; a++)
                                        users[a].is_friend = true;

                                    // Matches by id, checking every selected user against the rows
                                    // of this page; the inner break stops at the first match.
                                    // Selected users on later pages are marked when those pages
                                    // arrive.
                                    if(mSelected != null) {
                                        // Mark already selected elements as checked
                                        for(UserInfoLite sel : mSelected) {
                                            for(UserInfoLite usr : users) {
                                                if(usr.id == sel.id) {
                                                    usr.is_checked = true;

                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    break;
                                }

                                break;

                            case ERROR:
                                // Show messages from server
                                Utils.showSnackbar(mProgress, object.getError());

                                break;
                            }

                            // Called after flagging, so whatever the fetcher stores already
                            // carries the flags; it gets the result object for every outcome, not
                            // just SUCCESS.
                            mFetcher.onFetchEnd(object, users);

                            // Empty-state text, scrolling and the invite banner are updated only
                            // after a successful page.
                            if(object.getResult() == RESTClient.RESTResult.SUCCESS) {
                                // Update UI
                                String listEmptyText = null;
                                switch(mType) {
                                case SELECT_FRIENDS_MULTIPLE:
                                    // Rebuilds the menu so the submit item reflects the
                                    // preselection, then looks only for the first entry of
                                    // mSelected among all rows loaded so far.
                                    if(mSelected != null) {
                                        // Refresh UI
                                        Activity activity = getActivity();
                                        if(activity != null)
                                            activity.invalidateOptionsMenu();

                                        // Scroll to first selected item
                                        if(mSelected.size() > 0) {
                                            int scrollPos = -1;

                                            // Find selected item
                                            int selId = mSelected.get(0).id;
                                            for(int a = 0, c = mList.size(); a < c; a++) {
                                                if(mList.get(a).id == selId) {
                                                    scrollPos = a;

                                                    break;
                                                }
                                            }

                                            // Scroll to position if found
                                            if(scrollPos != -1)
                                                ((LinearLayoutManager)mListView.getLayoutManager()).scrollToPositionWithOffset(scrollPos, 0);
                                        }
                                    }

                                    // FRIENDS, SELECT_FRIEND and ADD_FRIENDS have no case, so
                                    // listEmptyText stays null and the empty message is left
                                    // untouched for them.
                                    listEmptyText = App.getAppContext().getString(R.string.text_no_friends_to_select);

                                    break;

                                case SHARES:
                                    listEmptyText = App.getAppContext().getString(R.string.text_list_empty);

                                    break;

                                case FLASHES:
                                    listEmptyText = App.getAppContext().getString(R.string.text_no_flashes);

                                    break;

                                case FOLLOWERS:
                                    listEmptyText = App.getAppContext().getString(R.string.text_no_followers);

                                    break;

                                case FAMILY:
                                    listEmptyText = App.getAppContext().getString(R.string.text_no_family_members);

                                    break;

                                case CLOSE_FRIENDS:
                                    listEmptyText = App.getAppContext().getString(R.string.text_no_close_friends);

                                    break;

                                case SELECT_CLOSE_FRIENDS:
                                case SELECT_FAMILY:
                                    listEmptyText = App.getAppContext().getString(R.string.text_no_friends_to_select);

                                    break;

                                case SENT_REQUESTS:
                                    listEmptyText = App.getAppContext().getString(R.string.text_no_sent_requests);

                                    break;

                                case RECEIVED_REQUESTS:
                                    listEmptyText = App.getAppContext().getString(R.string.text_no_received_requests);

                                    break;

                                case ADD_FRIENDS_CONTACTS:
                                    listEmptyText = App.getAppContext().getString(R.string.text_no_contacts_to_add,
                                                                                  App.getAppContext().getString(R.string.app_name));

                                    break;
                                }

                                // The text is set first, then animateView gets whether mList is
                                // empty after this page.
                                if(listEmptyText != null) {
                                    // Update "list empty" text
                                    mListEmpty.setText(listEmptyText);

                                    // Show "list empty" message if necessary
                                    Utils.animateView(mListEmpty, (mList.size() == 0));
                                }

                                // Show/hide invite friends view
                                updateInviteFriendsVisibility();
                            }
                        }
                    });
            }
        };

        // Add listeners
        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Each change cancels any pending refresh on this handler and schedules a new one.
            // Typing "abc" quickly therefore triggers a single refresh,
            // UI.refreshOnTextChangedInterval ms after the last key.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Set visibility
                btnClear.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);

                // Refresh list after a certain timeout (removes previous updates, if any)
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    }, Settings.getInt("UI.refreshOnTextChangedInterval"));
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing the text fires onTextChanged, which hides this button and schedules
                    // a refresh.
                    mSearchEdit.setText("");
                }
            });
        // The invite flow runs as a chain of callbacks: request contacts permission, read the
        // contacts, send them with inviteQuery, and on success open an ADD_FRIENDS_CONTACTS list
        // for a result, whose return reloads this list.
        mInviteFriendsContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Send the phone's contacts, then list those who use the app to add them as friends
                    PermissionActivity.requestPermissions(v.getContext(), PermissionActivity.PermissionsType.CONTACTS,
                                                          new PermissionActivity.OnResultListener() {
                            @Override
                            public void onFinish() {
                                // readContacts runs inside the permission callback, only after the
                                // permission request has finished.
                                App.getREST().inviteQuery(mContext, readContacts(), new RESTClient.OnInviteQueryListener() {
                                        @Override
                                        public void onFinish(RESTObject object, ContactItem[] list) {
                                            switch(object.getResult()) {
                                            case SUCCESS:
                                                Intent intent = new Intent(mContext, UserListActivity.class);

                                                intent.putExtra("LIST_TYPE", ADD_FRIENDS_CONTACTS);

                                                startActivityForResult(intent, REQ_SHOW_USER_LIST);

                                                break;

                                            case ERROR:
                                                // Show messages from server
                                                Utils.showSnackbar(mProgress, object.getError());

                                                break;
                                            }
                                        }
                                    });
                            }
                        });
                }
            });

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // First load happens here, after onCreateView has built the fetcher that refresh needs.
        super.onActivityCreated(savedInstanceState);

        // Fetch first page
        refresh();
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        switch(reqCode) {
        case REQ_SHOW_USER:
            if(resCode == Activity.RESULT_OK) {
                // RESULT_OK is expected to come with a USER_INFO extra; the loop updates only the
                // first row with the same id, copies the four friendship fields and notifies that
                // row alone.
                UserInfo user = (UserInfo)data.getSerializableExtra("USER_INFO");
                for(int a = 0; a < mList.size(); a++) {
                    UserInfoLite elem = mList.get(a);
                    if(elem.id != user.id)
                        continue;

                    // Update friendship status (if any)
                    elem.is_friend = user.is_friend;
                    elem.is_friend_request_received = user.is_friend_request_received;
                    elem.is_friend_request_sent = user.is_friend_request_sent;
                    elem.event = user.event;

                    // Notify item changed to refresh UI
                    mAdapter.notifyItemChanged(a);

                    break;
                }
            }

            break;

        case REQ_SHOW_USER_LIST:
            // Refresh users list
            refresh();

            break;
        }
    }

    /**
     * Does nothing before onCreateView has created the fetcher. For ADD_FRIENDS with a blank
     * search field no request is made: the current rows stay and only the invite banner is shown,
     * so clearing the field leaves the previous results on screen.
     */
    public void refresh() {
        if(mFetcher == null)
            return;

        if(ADD_FRIENDS.equals(mType) &&
           TextUtils.isEmpty(mSearchEdit.getText().toString().trim())) {
            // Show "invite friends" button
            updateInviteFriendsVisibility();

            return;
        }

        // Reset list and start fetching users
        mFetcher.refresh();
    }

    /**
     * Queries the contacts Data table for phone and e-mail rows only, binding the two item types
     * to the IN (?, ?) placeholders. Rows arrive one per value and are grouped by CONTACT_ID in a
     * LinkedHashMap, which keeps first-seen order; the name comes from each contact's first row.
     * E.g. rows (5, phone), (5, email), (9, phone) give two items: 5 with one phone and one
     * e-mail, 9 with one phone.
     */
    private static ArrayList<ContactItem> readContacts() {
        // Phone numbers and e-mail addresses, grouped by contact
        LinkedHashMap<Long, ContactItem> contacts = new LinkedHashMap<>();
        try(Cursor cursor = App.getAppContext().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {ContactsContract.Data.CONTACT_ID, ContactsContract.Data.DISPLAY_NAME,
                              ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA1},
                ContactsContract.Data.MIMETYPE + " IN (?, ?)",
                new String[] {ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                              ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null)) {
            // Column indexes 0 to 3 follow the projection order. A null cursor skips the loop,
            // gives an empty list and is not closed, while a real cursor is closed by the try
            // block.
            while(cursor != null && cursor.moveToNext()) {
                ContactItem contact = contacts.get(cursor.getLong(0));
                if(contact == null) {
                    contact = new ContactItem();
                    contact.id = cursor.getLong(0);
                    contact.name = cursor.getString(1);
                    contacts.put(contact.id, contact);
                }
                (ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(cursor.getString(2)) ?
                 contact.emails : contact.phones).add(cursor.getString(3));
            }
        }

        return new ArrayList<>(contacts.values());
    }

    /**
     * Only ever sets VISIBLE; nothing in this class hides the container again, so once shown it
     * stays for the life of the view.
     */
    private void updateInviteFriendsVisibility() {
        // Show invite friends if needed
        if(mHasInviteFriends)
            mInviteFriendsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Inflates a different menu per type and returns true for every type, including types that
     * inflate nothing.
     */
    public boolean menuCreate(Menu menu, MenuInflater menuInflater) {
        if(FRIENDS.equals(mType))
            menuInflater.inflate(R.menu.add_friends, menu);
        else if(FAMILY.equals(mType) ||
                CLOSE_FRIENDS.equals(mType))
            menuInflater.inflate(R.menu.edit, menu);
        else if(SELECT_FRIENDS_MULTIPLE.equals(mType)) {
            menuInflater.inflate(R.menu.submit, menu);

            // Update visibility
            MenuItem item = menu.findItem(R.id.action_submit);

            // Submit is shown when an empty selection is allowed or the adapter has a selection;
            // the null check covers a call before onCreateView has made the adapter.
            item.setVisible(mAllowEmpty || (mAdapter != null && mAdapter.isSelected()));
        } else if(ADD_FRIENDS_CONTACTS.equals(mType))
            menuInflater.inflate(R.menu.done, menu);

        return true;
    }

    /**
     * Returns false when the fragment is detached or the action is not handled here, so the caller
     * can try other handlers.
     */
    public boolean menuAction(int action) {
        // Retrieve context
        Context context = getContext();
        if(context == null)
            return false;

        switch(action) {
        case R.id.action_add: {
            // Add friends
            Intent intent = new Intent(context, UserListActivity.class);

            intent.putExtra("LIST_TYPE", ADD_FRIENDS);

            // Started without a request code, so returning from the add-friends screen doesn't
            // reload this list.
            startActivity(intent);

            return true;
        }

        case R.id.action_edit: {
            // Edit close friends/family members
            Intent intent = new Intent(context, UserListActivity.class);

            // Only CLOSE_FRIENDS and FAMILY map to an editor; any other type reports the action as
            // handled without opening anything.
            switch(mType) {
            case CLOSE_FRIENDS:
                intent.putExtra("LIST_TYPE", SELECT_CLOSE_FRIENDS);

                break;

            case FAMILY:
                intent.putExtra("LIST_TYPE", SELECT_FAMILY);

                break;

            default:
                return true;
            }

            // Started for a result so that onActivityResult reloads the list when editing ends.
            startActivityForResult(intent, REQ_SHOW_USER_LIST);

            return true;
        }
        }

        return false;
    }

    /**
     * Delegates to the adapter, which exists only after onCreateView.
     */
    public ArrayList<UserInfoLite> getSelected() {
        return mAdapter.getSelected();
    }

    /**
     * Static so it can be called without a fragment instance; FRIENDS, CLOSE_FRIENDS and FAMILY
     * get their own drawables, any other type gets the transparent color resource, and each is
     * tinted with the tab text selector.
     */
    public static Drawable getIcon(String type) {
        return Utils.colorDrawable(FRIENDS.equals(type) ? R.drawable.ic_people :
                                   CLOSE_FRIENDS.equals(type) ? R.drawable.ic_close_friends :
                                   FAMILY.equals(type) ? R.drawable.ic_family : android.R.color.transparent,
                                   ContextCompat.getColorStateList(App.getAppContext(), R.color.selector_tab_text));
    }
}
