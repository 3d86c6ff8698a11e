/*
 * Edits a reflection's description and remark with a selectable text style. A new reflection can
 * also carry the device location. onCreate reads the reflection from the arguments, or creates a
 * fresh one and marks it new when none was given. onCreateView wires the editors, the horizontal
 * style list and the location toggle. Remark edits update the reflection at once and ask the host
 * activity to rebuild its menu, which polls canSubmit. getReflection copies the description in
 * and, for new reflections, writes latitude and longitude. Location updates run only while the
 * toggle is on and the fragment is resumed.
 */
package com.melmero.reflective;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ReflectionTextEditFragment extends Fragment
{
    public static final String TAG = ReflectionTextEditFragment.class.getSimpleName();

    private Reflection mReflection;
    private CustomEditText mDescription;
    private CustomEditText mRemark;
    private ImageButton mBtnLocation;
    private RecyclerView mList;
    private TextStyleAdapter mAdapter;
    private boolean mHasLocation;
    private boolean mIsNew;

    /**
     * Passes the reflection, possibly null, through arguments so it survives fragment recreation.
     */
    static ReflectionTextEditFragment newInstance(Reflection reflection)
    {
        ReflectionTextEditFragment fragment = new ReflectionTextEditFragment();

        Bundle args = new Bundle();
        args.putSerializable("REFLECTION", reflection);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            mReflection = (Reflection) args.getSerializable("REFLECTION");

            // A null reflection in the arguments means a new one is being created, which enables
            // the location toggle and coordinate stamping.
            if (mReflection == null) {
                mIsNew = true;
                mReflection = new Reflection();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_reflection_text_edit, container, false);

        mDescription = view.findViewById(R.id.description);
        mRemark = view.findViewById(R.id.remark);
        mBtnLocation = view.findViewById(R.id.location_button);
        mList = view.findViewById(R.id.list);

        mDescription.setTypes(0);
        mDescription.setBackground(null);

        mRemark.setTypes(0, 1);
        mRemark.setUserAutocompleteType(1, null);
        mRemark.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Stores the remark on every change, taken from getFullText rather than the raw
                // CharSequence. It then refreshes the host menu so the submit action follows
                // canSubmit.
                mReflection.remark = mRemark.getFullText().toString();
                invalidateOptionsMenu();
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        // The location toggle is offered only for new reflections, matching getReflection, which
        // writes coordinates only when mIsNew is set.
        mBtnLocation.setVisibility(mIsNew ? View.VISIBLE : View.GONE);
        mBtnLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Each tap flips the flag and starts or stops updates at once. onResume and
                // onPause repeat this across the lifecycle while the flag is on.
                mHasLocation = !mHasLocation;

                if (mHasLocation) {
                    LocationCore.startLocationUpdates();
                } else {
                    LocationCore.stopLocationUpdates();
                }

                mBtnLocation.setImageResource(
                        mHasLocation ? R.drawable.ic_location_on : R.drawable.ic_location_off);
                updateLocationButtonColor();
                Utils.showToast(App.getAppContext().getString(
                        mHasLocation ? R.string.text_location_turned_on : R.string.text_location_turned_off));
            }
        });

        Activity activity = getActivity();
        mList.setLayoutManager(new LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false));
        mList.addItemDecoration(new SpacingItemDecoration(false, false,
                App.getAppContext().getResources().getDimensionPixelSize(R.dimen.text_style_spacing)));
        mAdapter = new TextStyleAdapter(new TextStyleAdapter.OnItemClickListener()
        {
            @Override
            public void onClick(TextStyle style)
            {
                // Choosing a style stores its id, restyles both editors and recolors the location
                // button, whose off color depends on the style.
                mReflection.style_id = style.id;
                applyStyle();
                updateLocationButtonColor();
            }
        });
        mAdapter.setHasStableIds(true);
        mList.setAdapter(mAdapter);

        // Preselects and applies the reflection's current style before the text is filled in.
        mAdapter.select(mReflection.style_id);
        applyStyle();

        mDescription.setText(mReflection.description);
        mRemark.setText(mReflection.remark);
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (mIsNew && mHasLocation) {
            LocationCore.startLocationUpdates();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if (mIsNew && mHasLocation) {
            LocationCore.stopLocationUpdates();
        }
    }

    private void applyStyle()
    {
        // An unknown style id leaves both editors styled as they were. The description gets only
        // the style's color, while the remark gets the full style.
        TextStyle style = TextStyleList.get(mReflection.style_id);
        if (style != null) {
            style.applyColor(mDescription);
            style.apply(mRemark);
        }
    }

    private void updateLocationButtonColor()
    {
        // style 0 is the default style
        mBtnLocation.setColorFilter(ContextCompat.getColor(App.getAppContext(),
                mHasLocation ? R.color.colorPrimary
                        : (mReflection.style_id == 0
                        ? R.color.image_button : android.R.color.white)));
    }

    private void invalidateOptionsMenu()
    {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }
    }

    public boolean canSubmit()
    {
        // Only the remark is required. An empty description still allows submitting.
        return mReflection != null && !TextUtils.isEmpty(mReflection.remark);
    }

    public Reflection getReflection()
    {
        // The description is read from the editor only here, unlike the remark, which is kept
        // current on each change.
        mReflection.description = mDescription.getFullText().toString();

        if (mIsNew) {
            // The coordinates default to 0, 0 when the toggle is off or no location is known yet.
            // For example, toggle on with UserState.getLocation returning null sends lat 0 and lng
            // 0. Existing reflections keep their stored coordinates.
            double lat = 0;
            double lng = 0;

            if (mHasLocation) {
                Location location = UserState.getLocation();
                if (location != null) {
                    lat = location.getLatitude();
                    lng = location.getLongitude();
                }
            }

            mReflection.lat = lat;
            mReflection.lng = lng;
        }
        return mReflection;
    }
}
