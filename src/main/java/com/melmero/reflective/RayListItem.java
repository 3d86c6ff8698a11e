/*
 * Holds one ray row as the server sends it, plus a small horizontal gallery that loads itself
 * through its own ListFetcher and RayGalleryAdapter. The constructor builds the fetcher without a
 * view, and init must run before any fetch because it supplies the list type, context and
 * RecyclerView. Only the first init loads the gallery, so binding the item to a recycled view
 * later reuses the gallery list already loaded. Helpers return map coordinates, the creator name
 * and a Ray copy, and isEqualKey and getItemId identify rows by the string id.
 */
package com.melmero.reflective;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class RayListItem extends BaseListItem {
    public String id;
    public int created_at;
    public double lat;
    public double lng;
    public String description;
    public int type;
    public int to_user_id;
    public String to_username;
    public int share_count;
    public ReflectionShare[] shares_list = new ReflectionShare[0];
    public int creator_id;
    public String creator_username;
    public int privacy;
    public boolean no_share;
    public double reflected_lat;
    public double reflected_lng;
    public int reflected_at;
    public int ray_type;
    public boolean ascending;
    public int business_type_id;

    /**
     * Transient, like the gallery state below, so serialization skips it; the first init sets it
     * so later rebinds do not fetch again.
     */
    private transient boolean mInitialized;

    // search parameters of the list this item came from, reused when fetching its gallery
    public String search;
    public boolean in_rays;
    public boolean in_reflections;
    public boolean in_comments;
    public int by_user_id;

    /**
     * Gallery rows shared by the adapter and the fetcher. The adapter's listener reads mListener
     * at click time, so the listener that init sets later is the one used.
     */
    private transient ArrayList<RayGalleryItem> mList = new ArrayList<>();
    private transient RayGalleryAdapter mRayGalleryAdapter = new RayGalleryAdapter(mList,
            new RayGalleryAdapter.OnItemClickListener() {
                @Override
                public void onClick(RayGalleryItem item) {
                    if (mListener != null)
                        mListener.onClick(item);
                }
            });
    private transient RayGalleryAdapter.OnItemClickListener mListener;
    private transient ListFetcher<RayGalleryItem> mFetcher;
    private transient Context mContext;
    private transient String mListType;

    public RayListItem() {
        mRayGalleryAdapter.setHasStableIds(true);
        // The RecyclerView starts as null; init supplies it later through initRecyclerView.
        mFetcher = new ListFetcher<RayGalleryItem>(RayGalleryItem.class,
                mList,
                mRayGalleryAdapter,
                null,
                Settings.getInt("Pagination.listPageSize"),
                Settings.getInt("Pagination.horizontalListThreshold")) {
            @Override
            public AsyncTask doFetch(int page) {
                // Sends the item's type as a filter except in SELECT_TO_PUBLISH and
                // RAYS_TO_REFLECT lists, where it sends 0. The search fields are the ones
                // RayListFragment stamped after its own fetch, and mContext and mListType are only
                // set once init has run.
                return App.getREST().rayGallery(mContext,
                        id,
                        "",
                        !RayListFragment.SELECT_TO_PUBLISH.equals(mListType) && !RayListFragment.RAYS_TO_REFLECT.equals(mListType) ? type : 0,
                        5,
                        "",
                        0,
                        search,
                        in_rays,
                        in_reflections,
                        in_comments,
                        by_user_id,
                        ascending,
                        page,
                        new RESTClient.OnRayGalleryListener() {
                            @Override
                            public void onFinish(RESTObject result, RayGalleryItem[] items) {
                                mFetcher.onFetchEnd(result, items);
                            }
                        });
            }
        };
    }

    public void init(String listType, RecyclerView rv, RayGalleryAdapter.OnItemClickListener listener) {
        mListType = listType;
        mContext = rv.getContext();
        // The adapter is set only when the view holds a different one, so binding the same view
        // again keeps its state.
        if (rv.getAdapter() != mRayGalleryAdapter)
            rv.setAdapter(mRayGalleryAdapter);
        mFetcher.initRecyclerView(rv);
        mListener = listener;
        if (!mInitialized) {
            mInitialized = true;
            mFetcher.refresh();
        }
    }

    /**
     * Reloads the gallery; RayListFragment calls it when the ray screen reports a change.
     */
    public void refresh() {
        mFetcher.refresh();
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public LatLng getReflectedLatLng() {
        return new LatLng(reflected_lat, reflected_lng);
    }

    public String getCreatorUsername() {
        return Utils.getUsername(creator_id, creator_username);
    }

    public Ray getRay() {
        Ray ray = new Ray();
        ray.id = id;
        ray.created_at = created_at;
        ray.lat = lat;
        ray.lng = lng;
        ray.description = description;
        // Ray.type is taken from ray_type, not from this item's type field.
        ray.type = ray_type;
        ray.to_user_id = to_user_id;
        ray.creator_id = creator_id;
        ray.privacy = privacy;
        ray.no_share = no_share;
        ray.ascending = ascending;
        ray.business_type_id = business_type_id;
        return ray;
    }

    @Override
    public boolean isEqualKey(BaseListItem item) {
        // Assumes item is a RayListItem; two rows match when their ids are equal strings, and two
        // null ids also match.
        return item != null && TextUtils.equals(id, ((RayListItem) item).id);
    }

    @Override
    public int getItemId() {
        // A null id gives -1, and equal id strings give equal ids.
        return id == null ? -1 : id.hashCode();
    }
}
