/*
 * Shows a paged news list of reflections in one RecyclerView that switches between a grid, a feed
 * and a glance layout of ray rows. Grid and feed share mList and page through mFetcher, and glance
 * pages mGlanceList through mGlanceFetcher; both call the same REST news endpoints and keep
 * per-fetcher loading, refreshing and initialized flags in three maps. Item clicks launch
 * activities for results, and the handler first stores the tapped item in mNewsItem so
 * onActivityResult can patch it and redraw every view of it. Local broadcasts run both ways: the
 * fragment answers DATA_REQUEST and notification intents, and it announces each fetched page and
 * its progress state to other listeners.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

public class NewsFragment extends Fragment {

    /**
     * Key under which newInstance stores the list type in the arguments bundle and onCreate reads
     * it back into mType.
     */
    private static final String ARG_TYPE = "TYPE";

    /**
     * Display modes are stored per list type in default shared preferences. The mode button only
     * toggles between grid and glance, so feed is used only when the stored value is MODE_FEED.
     */
    private static final int MODE_GRID = 0;
    private static final int MODE_FEED = 1;
    private static final int MODE_GLANCE = 2;

    // REQUEST_CODE
    private static final int REQ_SHARE_WITH_USER = 9201;
    private static final int REQ_SHARE_USING_MESSENGER = 9202;
    /**
     * Several onActivityResult branches act on mNewsItem, so each handler that launches an
     * activity with these codes assigns mNewsItem before calling startActivityForResult.
     */
    private static final int REQ_SHOW_COMMENT = 9203;
    private static final int REQ_SHOW_REFLECTION = 9204;
    private static final int REQ_EDIT_REFLECTION = 9205;
    private static final int REQ_MANAGE_VOICE_NOTES = 9206;
    private static final int REQ_EDIT_TEXT_REFLECTION = 9207;

    /**
     * Format pattern whose %d is filled with mType under Locale.US. TYPE_MAIN and TYPE_SEARCH
     * therefore persist separate modes, for example "news_fragment_mode_1" for the search list.
     */
    private static final String KEY_NEWS_FRAGMENT_MODE = "news_fragment_mode_%d";

    /**
     * Passed to the REST news, glance and share calls and then to Utils.cleanupContextTasks in
     * onDestroy, so the tasks started with it are handed over for cleanup together.
     */
    private Context mContext = new FragmentContext();

    /**
     * The type picks the request code and search text sent with each fetch. Only TYPE_MAIN reacts
     * to the notification broadcast that schedules a refresh.
     */
    public static final int TYPE_MAIN = 0;
    public static final int TYPE_SEARCH = 1;
    private int mType;

    /**
     * One list backs both the grid and feed adapters and mFetcher, so a change to it must be
     * announced to both adapters, as notifyReflectionDeleted does.
     */
    private ArrayList<NewsItem> mList;
    private ArrayList<NewsGlanceItem> mGlanceList;

    private int mMode = MODE_GRID;

    /**
     * Search text sent with TYPE_SEARCH fetches. It is set only by refresh(String), and refresh()
     * resets it to null.
     */
    private String mSearch;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private AutofitRecyclerView mListView;
    private View mProgress;
    private LoaderView mLoader;
    private FloatingActionButton mBtnMode;

    private GridLayoutManager mGridLayoutManager;
    private LinearLayoutManager mFeedLayoutManager;
    private LinearLayoutManager mGlanceLayoutManager;

    private NewsBasicAdapter mGridAdapter;
    private NewsAdvancedAdapter mFeedAdapter;
    private NewsGlanceAdapter mGlanceAdapter;

    private DividerItemDecoration mDividerItemDecoration;

    /**
     * Set when a refresh notification arrives. refreshIfNeeded consumes it only once the list is
     * scrolled to the top, and a swipe refresh or an explicit refresh clears it.
     */
    private boolean mDoRefresh;
    /**
     * Lets the notification receiver skip an immediate refresh while the fragment is in the
     * background, leaving the pending flag for onResume.
     */
    private boolean mPaused;

    /**
     * Registered only between onResume and onPause, so settings changes are applied while visible
     * and caught up in onResume.
     */
    private BroadcastReceiver mNotificationReceiver;
    /**
     * Registered in onCreateView and unregistered in onDestroyView, so data requests and
     * notifications are handled for as long as the view exists, even while paused.
     */
    private BroadcastReceiver mBackgroundNotificationReceiver;

    /**
     * Keyed by fetcher so the grid/feed fetcher and the glance fetcher keep separate state. A
     * missing key reads as false through checkState.
     */
    private HashMap<ListFetcher, Boolean> mInitialized = new HashMap<>();
    private HashMap<ListFetcher, Boolean> mLoading = new HashMap<>();
    private HashMap<ListFetcher, Boolean> mRefreshing = new HashMap<>();

    private ListFetcher<NewsItem> mFetcher;
    private ListFetcher<NewsGlanceItem> mGlanceFetcher;

    /**
     * Non-null while a per-ray reflection request is running. requestReflections drops any further
     * requests until this one finishes.
     */
    private AsyncTask mRequestReflectionsTask;

    /**
     * The item an activity for result was opened for. It is saved in onSaveInstanceState and
     * restored in onCreate so a result that arrives after recreation still has a target.
     */
    private NewsItem mNewsItem;
    private AudioPlayerService.EventListener mPlayerListener;
    private ProgressManager.EventListener mProgressListener;
    private SavedMessage.EventListener mSavedMessageListener;

    /**
     * List position still to be scrolled to after the next layout, or -1 when none. Any touch on
     * the list clears it, so the user's gesture wins over a pending jump.
     */
    private int mScrollToPosition = -1;

    /**
     * Starts true and is set false once every visible glance row has reported its fetch. Nothing
     * in this class sets it back, so the navigation-button reveal runs at most once per fragment
     * instance.
     */
    private boolean mWaitingForVisibleItems = true;
    /**
     * Ray ids collected from NEWS_GLANCE_ITEM_FETCHED broadcasts until every visible glance row is
     * covered. The set is cleared once that happens.
     */
    private HashSet<String> mFetchedRayIds = new HashSet<>();

    /**
     * Factory that carries the list type in the arguments, so the type is restored when the system
     * recreates the fragment.
     */
    static NewsFragment newInstance(int type) {
        NewsFragment fragment = new NewsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mType = args.getInt(ARG_TYPE);
        }

        if (savedInstanceState != null) {
            mNewsItem = (NewsItem) savedInstanceState.getSerializable("mNewsItem");
        }
    }

    @Override
    public void onDestroy() {
        Utils.cleanupContextTasks(mContext);

        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news, container, false);

        mSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        mListView = view.findViewById(R.id.list);
        mProgress = view.findViewById(R.id.progress);
        mLoader = view.findViewById(R.id.loader);
        mBtnMode = view.findViewById(R.id.mode_button);

        // All three layout managers hook onLayoutCompleted so that a scroll target set by
        // toReflection is applied only after the new adapter's items are laid out.
        mGridLayoutManager = new GridLayoutManager(getActivity(), 1) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);

                doOnLayoutCompleted();
            }
        };

        mFeedLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);

                doOnLayoutCompleted();
            }
        };

        mGlanceLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false) {
            @Override
            public void onLayoutCompleted(RecyclerView.State state) {
                super.onLayoutCompleted(state);

                doOnLayoutCompleted();
            }
        };

        mDividerItemDecoration = new DividerItemDecoration(getActivity());

        Utils.setHasFixedSize(mListView);

        // When scrolling stops, a pending notification refresh gets a chance to run, and in glance
        // mode the row navigation buttons are shown while moving and hidden at rest.
        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    refreshIfNeeded();
                }

                if (mMode == MODE_GLANCE) {
                    mGlanceAdapter.setNavigationButtonsVisible(mListView, newState != RecyclerView.SCROLL_STATE_IDLE);
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                SignInHelper.addScroll(dy, mListView.getHeight());
            }
        });

        // Returns false so touches are never consumed. The only effect is cancelling any pending
        // programmatic scroll.
        mListView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                mScrollToPosition = -1;

                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });

        NestedScrollHelper nestedScrollHelper = new NestedScrollHelper();
        mListView.addOnScrollListener(nestedScrollHelper);
        mListView.addOnItemTouchListener(nestedScrollHelper);

        // Created here rather than in onCreate, so each new view starts with an empty list that
        // the adapters and mFetcher below all share.
        mList = new ArrayList<>();

        mGridAdapter = new NewsBasicAdapter(mList, new NewsBasicAdapter.OnItemClickListener() {
            @Override
            public void onClick(NewsItem item) {
                showReflection(item);
            }

            @Override
            public void onReflectClick(NewsItem item) {
                showRay(item);
            }
        });
        // Stable ids are set before any adapter is attached. The glance mode lookups through
        // findViewHolderForItemId depend on item ids.
        mGridAdapter.setHasStableIds(true);
        mGridAdapter.setReflectButtonVisible(Settings.getBoolean("MainScreen.gridViewReflectButtonVisible"));

        mFeedAdapter = new NewsAdvancedAdapter(mList, false, new NewsAdvancedAdapter.OnItemClickListener() {
                @Override
                public void onRayTitleClick(NewsItem item) {
                    showRay(item, true);
                }

                @Override
                public void onReflectionTitleClick(NewsItem item) {
                    showRay(item);
                }

                @Override
                public void onClick(NewsItem item) {
                    showReflection(item);
                }

                // Builds the edit popup for a feed item. Editing, voice notes and sharing need a
                // non-guest user who created the reflection, while deleting also allows the
                // creator of the ray.
                @Override
                public void onEditClick(final NewsItem item, View view) {
                    final Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    PopupMenu popup = new PopupMenu(context, view);
                    popup.inflate(R.menu.reflection_edit_actions);

                    boolean canEdit = !Utils.getUser().isGuest() && item.reflection.creator_id == Utils.getUser().id;
                    boolean canDelete = !Utils.getUser().isGuest() && (item.reflection.creator_id == Utils.getUser().id || item.ray.creator_id == Utils.getUser().id);

                    popup.getMenu().findItem(R.id.action_voice_notes).setVisible(canEdit);
                    popup.getMenu().findItem(R.id.action_can_share).setVisible(canEdit);

                    // The check mark shows the inverse of no_share, so a checked item means the
                    // reflection may be shared.
                    popup.getMenu().findItem(R.id.action_can_share).setChecked(!item.reflection.no_share);

                    popup.getMenu().findItem(R.id.action_edit).setVisible(canEdit);
                    popup.getMenu().findItem(R.id.action_delete).setVisible(canDelete);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item1) {
                            // Stored before the switch, so every branch that opens an activity for
                            // result has its target ready in onActivityResult.
                            mNewsItem = item;

                            Context context = getContext();
                            if (context == null) {
                                return true;
                            }

                            switch (item1.getItemId()) {
                                case R.id.action_voice_notes:
                                    Intent intentVoiceNotes = new Intent(context, VoiceNoteActivity.class);
                                    intentVoiceNotes.putExtra("RAY", item.ray);
                                    intentVoiceNotes.putExtra("RAY_PARTIAL", true);
                                    intentVoiceNotes.putExtra("REFLECTION", item.reflection);
                                    startActivityForResult(intentVoiceNotes, REQ_MANAGE_VOICE_NOTES);

                                    return true;
                                case R.id.action_can_share:
                                    // The share flag is toggled remotely, and the views are
                                    // redrawn only on success so the UI stays on the server's
                                    // state.
                                    item.reflection.setNoShare(context, mProgress, new RESTClient.OnResultListener() {
                                        @Override
                                        public void onFinish(RESTObject result) {
                                            if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                                refreshReflectionViews(item);
                                            }
                                        }
                                    });

                                    return true;
                                case R.id.action_edit:
                                    // A reflection with media_type 4 opens the text editor, whose
                                    // result copies description, remark and style_id. Every other
                                    // type opens the general editor, which copies description,
                                    // remark and the two hide flags.
                                    if (item.reflection.media_type == 4) {
                                        Intent intentTextEdit = new Intent(context, ReflectionTextEditActivity.class);
                                        intentTextEdit.putExtra("REFLECTION", item.reflection);
                                        startActivityForResult(intentTextEdit, REQ_EDIT_TEXT_REFLECTION);
                                    } else {
                                        Intent intentEdit = new Intent(context, ReflectionEditActivity.class);
                                        intentEdit.putExtra("RAY", item.ray);
                                        intentEdit.putExtra("REFLECTION", item.reflection);
                                        startActivityForResult(intentEdit, REQ_EDIT_REFLECTION);
                                    }

                                    return true;
                                case R.id.action_delete:
                                    FragmentActivity activity = getActivity();
                                    if (activity == null) {
                                        return true;
                                    }

                                    // After a successful remote delete, the reflection is removed
                                    // locally from both the flat list and its glance row.
                                    item.reflection.delete(context, activity, mProgress, new RESTClient.OnResultListener() {
                                        @Override
                                        public void onFinish(RESTObject result) {
                                            if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                                notifyReflectionDeleted(item.reflection.id);
                                            }
                                        }
                                    });

                                    return true;
                                default:
                                    return false;
                            }
                        }
                    });

                    popup.show();
                }

                @Override
                public void onShowOnMapClick(NewsItem item) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    Utils.showOnMap(activity, item.reflection.getLatLng(), item.ray, item.reflection);
                }

                @Override
                public void onFavoriteClick(final NewsItem item) {
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    // Favorite, flash and share results all funnel into refreshReflectionViews,
                    // which redraws grid, feed and the glance row of the same ray.
                    item.reflection.favorite(context, mProgress, new RESTClient.OnResultListener() {
                        @Override
                        public void onFinish(RESTObject result) {
                            if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                refreshReflectionViews(item);
                            }
                        }
                    });
                }

                @Override
                public void onReflectClick(NewsItem item) {
                    showRay(item);
                }

                @Override
                public void onFlashesClick(final NewsItem item, View view) {
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    item.reflection.flash(context, view, new RESTClient.OnResultListener() {
                        @Override
                        public void onFinish(RESTObject result) {
                            if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                refreshReflectionViews(item);
                            }
                        }
                    });
                }

                @Override
                public void onCommentsClick(NewsItem item) {
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    // REQ_SHOW_COMMENT later overwrites this item's comment count and comment
                    // array with what CommentActivity returns.
                    mNewsItem = item;

                    Intent intent = new Intent(context, CommentActivity.class);
                    intent.putExtra("RAY", item.ray);
                    intent.putExtra("REFLECTION", item.reflection);
                    startActivityForResult(intent, REQ_SHOW_COMMENT);
                }

                @Override
                public void onSharesClick(final NewsItem item, View view) {
                    final Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    // Set before the popup is shown because both menu choices read mNewsItem: the
                    // messenger branch right away, and the user branch later in onActivityResult.
                    mNewsItem = item;

                    PopupMenu popup = new PopupMenu(context, view);
                    popup.inflate(R.menu.share);

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item1) {
                            switch (item1.getItemId()) {
                                case R.id.action_share_with_user:
                                    startUserListActivity("SELECT_FRIENDS_MULTIPLE", REQ_SHARE_WITH_USER);

                                    return true;
                                case R.id.action_share_using_messenger:
                                    ArrayList<ShareItem> items = new ArrayList<>();
                                    ChatItem chatItem = new ChatItem();
                                    chatItem.media_type = 1;
                                    // The chat payload links to the ray and reflection through
                                    // AppUri and carries the reflection itself, and ShareActivity
                                    // is told not to offer a publish target.
                                    chatItem.info = AppUri.makeReflection(mNewsItem.ray.id, mNewsItem.reflection.id, mNewsItem.reflection.media_type);
                                    chatItem.reflection = mNewsItem.reflection;

                                    items.add(ShareItem.itemChatItem(chatItem));

                                    Intent intent = new Intent(context, ShareActivity.class);
                                    intent.putExtra("ITEMS", items);
                                    intent.putExtra("NO_PUBLISH_TARGET", true);
                                    startActivityForResult(intent, REQ_SHARE_USING_MESSENGER);

                                    return true;
                                default: return false;
                            }
                        }
                    });

                    popup.show();
                }

                @Override
                public void onCreatorClick(NewsItem item) {
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    // Creators who hide their username are not linked, so a tap on them does
                    // nothing.
                    if (item.reflection.isHiddenUsername()) {
                        return;
                    }

                    Intent intent = new Intent(context, UserActivity.class);
                    intent.putExtra("USER_ID", item.reflection.creator_id);
                    intent.putExtra("USERNAME", item.reflection.getCreatorUsername());
                    startActivity(intent);
                }

                @Override
                public void onCommentCreatorClick(int userId, String username, boolean hiddenUsername) {
                    Context context = getContext();
                    if (context == null) {
                        return;
                    }

                    if (hiddenUsername) {
                        return;
                    }

                    Intent intent = new Intent(context, UserActivity.class);
                    intent.putExtra("USER_ID", userId);
                    intent.putExtra("USERNAME", username);
                    startActivity(intent);
                }

                // Posts the draft kept in item.comment. An empty draft is a no-op, and in_progress
                // is set so the row can show it is busy. The finish handler clears the flag before
                // looking at the result, so a result that is neither SUCCESS nor ERROR still
                // unblocks the row.
                @Override
                public void onAddCommentClick(final NewsItem item) {
                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    String text = item.comment;
                    if (TextUtils.isEmpty(text)) {
                        return;
                    }

                    item.in_progress = true;

                    mFeedAdapter.notifyDataSetChanged();

                    App.getREST().commentCreate(activity, item.reflection.id, text, new RESTClient.OnCommentCreateListener() {
                        @Override
                        public void onFinish(RESTObject result, Comment comment) {
                            item.in_progress = false;

                            mFeedAdapter.notifyDataSetChanged();

                            switch (result.getResult()) {
                                case SUCCESS:
                                    mFeedAdapter.addComment(item, comment);

                                    break;
                                case ERROR:
                                    Utils.showSnackbar(mListView, result.getError());

                                    break;
                            }
                        }
                    });
                }

                @Override
                public void onTagClick(TextTag tag) {
                    Utils.performTagClick(NewsFragment.this, tag);
                }

                @Override
                public void onVoiceNoteRecordClick(NewsItem item) {

                }

                @Override
                public boolean onVoiceNoteRecordLongClick(NewsItem item) {
                    return false;
                }

                @Override
                public void onVoiceNoteAttachClick(NewsItem item) {

                }
        });
        mFeedAdapter.setHasStableIds(true);
        mFeedAdapter.setReflectButtonVisible(Settings.getBoolean("MainScreen.feedViewReflectButtonVisible"));

        // Grid/feed pager. Page size and prefetch threshold come from Settings. The same fetcher
        // serves both modes because setupListView swaps which adapter it notifies.
        mFetcher = new ListFetcher<NewsItem>(NewsItem.class, mList, mGridAdapter,
                mListView,
                Settings.getInt("Pagination.gridListPageSize"),
                Settings.getInt("Pagination.gridListThreshold")) {

            @Override
            public AsyncTask doFetch(int page) {
                // The full-screen loader is shown only for a first page, and not during a swipe
                // refresh, which already shows its own spinner. For example, a pull-to-refresh
                // puts mRefreshing to true, then clears mList, so this check skips the loader.
                if (mList.size() == 0) {
                    if (!checkState(mRefreshing, mFetcher)) {
                        mLoading.put(mFetcher, true);

                        updateLoaderVisibility();
                    }
                }

                broadcastProgressStateChange(false, true);

                // The main list asks for one news type with no search text. The search list asks
                // for another type and sends mSearch.
                int type;
                String search;
                if (mType == TYPE_MAIN) {
                    type = 7;
                    search = null;
                } else {
                    type = 8;
                    search = mSearch;
                }

                return App.getREST().rayNews(mContext, type, 0, 0, search, null, null, null, page, new RESTClient.OnRayNewsListener() {
                    @Override
                    public void onFinish(RESTObject result, NewsItem[] newsItems) {
                        // Flags are cleared before onFetchEnd so the loader and swipe spinner go
                        // away whatever the result.
                        mLoading.put(mFetcher, false);
                        mRefreshing.put(mFetcher, false);

                        updateLoaderVisibility();
                        updateSwipeRefreshLayout();

                        broadcastProgressStateChange(false, false);

                        // Saved comment drafts, stored under type 1 and the reflection id, are
                        // restored into each item before the items are handed to onFetchEnd and
                        // shown.
                        if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                            for (NewsItem item : newsItems) {
                                item.comment = SavedMessage.get(1, item.reflection.id);
                            }
                        }

                        mFetcher.onFetchEnd(result, newsItems);

                        switch (result.getResult()) {
                            case SUCCESS:
                                // Sends the page as a non-first-page DATA_RESPONSE, then asks for
                                // a version check over a local broadcast.
                                broadcastData(false, newsItems);

                                LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(new Intent("com.melmero.reflective.CHECK_VERSION"));

                                break;
                            case ERROR:
                                Utils.showSnackbar(mListView, result.getError());

                                break;
                        }
                    }
                });
            }
        };
        mFetcher.setDisplayInitialProgress(false);

        mGlanceList = new ArrayList<>();

        // The first listener handles ray-level taps on a glance row. The second handles taps on
        // the reflections inside each row's gallery.
        mGlanceAdapter = new NewsGlanceAdapter(mGlanceList, new NewsGlanceAdapter.OnItemClickListener() {
            @Override
            public void onRayTitleClick(NewsGlanceItem item) {
                // A NewsItem carrying only the ray is enough here because onlyRay=true keeps
                // showRay from reading the reflection.
                NewsItem newsItem = new NewsItem();
                newsItem.ray = item.ray;
                showRay(newsItem, true);
            }

            @Override
            public void onAscendingClick(NewsGlanceItem item) {
                // Flips the row's ordering flag and redraws the outer glance list.
                item.toggleAscending();

                mGlanceAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTagClick(TextTag tag) {
                Utils.performTagClick(NewsFragment.this, tag);
            }
        }, new NewsGlanceGalleryAdapter.OnItemClickListener() {
            @Override
            public void onReflectionTitleClick(NewsItem item) {
                showRay(item);
            }

            @Override
            public void onClick(NewsItem item) {
                showReflection(item);
            }

            @Override
            public void onShowOnMapClick(NewsItem item) {
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }

                Utils.showOnMap(activity, item.reflection.getLatLng(), item.ray, item.reflection);
            }

            @Override
            public void onFavoriteClick(final NewsItem item) {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                item.reflection.favorite(context, mProgress, new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject result) {
                        if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                            refreshReflectionViews(item);
                        }
                    }
                });
            }

            @Override
            public void onReflectClick(NewsItem item) {
                showRay(item);
            }

            @Override
            public void onCreatorClick(NewsItem item) {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                if (item.reflection.isHiddenUsername()) {
                    return;
                }

                Intent intent = new Intent(context, UserActivity.class);
                intent.putExtra("USER_ID", item.reflection.creator_id);
                intent.putExtra("USERNAME", item.reflection.getCreatorUsername());
                startActivity(intent);
            }

            @Override
            public void onFlashesClick(final NewsItem item, View view) {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                item.reflection.flash(context, view, new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject result) {
                        if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                            refreshReflectionViews(item);
                        }
                    }
                });
            }

            @Override
            public void onCommentsClick(NewsItem item) {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                mNewsItem = item;
                Intent intent = new Intent(context, CommentActivity.class);
                intent.putExtra("RAY", item.ray);
                intent.putExtra("REFLECTION", item.reflection);
                startActivityForResult(intent, REQ_SHOW_COMMENT);
            }

            @Override
            public void onSharesClick(final NewsItem item, View view) {
                final Context context = getContext();
                if (context == null) {
                    return;
                }

                mNewsItem = item;

                PopupMenu popup = new PopupMenu(context, view);
                popup.inflate(R.menu.share);

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item1) {
                        switch (item1.getItemId()) {
                            case R.id.action_share_with_user:
                                startUserListActivity("SELECT_FRIENDS_MULTIPLE", REQ_SHARE_WITH_USER);

                                return true;
                            case R.id.action_share_using_messenger:
                                ArrayList<ShareItem> items = new ArrayList<>();
                                ChatItem chatItem = new ChatItem();
                                chatItem.media_type = 1;
                                chatItem.info = AppUri.makeReflection(mNewsItem.ray.id, mNewsItem.reflection.id, mNewsItem.reflection.media_type);
                                chatItem.reflection = mNewsItem.reflection;

                                items.add(ShareItem.itemChatItem(chatItem));

                                Intent intent = new Intent(context, ShareActivity.class);
                                intent.putExtra("ITEMS", items);
                                intent.putExtra("NO_PUBLISH_TARGET", true);
                                startActivityForResult(intent, REQ_SHARE_USING_MESSENGER);

                                return true;
                            default: return false;
                        }
                    }
                });

                popup.show();
            }

            @Override
            public void onTagClick(TextTag tag) {
                Utils.performTagClick(NewsFragment.this, tag);
            }
        });
        mGlanceAdapter.setHasStableIds(true);

        // Glance pager over ray rows, with its own page size and vertical threshold settings and
        // the glance adapter fixed at construction.
        mGlanceFetcher = new ListFetcher<NewsGlanceItem>(NewsGlanceItem.class,
                mGlanceList, mGlanceAdapter,
                mListView,
                Settings.getInt("Pagination.listPageSize"),
                Settings.getInt("Pagination.verticalListThreshold")) {

            @Override
            public AsyncTask doFetch(int page) {
                // Same first-page loader rule as the grid/feed fetcher, tracked under the glance
                // fetcher's own map entries.
                if (mGlanceList.size() == 0) {
                    if (!checkState(mRefreshing, mGlanceFetcher)) {
                        mLoading.put(mGlanceFetcher, true);

                        updateLoaderVisibility();
                    }
                }

                int type;
                String search;
                if (mType == TYPE_MAIN) {
                    type = 7;
                    search = null;
                } else {
                    type = 8;
                    search = mSearch;
                }

                // Progress is broadcast with the glance flag, so listeners can tell it from
                // grid/feed progress.
                broadcastProgressStateChange(true, true);

                return App.getREST().rayGlance(mContext, type, 0, search, null, page, new RESTClient.OnRayGlanceListener() {
                    @Override
                    public void onFinish(RESTObject result, NewsGlanceItem[] newsItems) {
                        mLoading.put(mGlanceFetcher, false);
                        mRefreshing.put(mGlanceFetcher, false);

                        updateLoaderVisibility();
                        updateSwipeRefreshLayout();

                        broadcastProgressStateChange(true, false);

                        mGlanceFetcher.onFetchEnd(result, newsItems);

                        switch (result.getResult()) {
                            case SUCCESS:
                                // Glance pages always go out as DATA_RESPONSE_TYPE 1 through the
                                // NewsGlanceItem overload.
                                broadcastData(newsItems);

                                LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(new Intent("com.melmero.reflective.CHECK_VERSION"));

                                break;
                            case ERROR:
                                Utils.showSnackbar(mListView, result.getError());

                                break;
                        }
                    }
                });
            }
        };
        mGlanceFetcher.setDisplayInitialProgress(false);

        // Restores the last mode for this list type. An unknown stored value falls back to grid
        // through validateViewMode.
        mMode = validateViewMode(PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).getInt(String.format(Locale.US, KEY_NEWS_FRAGMENT_MODE, mType), MODE_GRID));

        // Before switching layout, records the ray and reflection at the top of the screen, so the
        // new layout can scroll to the same content.
        mBtnMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String rayId = null;
                String reflectionId = null;

                if (mMode == MODE_GRID) {
                    int position = mGridLayoutManager.findFirstVisibleItemPosition();
                    if (position >= 0 && position < mList.size()) {
                        NewsItem item = mList.get(position);

                        rayId = item.ray.id;
                        reflectionId = item.reflection.id;
                    }
                } else if (mMode == MODE_FEED) {
                    int position = mFeedLayoutManager.findFirstVisibleItemPosition();
                    if (position >= 0 && position < mList.size()) {
                        NewsItem item = mList.get(position);

                        rayId = item.ray.id;
                        reflectionId = item.reflection.id;
                    }
                } else if (mMode == MODE_GLANCE) {
                    // In glance mode the reflection comes from the first visible position of that
                    // row's inner horizontal list, which is known only while the row's view holder
                    // is bound. Otherwise reflectionId stays null and toReflection does nothing.
                    int position = mGlanceLayoutManager.findFirstVisibleItemPosition();
                    if (position >= 0 && position < mGlanceList.size()) {
                        NewsGlanceItem item = mGlanceList.get(position);
                        rayId = item.ray.id;

                        RecyclerView.ViewHolder holder = mListView.findViewHolderForItemId(item.getItemId());
                        if (holder instanceof NewsGlanceAdapter.ViewHolder) {
                            NewsGlanceAdapter.ViewHolder vh = (NewsGlanceAdapter.ViewHolder) holder;

                            LinearLayoutManager layoutManager = (LinearLayoutManager) vh.reflections.getLayoutManager();

                            int position1 = layoutManager.findFirstVisibleItemPosition();
                            if (position1 >= 0 && position1 < item.list.size()) {
                                NewsItem item1 = item.list.get(position1);
                                reflectionId = item1.reflection.id;
                            }
                        }
                    }
                }

                // Grid goes to glance and any other mode goes to grid, so leaving feed lands on
                // grid.
                mMode = mMode == MODE_GRID ? MODE_GLANCE : MODE_GRID;

                setupModeButton();
                setupListView();

                updateLoaderVisibility();
                updateSwipeRefreshLayout();

                // The target mode's fetcher loads its first page only once after each
                // refreshInternal, which resets both initialized flags. A second switch back
                // reuses the data already fetched.
                ListFetcher fetcher = getCurrentFetcher();
                if (fetcher != null) {
                    if (!checkState(mInitialized, fetcher)) {
                        fetcher.refresh();

                        mInitialized.put(fetcher, true);
                    }
                }

                // Called after the adapter swap, so positions refer to the new list. The actual
                // scroll waits for the next onLayoutCompleted.
                toReflection(rayId, reflectionId);
            }
        });
        setupModeButton();

        setupListView();

        // Playback state changes redraw the feed and every glance row's inner adapter, since any
        // of them may show the player.
        mPlayerListener = new AudioPlayerService.EventListener() {
            @Override
            public void onProgress() {
            }

            @Override
            public void onStateChange() {
                mFeedAdapter.notifyDataSetChanged();

                for (NewsGlanceItem item : mGlanceList) {
                    item.getAdapter().notifyDataSetChanged();
                }
            }

            @Override
            public void onCapture(LevelAudioProcessor.PcmData pcmData) {
            }
        };

        // Progress updates are applied only in feed mode. Other modes ignore them.
        mProgressListener = new ProgressManager.EventListener() {
            @Override
            public void onProgress(String id) {
                if (mMode == MODE_FEED) {
                    mFeedAdapter.updateProgress(id, mListView);
                }
            }

            @Override
            public void onStateChange(String id) {
                if (mMode == MODE_FEED) {
                    mFeedAdapter.notifyDataSetChanged();
                }
            }
        };

        // Draft changes can arrive off the main thread, so they are posted to the UI thread before
        // mList is touched. Only type 1, reflection comments, is applied.
        mSavedMessageListener = new SavedMessage.EventListener() {
            @Override
            public void onChange(final int type, final String id, final String message) {
                Utils.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        if (type == 1) {
                            int position = getReflectionPosition(id);
                            if (position != -1) {
                                mList.get(position).comment = message;
                            }
                        }
                    }
                });
            }
        };

        mSwipeRefreshLayout.setColorSchemeResources(R.color.colorAccent);
        // Marks the current fetcher as refreshing before the reload, so doFetch keeps the
        // full-screen loader hidden while the swipe spinner runs.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ListFetcher fetcher = getCurrentFetcher();
                if (fetcher != null) {
                    mRefreshing.put(fetcher, true);
                }

                // A manual refresh satisfies any pending notification refresh.
                mDoRefresh = false;

                refreshInternal();
            }
        });

        mNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if ("com.melmero.reflective.SETTINGS_CHANGED".equals(action)) {
                    updateUIFromSettings();
                }
            }
        };

        mBackgroundNotificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts can arrive while the fragment is detached or being removed, and these
                // actions touch views and fragment state.
                if (!isAdded() || isRemoving()) {
                    return;
                }

                String action = intent.getAction();

                if ("com.melmero.reflective.ACTION_NOTIFICATION".equals(action)) {
                    if (mType != TYPE_MAIN) {
                        return;
                    }

                    Bundle extras = intent.getExtras();

                    // Only the notification with request code 9007 schedules a refresh. It runs
                    // now if the fragment is resumed, or else in onResume through refreshIfNeeded.
                    int requestCode = extras.getInt("REQUEST_CODE");
                    if (requestCode == 9007) {
                        mDoRefresh = true;

                        if (!mPaused) {
                            refreshIfNeeded();
                        }
                    }
                } else if ("com.melmero.reflective.DATA_REQUEST".equals(action)) {
                    // Type 0 asks for the next page of the current mode, type 1 asks for all
                    // reflections of the given ray. Other values are ignored.
                    int dataRequestType = intent.getIntExtra("DATA_REQUEST_TYPE", -1);

                    switch (dataRequestType) {
                        case 0:
                            requestData();

                            break;
                        case 1:
                            requestReflections((Ray) intent.getSerializableExtra("RAY"));

                            break;
                    }
                } else if ("com.melmero.reflective.NEWS_GLANCE_ITEM_FETCHED".equals(action)) {
                    // Collects fetched ray ids only until the visible rows are complete. After
                    // that, these broadcasts are ignored.
                    if (mWaitingForVisibleItems) {

                        mFetchedRayIds.add(intent.getStringExtra("RAY_ID"));

                        checkVisibleItemsReady();
                    }
                } else if ("com.melmero.reflective.REFLECTION_CLOSED".equals(action)) {
                    // Close type 1 scrolls this list to the reflection that was just closed. Other
                    // close types do nothing here.
                    int reflectionCloseType = intent.getIntExtra("REFLECTION_CLOSE_TYPE", -1);

                    switch (reflectionCloseType) {
                        case 1:
                            toReflection(intent.getStringExtra("RAY_ID"), intent.getStringExtra("REFLECTION_ID"));

                            break;
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter("com.melmero.reflective.ACTION_NOTIFICATION");
        filter.addAction("com.melmero.reflective.DATA_REQUEST");
        filter.addAction("com.melmero.reflective.NEWS_GLANCE_ITEM_FETCHED");
        filter.addAction("com.melmero.reflective.REFLECTION_CLOSED");

        // Registered through the local broadcast manager of the application context and paired
        // with unregisterReceiver in onDestroyView.
        LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(mBackgroundNotificationReceiver, filter);

        return view;
    }

    @Override
    public void onDestroyView() {
        LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(mBackgroundNotificationReceiver);

        // Clears the listener added in onPause, in case the view is destroyed while it is still
        // listening.
        SavedMessage.removeListener(mSavedMessageListener);

        super.onDestroyView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the pending result target across recreation, matching the restore in onCreate.
        outState.putSerializable("mNewsItem", mNewsItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        mPaused = false;

        AudioPlayerService.addListener(mPlayerListener);
        ProgressManager.addListener(mProgressListener);

        // Draft changes are tracked only while paused. Once resumed, the feed adapter owns the
        // drafts again.
        SavedMessage.removeListener(mSavedMessageListener);

        LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(mNotificationReceiver, new IntentFilter("com.melmero.reflective.SETTINGS_CHANGED"));

        updateUIFromSettings();

        // Redraws the feed to show anything that changed while paused, such as playback or draft
        // state.
        mFeedAdapter.notifyDataSetChanged();

        refreshIfNeeded();
    }

    @Override
    public void onPause() {
        super.onPause();

        mPaused = true;

        LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(mNotificationReceiver);

        AudioPlayerService.removeListener(mPlayerListener);
        ProgressManager.removeListener(mProgressListener);

        // Saves the feed's in-progress comment before listening for draft changes, then stores the
        // current mode for this list type.
        mFeedAdapter.saveCurrentMessage();

        SavedMessage.addListener(mSavedMessageListener);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(App.getAppContext()).edit();
        editor.putInt(String.format(Locale.US, KEY_NEWS_FRAGMENT_MODE, mType), mMode);
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context context = getContext();

        switch (requestCode) {
            case REQ_SHARE_WITH_USER:
                if (resultCode == Activity.RESULT_OK) {
                    // Sharing needs the item chosen before the user picker opened. The picked
                    // users come back under ITEMS.
                    if (mNewsItem == null) {
                        return;
                    }

                    FragmentActivity activity = getActivity();
                    if (activity == null) {
                        return;
                    }

                    ArrayList<UserInfoLite> items = (ArrayList<UserInfoLite>) data.getSerializableExtra("ITEMS");

                    mNewsItem.reflection.share(mContext, activity, items, mProgress, new RESTClient.OnResultListener() {
                        @Override
                        public void onFinish(RESTObject result) {
                            if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                refreshReflectionViews(mNewsItem);
                            }
                        }
                    });
                }

                break;
            case REQ_SHARE_USING_MESSENGER:
                if (resultCode == Activity.RESULT_OK) {
                    if (context == null) {
                        return;
                    }

                    ArrayList<TargetChat> targetChats = (ArrayList<TargetChat>) data.getSerializableExtra("TARGET_CHAT_LIST");
                    // A single target chat opens directly, while several send the user to the
                    // messenger screen.
                    if (targetChats.size() == 1) {
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("CHAT", targetChats.get(0).chat);
                        startActivity(intent);
                    } else {
                        FragmentActivity activity = getActivity();
                        if (activity == null) {
                            return;
                        }

                        Utils.showMessenger(activity);
                    }
                }

                break;
            case REQ_SHOW_REFLECTION:
                // When the opened ray was deleted, every item of that ray leaves both lists.
                // Walking backward keeps removals from shifting unvisited indexes: in a list of
                // four where items 1 and 3 match, index 3 goes first and then 1.
                if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra("ACTION")) {
                    RayActivity.RayAction action = (RayActivity.RayAction) data.getSerializableExtra("ACTION");

                    if (action == RayActivity.RayAction.DELETE) {
                        Ray ray = (Ray) data.getSerializableExtra("RAY");

                        String rayId = ray.id;

                        for (int i = mList.size() - 1; i >= 0; i--) {
                            NewsItem item = mList.get(i);
                            if (TextUtils.equals(item.ray.id, rayId)) {
                                mList.remove(i);
                            }
                        }

                        for (int i = mGlanceList.size() - 1; i >= 0; i--) {
                            NewsGlanceItem item = mGlanceList.get(i);
                            if (TextUtils.equals(item.ray.id, rayId)) {
                                mGlanceList.remove(i);
                            }
                        }

                        mGridAdapter.notifyDataSetChanged();
                        mFeedAdapter.notifyDataSetChanged();
                        mGlanceAdapter.notifyDataSetChanged();

                        return;
                    }
                }

                // A reflection deleted in the viewer is removed the same way as a local delete.
                boolean reflectionDeleted = resultCode == Activity.RESULT_OK && data != null && data.hasExtra("REFLECTION_DELETED");
                if (reflectionDeleted) {
                    notifyReflectionDeleted(data.getStringExtra("REFLECTION_ID"));
                }

                // Returned reflections replace the matching objects in both lists. Each one
                // updates at most one glance row, and only rows that changed are redrawn.
                if (data != null && data.hasExtra("ITEMS")) {
                    ArrayList<Reflection> items = (ArrayList<Reflection>) data.getSerializableExtra("ITEMS");

                    HashSet<NewsGlanceItem> changedItems = new HashSet<>();

                    for (Reflection item : items) {
                        int position = getReflectionPosition(item.id);
                        if (position != -1) {
                            NewsItem newsItem = mList.get(position);
                            newsItem.reflection = item;
                        }

                        for (NewsGlanceItem glanceItem : mGlanceList) {
                            int position1 = glanceItem.getReflectionPosition(item.id);
                            if (position1 != -1) {
                                NewsItem newsItem = glanceItem.list.get(position1);
                                newsItem.reflection = item;

                                changedItems.add(glanceItem);

                                break;
                            }
                        }
                    }

                    mGridAdapter.notifyDataSetChanged();
                    mFeedAdapter.notifyDataSetChanged();

                    for (NewsGlanceItem glanceItem : changedItems) {
                        glanceItem.getAdapter().notifyDataSetChanged();
                    }
                }

                if (data != null && data.hasExtra("ASCENDING")) {
                }

                break;
            case REQ_SHOW_COMMENT:
                if (data != null && mNewsItem != null) {
                    // A missing count becomes 0. The returned comment list replaces the
                    // reflection's comment array.
                    mNewsItem.reflection.comment_count = data.getIntExtra("ITEM_COUNT", 0);

                    ArrayList<NewsComment> comments = (ArrayList<NewsComment>) data.getSerializableExtra("ITEMS");

                    mNewsItem.reflection.comments = comments.toArray(new NewsComment[comments.size()]);

                    mFeedAdapter.notifyDataSetChanged();
                }

                break;
            case REQ_MANAGE_VOICE_NOTES:
                if (data != null && mNewsItem != null) {
                    // Applies the voice note returned by the voice note screen and redraws every
                    // view of the item.
                    mNewsItem.reflection.updateVoiceNote((VoiceNote) data.getSerializableExtra("VOICE_NOTE"));

                    refreshReflectionViews(mNewsItem);
                }

                break;
            case REQ_EDIT_TEXT_REFLECTION:
                // The text editor's result updates only description, remark and style_id on the
                // existing reflection object.
                if (resultCode == Activity.RESULT_OK && mNewsItem != null) {
                    Reflection reflection = (Reflection) data.getSerializableExtra("REFLECTION");
                    mNewsItem.reflection.description = reflection.description;
                    mNewsItem.reflection.remark = reflection.remark;
                    mNewsItem.reflection.style_id = reflection.style_id;

                    refreshReflectionViews(mNewsItem);
                }

                break;
            case REQ_EDIT_REFLECTION:
                // The general editor's result updates description, the hide_username and
                // hide_avatar flags, and remark.
                if (resultCode == Activity.RESULT_OK && mNewsItem != null) {
                    Reflection reflection = (Reflection) data.getSerializableExtra("REFLECTION");
                    mNewsItem.reflection.description = reflection.description;
                    mNewsItem.reflection.hide_username = reflection.hide_username;
                    mNewsItem.reflection.hide_avatar = reflection.hide_avatar;
                    mNewsItem.reflection.remark = reflection.remark;

                    refreshReflectionViews(mNewsItem);
                }

                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // First load once the activity exists: clears both lists and fetches page one for the
        // current mode.
        refreshInternal();
    }

    private void showRay(NewsItem newsItem) {
        showRay(newsItem, false);
    }

    /**
     * With onlyRay the ray screen opens without a reflection id, so it is not positioned on a
     * reflection. Its result comes back as REQ_SHOW_REFLECTION.
     */
    private void showRay(NewsItem newsItem, boolean onlyRay) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, RayActivity.class);
        intent.putExtra("RAY_ID", newsItem.ray.id);
        if (!onlyRay) {
            intent.putExtra("REFLECTION_ID", newsItem.reflection.id);
        }
        startActivityForResult(intent, REQ_SHOW_REFLECTION);
    }

    /**
     * Passes the result of copyArrayList on the list backing the current mode together with the
     * tapped item, so the viewer has the neighbouring items as well.
     */
    private void showReflection(NewsItem newsItem) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, ReflectionActivity.class);
        if (mMode == MODE_GLANCE) {
            BundleHelper.putExtra(intent, "NEWS_GLANCE_ITEM_LIST", BaseListItem.copyArrayList(mGlanceList));
        } else {
            BundleHelper.putExtra(intent, "NEWS_ITEM_LIST", BaseListItem.copyArrayList(mList));
        }
        intent.putExtra("NEWS_ITEM", newsItem);
        startActivityForResult(intent, REQ_SHOW_REFLECTION);
    }

    private void startUserListActivity(String type, int requestCode) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, UserListActivity.class);
        intent.putExtra("LIST_TYPE", type);
        startActivityForResult(intent, requestCode);
    }

    private void setupModeButton() {
        // The icon shows the mode a tap would switch to: headline while in grid, grid in any other
        // mode.
        mBtnMode.setImageResource(mMode == MODE_GRID ? R.drawable.ic_view_headline : R.drawable.ic_view_grid);
    }

    /**
     * Reconfigures the shared RecyclerView for the current mode and rebinds mFetcher to the
     * visible adapter, so its page notifications reach the adapter on screen.
     */
    private void setupListView() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mListView.getLayoutParams();

        if (mMode == MODE_GRID) {
            // Grid offsets the negative side margin with half the item spacing as padding on each
            // side. With a spacing of 8 px, the list gets 4 px padding at left and right and 8 px
            // at the bottom.
            int margin = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.list_item_spacing_negative);
            int padding = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.list_item_spacing);

            params.setMargins(margin, 0, margin, 0);
            mListView.setPadding(padding / 2, 0, padding / 2, padding);
            mListView.setLayoutManager(mGridLayoutManager);
            mListView.setItemDecoration(null);
            mListView.setAdapter(mGridAdapter);
            mFetcher.setAdapter(mGridAdapter);
        } else if (mMode == MODE_FEED) {
            params.setMargins(0, 0, 0, 0);
            mListView.setPadding(0, 0, 0, 0);
            mListView.setLayoutManager(mFeedLayoutManager);
            mListView.setItemDecoration(mDividerItemDecoration);
            mListView.setAdapter(mFeedAdapter);
            mFetcher.setAdapter(mFeedAdapter);
        } else if (mMode == MODE_GLANCE) {
            params.setMargins(0, 0, 0, 0);
            mListView.setPadding(0, 0, 0, 0);
            mListView.setLayoutManager(mGlanceLayoutManager);
            mListView.setItemDecoration(mDividerItemDecoration);
            // Glance keeps its own adapter in mGlanceFetcher, so no adapter swap is needed here.
            mListView.setAdapter(mGlanceAdapter);
        }

        mListView.setLayoutParams(params);
    }

    private void updateLoaderVisibility() {
        ListFetcher fetcher = getCurrentFetcher();
        if (fetcher == null) {
            return;
        }

        // The loader follows the loading flag of whichever fetcher the current mode uses.
        // Visibility is set only when it differs.
        int visibility = checkState(mLoading, fetcher) ? View.VISIBLE : View.GONE;

        if (mLoader.getVisibility() != visibility) {
            mLoader.setVisibility(visibility);
        }
    }

    private void updateSwipeRefreshLayout() {
        ListFetcher fetcher = getCurrentFetcher();
        if (fetcher == null) {
            return;
        }

        // The swipe spinner mirrors the current fetcher's refreshing flag, so switching modes
        // shows or hides it to match that fetcher.
        boolean on = checkState(mRefreshing, fetcher);

        if (mSwipeRefreshLayout.isRefreshing() != on) {
            mSwipeRefreshLayout.setRefreshing(on);
        }
    }

    /**
     * Once every visible glance row has reported its fetch, briefly shows their navigation buttons
     * and schedules them to hide. It returns early while nothing is laid out, when either position
     * is -1.
     */
    private void checkVisibleItemsReady() {
        int firstVisibleItem = mGlanceLayoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = mGlanceLayoutManager.findLastVisibleItemPosition();

        if (firstVisibleItem < 0 || firstVisibleItem >= mGlanceList.size()
                || lastVisibleItem < 0 || lastVisibleItem >= mGlanceList.size()) {
            return;
        }

        boolean finished = true;
        // All rows from first to last visible must be in the set. For example, with rows 2 to 4
        // visible and only rows 2 and 3 reported, it keeps waiting for row 4.
        for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
            NewsGlanceItem item = mGlanceList.get(i);

            if (!mFetchedRayIds.contains(item.ray.id)) {
                finished = false;

                break;
            }
        }

        if (finished) {
            mWaitingForVisibleItems = false;

            mFetchedRayIds.clear();

            for (int i = firstVisibleItem; i <= lastVisibleItem; i++) {
                NewsGlanceItem item = mGlanceList.get(i);

                RecyclerView.ViewHolder holder = mListView.findViewHolderForItemId(item.getItemId());
                if (holder instanceof NewsGlanceAdapter.ViewHolder) {
                    NewsGlanceAdapter.ViewHolder vh = (NewsGlanceAdapter.ViewHolder) holder;

                    vh.showNavigationButtons();
                }
            }

            mGlanceAdapter.delayedHideNavigationButtons(mListView);
        }
    }

    /**
     * Linear search for the first glance row with this ray id, or -1 when no row matches.
     */
    private int getRayPosition(String rayId) {
        for (int i = 0; i < mGlanceList.size(); i++) {
            if (TextUtils.equals(mGlanceList.get(i).ray.id, rayId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Linear search of mList by reflection id, or -1 when absent.
     */
    private int getReflectionPosition(String reflectionId) {
        for (int i = 0; i < mList.size(); i++) {
            if (TextUtils.equals(mList.get(i).reflection.id, reflectionId)) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Both ids are required even in grid and feed, where only the reflection id is used. In glance
     * the outer scroll is deferred to the next layout, while the inner row scroll happens now and
     * only if that row's holder is currently bound.
     */
    private void toReflection(String rayId, String reflectionId) {
        if (TextUtils.isEmpty(rayId) || TextUtils.isEmpty(reflectionId)) {
            return;
        }

        if (mMode == MODE_GRID || mMode == MODE_FEED) {
            int position = getReflectionPosition(reflectionId);
            if (position != -1) {
                mScrollToPosition = position;
            }
        } else if (mMode == MODE_GLANCE) {
            int rayPosition = getRayPosition(rayId);
            if (rayPosition != -1) {
                mScrollToPosition = rayPosition;

                NewsGlanceItem glanceItem = mGlanceList.get(rayPosition);

                int reflectionPosition = glanceItem.getReflectionPosition(reflectionId);
                if (reflectionPosition != -1) {
                    RecyclerView.ViewHolder holder = mListView.findViewHolderForItemId(glanceItem.getItemId());
                    if (holder instanceof NewsGlanceAdapter.ViewHolder) {
                        NewsGlanceAdapter.ViewHolder vh = (NewsGlanceAdapter.ViewHolder) holder;

                        LinearLayoutManager layoutManager = (LinearLayoutManager) vh.reflections.getLayoutManager();
                        layoutManager.scrollToPositionWithOffset(reflectionPosition, 0);
                    }
                }
            }
        }
    }

    /**
     * Posts the scroll so it runs after the current layout pass. The cast holds for all three
     * managers, since GridLayoutManager extends LinearLayoutManager. The target is reset to -1 so
     * each target is used once.
     */
    private void doOnLayoutCompleted() {
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (mScrollToPosition != -1) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
                    layoutManager.scrollToPositionWithOffset(mScrollToPosition, 0);
                    mScrollToPosition = -1;
                }
            }
        });
    }

    /**
     * Grid and feed redraw fully. In glance only the first row of the item's ray redraws its inner
     * adapter.
     */
    private void refreshReflectionViews(NewsItem newsItem) {
        mGridAdapter.notifyDataSetChanged();
        mFeedAdapter.notifyDataSetChanged();

        int rayPosition = getRayPosition(newsItem.ray.id);
        if (rayPosition != -1) {
            NewsGlanceItem glanceItem = mGlanceList.get(rayPosition);

            glanceItem.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * mList backs both grid and feed, so both adapters get the removal. In glance only the first
     * row holding the reflection is changed, and a row left empty is removed from the outer list.
     */
    private void notifyReflectionDeleted(String reflectionId) {
        int position = getReflectionPosition(reflectionId);
        if (position != -1) {
            mList.remove(position);
            mGridAdapter.notifyItemRemoved(position);
            mFeedAdapter.notifyItemRemoved(position);
        }

        for (int rayPosition = 0; rayPosition < mGlanceList.size(); rayPosition++) {
            NewsGlanceItem glanceItem = mGlanceList.get(rayPosition);

            int reflectionPosition = glanceItem.getReflectionPosition(reflectionId);
            if (reflectionPosition != -1) {
                glanceItem.list.remove(reflectionPosition);
                glanceItem.getAdapter().notifyItemRemoved(reflectionPosition);

                if (glanceItem.list.size() == 0) {
                    mGlanceList.remove(glanceItem);
                    mGlanceAdapter.notifyDataSetChanged();
                }

                break;
            }
        }
    }

    /**
     * Loads the next page for whichever fetcher backs the current mode, in answer to a
     * DATA_REQUEST broadcast.
     */
    private void requestData() {
        if (mMode == MODE_GRID || mMode == MODE_FEED) {
            mFetcher.fetchNext();
        } else if (mMode == MODE_GLANCE) {
            mGlanceFetcher.fetchNext();
        }
    }

    /**
     * Fetches every reflection of one ray with page -1 and reports it as a glance progress state
     * and a first-page DATA_RESPONSE. A matching glance row then has its list replaced and is
     * marked ready.
     */
    private void requestReflections(Ray ray) {
        if (mRequestReflectionsTask != null) {
            return;
        }

        broadcastProgressStateChange(true, true);

        mRequestReflectionsTask = App.getREST().rayNews(mContext, mType == TYPE_MAIN ? 7 : 8, 0, 2, mSearch, null, ray, null, -1, new RESTClient.OnRayNewsListener() {
            @Override
            public void onFinish(RESTObject result, NewsItem[] newsItems) {
                mRequestReflectionsTask = null;

                broadcastProgressStateChange(true, false);

                if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                    broadcastData(true, newsItems);

                    // An empty result still goes out as a broadcast but leaves the row as it was.
                    // The row is found through the ray of the first returned item.
                    if (newsItems.length != 0) {
                        int position = getRayPosition(newsItems[0].ray.id);
                        if (position != -1) {
                            NewsGlanceItem glanceItem = mGlanceList.get(position);
                            glanceItem.ready = true;

                            glanceItem.list.clear();
                            for (NewsItem item : newsItems) {
                                glanceItem.list.add(item);
                            }

                            glanceItem.getAdapter().notifyDataSetChanged();
                        }
                    }
                }
            }
        });
    }

    /**
     * firstPage maps to DATA_RESPONSE_TYPE 1 and later pages to 0. The items go through
     * BundleHelper in a new ArrayList.
     */
    private void broadcastData(boolean firstPage, NewsItem[] newsItems) {
        Intent intent = new Intent("com.melmero.reflective.DATA_RESPONSE");
        intent.putExtra("DATA_RESPONSE_TYPE", firstPage ? 1 : 0);
        BundleHelper.putExtra(intent, "NEWS_ITEM_LIST", new ArrayList<>(Arrays.asList(newsItems)));
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
    }

    private void broadcastData(NewsGlanceItem[] newsGlanceItems) {
        Intent intent = new Intent("com.melmero.reflective.DATA_RESPONSE");
        intent.putExtra("DATA_RESPONSE_TYPE", 1);
        BundleHelper.putExtra(intent, "NEWS_GLANCE_ITEM_LIST", new ArrayList<>(Arrays.asList(newsGlanceItems)));
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
    }

    /**
     * The same DATA_RESPONSE_TYPE extra tells glance progress (1) from grid/feed progress (0),
     * alongside the IN_PROGRESS flag.
     */
    private void broadcastProgressStateChange(boolean glance, boolean inProgress) {
        Intent intent = new Intent("com.melmero.reflective.PROGRESS_STATE_CHANGE");
        intent.putExtra("DATA_RESPONSE_TYPE", glance ? 1 : 0);
        intent.putExtra("IN_PROGRESS", inProgress);
        LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
    }

    /**
     * Each adapter is redrawn only when its reflect-button setting actually changed. The glance
     * setting lives statically on NewsGlanceAdapter, so every row's inner adapter is redrawn.
     */
    private void updateUIFromSettings() {
        boolean render = Settings.getBoolean("MainScreen.gridViewReflectButtonVisible");
        if (mGridAdapter.getReflectButtonVisible() != render) {
            mGridAdapter.setReflectButtonVisible(render);
            mGridAdapter.notifyDataSetChanged();
        }

        render = Settings.getBoolean("MainScreen.feedViewReflectButtonVisible");
        if (mFeedAdapter.getReflectButtonVisible() != render) {
            mFeedAdapter.setReflectButtonVisible(render);
            mFeedAdapter.notifyDataSetChanged();
        }

        render = Settings.getBoolean("MainScreen.glanceViewReflectButtonVisible");
        if (NewsGlanceAdapter.getReflectButtonVisible() != render) {
            NewsGlanceAdapter.setReflectButtonVisible(render);

            for (NewsGlanceItem item : mGlanceList) {
                item.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Reads a per-fetcher flag, treating a missing entry as false.
     */
    private boolean checkState(HashMap<ListFetcher, Boolean> hashMap, ListFetcher fetcher) {
        Boolean value = hashMap.get(fetcher);
        return value != null ? value : false;
    }

    /**
     * Runs a pending notification refresh only when the list is at the top, since
     * canScrollVertically(-1) is true whenever content sits above. Otherwise it waits for the next
     * idle scroll or onResume.
     */
    private void refreshIfNeeded() {
        if (!mDoRefresh) {
            return;
        }

        if (mListView.canScrollVertically(-1)) {
            return;
        }

        mDoRefresh = false;

        refreshInternal();
    }

    private ListFetcher getCurrentFetcher() {
        return mMode == MODE_GLANCE ? mGlanceFetcher : mFetcher;
    }

    /**
     * Empties both lists and marks both fetchers uninitialized, then reloads only the current one.
     * The other fetcher loads on its first mode switch.
     */
    private void refreshInternal() {
        mList.clear();
        mGlanceList.clear();

        mInitialized.put(mFetcher, false);
        mInitialized.put(mGlanceFetcher, false);

        // Notifies whichever adapter is attached, since the lists were cleared in place under it.
        mListView.getAdapter().notifyDataSetChanged();

        ListFetcher fetcher = getCurrentFetcher();
        if (fetcher != null) {
            fetcher.refresh();
            mInitialized.put(fetcher, true);
        }
    }

	/**
	 * Refreshes with no search text, which clears any earlier search.
	 */
	public void refresh() {
		refresh(null);
	}

    /**
     * Stores the search and drops any pending notification refresh before reloading from page one.
     */
    public void refresh(String search) {
        ListFetcher fetcher = getCurrentFetcher();
        if (fetcher == null) {
            return;
        }

        mSearch = search;
        mDoRefresh = false;

        refreshInternal();
    }

    /**
     * Any value other than the three modes becomes grid, for example a stored 5 gives MODE_GRID
     * (0).
     */
    private int validateViewMode(int mode) {
        return mode == MODE_GRID || mode == MODE_FEED || mode == MODE_GLANCE ? mode : MODE_GRID;
    }
}
