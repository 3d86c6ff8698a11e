/*
 * Builds the publishing screen for a set of gallery items: a shared description, lifespan and
 * privacy spinners, a place-on-map checkbox and a vertical list of the items. onCreate reads the
 * arguments written by newInstance, creates a fresh Ray and has it fill the lifespan and privacy
 * lists; onCreateView then binds the widgets to those lists and to the Ray's starting values.
 * Typing in the description can copy the text into items whose own description still follows the
 * previous text. The host later calls getRay to copy the widget state and the first known item
 * location into the Ray, and getList to get the same item list.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class PublishFragment extends Fragment {
	public static final String TAG = "PublishFragment";
	private static final String ARG_NEW_SPOTLIGHT = "NEW_SPOTLIGHT";
	/**
	 * Request code that lets onActivityResult recognise the friend picker started from the privacy
	 * list.
	 */
	private static final int REQ_ADD_PRIVACY = 9102;
	private ArrayList<GalleryItem> mList;
	private PublishAdapter mAdapter;
	private View mRayParametersLayout;
	private CustomEditText mEditDescription;
	private Spinner mLifespan;
	private Spinner mPrivacy;
	private CustomCheckBox mPlaceOnMap;
	private ImageButton mBtnRayOptions;
	private RecyclerView mGallery;
	private ArrayAdapter<KeyValuePair> mLifespanAdapter;
	private PrivacyAdapter mPrivacyAdapter;
	private ArrayList<KeyValuePair> mLifespanList = new ArrayList<KeyValuePair>();
	private ArrayList<Integer> mPrivacyList = new ArrayList<Integer>();
	private boolean mNewSpotlight;
	private Ray mRay;
	/**
	 * Position of the privacy entry whose users are being picked; it is set before the picker
	 * starts and read when its result arrives.
	 */
	private int mAddPrivacy;

	/**
	 * The list is stored under "ITEMS" and read back in onCreate; onCreateView calls mList.size(),
	 * so a list must be passed.
	 */
	public static PublishFragment newInstance(boolean newSpotlight, ArrayList<GalleryItem> list) {
		PublishFragment fragment = new PublishFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_NEW_SPOTLIGHT, newSpotlight);
		args.putSerializable("ITEMS", list);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			mNewSpotlight = args.getBoolean(ARG_NEW_SPOTLIGHT);
			mList = (ArrayList<GalleryItem>) args.getSerializable("ITEMS");
		}
		// The Ray is created here so its lifespan and privacy lists are filled before onCreateView
		// wraps them in adapters.
		mRay = Ray.newSpotlight();
		mRay.fillLifespanList(mLifespanList);
		mRay.fillPrivacyList(mPrivacyList);
	}

	@Nullable
	@Override
	public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_publish, container, false);
		mRayParametersLayout = view.findViewById(R.id.ray_parameters_layout);
		mEditDescription = (CustomEditText) view.findViewById(R.id.edit_description);
		final ImageButton btnClear = (ImageButton) view.findViewById(R.id.clear_button);
		mLifespan = (Spinner) view.findViewById(R.id.lifespan);
		mPrivacy = (Spinner) view.findViewById(R.id.privacy);
		mPlaceOnMap = (CustomCheckBox) view.findViewById(R.id.place_on_map);
		mBtnRayOptions = (ImageButton) view.findViewById(R.id.ray_options);
		mGallery = (RecyclerView) view.findViewById(R.id.gallery);

		mRayParametersLayout.setVisibility(mNewSpotlight ? View.VISIBLE : View.GONE);
		// The gallery is hidden only when there is exactly one item and its media_type is 4; two
		// items, or one item of another type, keep it visible.
		mGallery.setVisibility(mList.size() == 1 && mList.get(0).media_type == 4 ? View.GONE : View.VISIBLE);

		mEditDescription.setTypes(0);
		mEditDescription.addTextChangedListener(new TextWatcher() {
			// Full text from before each edit, so onTextChanged can tell which items still mirror
			// the shared description.
			String oldText = null;

			@Override
			public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				oldText = mEditDescription.getFullText().toString();
			}

			@Override
			public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				btnClear.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);

				// With the setting off, an edit only updates the clear button.
				if (!Settings.getBoolean("Core.autoPopulateReflectionTitle"))
					return;

				// Update item descriptions that still follow the previous shared text
				boolean changed = false;
				for (GalleryItem item : mList) {
					// Since && binds tighter than ||, an item matches when both its description
					// and the old text are empty, or when the two are equal. The first clause also
					// treats null and "" as the same, which TextUtils.equals alone does not. For
					// example, with old text "Hi", items reading "Hi" are updated but a custom
					// description is left alone.
					if (TextUtils.isEmpty(item.description) && TextUtils.isEmpty(oldText) || TextUtils.equals(item.description, oldText)) {
						item.description = mEditDescription.getFullText().toString();
						changed = true;
					}
				}
				// The list is redrawn only when at least one item was updated.
				if (changed)
					mAdapter.notifyDataSetChanged();
			}

			@Override
			public void afterTextChanged(final Editable s) {

			}
		});
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing goes through the text watcher, so it also hides this button and may
				// clear items that followed the text.
				mEditDescription.setText("");
			}
		});

		mLifespanAdapter = new ArrayAdapter<KeyValuePair>(getActivity(), android.R.layout.simple_spinner_item, mLifespanList);
		mLifespanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mLifespan.setAdapter(mLifespanAdapter);
		Utils.setKeyValueSpinner(mLifespan, mRay.lifespan);

		mPrivacyAdapter = new PrivacyAdapter(getActivity(), PrivacyAdapter.ViewType.LONG, mPrivacyList, PrivacyAdapter.ListType.PRIVACY, mRay, new PrivacyAdapter.OnItemClickListener() {
			@Override
			public void OnAddClick(final int position) {
				final Context context = getContext();
				if (context == null)
					return;
				// The position is saved for onActivityResult; the picker gets that entry's current
				// users and may return an empty selection.
				mAddPrivacy = position;
				Intent intent = new Intent(context, UserListActivity.class);
				intent.putExtra("LIST_TYPE", "SELECT_FRIENDS_MULTIPLE");
				intent.putExtra("ITEMS", mRay.getPrivacyUsers(position, 0));
				intent.putExtra("ALLOW_EMPTY", true);
				startActivityForResult(intent, REQ_ADD_PRIVACY);
			}
		});
		mPrivacy.setAdapter(mPrivacyAdapter);
		mPrivacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Keeps the adapter's marked row in step with the spinner's selection.
				mPrivacyAdapter.setSelectedPosition(position);
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {

			}
		});
		Utils.setIntegerSpinner(mPrivacy, mRay.privacy);

		mPlaceOnMap.setChecked(mRay.place_on_map);

		mBtnRayOptions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				final Context context = getContext();
				if (context == null)
					return;
				// The dialog gets the privacy selected in the spinner rather than mRay.privacy,
				// which getRay only updates later.
				new RayOptionsDialog(context, mRay, (Integer) mPrivacy.getSelectedItem()).show();
			}
		});

		mGallery.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		Utils.setHasFixedSize(mGallery);
		mGallery.addItemDecoration(new DividerItemDecoration(getActivity()));
		mAdapter = new PublishAdapter(mList, new PublishAdapter.OnItemClickListener() {
			@Override
			public void onClick(final GalleryItem item) {
				final Context context = getContext();
				if (context == null)
					return;
				Intent intent = new Intent(context, ReflectionActivity.class);
				BundleHelper.putExtra(intent, "GALLERY_ITEM_LIST", BaseListItem.copyArrayList(mList));
				intent.putExtra("GALLERY_ITEM", item);
				intent.putExtra("SHOW_SELECT", false);
				startActivity(intent);
			}
		});
		// This must come before setAdapter, because RecyclerView throws if stable ids are changed
		// once the adapter has observers.
		mAdapter.setHasStableIds(true);
		mGallery.setAdapter(mAdapter);

		return view;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful picker result changes anything; a cancelled picker leaves the privacy
		// users as they were.
		if (requestCode == REQ_ADD_PRIVACY && resultCode == Activity.RESULT_OK) {
			// Writes the picked users into the entry recorded by OnAddClick, then redraws the
			// spinner rows.
			mRay.setPrivacyUsers(mAddPrivacy, 0, (ArrayList) data.getSerializableExtra("ITEMS"));
			mPrivacyAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Reads the widgets, so it relies on onCreateView having run. The location comes from the
	 * first item whose location is not a null location; if there is none, lat and lng keep their
	 * earlier values.
	 */
	public Ray getRay() {
		for (GalleryItem item : mList) {
			LatLng latLng = item.getLatLng();
			if (!Utils.isNullLocation(latLng)) {
				mRay.lat = latLng.latitude;
				mRay.lng = latLng.longitude;
				break;
			}
		}
		mRay.description = mEditDescription.getFullText().toString();
		// The lifespan is stored as the key of the selected pair, and the cast expects that key to
		// be an Integer.
		mRay.lifespan = (Integer) ((KeyValuePair) mLifespan.getSelectedItem()).getKey();
		mRay.privacy = (Integer) mPrivacy.getSelectedItem();
		mRay.place_on_map = mPlaceOnMap.isChecked();
		return mRay;
	}

	/**
	 * Returns the same list the fragment edits, so it includes descriptions set by the text
	 * watcher.
	 */
	public ArrayList<GalleryItem> getList() {
		return mList;
	}
}
