/*
 * Shows one of several ray lists, chosen by the LIST_TYPE argument, in a RecyclerView that a
 * ListFetcher fills page by page, with a search box, optional type filters and search-scope
 * checkboxes. onCreate reads the arguments, onCreateView sets up the controls for the list type
 * and builds the adapter and fetcher, and onActivityCreated runs the first refresh. Each fetch
 * reads the current search text and checkbox states, so box toggles and debounced typing only need
 * to call refresh(). onPause stores the filter choices in shared preferences, and onActivityResult
 * applies changes reported by the ray screen and finishes sharing after friends are picked.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

public class RayListFragment extends Fragment {
    /**
     * List type values passed under ARG_LIST_TYPE; mType is compared against them throughout to
     * pick hints, visible controls and request flags.
     */
    public static final String SELECT_TO_PUBLISH = "SELECT_TO_PUBLISH";
    public static final String MY_HISTORY = "MY_HISTORY";
    public static final String RAYS_TO_REFLECT = "RAYS_TO_REFLECT";
    public static final String RECENT_POSTS = "RECENT_POSTS";
    public static final String SEARCH = "SEARCH";
    public static final String RECEIVED_RAYS = "RECEIVED_RAYS";
    /**
     * ARG_SEARCH has the same text as the SEARCH type, but one is only used as a bundle key and
     * the other only as a value of mType.
     */
    public static final String ARG_LIST_TYPE = "LIST_TYPE";
    public static final String ARG_HIDE_CONTROLS = "HIDE_CONTROLS";
    public static final String ARG_SEARCH = "SEARCH";
    public static final String FAVORITES = "FAVORITES";
    public static final String SHARES = "SHARES";

    /**
     * Preference keys for the MY_HISTORY filter boxes and the SEARCH scope boxes, read in
     * onCreateView and written in onPause.
     */
    private static final String KEY_RAY_LIST_RAYS = "ray_list_rays";
    private static final String KEY_RAY_LIST_REFLECTIONS = "ray_list_reflections";
    private static final String KEY_RAY_LIST_SPOTLIGHTS = "ray_list_spotlights";
    private static final String KEY_RAY_LIST_RECEIVED_RAYS = "ray_list_received_rays";
    private static final String KEY_RAY_LIST_IN_REFLECTIONS = "ray_list_in_reflections";
    private static final String KEY_RAY_LIST_IN_COMMENTS = "ray_list_in_comments";
    private static final String KEY_RAY_LIST_IN_RAYS = "ray_list_in_rays";

    /**
     * Puts every setting into the arguments bundle, which the framework keeps across fragment
     * re-creation; onCreate reads them back under the same keys, including the literal USER_ID and
     * LATLNG_BOUNDS keys.
     */
    static RayListFragment newInstance(String type, boolean hideControls, String search, int userId, LatLngBounds latLngBounds) {
        RayListFragment fragment = new RayListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LIST_TYPE, type);
        args.putBoolean(ARG_HIDE_CONTROLS, hideControls);
        args.putString(ARG_SEARCH, search);
        args.putInt("USER_ID", userId);
        args.putParcelable("LATLNG_BOUNDS", latLngBounds);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Passed to every REST call made here, and the same object is handed to
     * Utils.cleanupContextTasks in onDestroy.
     */
    private Context mContext = new FragmentContext();
    private String mType;
    private boolean mHideControls;
    private String mSearch;
    private int mUserId;
    private LatLngBounds mLatLngBounds;
    private View mFilterLayout;
    private CheckBox mCheckRays;
    private CheckBox mCheckReflections;
    private CheckBox mCheckSpotlights;
    private CheckBox mCheckReceivedRays;
    private View mSearchOptionsLayout;
    private EditText mSearchEdit;
    private CustomCheckBox mInRays;
    private CustomCheckBox mInReflections;
    private CustomCheckBox mInComments;
    private RecyclerView mRays;
    private TextView mListEmpty;
    private View mProgress;
    /**
     * Backing list shared by the adapter and the fetcher; removeItem and the result handlers
     * change it in place and then notify the adapter.
     */
    private ArrayList<RayListItem> mList;
    private ListFetcher<RayListItem> mFetcher;
    private RayListAdapter mAdapter;
    /**
     * Item whose share button was pressed last, kept until the friend picker returns with request
     * code 9104.
     */
    private RayListItem mRayListItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // newInstance always sets arguments; without them mType would stay null and the string
        // switch in onCreateView would throw.
        if (args != null) {
            mType = args.getString(ARG_LIST_TYPE);
            mHideControls = args.getBoolean(ARG_HIDE_CONTROLS);
            mSearch = args.getString(ARG_SEARCH);
            mUserId = args.getInt("USER_ID");
            mLatLngBounds = args.getParcelable("LATLNG_BOUNDS");
        }
    }

    @Override
    public void onDestroy() {
        Utils.cleanupContextTasks(mContext);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ray_list, container, false);
        mFilterLayout = root.findViewById(R.id.filter_layout);
        mCheckRays = root.findViewById(R.id.check_rays);
        mCheckReflections = root.findViewById(R.id.check_reflections);
        mCheckSpotlights = root.findViewById(R.id.check_spotlights);
        mCheckReceivedRays = root.findViewById(R.id.check_received_rays);
        mSearchOptionsLayout = root.findViewById(R.id.search_options_layout);
        mSearchEdit = root.findViewById(R.id.search);
        ImageButton btnClear = root.findViewById(R.id.clear_button);
        mInRays = root.findViewById(R.id.in_rays);
        mInReflections = root.findViewById(R.id.in_reflections);
        mInComments = root.findViewById(R.id.in_comments);
        mRays = root.findViewById(R.id.rays);
        mListEmpty = root.findViewById(R.id.list_empty);
        mProgress = root.findViewById(R.id.progress);

        // Sets a search hint for each list type; only SEARCH fills in the initial query and shows
        // the search-scope options.
        switch (mType) {
            case SEARCH:
                if (!TextUtils.isEmpty(mSearch))
                    mSearchEdit.setText(mSearch);
                mSearchOptionsLayout.setVisibility(View.VISIBLE);
                break;
            case SHARES:
                mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_shares));
                break;
            case RAYS_TO_REFLECT:
                mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_rays_to_reflect));
                break;
            case MY_HISTORY:
                mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_my_history));
                mFilterLayout.setVisibility(View.VISIBLE);
                break;
            case RECENT_POSTS:
                mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_recent_posts));
                mFilterLayout.setVisibility(View.VISIBLE);
                break;
            case RECEIVED_RAYS:
                mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_incoming_rays));
                break;
            case FAVORITES:
                mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_favorites));
                break;
            case SELECT_TO_PUBLISH:
                mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search_select_to_publish));
                break;
            default:
                mSearchEdit.setHint(App.getAppContext().getString(R.string.prompt_search));
                break;
        }

        // Decides the filter row's final visibility and overrides what the switch set: it is shown
        // only for MY_HISTORY or RECENT_POSTS, and only when controls are not hidden.
        mFilterLayout.setVisibility(!(MY_HISTORY.equals(mType) || RECENT_POSTS.equals(mType)) || mHideControls ?
                View.GONE :
                View.VISIBLE);

        // Restores the boxes before their change listener is attached below, so these setChecked
        // calls do not start a refresh. With hidden controls all four type filters are forced on
        // and the saved values are ignored; a missing preference defaults to checked.
        if (MY_HISTORY.equals(mType)) {
            final SharedPreferences sp = new PreferenceHelper().getSharedPreferences();
            mCheckRays.setChecked(mHideControls || sp.getBoolean(KEY_RAY_LIST_RAYS, true));
            mCheckReflections.setChecked(mHideControls || sp.getBoolean(KEY_RAY_LIST_REFLECTIONS, true));
            mCheckSpotlights.setChecked(mHideControls || sp.getBoolean(KEY_RAY_LIST_SPOTLIGHTS, true));
            mCheckReceivedRays.setChecked(mHideControls || sp.getBoolean(KEY_RAY_LIST_RECEIVED_RAYS, true));
        }
        else if (SEARCH.equals(mType)) {
            final SharedPreferences sp = new PreferenceHelper().getSharedPreferences();
            mInRays.setChecked(sp.getBoolean(KEY_RAY_LIST_IN_RAYS, true));
            mInReflections.setChecked(sp.getBoolean(KEY_RAY_LIST_IN_REFLECTIONS, true));
            mInComments.setChecked(sp.getBoolean(KEY_RAY_LIST_IN_COMMENTS, true));
        }
        else if (RECENT_POSTS.equals(mType)) {
            // RECENT_POSTS always starts with every type included and keeps no saved state.
            mCheckRays.setChecked(true);
            mCheckReflections.setChecked(true);
            mCheckSpotlights.setChecked(true);
            mCheckReceivedRays.setChecked(true);
        }

        // Created on the main thread that runs onCreateView, so the delayed refresh posted by the
        // search box runs there too.
        final Handler handler = new Handler();
        FragmentActivity activity = getActivity();
        mRays.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.VERTICAL, false));
        Utils.setHasFixedSize(mRays);
        mRays.addItemDecoration(new DividerItemDecoration(activity));
        ViewCompat.setNestedScrollingEnabled(mRays, false);
        NestedScrollHelper nestedScrollHelper = new NestedScrollHelper();
        mRays.addOnScrollListener(nestedScrollHelper);
        mRays.addOnItemTouchListener(nestedScrollHelper);
        mList = new ArrayList<>();
        // The adapter also receives the list type. Its callbacks open the ray screen with request
        // code 9102 for titles and gallery entries, or the friend picker with 9104 for sharing,
        // and each one returns early if the fragment has no context or activity.
        mAdapter = new RayListAdapter(mList,
                mType,
                new RayListAdapter.OnItemClickListener() {
                    @Override
                    public void onRayTitleClick(RayListItem item) {
                        Context context = getContext();
                        if (context == null)
                            return;
                        Intent intent = new Intent(context, RayActivity.class);
                        intent.putExtra("RAY_ID", item.id);
                        startActivityForResult(intent, 9102);
                    }

                    @Override
                    public void onTagClick(TextTag tag) {
                        Utils.performTagClick(RayListFragment.this, tag);
                    }

                    @Override
                    public void onShareClick(RayListItem item) {
                        Context context = getContext();
                        if (context == null)
                            return;
                        // Kept because the 9104 result carries only the chosen users, not which
                        // ray to share.
                        mRayListItem = item;
                        Intent intent = new Intent(context, UserListActivity.class);
                        intent.putExtra("LIST_TYPE", "SELECT_FRIENDS_MULTIPLE");
                        startActivityForResult(intent, 9104);
                    }

                    @Override
                    public void onCheckClick(RayListItem item) {
                        Activity activity = getActivity();
                        if (activity == null)
                            return;
                        // A check toggle does nothing here beyond asking the activity to rebuild
                        // its options menu.
                        activity.invalidateOptionsMenu();
                    }
                },
                new RayGalleryAdapter.OnItemClickListener() {
                    @Override
                    public void onClick(RayGalleryItem item) {
                        Context context = getContext();
                        if (context == null)
                            return;
                        Intent intent = new Intent(context, RayActivity.class);
                        intent.putExtra("RAY_ID", item.ray_id);
                        // Unlike the title click, this also passes the reflection id of the tapped
                        // gallery entry.
                        intent.putExtra("REFLECTION_ID", item.reflection_id);
                        startActivityForResult(intent, 9102);
                    }
                }
        );
        // Stable ids let RecyclerView match rows across notifyDataSetChanged calls, such as the
        // one in removeItem.
        mAdapter.setHasStableIds(true);
        mRays.setAdapter(mAdapter);

        // Page size and scroll threshold come from Settings; the fetcher calls doFetch for each
        // page, and the request listener must hand the result back through onFetchEnd.
        mFetcher = new ListFetcher<RayListItem>(RayListItem.class,
                mList,
                mAdapter,
                mRays,
                Settings.getInt("Pagination.listPageSize"),
                Settings.getInt("Pagination.verticalListThreshold")) {
            @Override
            public AsyncTask doFetch(int page) {
                // Every request parameter is read from the live controls when the fetch starts, so
                // a refresh uses the current search text and checkboxes.
                final String search = mSearchEdit.getText().toString().trim();
                // The scope flags are false for every type except SEARCH, whatever the hidden
                // boxes hold.
                final boolean inRays = SEARCH.equals(mType) && mInRays.isChecked();
                final boolean inReflections = SEARCH.equals(mType) && mInReflections.isChecked();
                final boolean inComments = SEARCH.equals(mType) && mInComments.isChecked();
                // 2 requests rays still to be reflected, 0 the default listing
                final int reflectMode = RAYS_TO_REFLECT.equals(mType) ? 2 : 0;
                // The four type filters are sent only for MY_HISTORY and RECENT_POSTS, and the
                // received-rays flag is also true for the RECEIVED_RAYS list itself; favorites and
                // shares are chosen by their list types alone.
                return App.getREST().rayList(mContext,
                        mType,
                        (MY_HISTORY.equals(mType) || RECENT_POSTS.equals(mType)) && mCheckRays.isChecked(),
                        (MY_HISTORY.equals(mType) || RECENT_POSTS.equals(mType)) && mCheckReflections.isChecked(),
                        (MY_HISTORY.equals(mType) || RECENT_POSTS.equals(mType)) && mCheckSpotlights.isChecked(),
                        ((MY_HISTORY.equals(mType) || RECENT_POSTS.equals(mType)) && mCheckReceivedRays.isChecked()) ||
                                RECEIVED_RAYS.equals(mType),
                        FAVORITES.equals(mType),
                        SHARES.equals(mType),
                        reflectMode,
                        search,
                        inRays,
                        inReflections,
                        inComments,
                        mUserId,
                        mLatLngBounds,
                        null,
                        page,
                        new RESTClient.OnRayListListener() {
                            @Override
                            public void onFinish(RESTObject result, RayListItem[] items) {
                                // On success each item is stamped with this fetch's search text,
                                // scope flags and user id, which RayListItem reuses when loading
                                // its own gallery. A result other than SUCCESS or ERROR reaches
                                // onFetchEnd without a message.
                                switch (result.getResult()) {
                                    case SUCCESS:
                                        for (RayListItem item : items) {
                                            item.search = search;
                                            item.in_rays = inRays;
                                            item.in_reflections = inReflections;
                                            item.in_comments = inComments;
                                            item.by_user_id = mUserId;
                                        }
                                        break;
                                    case ERROR:
                                        String msg = result.getError();
                                        Utils.showSnackbar(mProgress, msg);
                                        break;
                                }
                                // onFetchEnd is called for every result, errors included, but the
                                // empty-list hint is updated only after a successful page.
                                mFetcher.onFetchEnd(result, items);
                                if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                    refreshListEmpty();
                                }
                            }
                        });
            }
        };

        // Toggling any type filter box reloads the list; the search-scope boxes get no listener
        // here, so they take effect at the next refresh.
        CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                refresh();
            }
        };
        mCheckRays.setOnCheckedChangeListener(listener);
        mCheckReflections.setOnCheckedChangeListener(listener);
        mCheckSpotlights.setOnCheckedChangeListener(listener);
        mCheckReceivedRays.setOnCheckedChangeListener(listener);

        mSearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke cancels the pending refresh and schedules a new one, so only one
                // fetch starts once typing pauses for the configured interval. For example, with
                // 500 ms and four characters typed 100 ms apart, one fetch starts 500 ms after the
                // last character.
                btnClear.setVisibility(charSequence.toString().isEmpty() ? View.GONE : View.VISIBLE);
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                }, Settings.getInt("UI.refreshOnTextChangedInterval"));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing goes through the text watcher, which hides this button and schedules
                // the refresh.
                mSearchEdit.setText("");
            }
        });

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First load; it runs here because onCreateView has already built mFetcher.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        // With hidden controls, onCreateView forced every box on, so saving here would replace the
        // user's stored choices with all-true.
        if (MY_HISTORY.equals(mType)) {
            if (!mHideControls) {
                final SharedPreferences.Editor editor = new PreferenceHelper().getSharedPreferences().edit();
                editor.putBoolean(KEY_RAY_LIST_RAYS, mCheckRays.isChecked());
                editor.putBoolean(KEY_RAY_LIST_REFLECTIONS, mCheckReflections.isChecked());
                editor.putBoolean(KEY_RAY_LIST_SPOTLIGHTS, mCheckSpotlights.isChecked());
                editor.putBoolean(KEY_RAY_LIST_RECEIVED_RAYS, mCheckReceivedRays.isChecked());
                editor.apply();
            }
        }
        else if (SEARCH.equals(mType)) {
            // Scope boxes are saved on every pause for SEARCH.
            final SharedPreferences.Editor editor = new PreferenceHelper().getSharedPreferences().edit();
            editor.putBoolean(KEY_RAY_LIST_IN_RAYS, mInRays.isChecked());
            editor.putBoolean(KEY_RAY_LIST_IN_REFLECTIONS, mInReflections.isChecked());
            editor.putBoolean(KEY_RAY_LIST_IN_COMMENTS, mInComments.isChecked());
            editor.apply();
        }
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // returning from RayActivity
            case 9102:
                if (resultCode == Activity.RESULT_OK) {
                    // RayActivity returns an action together with the affected ray, and rows are
                    // matched by ray id.
                    RayActivity.RayAction action = (RayActivity.RayAction) data.getSerializableExtra("ACTION");
                    Ray newRay = (Ray) data.getSerializableExtra("RAY");
                    switch (action) {
                        case REFRESH:
                            // Only the first matching row is refreshed; item.refresh reloads that
                            // row's gallery before the row is rebound.
                            for (int i = 0; i < mList.size(); i++) {
                                RayListItem item = mList.get(i);
                                if (TextUtils.equals(item.id, newRay.id)) {
                                    item.refresh();
                                    mAdapter.notifyItemChanged(i);
                                    break;
                                }
                            }
                            break;
                        case DELETE:
                            removeItem(newRay.id);
                            break;
                        case ERROR:
                            String errorMessage;
                            // A ray the server no longer finds is removed from the list as well as
                            // reported; other errors are only shown.
                            if (data.getBooleanExtra("NOT_FOUND", false)) {
                                removeItem(newRay.id);
                                errorMessage = App.getAppContext().getString(R.string.error_ray_not_found);
                            }
                            else {
                                errorMessage = data.getStringExtra("ERROR");
                            }
                            Utils.showSnackbar(mProgress, errorMessage);
                            break;
                        default:
                            break;
                    }
                }
                break;
            // returning from friend selection for sharing
            case 9104:
                if (resultCode == Activity.RESULT_OK) {
                    // The progress view stays up until the share request finishes, and onFinish
                    // hides it whatever the result.
                    mProgress.setVisibility(View.VISIBLE);
                    final ArrayList users = (ArrayList) data.getSerializableExtra("ITEMS");
                    App.getREST().rayShare(mContext,
                            mRayListItem.id,
                            Utils.listToIds(users),
                            new RESTClient.OnRayShareListener() {
                                @Override
                                public void onFinish(RESTObject result, int[] shareIds) {
                                    mProgress.setVisibility(View.GONE);
                                    switch (result.getResult()) {
                                        case SUCCESS:
                                            // The fragment may have been detached while the
                                            // request ran; in that case the share result is not
                                            // displayed.
                                            FragmentActivity activity = getActivity();
                                            if (activity == null)
                                                return;
                                            Utils.displayShareResult(activity,
                                                    users,
                                                    shareIds,
                                                    mRayListItem.ray_type,
                                                    false);
                                            break;
                                        case ERROR:
                                            String msg = result.getError();
                                            Utils.showSnackbar(mProgress, msg);
                                            break;
                                    }
                                }
                            });
                }
                break;
        }
    }

    /**
     * Skips the reload when the trimmed query is too short. The SEARCH list needs the minimum
     * length even for an empty query, while other lists fetch with an empty query but not with a
     * partial one. With a minimum of 3, SEARCH does nothing for "" or "ab", while SHARES fetches
     * for "" or "abc" but not for "ab". Calls made before onCreateView has built the fetcher are
     * ignored.
     */
    public void refresh() {
        if (mFetcher == null)
            return;
        int searchLength = mSearchEdit.getText().toString().trim().length();
        if ((SEARCH.equals(mType) || searchLength > 0) && searchLength < Settings.getInt("Search.minSearchLength"))
            return;
        mFetcher.refresh();
    }

    private void refreshListEmpty() {
        // With hidden controls the empty-list message is never animated.
        if (!mHideControls)
            Utils.animateView(mListEmpty, mList.size() == 0);
    }

    /**
     * Removes only the first row with this id; an id that is not in the list changes nothing.
     */
    private void removeItem(String rayId) {
        for (int i = 0; i < mList.size(); i++) {
            if (TextUtils.equals(mList.get(i).id, rayId)) {
                mList.remove(i);
                mAdapter.notifyDataSetChanged();
                refreshListEmpty();
                return;
            }
        }
    }
}
