/*
 * Holds one notification record whose public fields carry server data, plus transient state for an
 * embedded horizontal ray gallery. init builds the gallery list, adapter and paginated fetcher
 * once. On every call it attaches them to the given RecyclerView and swaps in the click listener,
 * but it refreshes the fetcher only the first time. run turns a tap on the notification into an
 * app update, the ray screen or a user profile, chosen by type and by which ids are set. isEqual
 * compares content, while isEqualKey and getItemId work by the server id alone.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;
import java.util.ArrayList;

public class NotificationItem extends BaseListItem implements Serializable {
    public int id;

    public int type;
    public int user_id;
    public String username;
    public String avatar;

    // The following options are used in various notification types:
    public String info;
    public int group_count;
    public String ray_id;
    public int media_type;
    public int ray_type;
    public int style_id;
    public int ray_creator_id;
    public boolean ray_ascending;
    public String reflection_id;
    public String reflection;
    public String comment_id;
    public String group_id;
    public double lat;
    public double lng;
    public int viewed_at;
    public int created_at;

    /**
     * Set from the RecyclerView on each init call and read when the fetcher requests a page, so
     * requests use the context of the most recently attached view.
     */
    private transient Context mContext;

    /**
     * Transient fields are skipped by serialization, so a deserialized copy starts with null and
     * false here, and its first init rebuilds the gallery and fetches again.
     */
    private transient ArrayList<RayGalleryItem> mRayGalleryItems;
    private transient RayGalleryAdapter mRayGalleryAdapter;
    private transient ListFetcher<RayGalleryItem> mFetcher;
    private transient boolean mInitialized;
    private transient RayGalleryAdapter.OnItemClickListener mListener;

    /**
     * The first call creates the list, adapter and fetcher; later calls keep them and their loaded
     * items, so rebinding a recycled view needs no new fetch.
     */
    public void init(RecyclerView recyclerView, RayGalleryAdapter.OnItemClickListener listener) {
        // Reuse items between initializations:
        if (mRayGalleryItems == null) {
            mRayGalleryItems = new ArrayList<>();
            // This listener reads mListener at click time, so a listener passed to a later init
            // call takes effect without recreating the adapter.
            mRayGalleryAdapter = new RayGalleryAdapter(mRayGalleryItems, new RayGalleryAdapter.OnItemClickListener() {
                @Override
                public void onClick(RayGalleryItem galleryItem) {
                    if (mListener != null) {
                        mListener.onClick(galleryItem);
                    }
                }
            });
            mRayGalleryAdapter.setHasStableIds(true);
            mFetcher = new ListFetcher<RayGalleryItem>(RayGalleryItem.class, mRayGalleryItems, mRayGalleryAdapter, null, Settings.getInt("Pagination.listPageSize"), Settings.getInt("Pagination.horizontalListThreshold")) {
                @Override
                public AsyncTask doFetch(int offset) {
                    // For types 4 and 7 with a non-empty group_id, the request passes 7 instead of
                    // 0, sends group_id and forces the ascending flag to false; otherwise group_id
                    // is sent as null and ray_ascending is passed through.
                    boolean showHiddenReflections = (NotificationItem.this.type == 4 || NotificationItem.this.type == 7)
                            && !TextUtils.isEmpty(NotificationItem.this.group_id);

                    return App.getREST().rayGallery(NotificationItem.this.mContext,
                            NotificationItem.this.ray_id,
                            "",
                            showHiddenReflections ? 7 : 0,
                            5,
                            "", 0,
                            showHiddenReflections ? NotificationItem.this.group_id : null,
                            false,
                            false,
                            false,
                            0,
                            showHiddenReflections ? false : NotificationItem.this.ray_ascending,
                            offset,
                            new RESTClient.OnRayGalleryListener() {
                                @Override
                                public void onFinish(RESTObject restObject, RayGalleryItem[] items) {
                                    // Returns the request result and the page of items to the
                                    // fetcher so it can finish this fetch.
                                    NotificationItem.this.mFetcher.onFetchEnd(restObject, items);
                                }
                            });
                }
            };
        }
        mContext = recyclerView.getContext();
        // The adapter is set only when the view shows a different one, which avoids resetting a
        // view that already displays this gallery.
        if (recyclerView.getAdapter() != mRayGalleryAdapter) {
            recyclerView.setAdapter(mRayGalleryAdapter);
        }
        mFetcher.initRecyclerView(recyclerView);
        mListener = listener;
        // Only the first init triggers a refresh; mInitialized stays true for the life of this
        // object.
        if (!mInitialized) {
            mInitialized = true;
            mFetcher.refresh();
        }
    }

    /**
     * Precedence is fixed: types 39 and 40 come first, then a non-empty ray_id, then a non-zero
     * user_id, and an item matching none does nothing. Each branch returns quietly when the
     * fragment has no activity or context.
     */
    public void run(Fragment fragment) {
        if (type == 39 || type == 40) {
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) {
                return;
            }
            Utils.updateApplication(activity);
        } else if (!TextUtils.isEmpty(ray_id)) {
            Context context = fragment.getContext();
            if (context == null) {
                return;
            }
            Intent intent = new Intent(context, RayActivity.class);
            intent.putExtra("RAY_ID", ray_id);
            if (!TextUtils.isEmpty(reflection_id)) {
                // Open the reflection next to a ray:
                intent.putExtra("REFLECTION_ID", reflection_id);
            }
            if (!TextUtils.isEmpty(comment_id)) {
                // ... and highlight the comment in the reflection thread:
                intent.putExtra("COMMENT_ID", comment_id);
            }
            fragment.startActivityForResult(intent, 9102);
        } else if (user_id != 0) {
            // A notification with a user id but no username does not open the profile.
            if (isHiddenUsername()) {
                return;
            }
            Context context = fragment.getContext();
            if (context == null) {
                return;
            }
            Intent intent = new Intent(context, UserActivity.class);
            intent.putExtra("USER_ID", user_id);
            intent.putExtra("USERNAME", username);
            fragment.startActivity(intent);
        }
    }

    public LatLng getLatLng() {
        return new LatLng(lat, lng);
    }

    public String getUsername() {
        return Utils.getUsername(user_id, username);
    }

    public boolean isHiddenUsername() {
        // True when a user is set but the name is null or empty; for user_id 0 it is always false.
        return user_id != 0 && TextUtils.isEmpty(username);
    }

    /**
     * Matches on type, user_id, ray_id, reflection_id and comment_id only, so two items that
     * differ just in id, info or counts still count as equal.
     */
    public boolean isEqual(NotificationItem item) {
        // Do not compare "created_at" field
        return type == item.type && user_id == item.user_id &&
                Utils.equalsStr(ray_id, item.ray_id) &&
                Utils.equalsStr(reflection_id, item.reflection_id) &&
                Utils.equalsStr(comment_id, item.comment_id);
    }

    @Override
    public boolean isEqualKey(BaseListItem item) {
        // Identity for list updates is the server id alone.
        return item != null && id == ((NotificationItem)item).id;
    }

    @Override
    public int getItemId() {
        return id;
    }
}
