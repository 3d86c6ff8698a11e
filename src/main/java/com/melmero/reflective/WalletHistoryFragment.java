/*
 * Shows a user's wallet history as a paged list and keeps it current. ListFetcher loads older
 * pages downward from the smallest loaded id, reversing each page before handing it on. refresh()
 * asks for ids above the largest loaded id and inserts unseen items at the top. mMinId and mMaxId
 * are recomputed from the list after each successful load and steer both directions. The first
 * load comes from onActivityCreated. Later refreshes are called by the hosting activity and do
 * nothing until a first page has set mMaxId.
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
import java.util.Arrays;
import java.util.Collections;

public class WalletHistoryFragment extends Fragment {
    private Context mContext = new FragmentContext();
    private int mUserId;
    private RecyclerView mListView;
    private TextView mListEmpty;
    private ListFetcher<WalletHistoryItem> mFetcher;
    private WalletHistoryAdapter mAdapter;
    private ArrayList<WalletHistoryItem> mList;
    /**
     * Smallest and largest loaded item ids; they stay -1 until a successful load fills them.
     */
    private long mMinId;
    private long mMaxId;
    private int mPageSize;

    public static WalletHistoryFragment newInstance(int userId) {
        WalletHistoryFragment fragment = new WalletHistoryFragment();
        Bundle args = new Bundle();
        args.putInt("USER_ID", userId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if(args != null) {
            mUserId = args.getInt("USER_ID", 0);
        }
    }

    @Override
    public void onDestroy() {
        Utils.cleanupContextTasks(mContext);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wallet_history, container, false);

        mListView = (RecyclerView) view.findViewById(R.id.list);
        mListEmpty = (TextView) view.findViewById(R.id.list_empty);

        mListView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        Utils.setHasFixedSize(mListView);
        mListView.addItemDecoration(new DividerItemDecoration(getActivity()));

        mList = new ArrayList<>();
        mAdapter = new WalletHistoryAdapter(mList, new WalletHistoryAdapter.OnItemClickListener() {
            @Override
            public void onTagClick(TextTag textTag) {
                Utils.performTagClick(WalletHistoryFragment.this, textTag);
            }
        });
        mAdapter.setHasStableIds(true);
        mListView.setAdapter(mAdapter);

        mMinId = -1;
        mMaxId = -1;

        // Page size from settings; it is used both for fetched pages and for refresh requests.
        mPageSize = Settings.getInt("Pagination.listPageSize");

        mFetcher = new ListFetcher<WalletHistoryItem>(WalletHistoryItem.class, mList, mAdapter, mListView,
                mPageSize, Settings.getInt("Pagination.verticalListThreshold")) {
            @Override
            public AsyncTask doFetch(int page) {
                // Before any load, -1 is sent unchanged. After that, the page starts just below
                // the smallest loaded id, and the size is clamped to the start id; for example,
                // mMinId 12 with page size 20 gives start 11 and size 11.
                long startId = mMinId;
                int pageSize = mPageSize;
                if(startId != -1) {
                    startId--;
                    if(startId <= 0) {
                        // No ids remain above 0 below the smallest loaded one, so no request is
                        // made.
                        return null;
                    }
                    if(pageSize > startId) {
                        pageSize = (int) startId;
                    }
                }
                return App.getREST().walletHistory(mContext, mUserId, startId, pageSize, new RESTClient.OnWalletHistoryListener() {
                    @Override
                    public void onFinish(RESTObject object, WalletHistoryItem[] result) {
                        if(result != null && result.length > 0) {
                            ArrayList<WalletHistoryItem> list = new ArrayList<WalletHistoryItem>(Arrays.asList(result));
                            // The response order is reversed before the items reach the fetcher.
                            Collections.reverse(list);
                            result = list.toArray(new WalletHistoryItem[list.size()]);
                        }
                        mFetcher.onFetchEnd(object, result);

                        switch(object.getResult()) {
                            case SUCCESS:
                                // The bounds are recomputed so the next page starts below the new
                                // minimum.
                                updateMinMaxIds();
                                Utils.animateView(mListEmpty, mList.size() == 0);
                                break;
                            case ERROR:
                                Utils.showSnackbar(mListView, object.getError());
                                break;
                        }
                    }
                });
            }
        };

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        refresh(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only ERROR results are handled; they show either the not-found text or the error string
        // returned.
        if(requestCode == 9102 && resultCode == Activity.RESULT_OK) {
            RayActivity.RayAction action = (RayActivity.RayAction) data.getSerializableExtra("ACTION");
            switch(action) {
                case ERROR:
                    boolean notFound = data.getBooleanExtra("NOT_FOUND", false);
                    String error;
                    if(notFound) {
                        error = App.getAppContext().getString(R.string.error_ray_not_found);
                    } else {
                        error = data.getStringExtra("ERROR");
                    }
                    Utils.showSnackbar(mListView, error);
                    break;
            }
        }
    }

    /**
     * Quiet refresh called by the hosting activity on its timer.
     */
    public void refresh() {
        refresh(false);
    }

    private void refresh(boolean fresh) {
        // The fetcher is created in onCreateView, so calls made before the view exists are
        // ignored.
        if(mFetcher == null) return;

        if(fresh) {
            mFetcher.refresh();
        } else if(mMaxId == -1) {
            return;
        } else {
            // Requests mPageSize items starting at mMaxId + mPageSize + 1; for example, mMaxId 100
            // with page size 20 gives start 121.
            App.getREST().walletHistory(mContext, mUserId, mMaxId + mPageSize + 1, mPageSize, new RESTClient.OnWalletHistoryListener() {
                @Override
                public void onFinish(RESTObject object, WalletHistoryItem[] result) {
                    switch(object.getResult()) {
                        case SUCCESS:
                            // Items already present, according to ListFetcher.findItem, are
                            // skipped. New ones are inserted at index 0 one at a time, so they end
                            // up in the reverse of the response order.
                            for(WalletHistoryItem item : result) {
                                int position = mFetcher.findItem(item);
                                if(position == -1) {
                                    mList.add(0, item);
                                }
                            }

                            // A full notify is used because an unknown number of rows were
                            // inserted at the top.
                            mAdapter.notifyDataSetChanged();
                            updateMinMaxIds();
                            Utils.animateView(mListEmpty, mList.size() == 0);
                            break;
                        case ERROR:
                            Utils.showSnackbar(mListView, object.getError());
                            break;
                    }
                }
            });
        }
    }

    /**
     * Takes the largest id from the first item and the smallest from the last item that is not a
     * progress item; if every item is a progress item, nothing changes. The bounds only widen:
     * mMaxId never decreases and mMinId never increases once set.
     */
    private void updateMinMaxIds() {
        int size = mList.size();
        if(size > 0) {
            long maxId = mList.get(0).id;

            long minId = -1;
            for(int i = size - 1; i >= 0; i--) {
                WalletHistoryItem item = mList.get(i);
                if(!item.isProgress()) {
                    minId = item.id;
                    break;
                }
            }
            if(minId == -1) return;

            if(mMaxId < maxId) {
                mMaxId = maxId;
            }
            if(mMinId == -1 || mMinId > minId) {
                mMinId = minId;
            }
        }
    }
}
