/*
 * Runs the main map screen. It embeds a map and draws ray markers, user markers, a heatmap and a
 * user-density bar for the visible area, plus a horizontal gallery of items tied to the rays on
 * screen. Camera stops, filter changes, broadcasts and a timer all go through refreshVisibleRays,
 * which queries the server for the visible bounds, can re-check rays that dropped out, and passes
 * the result to updateAllObjects to redraw. Work that needs the map waits in mMapRunnableList
 * until onMapReady sets mMap. Camera, map type, layer switches and filters are read from shared
 * preferences in onCreateView and written back in onPause.
 */
package com.melmero.reflective;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;
import androidx.core.widget.PopupWindowCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FetchPlaceResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.maps.android.heatmaps.HeatmapTileProvider;
import com.google.maps.android.heatmaps.WeightedLatLng;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Implementing OnMapReadyCallback lets getMapAsync in onCreateView deliver the map to onMapReady.
 * Until then mMap is null, and every method that touches the map checks for that or runs through
 * the queued runnables.
 */
public class MapFragment extends MainBaseFragment implements OnMapReadyCallback {

	/**
	 * Chooses which pair of URIs openMapsApp builds: a plain map view of a point, or turn-by-turn
	 * directions to it.
	 */
	private enum MapIntentType {
		LOCATION,
		NAVIGATION
	}

	/**
	 * Request codes that onActivityResult switches on. Each must differ from the others, or
	 * results from different screens would be handled by the wrong branch.
	 */
	private static final int REQ_SHOW_RAY = 9102;
	private static final int REQ_ADD_PRIVACY = 9105;
	private static final int REQ_TAKE_PHOTO = 9106;
	private static final int REQ_TAKE_VIDEO = 9107;
	private static final int REQ_PUBLISH = 9108;
	private static final int REQ_VOICE_SEARCH = 9109;
	private static final int REQ_CREATE_RAY = 9110;

	/**
	 * Zoom used only for the first-run camera move to the last known location, when no camera
	 * position was saved.
	 */
	private static final int DEFAULT_ZOOM = 2;

	/**
	 * Keys in the default shared preferences. onCreateView reads them and onPause writes them, so
	 * a new key needs both a read and a write.
	 */
	private static final String KEY_MAP_TYPE = "map_type";
	private static final String KEY_MAP_LAT = "map_lat";
	private static final String KEY_MAP_LNG = "map_lng";
	private static final String KEY_MAP_ZOOM = "map_zoom";
	private static final String KEY_SHOW_MARKERS = "show_markers";
	private static final String KEY_SHOW_USERS = "show_users";
	private static final String KEY_SHOW_PREVIEWS = "show_previews";
	private static final String KEY_SHOW_HEATMAP = "show_heatmap";
	private static final String KEY_SHOW_USER_DENSITY = "show_user_density";
	private static final String KEY_SHOW_TRAFFIC = "show_traffic";
	private static final String KEY_PRIVACY = "filter_privacy";
	private static final String KEY_ADD_PRIVACY_LIST = "filter_privacy_list";
	private static final String KEY_TIME_FRAME = "filter_time_frame";

	/**
	 * Context passed to every REST call made here. onDestroy passes it to
	 * Utils.cleanupContextTasks, which ties those requests to this fragment's lifetime.
	 */
	private Context mContext = new FragmentContext();
	private ImageButton mBtnCancel, mBtnSubmit;
	private GestureLayout mMapLayout;
	private SupportMapFragment mMapFragment;
	/**
	 * Pixel radius a touch may move and still count as a tap in checkClick. It stays 0 until
	 * onCreateView loads it from the dimension resource.
	 */
	private int mMaxClickDistance = 0;
	private boolean mSearchVisible;
	private View mNewObjectLayout, mConfirmLayout, mConfirmButtonsLayout;
	private TextView mConfirmText;
	/**
	 * Ray being placed by the create flow. createRay and createBusinessSpotlight replace it, and
	 * the submit button fills in its lat/lng before handing it to the editor.
	 */
	private Ray mRay = new Ray();
	/**
	 * mRayMarkerNeeded asks the next refresh to show a ray that may not be in the results yet.
	 * mRayMarkerCreated remembers that a placeholder marker was drawn for it, and is cleared once
	 * the server returns that ray.
	 */
	private RayMarker mRayMarkerNeeded, mRayMarkerCreated;
	private PlaceAutocompleteAdapter mAdapter;
	private PlacesClient mPlacesClient = null;
	private GoogleMap mMap;
	private FrameLayout mMainLayout;
	private FloatingActionButton mBtnNewRay, mBtnNewSpotlight;
	private FloatingActionButton mBtnNewSpotlightPhoto, mBtnNewSpotlightVideo, mBtnNewSpotlightGallery, mBtnNewSpotlightText;
	/**
	 * Runs from 0 to 1 to fan the four spotlight buttons open, and in reverse to fold them back.
	 * mSpotlightButtonsDistance is the vertical gap between fanned buttons.
	 */
	private ValueAnimator mSpotlightButtonsAnimator;
	private int mSpotlightButtonsDistance;
	/**
	 * mCreating stays true from onCreateView until the first onResume, which uses it to skip one
	 * refresh because onCreateView already queued its own.
	 */
	private boolean mSpotlightButtonsVisible, mCreating;
	/**
	 * Draggable pin image shown while a new ray is being placed. mTempMarker is the single
	 * temporary map marker (place result, long-press dot or ray placeholder) and is always removed
	 * before being replaced.
	 */
	private ImageView mTempRay;
	private ObjectAnimator mTempRayAnimator;
	private Marker mTempMarker;
	/**
	 * File the camera app writes a new photo or video into. It is saved in onSaveInstanceState so
	 * the result can still be handled if the fragment is recreated while the camera is open.
	 */
	private Uri mReflectionUri;
	/**
	 * True only while this fragment has location updates running for a capture, so onDestroy and
	 * the capture result stop exactly what was started.
	 */
	private boolean mLocationUpdates;
	/**
	 * Drag state for the pin. The two deltas are the offset from the touch point to the pin's
	 * top-left corner, so the pin does not jump under the finger.
	 */
	private boolean mTempRayDragging;
	private int mTempRayHitDeltaX;
	private int mTempRayHitDeltaY;
	/**
	 * Guards the edge auto-scroll loop in dispatchTouchEvent so only one loop posts itself at a
	 * time.
	 */
	private boolean mMapScrolling;
	private View mPreviewsLayout;
	private boolean mPreviewsLayoutVisible;
	/**
	 * Layer switches from the options popup. updateAllObjects reads them to decide what is drawn
	 * from the last stored server data.
	 */
	private boolean mShowMarkers, mShowUsers, mShowPreviews, mShowHeatmap, mShowUserDensity, mShowTraffic;
	private int mMapType, mTimeFramePosition;
	/**
	 * Camera restored from preferences. A location of (0,0) with zoom 0 means nothing was saved,
	 * and the first-run path is taken instead.
	 */
	private LatLng mMapLatLng = new LatLng(0, 0);
	private float mMapZoom;
	/**
	 * Set by the gesture layout and cleared when the camera goes idle. While either is set, a
	 * refresh started with checkInteraction drops its result. mEnableCameraMovement becomes true
	 * at the first camera move and is never cleared here.
	 */
	private boolean mDragging, mFlinging;
	private boolean mEnableCameraMovement;
	private ProgressBar mUserBar;
	private RecyclerView mRayGallery;
	/**
	 * Backing list shared by the gallery adapter and mFetcher. Index 0 may hold the empty-id
	 * placeholder managed by updateRayReflectIcon.
	 */
	private ArrayList<RayGalleryItem> mRayGalleryItems;
	private RayGalleryAdapter mRayGalleryAdapter;
	private ListFetcher<RayGalleryItem> mFetcher;
	/**
	 * Mirrors the filtersVisible setting. When it is false, every query uses the defaults (privacy
	 * 5, time frame 0, no user ids) whatever the spinners show.
	 */
	private boolean mFiltersVisible;
	private View mFilterLayout;
	private boolean mFilterLayoutVisible;
	private Spinner mPrivacy, mTimeFrame;
	private int mPrivacyPosition;
	private PrivacyAdapter mPrivacyAdapter;
	/**
	 * Ray object used only as a holder for the custom privacy user list that goes with privacy
	 * value 6. It is persisted as JSON under KEY_ADD_PRIVACY_LIST.
	 */
	private Ray mPrivacyFilter;

	/**
	 * Heatmap tile overlay and provider, created on first non-empty data and then reused. The
	 * overlay is removed when the data becomes empty.
	 */
	private TileOverlay mOverlay;
	private HeatmapTileProvider mProvider;
	/**
	 * The options popup currently open, if any. Its measured full height is kept so
	 * updateOptionsHeight can cap it again. The rebuild flag makes onDismiss reopen the popup.
	 */
	private PopupWindow mOptionsPopup;
	private int mOptionsPopupHeight;
	private boolean mOptionsPopupRebuild;
	/**
	 * Last accepted ray set, and the removedRays list from rayCheck, which is null when no check
	 * ran. They are kept so the option switches can redraw without a new query.
	 */
	private MapRay[] mMapRays = new MapRay[0], mExistingRays = new MapRay[0];
	private MapUser[] mUsers = new MapUser[0];
	/**
	 * mHeatmap is the last received data. mLastHeatmap is the last data actually drawn, which lets
	 * updateHeatmap skip identical updates.
	 */
	private HeatmapItem[] mHeatmap = null, mLastHeatmap = null;
	/**
	 * Fraction shown in the user bar. Negative means hidden, and -1 is the state before the first
	 * query.
	 */
	private double mUserDensity = -1;
	private int mUsersTime;
	private BroadcastReceiver mNotificationReceiver, mBackgroundNotificationReceiver;
	private MapRayList mRayList = new MapRayList();
	private MapUserList mUserList = new MapUserList();
	/**
	 * Increments on each refresh that reaches the query. Callbacks compare it to their captured id
	 * and drop responses that a newer refresh has superseded.
	 */
	private int mRefreshId;
	/**
	 * Drives the periodic refresh. Every refreshVisibleRays call clears it and reposts, so there
	 * is at most one pending tick.
	 */
	private Handler mRefreshHandler;
	private boolean mPaused;
	/**
	 * mFetchNewsItems makes each loaded gallery page also broadcast its news items.
	 * mRefreshRayGallery forces the next updateAllObjects to refetch the gallery even when its
	 * query inputs are unchanged.
	 */
	private boolean mFetchNewsItems, mRefreshRayGallery;
	/**
	 * In-flight query and check tasks. Both are cancelled when a new refresh starts, so only the
	 * latest pair can land.
	 */
	private AsyncTask mRayQueryTask, mRayCheckTask;

	/**
	 * A user being followed after showOnMap. For up to 30 s, refreshes animate the camera to them
	 * once their position differs from mUserLatLng.
	 */
	private int mUserId;
	private LatLng mUserLatLng;
	private long mUserShowOnMapTime;

	/**
	 * Map-dependent work queued until mMap exists. Items run in insertion order and are cleared
	 * together by runMapRunnableList.
	 */
	private ArrayList<Runnable> mMapRunnableList = new ArrayList<>();

	/**
	 * Parameters of the last gallery query. The -1 starting values differ from any privacy or
	 * time-frame key, so the first updateAllObjects always fetches.
	 */
	private String mLastFetchRayIds = "", mLastFetchReflectionIds = "";
	private int mLastFetchPrivacy = -1;
	private String mLastFetchPrivacyUserIds = "";
	private int mLastFetchTimeFrame = -1;

	/**
	 * Factory used by the host. The fragment takes no arguments.
	 */
	static MapFragment newInstance() {
		MapFragment fragment = new MapFragment();
		return fragment;
	}

	/**
	 * Stops location updates a capture started but never received a result for. The flag makes
	 * this run at most once per start.
	 */
	@Override
	public void onDestroy() {
		Utils.cleanupContextTasks(mContext);
		if (mLocationUpdates) {
			LocationCore.stopLocationUpdates();
			mLocationUpdates = false;
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.fragment_map, container, false);
		mMainLayout = view.findViewById(R.id.main_layout);
		mMapLayout = view.findViewById(R.id.map_layout);
		mUserBar = view.findViewById(R.id.user_bar);
		mTempRay = view.findViewById(R.id.temp_ray);
		mConfirmLayout = view.findViewById(R.id.confirm_layout);
		mConfirmButtonsLayout = view.findViewById(R.id.confirm_buttons_layout);
		mConfirmText = view.findViewById(R.id.confirm_text);
		mBtnCancel = view.findViewById(R.id.cancel);
		mBtnSubmit = view.findViewById(R.id.submit);
		mNewObjectLayout = view.findViewById(R.id.new_object_layout);
		mBtnNewRay = view.findViewById(R.id.new_ray);
		mBtnNewSpotlight = view.findViewById(R.id.new_spotlight);
		mBtnNewSpotlightPhoto = view.findViewById(R.id.new_spotlight_photo);
		mBtnNewSpotlightVideo = view.findViewById(R.id.new_spotlight_video);
		mBtnNewSpotlightGallery = view.findViewById(R.id.new_spotlight_gallery);
		mBtnNewSpotlightText = view.findViewById(R.id.new_spotlight_text);
		mPreviewsLayout = view.findViewById(R.id.previews_layout);
		mRayGallery = view.findViewById(R.id.ray_gallery);
		mFilterLayout = view.findViewById(R.id.filter_layout);
		mPrivacy = view.findViewById(R.id.privacy);
		mTimeFrame = view.findViewById(R.id.time_frame);

		// Created on the main thread in onCreateView, so the periodic refresh runnables run on the
		// UI thread.
		mRefreshHandler = new Handler();
		mMaxClickDistance = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.max_click_distance);
		mSpotlightButtonsDistance = App.getAppContext().getResources().getDimensionPixelSize(R.dimen.main_buttons_distance);

		// Forward play fans the buttons out and reverse() folds them. Visibility is switched at
		// the ends of the animation, not here.
		mSpotlightButtonsAnimator = ValueAnimator.ofFloat(0, 1);
		mSpotlightButtonsAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationStart(Animator animation) {
				// hideSpotlightButtons clears the flag before reverse(), and createSpotlight sets
				// it before start(). The start and end callbacks use the flag to show the buttons
				// only when opening and hide them only when closing.
				if (mSpotlightButtonsVisible) {
					mBtnNewSpotlightPhoto.setVisibility(View.VISIBLE);
					mBtnNewSpotlightVideo.setVisibility(View.VISIBLE);
					mBtnNewSpotlightGallery.setVisibility(View.VISIBLE);
					mBtnNewSpotlightText.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (!mSpotlightButtonsVisible) {
					mBtnNewSpotlightPhoto.setVisibility(View.INVISIBLE);
					mBtnNewSpotlightVideo.setVisibility(View.INVISIBLE);
					mBtnNewSpotlightGallery.setVisibility(View.INVISIBLE);
					mBtnNewSpotlightText.setVisibility(View.INVISIBLE);
				}
			}
		});
		mSpotlightButtonsAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				float animationOffset = (float) valueAnimator.getAnimatedValue();

				// Each button sits its index times the distance above the anchor button's top,
				// scaled by progress. With a distance of 56 px at offset 0.5, photo is at top-28,
				// video at top-56, gallery at top-84 and text at top-112.
				int posy = mBtnNewSpotlight.getTop();

				mBtnNewSpotlightPhoto.setY(posy - mSpotlightButtonsDistance * animationOffset);
				mBtnNewSpotlightVideo.setY(posy - mSpotlightButtonsDistance * animationOffset * 2);
				mBtnNewSpotlightGallery.setY(posy - mSpotlightButtonsDistance * animationOffset * 3);
				mBtnNewSpotlightText.setY(posy - mSpotlightButtonsDistance * animationOffset * 4);
			}
		});

		// Pulses the pin's alpha between 1 and 0.3 every 500 ms, reversing forever, until
		// deleteTempRay cancels it.
		mTempRayAnimator = ObjectAnimator.ofFloat(mTempRay, "alpha", 1, 0.3f);
		mTempRayAnimator.setDuration(500);
		mTempRayAnimator.setRepeatCount(ValueAnimator.INFINITE);
		mTempRayAnimator.setRepeatMode(ValueAnimator.REVERSE);

		final FragmentActivity activity = getActivity();

		// Places must be initialized before createClient. The client is shared by the autocomplete
		// adapter and performAutoCompleteClick.
		Places.initialize(App.getAppContext(), Utils.getApiKey());
		mPlacesClient = Places.createClient(activity);
		mAdapter = new PlaceAutocompleteAdapter(activity, mPlacesClient, null);

		// Fixes the strip height to one gallery item size and lays it out horizontally.
		Utils.setViewHeight(mRayGallery, Utils.getGalleryItemSize(4));
		mRayGallery.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
		Utils.setHasFixedSize(mRayGallery);
		mRayGallery.addItemDecoration(new SpacingItemDecoration(false, false));
		mRayGalleryItems = new ArrayList<>();
		mRayGalleryAdapter = new RayGalleryAdapter(mRayGalleryItems, new RayGalleryAdapter.OnItemClickListener() {
			@Override
			public void onClick(RayGalleryItem item) {
				Context context = getContext();
				if (context == null) {
					return;
				}
				// An item with neither id is the placeholder from updateRayReflectIcon. It opens
				// the list of rays to reflect inside the current visible bounds, so it needs the
				// map. Any other item opens its reflection.
				if (TextUtils.isEmpty(item.ray_id) && TextUtils.isEmpty(item.reflection_id)) {
					if (mMap == null) {
						return;
					}
					Intent intent = new Intent(context, RayListActivity.class);
					intent.putExtra("LIST_TYPE", "RAYS_TO_REFLECT");
					intent.putExtra("LATLNG_BOUNDS", mMap.getProjection().getVisibleRegion().latLngBounds);
					startActivity(intent);
				} else {
					Intent intent = new Intent(context, ReflectionActivity.class);
					BundleHelper.putExtra(intent, "NEWS_ITEM_LIST", new ArrayList<>());
					intent.putExtra("REFLECTION_ID", item.reflection_id);
					startActivity(intent);
				}
			}
		});
		mRayGalleryAdapter.setHasStableIds(true);
		mRayGallery.setAdapter(mRayGalleryAdapter);
		// Pages the gallery from the server using the ray and reflection ids currently on the map.
		// The page size and prefetch threshold come from settings.
		mFetcher = new ListFetcher<RayGalleryItem>(RayGalleryItem.class, mRayGalleryItems, mRayGalleryAdapter, mRayGallery, Settings.getInt("Pagination.listPageSize"), Settings.getInt("Pagination.horizontalListThreshold")) {
			@Override
			public AsyncTask doFetch(final int page) {
				String raysToReflect = getRayIds();
				String reflectionsToReflect = getReflectionIds();
				// Default filter values used when filters are hidden. The same rule is repeated in
				// refreshVisibleRays and updateAllObjects, and all three must agree or the
				// gallery-change check in updateAllObjects will misfire.
				int privacy = 5;
				String privacyUserIds = "";
				int timeFrame = 0;
				if (mFiltersVisible) {
					privacy = (int) mPrivacy.getSelectedItem();
					if (privacy == 6) {
						privacyUserIds = privacyListToIds();
					}
					timeFrame = ((KeyValuePair<Integer, String>) mTimeFrame.getSelectedItem()).getKey();
				}
				return App.getREST().rayGallery(mContext, raysToReflect, reflectionsToReflect, -1, privacy, privacyUserIds, timeFrame, "", false, false, false, 0, false, page, new RESTClient.OnRayGalleryListener() {
					@Override
					public void onFinish(RESTObject restObject, RayGalleryItem[] items) {
						mFetcher.onFetchEnd(restObject, items);
						if (restObject.getResult() == RESTClient.RESTResult.SUCCESS) {
							// After the first page, the placeholder item is reconciled again
							// against the fresh list.
							if (page == 0) {
								updateRayReflectIcon();
							}
							// Set by a non-initial DATA_REQUEST. From then until the next
							// onResume, each loaded page also broadcasts news items for the
							// reflection ids it contains.
							if (mFetchNewsItems) {
								ArrayList<String> list = new ArrayList<>();
								for (RayGalleryItem rayGalleryItem : items) {
									list.add(rayGalleryItem.reflection_id);
								}
								fetchNewsItems(list);
							}
						}
					}
				});
			}
		};

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		// The map type defaults to hybrid. Any stored value outside the three supported types
		// falls back to normal in validateMapType.
		mMapType = validateMapType(prefs.getInt(KEY_MAP_TYPE, GoogleMap.MAP_TYPE_HYBRID));
		// Coordinates are stored as floats, so the restored camera can differ slightly from the
		// saved one.
		mMapLatLng = new LatLng(prefs.getFloat(KEY_MAP_LAT, 0), prefs.getFloat(KEY_MAP_LNG, 0));
		mMapZoom = prefs.getFloat(KEY_MAP_ZOOM, 0);
		mShowMarkers = prefs.getBoolean(KEY_SHOW_MARKERS, true);
		mShowUsers = prefs.getBoolean(KEY_SHOW_USERS, true);
		mShowPreviews = prefs.getBoolean(KEY_SHOW_PREVIEWS, true);
		mShowHeatmap = prefs.getBoolean(KEY_SHOW_HEATMAP, true);
		mShowUserDensity = prefs.getBoolean(KEY_SHOW_USER_DENSITY, true);
		mShowTraffic = prefs.getBoolean(KEY_SHOW_TRAFFIC, false);

		mFiltersVisible = Settings.getBoolean("MainScreen.filtersVisible");

		// The previews strip starts hidden and appears only when a query returns rays. The filter
		// bar shows at once only if both previews and filters are enabled.
		mPreviewsLayout.setAlpha(0);
		mPreviewsLayout.setVisibility(View.GONE);
		mPreviewsLayoutVisible = false;
		boolean animateFiltersVisible = mShowPreviews && mFiltersVisible;
		mFilterLayout.setAlpha(animateFiltersVisible ? 1 : 0);
		mFilterLayout.setVisibility(animateFiltersVisible ? View.VISIBLE : View.GONE);
		mFilterLayoutVisible = animateFiltersVisible;

		// Privacy values offered by the filter spinner, in display order. They are sent to the
		// server as they are. Value 6 is the one that carries a user list.
		ArrayList<Integer> privacyList = new ArrayList<>();
		privacyList.add(5);
		privacyList.add(3);
		privacyList.add(2);
		privacyList.add(4);
		privacyList.add(1);
		privacyList.add(0);
		privacyList.add(6);
		mPrivacyFilter = new Ray();
		mPrivacyFilter.privacy = 6;
		// A missing or unparsable stored list becomes an empty array, so privacyListToIds never
		// iterates over null.
		mPrivacyFilter.privacy_list = Utils.jsonToObject(prefs.getString(KEY_ADD_PRIVACY_LIST, ""), RayPrivacy[].class);
		if (mPrivacyFilter.privacy_list == null) {
			mPrivacyFilter.privacy_list = new RayPrivacy[0];
		}
		// The add action opens a multi-friend picker seeded with the current users. The choice
		// comes back under REQ_ADD_PRIVACY.
		mPrivacyAdapter = new PrivacyAdapter(activity, PrivacyAdapter.ViewType.LONG, privacyList, PrivacyAdapter.ListType.FILTER, mPrivacyFilter, new PrivacyAdapter.OnItemClickListener() {
			@Override
			public void OnAddClick(int listPosition) {
				Context context = getContext();
				if (context == null) {
					return;
				}
				Intent intent = new Intent(context, UserListActivity.class);
				intent.putExtra("LIST_TYPE", "SELECT_FRIENDS_MULTIPLE");
				intent.putExtra("ITEMS", mPrivacyFilter.getPrivacyUsers(6, 0));
				intent.putExtra("ALLOW_EMPTY", true);
				startActivityForResult(intent, REQ_ADD_PRIVACY);
			}
		});
		mPrivacy.setAdapter(mPrivacyAdapter);
		// Selects the stored privacy value and records its position. A selection callback for the
		// entry that is already chosen then does not trigger a refresh.
		Utils.setIntegerSpinner(mPrivacy, prefs.getInt(KEY_PRIVACY, 5));
		mPrivacyPosition = mPrivacy.getSelectedItemPosition();
		mPrivacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mPrivacyPosition != position) {
					mPrivacyPosition = position;
					refreshVisibleRays(false, false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Time-frame keys are sent to the server as they are. Key 0 is the all-time default used
		// when filters are hidden.
		ArrayList<KeyValuePair<Integer, String>> timeFrameItems = new ArrayList<>();
		timeFrameItems.add(new KeyValuePair<>(0, App.getAppContext().getString(R.string.text_time_frame_value_all)));
		timeFrameItems.add(new KeyValuePair<>(1, App.getAppContext().getString(R.string.text_time_frame_value_1)));
		timeFrameItems.add(new KeyValuePair<>(24, App.getAppContext().getString(R.string.text_time_frame_value_2)));
		timeFrameItems.add(new KeyValuePair<>(72, App.getAppContext().getString(R.string.text_time_frame_value_3)));
		timeFrameItems.add(new KeyValuePair<>(168, App.getAppContext().getString(R.string.text_time_frame_value_4)));
		timeFrameItems.add(new KeyValuePair<>(720, App.getAppContext().getString(R.string.text_time_frame_value_5)));

		ArrayAdapter<KeyValuePair<Integer, String>> timeFrameAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, timeFrameItems);
		timeFrameAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTimeFrame.setAdapter(timeFrameAdapter);
		Utils.setKeyValueSpinner(mTimeFrame, prefs.getInt(KEY_TIME_FRAME, 0));
		mTimeFramePosition = mTimeFrame.getSelectedItemPosition();
		mTimeFrame.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (mTimeFramePosition != position) {
					mTimeFramePosition = position;
					refreshVisibleRays(false, false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Dragging hides the search field. Both gestures stop the ray list's running animation and
		// set the flags that make a refresh started by camera idle drop its result.
		mMapLayout.setOnGestureListener(new GestureLayout.OnGestureListener() {

			@Override
			public void onDrag() {
				mDragging = true;
				hideSearch();
				mRayList.cancelAnimation(mMainLayout);
			}

			@Override
			public void onFling() {
				mFlinging = true;
				mRayList.cancelAnimation(mMainLayout);
			}

		});

		mBtnNewRay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createRay();
			}
		});

		mBtnNewSpotlight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				createSpotlight(false);
			}
		});

		mBtnNewSpotlightPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSpotlightButtons();
				// Starting location updates once a capture file exists gives the upload a fresh
				// position. They are stopped in onActivityResult.
				mReflectionUri = Utils.takePhotoOrVideo(MapFragment.this, REQ_TAKE_PHOTO, false);
				if (mReflectionUri != null) {
					LocationCore.startLocationUpdates();
					mLocationUpdates = true;
				}
			}
		});

		mBtnNewSpotlightVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSpotlightButtons();
				// A video capture is refused while the voice-note recorder service is running.
				if (AudioRecorderService.isRunning()) {
					FragmentActivity activity = getActivity();
					if (activity == null) {
						return;
					}
					Utils.showMessage(activity, App.getAppContext().getString(R.string.error_video_reflection_voice_note_in_progress));
					return;
				}
				mReflectionUri = Utils.takePhotoOrVideo(MapFragment.this, REQ_TAKE_VIDEO, true);
				if (mReflectionUri != null) {
					LocationCore.startLocationUpdates();
					mLocationUpdates = true;
				}
			}
		});

		mBtnNewSpotlightGallery.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSpotlightButtons();
				startPublishFromGalleryActivity();
			}
		});

		mBtnNewSpotlightText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideSpotlightButtons();
				Context context = getContext();
				if (context == null) {
					return;
				}
				Intent intent = new Intent(context, ShareActivity.class);
				intent.putExtra("CREATE_TEXT", true);
				startActivityForResult(intent, REQ_PUBLISH);
			}
		});

		mBtnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelTempRay();
			}
		});

		mBtnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMap == null) {
					return;
				}
				// Uses the pin's tip, the bottom centre of the image. A pin at (100,200) that is
				// 48×64 maps from screen point (124,264).
				Point point = new Point((int) mTempRay.getX(), (int) mTempRay.getY());
				point.offset(mTempRay.getWidth() / 2, mTempRay.getHeight());
				LatLng latLng = mMap.getProjection().fromScreenLocation(point);
				if (latLng == null) {
					return;
				}
				mNewObjectLayout.setVisibility(View.VISIBLE);
				mConfirmLayout.setVisibility(View.GONE);
				// The confirm bar hides at once, but the pin is removed 300 ms later.
				mMainLayout.postDelayed(new Runnable() {
					@Override
					public void run() {
						deleteTempRay();
					}
				}, 300);

				mRay.lat = latLng.latitude;
				mRay.lng = latLng.longitude;

				Context context = getContext();
				if (context == null) {
					return;
				}
				Intent intent;
				// Type 2, the kind sendRay draws with the business icon, opens the business
				// editor. Every other type opens the ray editor, and both return under
				// REQ_CREATE_RAY.
				if (mRay.type == 2) {
					intent = new Intent(context, BusinessSpotlightEditActivity.class);
				} else {
					intent = new Intent(context, RayCreateActivity.class);
				}
				intent.putExtra("RAY", mRay);
				startActivityForResult(intent, REQ_CREATE_RAY);
			}
		});

		// After recreation, the child fragment manager already holds the map fragment. Reusing it
		// avoids adding a second map.
		if (savedInstanceState != null) {
			mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_layout);
		}
		if (mMapFragment == null) {
			mMapFragment = new SupportMapFragment();
			getChildFragmentManager().beginTransaction().add(R.id.map_layout, mMapFragment).commit();
		}
		// The map arrives later in onMapReady, so everything below that needs it goes through the
		// runnable queue.
		mMapFragment.getMapAsync(this);

		// Registered only between onResume and onPause. For the listed request codes it refreshes
		// when the item's LATLNG lies in the visible bounds, and animates only for some of them.
		mNotificationReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.melmero.reflective.ACTION_NOTIFICATION".equals(action)) {
					int requestCode = intent.getExtras().getInt("REQUEST_CODE");
					switch (requestCode) {
						case 9001:
						case 9003:
						case 9004:
						case 9005:
						case 9006:
						case 9007:
							if ((mMap != null) && intent.hasExtra("LATLNG")) {
								LatLngBounds visibleBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
								LatLng itemLatLng = intent.getParcelableExtra("LATLNG");
								if (visibleBounds.contains(itemLatLng)) {
									refreshVisibleRays(false, (requestCode == 9001) || (requestCode == 9006) || (requestCode == 9004) || (requestCode == 9007));
								}
							}
							break;
					}
				} else if ("com.melmero.reflective.VOICE_NOTE_RECORDING_FINISHED".equals(action)) {
					if ((mMap != null) && intent.hasExtra("LATLNG")) {
						LatLngBounds visibleBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
						LatLng itemLatLng = intent.getParcelableExtra("LATLNG");
						if (visibleBounds.contains(itemLatLng)) {
							refreshVisibleRays(false, true);
						}
					}
				} else if ("com.melmero.reflective.SETTINGS_CHANGED".equals(action)) {
					// A settings change reapplies filter visibility and refreshes if filters were
					// toggled.
					updateUIFromSettings(true);
				}
			}
		};

		// Registered from onCreateView until onDestroyView, so it keeps answering data requests
		// and reflection events while the fragment is paused.
		mBackgroundNotificationReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if ("com.melmero.reflective.DATA_REQUEST".equals(action)) {
					int dataRequestType = intent.getIntExtra("DATA_REQUEST_TYPE", -1);
					// Type 2 requests are answered here. INITIAL sends news for the reflections
					// already in the gallery. Otherwise the next gallery page is loaded, and its
					// news is broadcast when it arrives.
					if (dataRequestType == 2) {
						if (intent.getBooleanExtra("INITIAL", false)) {
							ArrayList<String> list = new ArrayList<>();
							for (RayGalleryItem item : mRayGalleryItems) {
								if (!TextUtils.isEmpty(item.reflection_id)) {
									list.add(item.reflection_id);
								}
							}
							fetchNewsItems(list);
						} else {
							mFetchNewsItems = true;
							mFetcher.fetchNext();
						}
					}
				} else if ("com.melmero.reflective.REFLECTION_CLOSED".equals(action)) {
					int closeType = intent.getIntExtra("REFLECTION_CLOSE_TYPE", -1);
					// Close type 1 scrolls the gallery so the closed reflection is the first
					// visible item. An unknown id leaves the scroll position as it is.
					if (closeType == 1) {
						String reflectionId = intent.getStringExtra("REFLECTION_ID");
						if (TextUtils.isEmpty(reflectionId)) {
							return;
						}
						for (int i = 0; i < mRayGalleryItems.size(); i++) {
							RayGalleryItem item = mRayGalleryItems.get(i);
							if (TextUtils.equals(item.reflection_id, reflectionId)) {
								LinearLayoutManager layoutManager = (LinearLayoutManager) mRayGallery.getLayoutManager();
								layoutManager.scrollToPositionWithOffset(i, 0);
								break;
							}
						}
					}
				} else if ("com.melmero.reflective.RAY_REFLECTED".equals(action)) {
					// Once set, the flag stays set until updateAllObjects uses it. It is only set
					// when the reflected ray is a visible type 0 ray with no recipient.
					if (!mRefreshRayGallery) {
						String rayId = intent.getStringExtra("RAY_ID");
						boolean refreshRayGallery = false;
						for (MapRay item : mMapRays) {
							if ((item.type == 0) && (item.to_user_id == 0) && TextUtils.equals(rayId, item.ray_id)) {
								refreshRayGallery = true;
								break;
							}
						}
						mRefreshRayGallery = refreshRayGallery;
					}
				}
			}
		};

		IntentFilter backgroundFilter = new IntentFilter("com.melmero.reflective.DATA_REQUEST");
		backgroundFilter.addAction("com.melmero.reflective.REFLECTION_CLOSED");
		backgroundFilter.addAction("com.melmero.reflective.RAY_REFLECTED");
		LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(mBackgroundNotificationReceiver, backgroundFilter);

		if (savedInstanceState != null) {
			mReflectionUri = savedInstanceState.getParcelable("mReflectionUri");
		}
		// With no saved camera, the first queued run refreshes and then animates to the last known
		// location at DEFAULT_ZOOM. Otherwise the camera jumps straight to the saved position.
		if (Utils.isNullLocation(mMapLatLng) && (mMapZoom == 0)) {
			mMapRunnableList.add(new Runnable() {
				@Override
				public void run() {
					refreshVisibleRays(false, false);
					UserState.getLastLocation(new UserState.OnLocation() {
						@Override
						public void onFinish(LatLng latLng) {
							mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_ZOOM));
						}
					});
				}
			});
		} else {
			mMapRunnableList.add(new Runnable() {
				@Override
				public void run() {
					mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mMapLatLng, mMapZoom));
				}
			});
		}
		// mMap is normally still null here, so the posted drain finds no map and leaves the queue
		// for onMapReady's call.
		runMapRunnableList();

		// Makes the first onResume skip its refresh and icon update, since the queued runnable
		// above covers them.
		mCreating = true;

		return view;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the registration in onCreateView. The foreground receiver is handled
		// separately in onPause.
		LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(mBackgroundNotificationReceiver);
		super.onDestroyView();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("mReflectionUri", mReflectionUri);
	}

	@Override
	public boolean onBackPressed() {
		// Back first cancels an active placement and consumes the press. Only otherwise does the
		// base class handle it.
		if (mTempRay.getVisibility() == View.VISIBLE) {
			cancelTempRay();
			return true;
		}
		return super.onBackPressed();
	}

	/**
	 * Handles a chosen suggestion. Ray results animate to the ray and then open it, and mark it
	 * for a placeholder marker. Place predictions fetch details, move the camera, and draw an info
	 * marker when the move finishes.
	 */
	private void performAutoCompleteClick(int position) {
		if (mMap == null) {
			return;
		}
		Object item = mAdapter.getItem(position);
		if (item instanceof RaySearch) {
			final RaySearch rItem = (RaySearch) item;
			mRayMarkerNeeded = new RayMarker(rItem);
			animateAndRun(rItem.getLatLng(), new Runnable() {
				@Override
				public void run() {
					showRay(rItem.ray_id, rItem.reflection_id, null);
				}
			});
		} else if (item instanceof AutocompletePrediction) {
			AutocompletePrediction prediction = (AutocompletePrediction) item;

			// Only these fields are filled in the returned Place. Any other getter used in the
			// callback needs its field added here.
			List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.PHONE_NUMBER, Place.Field.WEBSITE_URI, Place.Field.LAT_LNG, Place.Field.VIEWPORT);
			FetchPlaceRequest request = FetchPlaceRequest.builder(prediction.getPlaceId(), fields).build();

			mPlacesClient.fetchPlace(request).addOnSuccessListener(new OnSuccessListener<FetchPlaceResponse>() {
				@Override
				public void onSuccess(FetchPlaceResponse response) {
					Place place = response.getPlace();

					final LatLng latLng = place.getLatLng();
					final LatLngBounds latLngBounds = place.getViewport();
					final CharSequence name = place.getName();
					final CharSequence address = place.getAddress();
					final CharSequence phone = place.getPhoneNumber();
					final Uri websiteUri = place.getWebsiteUri();
					final String website = (websiteUri == null) ? null : websiteUri.toString();

					// Attributions arrive as HTML. Each is rendered to styled text, and they are
					// joined with newlines.
					final StringBuilder attributionsSB = new StringBuilder();
					List<String> attributions = place.getAttributions();
					if (attributions != null) {
						for (String attribution : attributions) {
							if (!TextUtils.isEmpty(attributionsSB)) {
								attributionsSB.append("\n");
							}
							attributionsSB.append(HtmlCompat.fromHtml(attribution.toString(), HtmlCompat.FROM_HTML_MODE_LEGACY));
						}
					}
					final CharSequence attributionsString = attributionsSB;

					GoogleMap.CancelableCallback callback = new GoogleMap.CancelableCallback() {
						@Override
						public void onFinish() {
							FragmentActivity activity = getActivity();
							if (activity == null) {
								return;
							}
							final View parent = LayoutInflater.from(activity).inflate(R.layout.marker_place, null);
							// Labels are capped at 80% of the screen width, for example 864 px on
							// a 1080 px wide display.
							int maxLabelWidth = (int) (App.getAppContext().getResources().getDisplayMetrics().widthPixels * 0.8);

							final TextView nameTV = parent.findViewById(R.id.name);
							final TextView addressTV = parent.findViewById(R.id.address);
							final TextView phoneTV = parent.findViewById(R.id.phone);
							final TextView websiteTV = parent.findViewById(R.id.website);
							final TextView attributionsTV = parent.findViewById(R.id.attributions);
							nameTV.setMaxWidth(maxLabelWidth);
							nameTV.setText(name);
							// Empty fields are hidden, so the generated icon only grows for data
							// that is present.
							nameTV.setVisibility((TextUtils.isEmpty(name)) ? View.GONE : View.VISIBLE);
							addressTV.setMaxWidth(maxLabelWidth);
							addressTV.setText(address);
							addressTV.setVisibility((TextUtils.isEmpty(address)) ? View.GONE : View.VISIBLE);
							phoneTV.setMaxWidth(maxLabelWidth);
							phoneTV.setText(phone);
							phoneTV.setVisibility((TextUtils.isEmpty(phone)) ? View.GONE : View.VISIBLE);
							websiteTV.setMaxWidth(maxLabelWidth);
							websiteTV.setText(website);
							websiteTV.setVisibility((TextUtils.isEmpty(website)) ? View.GONE : View.VISIBLE);
							attributionsTV.setMaxWidth(maxLabelWidth);
							attributionsTV.setText(attributionsString);
							attributionsTV.setVisibility((TextUtils.isEmpty(attributionsString)) ? View.GONE : View.VISIBLE);

							// IconGenerator renders the inflated view into a bitmap. That bitmap
							// becomes the icon of the single temp marker, which replaces any
							// earlier one.
							IconGenerator iconFactory = new IconGenerator(activity);
							iconFactory.setContentView(parent);
							Bitmap bmp = iconFactory.makeIcon();

							removeTempMarker();
							mTempMarker = mMap.addMarker(new MarkerOptions()
								.position(latLng)
								.icon(BitmapDescriptorFactory.fromBitmap(bmp))
							);
						}

						@Override
						public void onCancel() {
						}
					};

					closeDrawer();
					// Without a viewport the camera zooms to the point at the configured place
					// zoom. With one it fits the viewport to the full screen with 10% of the width
					// as padding, for example 108 px on 1080 px.
					if (latLngBounds == null) {
						mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, Settings.getInt("MainScreen.defaultPlaceZoom")), callback);
					} else {
						int width = App.getAppContext().getResources().getDisplayMetrics().widthPixels;
						int height = App.getAppContext().getResources().getDisplayMetrics().heightPixels;
						int padding = (int) (width * 0.1);
						mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, width, height, padding), callback);
					}
				}
			});
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQ_SHOW_RAY:
				if (resultCode == Activity.RESULT_OK) {
					// Only the ERROR action is handled. A not-found flag gets the fixed message,
					// and other errors show the text the screen returned.
					RayActivity.RayAction action = (RayActivity.RayAction) data.getSerializableExtra("ACTION");
					switch (action) {
						case ERROR:
							String error;
							if (data.getBooleanExtra("NOT_FOUND", false)) {
								error = App.getAppContext().getString(R.string.error_ray_not_found);
							} else {
								error = data.getStringExtra("ERROR");
							}
							Utils.showSnackbar(mMainLayout, error);
							break;
					}
				}
				break;
			case REQ_ADD_PRIVACY:
				if (resultCode == Activity.RESULT_OK) {
					// Replaces the custom privacy users from the picker. No refresh starts until
					// the spinner or another trigger asks for one.
					mPrivacyFilter.setPrivacyUsers(6, 0, (ArrayList<UserInfoLite>) data.getSerializableExtra("ITEMS"));
					mPrivacyAdapter.notifyDataSetChanged();
				}
				break;
			case REQ_TAKE_VIDEO:
			case REQ_TAKE_PHOTO:
				// Location updates stop whatever the result, matching the start in the capture
				// button handlers.
				LocationCore.stopLocationUpdates();
				mLocationUpdates = false;
				if (mReflectionUri != null) {
					if (resultCode == Activity.RESULT_OK) {
						Utils.submitUri(mReflectionUri);
						Utils.refreshGallery(mReflectionUri);

						ArrayList<ShareItem> itemList = new ArrayList<>();
						// Type 1 marks a video and 0 a photo. The item carries the last known
						// location.
						ShareItem item = ShareItem.itemUri(mReflectionUri, (requestCode == REQ_TAKE_VIDEO) ? 1 : 0, UserState.getLastLocation());
						itemList.add(item);

						Context context = getContext();
						if (context == null) {
							return;
						}
						Intent intent = new Intent(context, ShareActivity.class);
						intent.putExtra("ITEMS", itemList);
						startActivityForResult(intent, REQ_PUBLISH);
					} else {
						// On cancel the pre-created capture file is deleted.
						Utils.deleteUri(mReflectionUri);
					}
				}
				break;
			case REQ_PUBLISH:
				if (resultCode == Activity.RESULT_OK) {
					ArrayList<TargetRay> targetRayList = (ArrayList<TargetRay>) data.getSerializableExtra("TARGET_RAY_LIST");
					LatLng animateLatLng = null;
					// If the last target is a new ray placed on the map, the camera animates to
					// the first media item that has a real location.
					if (targetRayList.size() > 0) {
						TargetRay lastTargetRay = targetRayList.get(targetRayList.size() - 1);
						if (lastTargetRay.is_new && lastTargetRay.ray.place_on_map) {
							ArrayList<GalleryItem> rayMediaList = (ArrayList<GalleryItem>) data.getSerializableExtra("RAY_MEDIA_LIST");
							for (GalleryItem galleryItem : rayMediaList) {
								LatLng latLng = galleryItem.getLatLng();
								if (!Utils.isNullLocation(latLng)) {
									animateLatLng = latLng;
									break;
								}
							}
						}
						Utils.showToast(App.getAppContext().getString(R.string.text_publishing_started));
					}

					if (animateLatLng != null) {
						animate(animateLatLng);
					}

					Context context = getContext();
					if (context == null) {
						return;
					}
					ArrayList<TargetChat> targetChatList = (ArrayList<TargetChat>) data.getSerializableExtra("TARGET_CHAT_LIST");
					// One target chat opens that chat directly. Several open the messenger.
					if (targetChatList.size() == 1) {
						Intent intent = new Intent(context, ChatActivity.class);
						intent.putExtra("CHAT", targetChatList.get(0).chat);
						startActivity(intent);
					} else if (targetChatList.size() > 1) {
						FragmentActivity activity = getActivity();
						if (activity == null) {
							return;
						}
						Utils.showMessenger(activity);
					}
				}
				break;
			case REQ_VOICE_SEARCH:
				if (resultCode == Activity.RESULT_OK && data != null) {
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

					Toolbar toolbar = getToolbar();
					// The first recognition result goes into the search field, and its text
					// watcher and autocomplete react as if it had been typed.
					if (matches != null && matches.size() != 0 && toolbar != null) {
						EditText voiceSearchText = (EditText) toolbar.findViewById(R.id.place_search);
						if (voiceSearchText != null) {
							voiceSearchText.setText(matches.get(0));
						}
					}
				}
				break;
			case REQ_CREATE_RAY:
				if (resultCode == Activity.RESULT_OK && mMap != null) {
					Ray ray = (Ray) data.getSerializableExtra("RAY");
					// The created ray is drawn immediately instead of waiting for the next query.
					mRayList.add(ray, mMap, mMainLayout);
				}
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Clears mFetchNewsItems so gallery pages stop broadcasting news until another
		// DATA_REQUEST asks again.
		mPaused = false;
		mFetchNewsItems = false;

		LocationCore.startPeriodicLocationRefresh();

		if (mMap != null) {
			// The my-location layer needs either location permission, and is turned off again in
			// onPause under the same check.
			if ((ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			|| (ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				mMap.setMyLocationEnabled(true);
			}
		}

		IntentFilter notificationFilter = new IntentFilter("com.melmero.reflective.ACTION_NOTIFICATION");
		notificationFilter.addAction("com.melmero.reflective.VOICE_NOTE_RECORDING_FINISHED");
		notificationFilter.addAction("com.melmero.reflective.SETTINGS_CHANGED");
		LocalBroadcastManager.getInstance(App.getAppContext()).registerReceiver(mNotificationReceiver, notificationFilter);
		// On every resume except the first one after onCreateView, the placeholder is reconciled
		// and the visible rays are refreshed with animation.
		if (!mCreating) {
			updateRayReflectIcon();
		}
		if (mCreating) {
			mCreating = false;
		} else {
			refreshVisibleRays(false, true);
		}
		updateUIFromSettings(false);

		mMapScrolling = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		mPaused = true;

		LocationCore.stopPeriodicLocationRefresh();

		// Unregistering and clearing the handler stops broadcast-driven and periodic refreshes
		// while paused. A refresh started later still reposts nothing, because mPaused is set.
		LocalBroadcastManager.getInstance(App.getAppContext()).unregisterReceiver(mNotificationReceiver);
		mRefreshHandler.removeCallbacksAndMessages(null);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getAppContext());
		SharedPreferences.Editor prefsEditor = prefs.edit();
		// Camera and map type are saved only when the map exists. The layer switches and filters
		// are saved every time.
		if (mMap != null) {
			prefsEditor.putInt(KEY_MAP_TYPE, mMap.getMapType());
			CameraPosition cameraPosition = mMap.getCameraPosition();
			if (cameraPosition != null) {
				prefsEditor.putFloat(KEY_MAP_LAT, (float) cameraPosition.target.latitude);
				prefsEditor.putFloat(KEY_MAP_LNG, (float) cameraPosition.target.longitude);
				prefsEditor.putFloat(KEY_MAP_ZOOM, cameraPosition.zoom);
			}
		}
		prefsEditor.putBoolean(KEY_SHOW_MARKERS, mShowMarkers);
		prefsEditor.putBoolean(KEY_SHOW_USERS, mShowUsers);
		prefsEditor.putBoolean(KEY_SHOW_PREVIEWS, mShowPreviews);
		prefsEditor.putBoolean(KEY_SHOW_HEATMAP, mShowHeatmap);
		prefsEditor.putBoolean(KEY_SHOW_USER_DENSITY, mShowUserDensity);
		prefsEditor.putBoolean(KEY_SHOW_TRAFFIC, mShowTraffic);
		prefsEditor.putInt(KEY_PRIVACY, (int) mPrivacy.getSelectedItem());
		prefsEditor.putString(KEY_ADD_PRIVACY_LIST, Utils.objectToJson(mPrivacyFilter.privacy_list));
		prefsEditor.putInt(KEY_TIME_FRAME, ((KeyValuePair<Integer, String>) mTimeFrame.getSelectedItem()).getKey());
		prefsEditor.apply();

		if (mMap != null) {
			if ((ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			|| (ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
				mMap.setMyLocationEnabled(false);
			}
		}
	}

	@Override
	public boolean menuCreate(Menu m, MenuInflater inflater) {
		final Menu menu = m;
		inflater.inflate(R.menu.map, menu);

		// Without the search action view nothing is wired, and false is returned to the caller.
		MenuItem searchItem = menu.findItem(R.id.action_search);
		View actionView = searchItem.getActionView();
		if (actionView == null) {
			return false;
		}
		final MenuItem finalSearchItem = searchItem;
		final AutoCompleteTextView placeSearch = actionView.findViewById(R.id.place_search);
		final ImageButton btnClear = actionView.findViewById(R.id.clear_button);
		final ImageButton btnVoice = actionView.findViewById(R.id.voice_button);
		ImageButton searchButton = actionView.findViewById(R.id.search_button);

		// The voice button shows only for an empty field. The text watcher below keeps the clear
		// and voice buttons mutually exclusive.
		btnVoice.setVisibility((placeSearch.getText().toString().isEmpty()) ? View.VISIBLE : View.GONE);

		Toolbar toolbar = getToolbar();
		if (toolbar != null) {
			placeSearch.setDropDownAnchor(toolbar.getId());
		}

		// Expanding hides the options item and opens the keyboard after a post so the field is
		// focused first. Collapsing restores the item and clears the text.
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				mSearchVisible = true;
				menu.findItem(R.id.action_options).setVisible(false);
				placeSearch.requestFocus();
				placeSearch.post(new Runnable() {
					@Override
					public void run() {
						Utils.showKeyboard(placeSearch);
					}
				});
				return true;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				mSearchVisible = false;
				menu.findItem(R.id.action_options).setVisible(true);
				placeSearch.setText("");
				return true;
			}
		});

		placeSearch.setAdapter(mAdapter);
		placeSearch.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				finalSearchItem.collapseActionView();
				performAutoCompleteClick(i);
			}
		});

		placeSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					FragmentActivity activity = getActivity();
					if (activity == null) {
						return;
					}
					Utils.hideKeyboard(activity);
				}
			}
		});

		placeSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// GO picks the first suggestion, but only when the drop-down is showing with
				// results. It is consumed either way.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					if (placeSearch.isPopupShowing() && mAdapter.getCount() > 0) {
						finalSearchItem.collapseActionView();
						placeSearch.dismissDropDown();
						performAutoCompleteClick(0);
					}
					return true;
				}
				return false;
			}
		});

		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				btnClear.setVisibility((s.toString().isEmpty()) ? View.GONE : View.VISIBLE);
				btnVoice.setVisibility((s.toString().isEmpty()) ? View.VISIBLE : View.GONE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		};

		placeSearch.addTextChangedListener(textWatcher);

		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				placeSearch.setText("");
			}
		});

		btnVoice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

				if (intent.resolveActivity(App.getAppContext().getPackageManager()) == null) {
					Utils.showToast(App.getAppContext().getString(R.string.error_no_voice_search));
				} else {
					startActivityForResult(intent, REQ_VOICE_SEARCH);
				}
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the text is read before collapsing, which clears it
				String search = placeSearch.getText().toString().trim();
				finalSearchItem.collapseActionView();
				Context context = getContext();
				if (context == null) {
					return;
				}
				Intent intent = new Intent(context, RayListActivity.class);
				intent.putExtra("LIST_TYPE", "SEARCH");
				intent.putExtra("SEARCH", search);
				startActivity(intent);
			}
		});

		menu.findItem(R.id.action_options).setVisible(true);
		return true;
	}

	@Override
	public boolean menuAction(int id) {
		switch (id) {
			case R.id.action_options:
				showOptions();
				return true;
		}
		return super.menuAction(id);
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// Posted so the popup is measured against the layout after the configuration change.
		App.getAppHandler().post(new Runnable() {
			@Override
			public void run() {
				updateOptionsHeight();
			}
		});
	}

	private void setMapType() {
		if (mMap == null) {
			return;
		}
		mMap.setMapType(mMapType);
	}

	private void setShowTraffic() {
		if (mMap == null) {
			return;
		}
		mMap.setTrafficEnabled(mShowTraffic);
	}

	/**
	 * Tries the maps app package with a geo: or navigation URI first, then any handler for the web
	 * URL, then shows a toast. Locale.US keeps '.' as the decimal mark, and "%.0f" rounds zoom, so
	 * 14.6 becomes 15.
	 */
	private void openMapsApp(MapIntentType type, double lat, double lng, float zoom) {
		String intentUri, webUri;
		if (type == MapIntentType.LOCATION) {
			intentUri = String.format(Locale.US, "geo:%.6f,%.6f?z=%.0f", lat, lng, zoom);
			webUri = String.format(Locale.US, "https://www.google.com/maps/@?api=1&map_action=map&center=%.6f,%.6f&zoom=%.0f", lat, lng, zoom);
		} else if (type == MapIntentType.NAVIGATION) {
			intentUri = String.format(Locale.US, "google.navigation:q=%.6f,%.6f", lat, lng);
			webUri = String.format(Locale.US, "https://www.google.com/maps/dir/?api=1&destination=%.6f,%.6f", lat, lng);
		} else {
			return;
		}

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(intentUri));
		intent.setPackage("com.google.android.apps.maps");
		if (intent.resolveActivity(App.getAppContext().getPackageManager()) != null) {
			startActivity(intent);
			return;
		}
		intent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUri));
		if (intent.resolveActivity(App.getAppContext().getPackageManager()) == null) {
			Utils.showToast(App.getAppContext().getString(R.string.error_no_maps_app));
		} else {
			startActivity(intent);
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Applies the stored map type and traffic setting, then drains work queued before the map
		// existed.
		mMap = googleMap;
		setMapType();
		setShowTraffic();
		runMapRunnableList();

		mMainLayout.post(new Runnable() {
			@Override
			public void run() {
				// Fades the main layout's foreground cover from fully opaque to clear over the
				// medium animation time.
				Drawable drawable = mMainLayout.getForeground();
				ObjectAnimator animator = ObjectAnimator.ofInt(drawable, "alpha", 255, 0);
				animator.setDuration(App.getAppContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
				animator.start();
			}
		});

		if ((ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
		|| (ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
			mMap.setMyLocationEnabled(true);
		}
		UiSettings uiSettings = mMap.getUiSettings();
		uiSettings.setMapToolbarEnabled(false);

		// A refresh on idle needs a camera move since creation. After that, every idle refresh
		// uses checkInteraction, so results arriving mid-gesture are dropped.
		mMap.setOnCameraMoveStartedListener(new GoogleMap.OnCameraMoveStartedListener() {
			@Override
			public void onCameraMoveStarted(int reason) {
				mEnableCameraMovement = true;
			}
		});

		mMap.setOnCameraIdleListener(new GoogleMap.OnCameraIdleListener() {
			@Override
			public void onCameraIdle() {
				if (mEnableCameraMovement) {
					mDragging = false;
					mFlinging = false;
					refreshVisibleRays(true, true);
				}
				// Biases search suggestions to the visible area, and drops the temp marker once it
				// is off screen.
				LatLngBounds latLngBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
				mAdapter.setBounds(latLngBounds);
				if (mTempMarker != null) {
					if (!latLngBounds.contains(mTempMarker.getPosition())) {
						removeTempMarker();
					}
				}
			}
		});

		mMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {
			@Override
			public void onMapLongClick(final LatLng latLng) {
				final Context context = getContext();
				if (context == null) {
					return;
				}
				removeTempMarker();
				// Draws a dot at the press point. A 1×1 transparent view is placed at the same
				// screen point as the popup anchor, and both are removed when the popup is
				// dismissed.
				mTempMarker = mMap.addMarker(new MarkerOptions()
					.position(latLng)
					.icon(mRayList.getBitmapDescriptor(R.drawable.ic_dot, ContextCompat.getColor(context, R.color.blue_gray_300), false))
				);
				Point point = mMap.getProjection().toScreenLocation(latLng);

				final View view = new View(context);
				view.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
				view.setBackgroundColor(0);
				mMainLayout.addView(view);
				view.setX(point.x);
				view.setY(point.y);

				PopupMenu popupMenu = new PopupMenu(context, view);
				popupMenu.inflate(R.menu.map_actions);
				popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
					@Override
					public void onDismiss(PopupMenu menu) {
						removeTempMarker();
						mMainLayout.removeView(view);
					}
				});
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						switch (item.getItemId()) {
							case R.id.action_send_ray_here:
								FragmentActivity activity = getActivity();
								if (activity == null) {
									break;
								}
								// Sending a ray here needs a logged-in user. The ray starts at the
								// pressed coordinates and goes straight to the editor.
								if (!((MainActivity) activity).checkLoggedIn()) {
									break;
								}
								Ray ray = Ray.newRay();
								ray.lat = latLng.latitude;
								ray.lng = latLng.longitude;
								Context context = getContext();
								if (context == null) {
									break;
								}
								Intent intent = new Intent(context, RayCreateActivity.class);
								intent.putExtra("RAY", ray);
								startActivityForResult(intent, REQ_CREATE_RAY);
								break;
							case R.id.action_open_in_maps_app:
								openMapsApp(MapIntentType.LOCATION, latLng.latitude, latLng.longitude, mMap.getCameraPosition().zoom);
								break;
							case R.id.action_navigate_here:
								openMapsApp(MapIntentType.NAVIGATION, latLng.latitude, latLng.longitude, mMap.getCameraPosition().zoom);
								break;
							default:
								return false;
						}
						return true;
					}
				});

				popupMenu.show();
			}
		});

		mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
			@Override
			public boolean onMarkerClick(Marker marker) {
				// Click priority is the placeholder for a searched ray first, then a ray marker,
				// then a user marker. Returning true consumes every click, so the map's default
				// marker behaviour never runs.
				if (mTempMarker != null && mRayMarkerCreated != null && TextUtils.equals(marker.getId(), mTempMarker.getId())) {
					showRay(mRayMarkerCreated.ray_id, mRayMarkerCreated.reflection_id, null);
					return true;
				}
				MapRay ray = mRayList.findByMarkerId(marker.getId());
				if (ray != null) {
					if (!TextUtils.isEmpty(ray.ray_id)) {
						showRay(ray.ray_id, ray.reflection_id, null);
					}
					return true;
				}
				MapUser user = mUserList.findByMarkerId(marker.getId());
				if (user != null) {
					showUser(user.user_id, user.username);
				}
				return true;
			}
		});
	}

	private int mPressedX, mPressedY;
	private boolean mStayedWithinClickDistance;

	/**
	 * Feeds every event to checkClick first. It returns true to consume events that belong to a
	 * pin drag, and false otherwise so the map still receives them.
	 */
	public boolean dispatchTouchEvent(MotionEvent event) {
		checkClick(event);

		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// A press counts as grabbing the pin only if it lands inside the pin's on-screen
				// rectangle while the pin is visible.
				if (mTempRay.getVisibility() == View.VISIBLE) {
					int[] locationOnScreen = new int[2];
					mTempRay.getLocationOnScreen(locationOnScreen);
					Rect rayRect = new Rect(locationOnScreen[0], locationOnScreen[1], locationOnScreen[0] + mTempRay.getWidth(), locationOnScreen[1] + mTempRay.getHeight());
					int x = (int) event.getRawX(), y = (int) event.getRawY();
					if (rayRect.contains(x, y)) {
						mTempRayDragging = true;
						// The deltas are zero or negative, being the pin's corner minus the touch
						// point.
						mTempRayHitDeltaX = rayRect.left - x;
						mTempRayHitDeltaY = rayRect.top - y;
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				if (mTempRayDragging) {
					int[] locationOnScreen = new int[2];
					mMainLayout.getLocationOnScreen(locationOnScreen);
					// Converts the raw touch to main-layout coordinates and reapplies the grab
					// offset, keeping the same spot of the pin under the finger.
					mTempRay.setX((int) event.getRawX() - locationOnScreen[0] + mTempRayHitDeltaX);
					mTempRay.setY((int) event.getRawY() - locationOnScreen[1] + mTempRayHitDeltaY);

					if (!mMapScrolling) {
						mMapScrolling = true;
						// Keep scrolling the map while the dragged ray is near a screen edge
						new Runnable() {
							@Override
							public void run() {
								int scrollX = 0, scrollY = 0;

								int[] mainPosition = new int[2];
								mMainLayout.getLocationOnScreen(mainPosition);
								int[] rayPosition = new int[2];
								mTempRay.getLocationOnScreen(rayPosition);

								// Both values are 16 dp, for example 32 px at density 2.
								// Horizontal edges are checked before vertical ones, and the top
								// edge is measured below the confirm bar. While the pin stays near
								// an edge, the map scrolls one step every 50 ms.
								int TEMP_RAY_MAX_SCREEN_DISTANCE = (int) (16 * App.getAppContext().getResources().getDisplayMetrics().density);
								int SCROLL_STEP = (int) (16 * App.getAppContext().getResources().getDisplayMetrics().density);

								if (rayPosition[0] - mainPosition[0] < TEMP_RAY_MAX_SCREEN_DISTANCE) {
									scrollX = -SCROLL_STEP;
								} else if (mainPosition[0] + mMainLayout.getWidth() - (rayPosition[0] + mTempRay.getWidth()) < TEMP_RAY_MAX_SCREEN_DISTANCE) {
									scrollX = SCROLL_STEP;
								} else {
									if (rayPosition[1] - (mainPosition[1] + mConfirmLayout.getHeight()) < TEMP_RAY_MAX_SCREEN_DISTANCE) {
										scrollY = -SCROLL_STEP;
									} else if (mainPosition[1] + mMainLayout.getHeight() - (rayPosition[1] + mTempRay.getHeight()) < TEMP_RAY_MAX_SCREEN_DISTANCE) {
										scrollY = SCROLL_STEP;
									}
								}

								if (mTempRayDragging && ((scrollX != 0) || (scrollY != 0))) {
									if (mMap != null) {
										mMap.moveCamera(CameraUpdateFactory.scrollBy(scrollX, scrollY));
									}
									mMapLayout.postDelayed(this, 50);
								} else {
									mMapScrolling = false;
								}
							}
						}.run();
					}

					return true;
				}
				break;
			case MotionEvent.ACTION_POINTER_UP:
				break;
			case MotionEvent.ACTION_UP:
				// Ending the drag also stops the edge loop at its next tick, because the loop
				// checks mTempRayDragging.
				if (mTempRayDragging) {
					mTempRayDragging = false;
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				mTempRayDragging = false;
				break;
		}

		return false;
	}

	/**
	 * A tap is a down and up that never strayed beyond mMaxClickDistance. A tap outside the
	 * toolbar closes an open search.
	 */
	private void checkClick(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				mPressedX = (int) event.getRawX();
				mPressedY = (int) event.getRawY();
				mStayedWithinClickDistance = true;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mStayedWithinClickDistance) {
					int x = (int) event.getRawX(), y = (int) event.getRawY();
					if (Utils.distance(mPressedX, mPressedY, x, y) > mMaxClickDistance) {
						mStayedWithinClickDistance = false;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				int x = (int) event.getRawX(), y = (int) event.getRawY();
				if (mStayedWithinClickDistance && Utils.distance(mPressedX, mPressedY, x, y) < mMaxClickDistance) {
					Toolbar toolbar = getToolbar();
					if (toolbar == null) {
						return;
					}
					int[] locationOnScreen = new int[2];
					toolbar.getLocationOnScreen(locationOnScreen);
					Rect toolbarRect = new Rect(locationOnScreen[0], locationOnScreen[1], locationOnScreen[0] + toolbar.getWidth(), locationOnScreen[1] + toolbar.getHeight());
					if (!toolbarRect.contains(x, y)) {
						if (mSearchVisible) {
							hideSearch();
						}
					}
				}
				break;
		}
	}

	/**
	 * Keeps the placeholder item present exactly when there is something to reflect. That means a
	 * visible ray without a reflection id that is not yet reflected and is either the user's own
	 * or not marked no_reflect, or the user has received rays.
	 */
	private void updateRayReflectIcon() {
		int index = -1;
		for (int i = 0; i < mRayGalleryItems.size(); i++) {
			RayGalleryItem item = mRayGalleryItems.get(i);
			if (TextUtils.isEmpty(item.ray_id) && TextUtils.isEmpty(item.reflection_id)) {
				index = i;
				break;
			}
		}
		boolean raysToReflectShown = (index != -1);
		int userId = Utils.getUser().id;
		boolean raysToReflect = false;
		for (MapRay item : mMapRays) {
			if (!TextUtils.isEmpty(item.reflection_id)) {
				continue;
			}
			if (item.reflected) {
				continue;
			} else {
				if ((item.creator_id != userId) && item.no_reflect) {
					continue;
				}
			}
			raysToReflect = true;
			break;
		}
		if (!raysToReflect) {
			if (Utils.getUser().received_rays_count > 0) {
				raysToReflect = true;
			}
		}
		// The placeholder is only added at index 0, so index points at it whenever it exists and
		// is removed.
		if (raysToReflectShown != raysToReflect) {
			if (raysToReflect) {
				RayGalleryItem item = new RayGalleryItem();
				item.ray_id = "";
				item.reflection_id = "";
				mRayGalleryItems.add(0, item);
			} else {
				mRayGalleryItems.remove(index);
			}
			mRayGalleryAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Queues an animated move that never zooms out below the default zoom. A non-zero userId also
	 * starts a 30 s follow of that user, handled in refreshVisibleRays.
	 */
	public void showOnMap(final LatLng latLng, RayMarker rayMarkerNeeded, int userId) {
		if (rayMarkerNeeded != null) {
			mRayMarkerNeeded = rayMarkerNeeded;
		}

		if (userId != 0) {
			mUserId = userId;
			mUserLatLng = latLng;
			mUserShowOnMapTime = SystemClock.elapsedRealtime();
		}

		mMapRunnableList.add(new Runnable() {
			@Override
			public void run() {
				closeDrawer();
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, Math.max(mMap.getCameraPosition().zoom, Settings.getInt("MainScreen.defaultMapZoom"))));
			}
		});
		runMapRunnableList();
	}

	/**
	 * Goes through the queue so a refresh requested before the map is ready still runs once it is.
	 */
	public void refresh() {
		mMapRunnableList.add(new Runnable() {
			@Override
			public void run() {
				refreshVisibleRays(false, false);
			}
		});
		runMapRunnableList();
	}

	private void refreshVisibleRays(final boolean checkInteraction, final boolean animate) {
		// Always clears and reposts the periodic tick before the map check, so the timer keeps
		// running even while mMap is null. The interval setting is in seconds, and 0 disables it.
		mRefreshHandler.removeCallbacksAndMessages(null);
		int refreshInterval = Settings.getInt("MainScreen.refreshInterval");
		if ((refreshInterval != 0) && !mPaused) {
			mRefreshHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					refreshVisibleRays(false, true);
				}
			}, refreshInterval * 1000);
		}

		final int lastRefreshId;

		if (mMap == null) {
			return;
		}

		// The id is captured per call. Both callbacks below quit if another refresh has run since.
		lastRefreshId = ++mRefreshId;
		if (mRayQueryTask != null) {
			mRayQueryTask.cancel(true);
			mRayQueryTask = null;
		}
		if (mRayCheckTask != null) {
			mRayCheckTask.cancel(true);
			mRayCheckTask = null;
		}

		int privacy = 5;
		int timeFrame = 0;
		String privacyUserIds = "";
		if (mFiltersVisible) {
			privacy = (int) mPrivacy.getSelectedItem();
			if (privacy == 6) {
				privacyUserIds = privacyListToIds();
			}
			timeFrame = ((KeyValuePair<Integer, String>) mTimeFrame.getSelectedItem()).getKey();
		}

		mRayQueryTask = App.getREST().rayQuery(mContext, mMap.getProjection().getVisibleRegion().latLngBounds, privacy, privacyUserIds, timeFrame, new RESTClient.OnRayQueryListener() {
			@Override
			public void onFinish(RESTObject restObject, MapRay[] rays, MapUser[] users, HeatmapItem[] heatmap, double userDensity, int usersTime) {
				mRayQueryTask = null;
				if (restObject.getResult() != RESTClient.RESTResult.SUCCESS) {
					return;
				}
				if (lastRefreshId != mRefreshId || (checkInteraction && (mDragging || mFlinging))) {
					return;
				}

				// Finds rays from the previous set that are absent now, split by whether they were
				// reflections. Comparison is by the ray id and reflection id pair.
				ArrayList<String> missingRayIds = new ArrayList<>();
				ArrayList<String> missingReflectionIds = new ArrayList<>();
				for (MapRay existingRay : mMapRays) {
					boolean found = false;
					for (MapRay fetchedRay : rays) {
						if (Utils.equalsStr(fetchedRay.ray_id, existingRay.ray_id) && Utils.equalsStr(fetchedRay.reflection_id, existingRay.reflection_id)) {
							found = true;
							break;
						}
					}
					if (!found) {
						if (TextUtils.isEmpty(existingRay.reflection_id)) {
							missingRayIds.add(existingRay.ray_id);
						} else {
							missingReflectionIds.add(existingRay.reflection_id);
						}
					}
				}

				// Without animation, with nothing vanished, or when offline, the new data is drawn
				// directly. Otherwise rayCheck reports which vanished rays were really removed,
				// and the drawing waits for it.
				if (!animate || ((missingRayIds.size() == 0) && (missingReflectionIds.size() == 0)) || !Utils.isConnected()) {
					updateAllObjects(rays, null, users, heatmap, userDensity, usersTime, animate);
				} else {
					mRayCheckTask = App.getREST().rayCheck(mContext, TextUtils.join(",", missingRayIds), TextUtils.join(",", missingReflectionIds), new RESTClient.OnRayCheckListener() {
						@Override
						public void onFinish(RESTObject restObject, MapRay[] removedRays) {
							mRayCheckTask = null;
							if (restObject.getResult() != RESTClient.RESTResult.SUCCESS) {
								return;
							}
							if (lastRefreshId != mRefreshId || (checkInteraction && (mDragging || mFlinging))) {
								return;
							}
							updateAllObjects(rays, removedRays, users, heatmap, userDensity, usersTime, animate);
						}
					});
				}

				// A ray asked for by search or showOnMap gets a grey placeholder marker only if
				// this result lacks it. A later result that contains the ray removes the
				// placeholder.
				if (mRayMarkerNeeded != null) {
					removeTempMarker();
					boolean found = false;
					for (MapRay ray : rays) {
						if (Utils.equalsStr(ray.ray_id, mRayMarkerNeeded.ray_id) && Utils.equalsStr(ray.reflection_id, mRayMarkerNeeded.reflection_id)) {
							found = true;
							break;
						}
					}
					if (!found) {
						mRayMarkerCreated = mRayMarkerNeeded;
						mTempMarker = mMap.addMarker(new MarkerOptions()
							.position(mRayMarkerNeeded.getLatLng())
							.icon(mRayList.getBitmapDescriptor(mRayMarkerNeeded.getIconResId(), 0xFF666666, mRayMarkerNeeded.type == 2))
						);
					}
					mRayMarkerNeeded = null;
				} else if (mRayMarkerCreated != null) {
					boolean found = false;
					for (MapRay ray : rays) {
						if (Utils.equalsStr(ray.ray_id, mRayMarkerCreated.ray_id) && Utils.equalsStr(ray.reflection_id, mRayMarkerCreated.reflection_id)) {
							found = true;
							break;
						}
					}
					if (found) {
						removeTempMarker();
						mRayMarkerCreated = null;
					}
				}

				// Following ends after 30 s. Within that time, the camera moves once the followed
				// user's reported position differs from the one they were shown at.
				if ((mUserId != 0) && (mUserLatLng != null)) {
					if (SystemClock.elapsedRealtime() - mUserShowOnMapTime > 30 * 1000) {
						mUserId = 0;
						return;
					}
					LatLng latLng = null;
					for (MapUser user : users) {
						if (user.user_id != mUserId) {
							continue;
						}
						if (!mUserLatLng.equals(user.getLatLng())) {
							latLng = user.getLatLng();
						}
						break;
					}
					if (latLng != null) {
						mUserId = 0;
						animate(latLng);
					}
				}
			}
		});
	}

	/**
	 * Stores the raw results so the option switches can replay them, draws only the layers that
	 * are switched on, and refetches the gallery only when its ray ids, reflection ids, filters or
	 * the forced flag changed.
	 */
	private void updateAllObjects(MapRay[] rays, MapRay[] removedRays, MapUser[] users, HeatmapItem[] heatmap, double userDensity, int usersTime, boolean animate) {
		mMapRays = rays;
		mExistingRays = removedRays;
		mUsers = users;
		mUsersTime = usersTime;

		mRayList.update((mShowMarkers) ? rays : new MapRay[0], (mShowMarkers) ? removedRays : null, mMap, mMainLayout, animate);
		mUserList.update((mShowUsers) ? users : new MapUser[0], usersTime, mMap);

		if (mShowPreviews) {
			// The previews strip shows only when there are rays, but only while the previews
			// switch is on.
			animatePreviewsLayout(rays.length > 0);
		}

		String raysToReflect = getRayIds();
		String reflectionsToReflect = getReflectionIds();
		int privacy = 5;
		int timeFrame = 0;
		String privacyUserIds = "";
		if (mFiltersVisible) {
			privacy = (int) mPrivacy.getSelectedItem();
			if (privacy == 6) {
				privacyUserIds = privacyListToIds();
			}
			timeFrame = ((KeyValuePair<Integer, String>) mTimeFrame.getSelectedItem()).getKey();
		}
		if (!Utils.equalsStr(mLastFetchRayIds, raysToReflect)
		 || !Utils.equalsStr(mLastFetchReflectionIds, reflectionsToReflect)
		 || (mLastFetchPrivacy != privacy)
		 || !Utils.equalsStr(mLastFetchPrivacyUserIds, privacyUserIds)
		 || (mLastFetchTimeFrame != timeFrame)
		 || mRefreshRayGallery) {
			mLastFetchRayIds = raysToReflect;
			mLastFetchReflectionIds = reflectionsToReflect;
			mLastFetchPrivacy = privacy;
			mLastFetchPrivacyUserIds = privacyUserIds;
			mLastFetchTimeFrame = timeFrame;
			mRefreshRayGallery = false;
			mFetcher.refresh();
		}

		mHeatmap = heatmap;
		updateHeatmap(mShowHeatmap ? heatmap : null);
		mUserDensity = userDensity;
		updateUserBar(mShowUserDensity ? userDensity : -1);
	}

	/**
	 * Ignores null locations and a missing map. It never zooms out below the default zoom.
	 */
	private void animate(LatLng latLng) {
		if (Utils.isNullLocation(latLng)) {
			return;
		}
		if (mMap == null) {
			return;
		}
		mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, Math.max(mMap.getCameraPosition().zoom, Settings.getInt("MainScreen.defaultMapZoom"))));
	}

	/**
	 * The runnable runs after the camera animation finishes, or at once if the location is null or
	 * there is no map. If the animation is cancelled, it never runs.
	 */
	private void animateAndRun(LatLng latLng, final Runnable runnable) {
		closeDrawer();

		if (!Utils.isNullLocation(latLng)) {
			if (mMap != null) {
				mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, Math.max(mMap.getCameraPosition().zoom, Settings.getInt("MainScreen.defaultMapZoom"))), new GoogleMap.CancelableCallback() {
					@Override
					public void onFinish() {
						runnable.run();
					}

					@Override
					public void onCancel() {
					}
				});
				return;
			}
		}

		runnable.run();
	}

	/**
	 * The drain is posted to the UI queue. With no map it returns without clearing, so entries
	 * wait for the call from onMapReady.
	 */
	private void runMapRunnableList() {
		mMainLayout.post(new Runnable() {
			@Override
			public void run() {
				if ((mMapRunnableList.size() == 0) || (mMap == null)) {
					return;
				}
				for (Runnable runnable : mMapRunnableList) {
					runnable.run();
				}
				mMapRunnableList.clear();
			}
		});
	}

	private void showUser(int userId, String username) {
		Context context = getContext();
		if (context == null) {
			return;
		}
		Intent intent = new Intent(context, UserActivity.class);
		intent.putExtra("USER_ID", userId);
		intent.putExtra("USERNAME", username);
		startActivity(intent);
	}

	private void showRay(String rayId, String reflectionId, String commentId) {
		Context context = getContext();
		if (context == null) {
			return;
		}
		// Empty reflection and comment ids are left out of the intent. Only the ray id is always
		// sent, and errors come back under REQ_SHOW_RAY.
		Intent intent = new Intent(context, RayActivity.class);
		intent.putExtra("RAY_ID", rayId);
		if (!TextUtils.isEmpty(reflectionId)) {
			intent.putExtra("REFLECTION_ID", reflectionId);
		}
		if (!TextUtils.isEmpty(commentId)) {
			intent.putExtra("COMMENT_ID", commentId);
		}
		startActivityForResult(intent, REQ_SHOW_RAY);
	}

	private void startPublishFromGalleryActivity() {
		Context context = getContext();
		if (context == null) {
			return;
		}
		// The share screen opens only after the gallery permission flow reports back, and only if
		// the fragment is still attached.
		PermissionActivity.requestPermissions(context, PermissionActivity.PermissionsType.GALLERY, new PermissionActivity.OnResultListener() {
			@Override
			public void onFinish() {
				Context context = getContext();
				if (context == null) {
					return;
				}
				Intent intent = new Intent(context, ShareActivity.class);
				startActivityForResult(intent, REQ_PUBLISH);
			}
		});
	}

	/**
	 * Queued, so a request made before the map is ready starts placement once it is.
	 */
	public void createRay() {
		mMapRunnableList.add(new Runnable() {
			@Override
			public void run() {
				mRay = Ray.newRay();
				sendRay();
			}
		});
		runMapRunnableList();
	}

	public void createBusinessSpotlight() {
		mMapRunnableList.add(new Runnable() {
			@Override
			public void run() {
				mRay = Ray.newBusinessSpotlight();
				sendRay();
			}
		});
		runMapRunnableList();
	}

	/**
	 * Placement needs a logged-in user and the map. It cancels any earlier pin, closes the
	 * spotlight fan and swaps the new-object buttons for the confirm bar.
	 */
	private void sendRay() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		closeDrawer();
		if (!((MainActivity) activity).checkLoggedIn()) {
			return;
		}
		if (mMap == null) {
			return;
		}
		if (mTempRay.getVisibility() == View.VISIBLE) {
			cancelTempRay();
		}
		if (mSpotlightButtonsVisible) {
			hideSpotlightButtons();
		}
		mNewObjectLayout.setVisibility(View.GONE);
		mConfirmLayout.setVisibility(View.VISIBLE);
		mConfirmButtonsLayout.setVisibility(View.VISIBLE);
		if (mRay.type == 2) {
			mConfirmText.setText(R.string.text_confirm_new_business);
			mTempRay.setImageBitmap(mRayList.getBitmap(R.drawable.ic_business_center, MapRay.getBusinessColor(), true));
			// Offsets put the pin's bottom centre on the camera target. A 48×64 pin over target
			// (540,960) sits at (516,896).
			Point point = mMap.getProjection().toScreenLocation(mMap.getCameraPosition().target);
			point.offset(-mTempRay.getWidth() / 2, -mTempRay.getHeight());
			mTempRay.setX(point.x);
			mTempRay.setY(point.y);
			mTempRay.setVisibility(View.VISIBLE);
		} else {
			mConfirmText.setText(R.string.text_confirm_new_ray);
			mTempRay.setImageBitmap(mRayList.getBitmap(R.drawable.ic_flare, MapRay.getRayColor(), false));
			// A ray pin starts centred on the new-ray button and glides to the camera centre.
			Point point0 = new Point((int) mBtnNewRay.getX(), (int) mBtnNewRay.getY());
			point0.offset(mBtnNewRay.getWidth() / 2, mBtnNewRay.getHeight() / 2);
			point0.offset(-mTempRay.getWidth() / 2, -mTempRay.getHeight());
			Point point1 = mMap.getProjection().toScreenLocation(mMap.getCameraPosition().target);
			point1.offset(-mTempRay.getWidth() / 2, -mTempRay.getHeight());
			mTempRay.setX(point0.x);
			mTempRay.setY(point0.y);
			mTempRay.setVisibility(View.VISIBLE);
			mTempRay.animate().setInterpolator(new DecelerateInterpolator()).x(point1.x).y(point1.y);
		}

		mTempRayAnimator.start();
	}

	/**
	 * Toggles the spotlight fan after the login check. With override set and the fan open, it is
	 * closed and then, because the flag is now false, started again from the beginning.
	 */
	private void createSpotlight(boolean override) {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		closeDrawer();
		if (!((MainActivity) activity).checkLoggedIn()) {
			return;
		}
		if (mTempRay.getVisibility() == View.VISIBLE) {
			cancelTempRay();
		}
		if (override && mSpotlightButtonsVisible) {
			hideSpotlightButtons();
		}
		if (mSpotlightButtonsVisible) {
			hideSpotlightButtons();
		} else {
			mSpotlightButtonsVisible = true;
			mSpotlightButtonsAnimator.start();
		}
	}

	/**
	 * Restores the new-object buttons. deleteTempRay alone only stops the pulse and any glide and
	 * hides the pin.
	 */
	private void cancelTempRay() {
		mNewObjectLayout.setVisibility(View.VISIBLE);
		mConfirmLayout.setVisibility(View.GONE);
		deleteTempRay();
	}

	private void deleteTempRay() {
		mTempRayAnimator.cancel();
		mTempRay.animate().cancel();
		mTempRay.setVisibility(View.INVISIBLE);
	}

	private void removeTempMarker() {
		if (mTempMarker != null) {
			mTempMarker.remove();
			mTempMarker = null;
		}
	}

	/**
	 * The flag is cleared before reverse() so the animator's end callback hides the buttons.
	 */
	private void hideSpotlightButtons() {
		mSpotlightButtonsVisible = false;
		mSpotlightButtonsAnimator.reverse();
	}

	/**
	 * Type 2 rays are left out of both id lists that feed the gallery.
	 */
	private ArrayList<MapRay> getMapRays() {
		ArrayList<MapRay> list = new ArrayList<>();
		for (MapRay mapRay : mMapRays) {
			if (mapRay.type != 2) {
				list.add(mapRay);
			}
		}
		return list;
	}

	/**
	 * Unique ray ids of rays with no reflection id, in first-seen order. Rays (a,-), (b,-), (a,-)
	 * and (c,r1) give "a,b".
	 */
	private String getRayIds() {
		ArrayList<String> raysToReflectList = new ArrayList<>();
		ArrayList<MapRay> rays = getMapRays();
		for (MapRay ray : rays) {
			if (!TextUtils.isEmpty(ray.reflection_id)) {
				continue;
			}
			if (!TextUtils.isEmpty(ray.ray_id)) {
				if (!raysToReflectList.contains(ray.ray_id)) {
					raysToReflectList.add(ray.ray_id);
				}
			}
		}
		return TextUtils.join(",", raysToReflectList);
	}

	/**
	 * Unique reflection ids in first-seen order. The example above gives "r1".
	 */
	private String getReflectionIds() {
		ArrayList<String> reflectionsToReflectList = new ArrayList<>();
		ArrayList<MapRay> rays = getMapRays();
		for (MapRay ray : rays) {
			if (TextUtils.isEmpty(ray.reflection_id)) {
				continue;
			}
			if (!reflectionsToReflectList.contains(ray.reflection_id)) {
				reflectionsToReflectList.add(ray.reflection_id);
			}
		}
		return TextUtils.join(",", reflectionsToReflectList);
	}

	/**
	 * Comma-joined user ids of the custom privacy list, so users 12 and 40 give "12,40".
	 */
	private String privacyListToIds() {
		ArrayList<String> privacyUserIds = new ArrayList<>();
		for (RayPrivacy p : mPrivacyFilter.privacy_list) {
			privacyUserIds.add(Integer.toString(p.user_id));
		}
		return TextUtils.join(",", privacyUserIds);
	}

	private void hideSearch() {
		if (mSearchVisible) {
			Toolbar toolbar = getToolbar();
			if (toolbar != null) {
				toolbar.collapseActionView();
			}
			mSearchVisible = false;
		}
	}

	/**
	 * Skips work when the data equals what is already drawn. The provider and overlay are made
	 * once and then fed new data with a tile-cache clear. Empty data removes the overlay but keeps
	 * the provider.
	 */
	private void updateHeatmap(HeatmapItem[] heatmap) {
		if (mMap == null) {
			return;
		}
		if (Utils.equalsArray(mLastHeatmap, heatmap)) {
			return;
		}
		mLastHeatmap = heatmap;
		ArrayList<WeightedLatLng> data = HeatmapItem.toWeightedData(heatmap);
		if (data.size() > 0) {
			if (mProvider == null) {
				mProvider = new HeatmapTileProvider.Builder().opacity(0.7f).radius(50).weightedData(data).build();
			} else {
				mProvider.setWeightedData(data);
			}
			if (mOverlay == null) {
				mOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mProvider));
			} else {
				mOverlay.clearTileCache();
			}
		} else {
			if (mOverlay != null) {
				mOverlay.remove();
				mOverlay = null;
			}
		}
	}

	private void updateUserBar(double density) {
		Utils.animateView(mUserBar, density >= 0);
		// Progress is the density fraction times 100, so 0.42 becomes 42. A negative density hides
		// the bar and animates it to 0.
		ObjectAnimator animator = ObjectAnimator.ofInt(mUserBar, "progress", new int[] { (density >= 0) ? (int) (density * 100) : 0 });
		animator.setDuration(App.getAppContext().getResources().getInteger(android.R.integer.config_mediumAnimTime));
		animator.setInterpolator(new DecelerateInterpolator());
		animator.start();
	}

	/**
	 * Wraps the news request in progress broadcasts. Success sends the items as a type 2
	 * DATA_RESPONSE, matching the type 2 DATA_REQUEST the background receiver handles.
	 */
	private void fetchNewsItems(final ArrayList<String> itemIdList) {
		broadcastProgressStateChange(true);

		App.getREST().rayNews(mContext, 6, 0, 0, null, null, null, TextUtils.join(",", itemIdList), 0, new RESTClient.OnRayNewsListener() {
			@Override
			public void onFinish(RESTObject restObject, NewsItem[] items) {
				broadcastProgressStateChange(false);
				if (restObject.getResult() != RESTClient.RESTResult.SUCCESS) {
					return;
				}

				broadcastData(items);
			}
		});
	}

	private void broadcastData(NewsItem[] list) {
		Intent i = new Intent("com.melmero.reflective.DATA_RESPONSE");
		i.putExtra("DATA_RESPONSE_TYPE", 2);

		BundleHelper.putExtra(i, "NEWS_ITEM_LIST", new ArrayList<>(Arrays.asList(list)));

		LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(i);
	}

	private void broadcastProgressStateChange(boolean inProgress) {
		Intent i = new Intent("com.melmero.reflective.PROGRESS_STATE_CHANGE");
		i.putExtra("DATA_RESPONSE_TYPE", 2);
		i.putExtra("IN_PROGRESS", inProgress);
		LocalBroadcastManager.getInstance(App.getAppContext()).sendBroadcast(i);
	}

	private void closeDrawer() {
		// Assumes the host is MainActivity, as getToolbar and getOptionsView do below.
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		((MainActivity) activity).closeDrawer();
	}

	private Toolbar getToolbar() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return null;
		}
		return ((MainActivity) activity).getToolbar();
	}

	private View getOptionsView() {
		View optionsView;
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return null;
		}
		optionsView = ((MainActivity) activity).getOptionsView();
		return optionsView;
	}

	private void animatePreviewsLayout(boolean visible) {
		if (mPreviewsLayoutVisible != visible) {
			Utils.animateView(mPreviewsLayout, visible);
			mPreviewsLayoutVisible = visible;
		}
	}

	private void animateFilterLayout(boolean visible) {
		if (mFilterLayoutVisible != visible) {
			Utils.animateView(mFilterLayout, visible);
			mFilterLayoutVisible = visible;
		}
	}

	/**
	 * The popup is measured without limits, and its height is capped at the space available below
	 * the anchor. Each switch updates its field and replays the stored data without animation,
	 * except traffic and previews, which act directly.
	 */
	private void showOptions() {
		FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		View optionsView = getOptionsView();
		if (optionsView == null) {
			return;
		}

		View contentView = getLayoutInflater().inflate(R.layout.dialog_main_options, null);
		contentView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final PopupWindow options = new PopupWindow(activity);
		options.setContentView(contentView);
		options.setBackgroundDrawable(ResourcesCompat.getDrawable(App.getAppContext().getResources(), R.drawable.popup_background, null));
		options.setFocusable(true);
		options.setOutsideTouchable(true);
		options.setElevation(App.getAppContext().getResources().getDimensionPixelSize(R.dimen.popup_elevation));
		options.setClippingEnabled(true);
		PopupWindowCompat.setWindowLayoutType(options, WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL);
		PopupWindowCompat.setOverlapAnchor(options, true);
		mOptionsPopupHeight = contentView.getMeasuredHeight();
		options.setWidth(contentView.getMeasuredWidth());
		options.setHeight(Math.min(mOptionsPopupHeight, options.getMaxAvailableHeight(optionsView)));

		final RadioButton normalIcon = contentView.findViewById(R.id.map_type_normal);
		final RadioButton satelliteIcon = contentView.findViewById(R.id.map_type_satellite);
		final RadioButton hybridIcon = contentView.findViewById(R.id.map_type_hybrid);
		final SwitchCompat showMarkers = contentView.findViewById(R.id.show_markers);
		final SwitchCompat showUsers = contentView.findViewById(R.id.show_users);
		final SwitchCompat showPreviews = contentView.findViewById(R.id.show_previews);
		final SwitchCompat showHeatmap = contentView.findViewById(R.id.show_heatmap);
		final SwitchCompat showUserDensity = contentView.findViewById(R.id.show_user_density);
		final SwitchCompat showTraffic = contentView.findViewById(R.id.show_traffic);

		// Only the three supported types have a radio button, which is why validateMapType limits
		// mMapType to them.
		switch (mMapType) {
			case GoogleMap.MAP_TYPE_NORMAL:
				normalIcon.setChecked(true);
				break;
			case GoogleMap.MAP_TYPE_SATELLITE:
				satelliteIcon.setChecked(true);
				break;
			case GoogleMap.MAP_TYPE_HYBRID:
				hybridIcon.setChecked(true);
				break;
		}

		showMarkers.setChecked(mShowMarkers);
		showUsers.setChecked(mShowUsers);
		showPreviews.setChecked(mShowPreviews);
		showHeatmap.setChecked(mShowHeatmap);
		showUserDensity.setChecked(mShowUserDensity);
		showTraffic.setChecked(mShowTraffic);

		normalIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (checked) {
					mMapType = GoogleMap.MAP_TYPE_NORMAL;
					setMapType();
				}
			}
		});

		satelliteIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (checked) {
					mMapType = GoogleMap.MAP_TYPE_SATELLITE;
					setMapType();
				}
			}
		});

		hybridIcon.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (checked) {
					mMapType = GoogleMap.MAP_TYPE_HYBRID;
					setMapType();
				}
			}
		});

		showMarkers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				mShowMarkers = showMarkers.isChecked();
				updateAllObjects(mMapRays, mExistingRays, mUsers, mHeatmap, mUserDensity, mUsersTime, false);
			}
		});

		showUsers.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				mShowUsers = showUsers.isChecked();
				updateAllObjects(mMapRays, mExistingRays, mUsers, mHeatmap, mUserDensity, mUsersTime, false);
			}
		});

		showPreviews.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				mShowPreviews = showPreviews.isChecked();
				if (mShowPreviews) {
					animatePreviewsLayout(mMapRays.length > 0);
				} else {
					animatePreviewsLayout(false);
				}
				animateFilterLayout(mShowPreviews && mFiltersVisible);
			}
		});

		showHeatmap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				mShowHeatmap = showHeatmap.isChecked();
				updateAllObjects(mMapRays, mExistingRays, mUsers, mHeatmap, mUserDensity, mUsersTime, false);
			}
		});

		showUserDensity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				mShowUserDensity = showUserDensity.isChecked();
				updateAllObjects(mMapRays, mExistingRays, mUsers, mHeatmap, mUserDensity, mUsersTime, false);
			}
		});

		showTraffic.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				mShowTraffic = showTraffic.isChecked();
				setShowTraffic();
			}
		});

		options.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				mOptionsPopup = null;
				// A dismiss caused by updateOptionsHeight reopens the popup on the next loop,
				// measured again for the new screen size.
				if (mOptionsPopupRebuild) {
					mOptionsPopupRebuild = false;
					App.getAppHandler().post(new Runnable() {
						@Override
						public void run() {
							showOptions();
						}
					});
				}
			}
		});

		PopupWindowCompat.showAsDropDown(options, optionsView, 0, 0, Gravity.TOP | Gravity.END);
		mOptionsPopup = options;
	}

	/**
	 * Resizes and then dismisses an open popup with the rebuild flag set, so onDismiss reopens it.
	 */
	private void updateOptionsHeight() {
		if ((mOptionsPopup != null) && mOptionsPopup.isShowing()) {
			View optionsView = getOptionsView();
			if (optionsView == null) {
				return;
			}
			mOptionsPopup.setHeight(Math.min(mOptionsPopupHeight, mOptionsPopup.getMaxAvailableHeight(optionsView)));
			mOptionsPopupRebuild = true;
			mOptionsPopup.dismiss();
		}
	}

	private void updateUIFromSettings(boolean refresh) {
		// A change in the setting triggers a refresh only when refresh is true, as it is from the
		// broadcast. onResume passes false because it refreshes on its own.
		boolean filtersVisible = Settings.getBoolean("MainScreen.filtersVisible");
		if (mFiltersVisible != filtersVisible) {
			mFiltersVisible = filtersVisible;
			if (refresh) {
				refreshVisibleRays(false, false);
			}
		}
		animateFilterLayout(mShowPreviews && mFiltersVisible);
	}

	/**
	 * Any stored value other than normal, satellite or hybrid becomes normal. For example, a
	 * stored terrain type is shown as normal.
	 */
	private int validateMapType(int mapType) {
		switch (mapType) {
			case GoogleMap.MAP_TYPE_NORMAL:
			case GoogleMap.MAP_TYPE_SATELLITE:
			case GoogleMap.MAP_TYPE_HYBRID:
				break;
			default:
				mapType = GoogleMap.MAP_TYPE_NORMAL;
				break;
		}
		return mapType;
	}

}
