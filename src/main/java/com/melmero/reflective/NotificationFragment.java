/*
 * Shows one page of notifications as a paged list loaded through a ListFetcher and bound by
 * NotificationAdapter; the page's type, 1 or 2, comes from the fragment's arguments. The fetcher
 * is built in onCreateView and first refreshed in onActivityCreated, and the hosting activity
 * later calls refresh or refreshOnView. doOnView runs when scrolling stops, and once after the
 * page first becomes visible with unread items. It sends the unread items the adapter collected to
 * the server, updates the user's counters and clears their status-bar entries. Background requests
 * are tied to mContext, whose tasks are cleaned up in onDestroy.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class NotificationFragment extends Fragment {

    private static final String ARG_TYPE = "TYPE";

    private int mType;

    /**
     * Passed to every REST call and to cleanupContextTasks, so this fragment's requests are
     * grouped and cleaned up together.
     */
    private Context mContext = new FragmentContext();

    private RecyclerView mListView;
    private TextView mListEmpty;
    private NotificationAdapter mAdapter;
    private ArrayList<NotificationItem> mList;
    private ListFetcher<NotificationItem> mFetcher;


    /**
     * The type is stored in the arguments so it survives the fragment being recreated; onCreate
     * reads it back.
     */
    static NotificationFragment newInstance(int type) {
        NotificationFragment fragment = new NotificationFragment();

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
            // Without arguments mType stays 0.
            mType = args.getInt(ARG_TYPE);
        }
    }

    @Override
    public void onDestroy() {
        Utils.cleanupContextTasks(mContext);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_notification, container, false);

        mListView = view.findViewById(R.id.list);
        mListEmpty = view.findViewById(R.id.list_empty);

        mListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        Utils.setHasFixedSize(mListView);

        mListView.addItemDecoration(new DividerItemDecoration(getActivity()));

        NestedScrollHelper nestedScrollHelper = new NestedScrollHelper();
        mListView.addOnScrollListener(nestedScrollHelper);
        mListView.addOnItemTouchListener(nestedScrollHelper);

        mList = new ArrayList<>();
        mAdapter = new NotificationAdapter(mList, new NotificationAdapter.OnItemClickListener() {
            @Override
            public void onClick(NotificationItem notificationItem) {
                notificationItem.run(NotificationFragment.this);
            }
        }, new RayGalleryAdapter.OnItemClickListener() {
            @Override
            public void onClick(RayGalleryItem rayGalleryItem) {
                Context context = getContext();
                if (context == null) {
                    return;
                }

                Intent i = new Intent(context, RayActivity.class);
                i.putExtra("RAY_ID", rayGalleryItem.ray_id);
                i.putExtra("REFLECTION_ID", rayGalleryItem.reflection_id);
                startActivityForResult(i, 9102);
            }
        });
        // Must be called before setAdapter: RecyclerView refuses to change stable ids once the
        // adapter has observers.
        mAdapter.setHasStableIds(true);
        mListView.setAdapter(mAdapter);

        // Page size and scroll threshold come from settings. doFetch passes the last loaded id so
        // the server returns the next page. The listener hands the result to the fetcher first and
        // then updates the empty view.
        mFetcher = new ListFetcher<NotificationItem>(NotificationItem.class, mList, mAdapter, mListView, Settings.getInt("Pagination.listPageSize"), Settings.getInt("Pagination.verticalListThreshold")) {
            @Override
            public AsyncTask doFetch(int lastId) {
                return App.getREST().notificationList(mContext, mType, lastId, new RESTClient.OnNotificationListListener() {
                    @Override
                    public void onFinish(RESTObject restObject, NotificationItem[] data) {
                        mFetcher.onFetchEnd(restObject, data);

                        switch (restObject.getResult()) {
                            case SUCCESS: {
                                // After a successful load, the empty-state view is animated in
                                // when the list is empty and out otherwise.
                                Utils.animateView(mListEmpty, mList.size() == 0);
                                break;
                            }

                            case ERROR: {
                                Utils.showSnackbar(mListView, restObject.getError());
                                break;
                            }
                        }
                    }
                });
            }
        };

        mListView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Items are reported only when scrolling stops, so everything bound during a fling
                // goes out in one batch.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    doOnView();
                }
            }
        });

        // Poll until the page is visible and has unviewed items, then mark them as viewed once
        mListView.post(new Runnable() {
            @Override
            public void run() {
                if (getUserVisibleHint() && mAdapter.getViewedItems().size() != 0) {
                    doOnView();
                } else {
                    // The check repeats every 100 ms with no limit until it succeeds; once
                    // doOnView has run, the runnable is not posted again.
                    mListView.postDelayed(this, 100);
                }
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load waits until the activity exists; mFetcher was already built in
        // onCreateView, which runs before this.
        mFetcher.refresh();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Result of the ray screen opened from a gallery tap. Only an ERROR action is handled:
            // it shows either the not-found message or the error text the ray screen returned.
            case 9102: {
                if (resultCode == Activity.RESULT_OK) {
                    RayActivity.RayAction action = (RayActivity.RayAction) data.getSerializableExtra("ACTION");
                    switch (action) {
                        case ERROR: {
                            String error;
                            if (data.getBooleanExtra("NOT_FOUND", false)) {
                                error = App.getAppContext().getString(R.string.error_ray_not_found);
                            } else {
                                error = data.getStringExtra("ERROR");
                            }
                            Utils.showSnackbar(mListView, error);
                            break;
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * The list is captured once and used both for the request and, on success, for
     * resetViewedItems. Items bound while the request is in flight are therefore left for the next
     * report. If the request fails, nothing is marked and the same items are sent again next time.
     */
    private void doOnView() {
        final ArrayList<NotificationItem> list = mAdapter.getViewedItems();
        if (list.size() == 0) {
            return;
        }

        App.getREST().notificationView(mContext, Utils.notificationListToIds(list), null, new RESTClient.OnNotificationGetCountersListener() {
            @Override
            public void onFinish(RESTObject restObject, int direct_notifications_count, int non_direct_notifications_count) {
                if (restObject.getResult() == RESTClient.RESTResult.SUCCESS) {
                    Utils.getUser().direct_notifications_count = direct_notifications_count;
                    Utils.getUser().non_direct_notifications_count = non_direct_notifications_count;
                    mAdapter.resetViewedItems(list);
                }
            }
        });

        // Status-bar entries are cleared right away, without waiting for the server's reply.
        for (NotificationItem item : list) {
            Notification.resetNotificationStatusBarAndCounter(item);
        }
    }


    public int getType() {
        return mType;
    }

    public void refresh() {
        mFetcher.refresh();
    }

    /**
     * Rebinds every row without reloading. Rows whose key is unchanged keep their avatar and
     * message but still update the time and, where it applies, the preview or gallery.
     */
    public void refreshOnView() {
        mAdapter.notifyDataSetChanged();
    }
}
