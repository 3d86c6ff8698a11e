/*
 * Hosts the gallery picker for one Ray: a single-column grid backed by GalleryAdapter, filled from
 * MediaObserver, with the chosen items exposed through getSelected. refresh clears the shared
 * mList, streams items into it and, on success, starts a location pass that rebinds rows as
 * locations arrive. A long press opens ReflectionActivity, and an OK result selects the returned
 * item by key. On API 34 and up a hint offers to widen partial media access, and any media
 * permission change after that request reloads the list. The click callback casts the host
 * activity to ShareActivity.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class GalleryFragment extends Fragment {

    public static final String TAG = "GalleryFragment";

    /**
     * Request code that ties onActivityResult back to the preview launched from a long press.
     */
    private static final int REQ_PREVIEW = 9101;

    private ArrayList<GalleryItem> mList;
    private GalleryAdapter mAdapter;
    /**
     * Passed to MediaObserver as the context for its loads, and the same object is handed to
     * Utils.cleanupContextTasks in onDestroy.
     */
    private Context mContext = new FragmentContext();
    private TextView mPermissionsHint;
    private TextView mHeader;
    private RecyclerView mGallery;
    private TextView mListEmpty;
    private View mProgress;
    private Ray mRay;
    /**
     * True only when a Ray was given and its type isn't 2; it picks the header text and is passed
     * to getMediaList.
     */
    private boolean mCheckAge;

    public GalleryFragment() {
    }

    /**
     * The Ray travels as a serializable argument, so it is still there when the system recreates
     * the fragment from its arguments.
     */
    public static GalleryFragment newInstance(Ray ray) {
        GalleryFragment fragment = new GalleryFragment();
        Bundle args = new Bundle();
        args.putSerializable("RAY", ray);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mRay = (Ray)args.getSerializable("RAY");
            // Without arguments both fields keep their defaults, null and false.
            mCheckAge = (mRay != null) && (mRay.type != 2);
        }
    }

    @Override
    public void onDestroy() {
        Utils.cleanupContextTasks(mContext);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_gallery, container, false);
        mPermissionsHint = v.findViewById(R.id.permissions_hint);
        mHeader = v.findViewById(R.id.header);
        mGallery = v.findViewById(R.id.gallery);
        mListEmpty = v.findViewById(R.id.list_empty);
        mProgress = v.findViewById(R.id.progress);

        // Age-checked rays show how many days back items are taken, from Core.maxItemAgeToPublish,
        // worded for nearby items when MediaObserver.needFilterByLatLng is true; other rays get
        // the short-videos header.
        if (mCheckAge) {
            int ageDays = Settings.getInt("Core.maxItemAgeToPublish");
            mHeader.setText(mRay != null && MediaObserver.needFilterByLatLng(mRay) ? App.getAppContext().getString(R.string.text_only_close_items_displayed, Utils.getRayType(mRay.type), App.getAppContext().getResources().getQuantityString(R.plurals.number_of_days, ageDays, ageDays)) : App.getAppContext().getString(R.string.text_only_new_items_displayed, App.getAppContext().getResources().getQuantityString(R.plurals.number_of_days, ageDays, ageDays)));
        } else
            mHeader.setText(App.getAppContext().getString(R.string.text_only_short_videos_displayed));

        mPermissionsHint.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Context context = getContext();
                if (context == null)
                    return;

                // The four grants are recorded before the request so onFinish can tell whether
                // anything changed; each is false on API levels where that permission doesn't
                // exist.
                boolean oldReadMediaImages = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(App.getAppContext(), android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
                boolean oldReadMediaVideo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(App.getAppContext(), android.Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
                boolean oldReadMediaSelected = Build.VERSION.SDK_INT >= 34 /*UPSIDE_DOWN_CAKE*/ && ContextCompat.checkSelfPermission(App.getAppContext(), android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
                boolean oldAccessMediaLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(App.getAppContext(), android.Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED;

                PermissionActivity.requestPermissions(context, PermissionActivity.PermissionsType.GALLERY, false, new PermissionActivity.OnResultListener() {
                    @Override
                    public void onFinish() {
                        updatePermissionsHint();
                        boolean readMediaImages = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(App.getAppContext(), android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED;
                        boolean readMediaVideo = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(App.getAppContext(), android.Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
                        boolean readMediaSelected = Build.VERSION.SDK_INT >= 34 /*UPSIDE_DOWN_CAKE*/ && ContextCompat.checkSelfPermission(App.getAppContext(), android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
                        boolean accessMediaLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(App.getAppContext(), android.Manifest.permission.ACCESS_MEDIA_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        // Reloading only on a real change avoids a full clear and reload when the
                        // request leaves every grant as it was.
                        if (oldReadMediaImages != readMediaImages || oldReadMediaVideo != readMediaVideo || oldReadMediaSelected != readMediaSelected || oldAccessMediaLocation != accessMediaLocation)
                            refresh();
                    }
                });
            }
        });

        int columns = 1;
        mGallery.setLayoutManager(new GridLayoutManager(getActivity(), columns));
        Utils.setHasFixedSize(mGallery);
        mList = new ArrayList<>();
        // The adapter receives the same mList object that refresh fills, so both work on one list.
        mAdapter = new GalleryAdapter(mList, mRay, new GalleryAdapter.OnItemClickListener() {

            @Override
            public void onClick(GalleryItem item) {
                ShareActivity activity = (ShareActivity)getActivity();
                if (activity == null)
                    return;
                // A tap changed the selection, so the activity redraws its title and options menu
                // to match.
                activity.updateTitle();
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onLongClick(GalleryItem item) {
                Context context = getContext();
                if (context == null)
                    return;
                Intent intent = new Intent(context, ReflectionActivity.class);
                // The preview gets BaseListItem.copyArrayList of the list rather than mList
                // itself; its choice comes back only through onActivityResult.
                BundleHelper.putExtra(intent, "GALLERY_ITEM_LIST", BaseListItem.copyArrayList(mList));
                intent.putExtra("GALLERY_ITEM", item);
                intent.putExtra("SHOW_SELECT", true);
                startActivityForResult(intent, REQ_PREVIEW);
            }
        });
        // Stable ids rely on GalleryAdapter.getItemId, so items with the same media id would share
        // an id.
        mAdapter.setHasStableIds(true);
        mGallery.setAdapter(mAdapter);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts once the host activity has been created, after onCreateView has built
        // mList and the adapter.
        refresh();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Permissions can change in system settings while the fragment is paused, so the hint is
        // rechecked on every resume.
        updatePermissionsHint();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The preview returns a new object for the chosen item; GalleryAdapter.select matches it
        // by key against mList.
        if (requestCode == REQ_PREVIEW && resultCode == Activity.RESULT_OK)
            mAdapter.select((GalleryItem)data.getSerializableExtra("GALLERY_ITEM"));
    }

    private void updatePermissionsHint() {
        // Visible only on API 34 and up, when images or video lack full access but user-selected
        // access is granted, so the user gave access to only some media.
        mPermissionsHint.setVisibility(Build.VERSION.SDK_INT >= 34 /*UPSIDE_DOWN_CAKE*/ && (ContextCompat.checkSelfPermission(App.getAppContext(), android.Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(App.getAppContext(), android.Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) && ContextCompat.checkSelfPermission(App.getAppContext(), android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED ? View.VISIBLE : View.GONE);
    }

    private void refresh() {
        // Clearing and notifying first keeps the adapter from binding positions of the old list
        // while the new one loads.
        mList.clear();
        mAdapter.notifyDataSetChanged();
        // The spinner is used only when MediaObserver.useProgressPublishing is false for this ray;
        // showProgress is final so onFinish hides it under the same condition.
        final boolean showProgress = !MediaObserver.useProgressPublishing(mRay);
        if (showProgress)
            mProgress.setVisibility(View.VISIBLE);

        App.getMediaObserver().getMediaList(mContext, mRay, mCheckAge, mList, new MediaObserver.OnMediaListListener() {

            @Override
            public void onItemReady(GalleryItem item) {
                mList.add(item);
                // Each item is appended and announced at the last position, so rows appear while
                // the load is still running.
                mAdapter.notifyItemInserted(mList.size() - 1);
            }

            @Override
            public void onFinish(Utils.ProcessResult result, String message) {
                switch (result) {
                    case SUCCESS:
                        mAdapter.notifyDataSetChanged();
                        // The empty-list view is animated in only when the finished load produced
                        // no items.
                        Utils.animateView(mListEmpty, mList.size() == 0);
                        // The location pass starts only after a successful load, over the same
                        // list, and each item it reports triggers a full rebind so the location
                        // icon can appear.
                        App.getMediaObserver().getMediaLocation(mContext, mCheckAge && (mRay == null), mList, new MediaObserver.OnMediaLocationListener() {

                            @Override
                            public void onItemReady(GalleryItem item) {
                                mAdapter.notifyDataSetChanged();
                            }

                            @Override
                            public void onFinish(Utils.ProcessResult result) {
                            }
                        });
                        break;

                    case ERROR:
                        mAdapter.notifyDataSetChanged();
                        // On error the rows already received stay, and the message is shown in a
                        // snackbar.
                        Utils.showSnackbar(mGallery, message);
                        break;
                }
                // The progress view is hidden after any result, including ones neither case
                // handles.
                if (showProgress)
                    mProgress.setVisibility(View.GONE);
            }
        });
    }

    public ArrayList<GalleryItem> getSelected() {
        // Returns the adapter's live list, so later taps change what the caller holds.
        return mAdapter.getSelected();
    }
}
