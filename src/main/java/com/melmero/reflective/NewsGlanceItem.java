/*
 * Holds one ray's entry in a news glance: a list of NewsItems, the gallery adapter over that list,
 * and a ListFetcher that pages the ray's news from the REST client into both. The constructor
 * wires the adapter and fetcher together. init then attaches them to a RecyclerView, stores the
 * click listener and fetches the first page only on its first call. setParams supplies the filters
 * that doFetch reads, so it should run before init, and a later change takes effect only on the
 * next fetch. After a successful page, ready is set once the fetcher reports the end of the list,
 * and page 0 sends a local broadcast carrying the ray id.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;
import java.util.ArrayList;

public class NewsGlanceItem extends BaseListItem implements Serializable {
    private transient Context mContext;
    private transient NewsGlanceGalleryAdapter.OnItemClickListener mListener;
    private transient boolean mInitialized;
    private transient int mType;
    private transient int mGeoType;
    private transient String mSearch;
    private transient LatLngBounds mLastBounds;

    public Ray ray = new Ray();
    public ArrayList<NewsItem> list = new ArrayList<NewsItem>();
    public int position = 0;
    public boolean ready;

    // transient fields
    private transient ListFetcher<NewsItem> mFetcher;
    /**
     * Forwards every gallery callback to mListener, which is null until init runs, so clicks made
     * before then are dropped.
     */
    private transient NewsGlanceGalleryAdapter mNewsGlanceGalleryAdapter = new NewsGlanceGalleryAdapter(list, this, new NewsGlanceGalleryAdapter.OnItemClickListener() {
        @Override
        public void onReflectionTitleClick(NewsItem item) {
            if (mListener != null) {
                mListener.onReflectionTitleClick(item);
            }
        }

        @Override
        public void onClick(NewsItem item) {
            if (mListener != null) {
                mListener.onClick(item);
            }
        }

        @Override
        public void onShowOnMapClick(NewsItem item) {
            if (mListener != null) {
                mListener.onShowOnMapClick(item);
            }
        }

        @Override
        public void onFavoriteClick(NewsItem item) {
            if (mListener != null) {
                mListener.onFavoriteClick(item);
            }
        }

        @Override
        public void onReflectClick(NewsItem item) {
            if (mListener != null) {
                mListener.onReflectClick(item);
            }
        }

        @Override
        public void onCreatorClick(NewsItem item) {
            if (mListener != null) {
                mListener.onCreatorClick(item);
            }
        }

        @Override
        public void onFlashesClick(NewsItem item, View view) {
            if (mListener != null) {
                mListener.onFlashesClick(item, view);
            }
        }

        @Override
        public void onCommentsClick(NewsItem item) {
            if (mListener != null) {
                mListener.onCommentsClick(item);
            }
        }

        @Override
        public void onSharesClick(NewsItem item, View view) {
            if (mListener != null) {
                mListener.onSharesClick(item, view);
            }
        }

        @Override
        public void onTagClick(TextTag tag) {
            if (mListener != null) {
                mListener.onTagClick(tag);
            }
        }
    });

    /**
     * doFetch reads mContext and the filter fields, which are set by init and setParams; the first
     * fetch is started only from init, after mContext has been set.
     */
    public NewsGlanceItem() {
        // enforce setHasStableIds(true) on the adapter
        mNewsGlanceGalleryAdapter.setHasStableIds(true);
        // create the ListFetcher
        mFetcher = new ListFetcher<NewsItem>(NewsItem.class, list, mNewsGlanceGalleryAdapter, null, Settings.getInt("Pagination.listPageSize"), Settings.getInt("Pagination.horizontalListThreshold")) {
            @Override
            public AsyncTask doFetch(final int page) {
                return App.getREST().rayNews(
                    // base params
                    mContext,
                    // filter params
                    mType,
                    mGeoType,
                    2,
                    mSearch,
                    mLastBounds,
                    ray,
                    null,
                    // pagination
                    page,
                    // callback
                    new RESTClient.OnRayNewsListener() {
                        @Override
                        public void onFinish(RESTObject result, NewsItem[] newsItems) {
                            // pass the result to ListFetcher
                            mFetcher.onFetchEnd(result, newsItems);
                            if (result.getResult() == RESTClient.RESTResult.SUCCESS) {
                                // ready stays true once set, even if a later refresh starts over
                                // from page 0.
                                if (mFetcher.getEndOfList()) {
                                    ready = true;
                                }
                                if (page == 0) {
                                    // Sent only for the first page, so listeners learn once per
                                    // refresh that this ray has data.
                                    Intent intent = new Intent("com.melmero.reflective.NEWS_GLANCE_ITEM_FETCHED");
                                    intent.putExtra("RAY_ID", ray.id);
                                    LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(intent);
                                }
                            }
                        }
                    }
                );
            }
        };
    }

    public void init(final RecyclerView recyclerView, NewsGlanceGalleryAdapter.OnItemClickListener listener) {
        // set the current context
        mContext = recyclerView.getContext();
        // set the adapter
        RecyclerView.Adapter currentAdapter = recyclerView.getAdapter();
        // Setting an adapter resets the RecyclerView, so it is skipped when this adapter is
        // already attached, as happens when a row rebinds the same item.
        if (currentAdapter != mNewsGlanceGalleryAdapter) {
            recyclerView.setAdapter(mNewsGlanceGalleryAdapter);
        }
        // init the list fetcher
        mFetcher.initRecyclerView(recyclerView);
        // set listener
        mListener = listener;
        // fetch only the first time init is called
        if (!mInitialized) {
            mInitialized = true;
            // Later calls to init only reattach the view and listener, keeping the items already
            // loaded.
            mFetcher.refresh();
        }
    }

    public void toggleAscending() {
        // The ray object is passed into every rayNews call, so the flipped order is applied when
        // refresh fetches again.
        ray.ascending = !ray.ascending;
        // refresh the list
        mFetcher.refresh();
    }

    /**
     * Only stores the filters; no fetch is started here.
     */
    public void setParams(int type, int geoType, String search, LatLngBounds lastBounds) {
        mType = type;
        mGeoType = geoType;
        mSearch = search;
        mLastBounds = lastBounds;
    }

    public NewsGlanceGalleryAdapter getAdapter() {
        return mNewsGlanceGalleryAdapter;
    }

    /**
     * Linear scan by reflection id that returns the first match, or RecyclerView.NO_POSITION (-1)
     * when no item has that id.
     */
    public int getReflectionPosition(String reflectionId) {
        for (int i = 0; i < list.size(); i++) {
            if (TextUtils.equals(list.get(i).reflection.id, reflectionId)) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    @Override
    public boolean isEqualKey(BaseListItem aItem) {
        // Two entries match when their ray ids are equal, including when both are null. The cast
        // assumes the other item is also a NewsGlanceItem.
        return aItem != null && TextUtils.equals(ray.id, ((NewsGlanceItem) aItem).ray.id);
    }

    @Override
    public int getItemId() {
        // A null ray id gives -1; otherwise the id string's hashCode is used.
        return ray.id == null ? -1 : ray.id.hashCode();
    }
}
