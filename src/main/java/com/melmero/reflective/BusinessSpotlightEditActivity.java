package com.melmero.reflective;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.net.PlacesClient;

import java.util.ArrayList;
import java.util.Collections;

public class BusinessSpotlightEditActivity extends AppCompatActivity
        implements TimePickerFragment.OnTimeSetListener, RayAttributeEditAdapter.OnItemClickListener {

    private Ray mRay;
    private PlacesClient mPlacesClient;

    private View mProgress;
    private RecyclerView mRecyclerView;
    private RayAttributeEditAdapter mAdapter;
    private ArrayList<RayAttribute> mList = new ArrayList<>();

    // the hours being picked in TimePickerFragment
    private RayAttribute mTimeItem;
    private int mTimeDay;
    private TimeInterval mTimeInterval;
    private boolean mTimeIsBreak;
    private boolean mTimeIsBegin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_business_spotlight_edit);
        Utils.setupToolbar(this);

        mProgress = findViewById(R.id.progress);
        mRecyclerView = findViewById(R.id.list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        mRay = (Ray) getIntent().getSerializableExtra("RAY");
        setTitle(TextUtils.isEmpty(mRay.id) ? getString(R.string.title_activity_business_spotlight_new)
                : getString(R.string.title_activity_ray_edit, Utils.getRayType(mRay.type)));

        Places.initialize(App.getAppContext(), Utils.getApiKey());
        mPlacesClient = Places.createClient(this);

        mList.add(new RayAttribute(RayAttribute.TYPE_HEADER, 0));
        Collections.addAll(mList, mRay.attribute_list);
        mList.add(new RayAttribute(RayAttribute.TYPE_FOOTER, 0));
        RayAttribute.sort(mList);

        load();
    }

    private void load() {
        Utils.showProgress(true, mProgress, mRecyclerView, null);
        App.getREST().businessTypeList(this, new RESTClient.OnBusinessTypeListListener() {
            @Override
            public void onFinish(RESTObject result, BusinessCategory[] categoryList, BusinessType[] list) {
                switch (result.getResult()) {
                    case SUCCESS:
                        Utils.showProgress(false, mProgress, mRecyclerView, null);
                        mAdapter = new RayAttributeEditAdapter(BusinessSpotlightEditActivity.this, mPlacesClient, mRay,
                                categoryList, list, mList, BusinessSpotlightEditActivity.this);
                        mAdapter.setHasStableIds(true);
                        mRecyclerView.setAdapter(mAdapter);
                        invalidateOptionsMenu();
                        break;

                    case ERROR:
                        mProgress.setVisibility(View.GONE);
                        Utils.showSnackbarRetry(mProgress, result.getError(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                load();
                            }
                        });
                        break;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mAdapter != null) {
            getMenuInflater().inflate(R.menu.submit, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        if (id == R.id.action_submit) {
            if (mProgress.getVisibility() != View.VISIBLE && mAdapter.validate(mRecyclerView)) {
                save();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void save() {
        ArrayList<RayAttribute> attributes = new ArrayList<>();
        for (RayAttribute attribute : mList) {
            if (attribute.type != RayAttribute.TYPE_HEADER && attribute.type != RayAttribute.TYPE_FOOTER
                    && !TextUtils.isEmpty(attribute.value)) {
                attributes.add(attribute);
            }
        }
        mRay.attribute_list = attributes.toArray(new RayAttribute[0]);

        RESTClient.OnResultListener listener = new RESTClient.OnResultListener() {
            @Override
            public void onFinish(RESTObject result) {
                Utils.showProgress(false, mProgress, mRecyclerView, null);
                switch (result.getResult()) {
                    case SUCCESS:
                        Intent output = new Intent();
                        output.putExtra("RAY", mRay);
                        setResult(RESULT_OK, output);
                        finish();
                        break;

                    case ERROR:
                        Utils.showSnackbar(mProgress, result.getError());
                        break;
                }
            }
        };

        Utils.showProgress(true, mProgress, mRecyclerView, null);
        if (TextUtils.isEmpty(mRay.id)) {
            LatLng location = UserState.getLastLocation();
            if (location != null) {
                mRay.from_lat = location.latitude;
                mRay.from_lng = location.longitude;
            }
            mRay.create(this, listener);
        } else {
            App.getREST().rayEdit(this, mRay, listener);
        }
    }

    @Override
    public void onClearClick(RayAttribute item) {
        int position = mList.indexOf(item);
        if (position != -1) {
            mList.remove(position);
            mAdapter.notifyItemRemoved(position);
        }
    }

    @Override
    public void onAddMoreClick(View view) {
        PopupMenu popup = new PopupMenu(this, view);
        String[] types = getResources().getStringArray(R.array.ray_attribute_types);
        for (int type = 0; type < types.length; type++) {
            popup.getMenu().add(Menu.NONE, type, type, types[type]);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                RayAttribute attribute = new RayAttribute(menuItem.getItemId(), mList.size());
                attribute.value = "";
                mList.add(attribute);
                RayAttribute.sort(mList);
                mAdapter.notifyDataSetChanged();
                mRecyclerView.scrollToPosition(mList.indexOf(attribute));
                return true;
            }
        });
        popup.show();
    }

    @Override
    public void onTimeClick(RayAttribute item, int day, TimeInterval interval, boolean isBreak, boolean isBegin) {
        mTimeItem = item;
        mTimeDay = day;
        mTimeInterval = interval;
        mTimeIsBreak = isBreak;
        mTimeIsBegin = isBegin;
        TimePickerFragment.newInstance(isBegin ? interval.hourBegin : interval.hourEnd,
                isBegin ? interval.minuteBegin : interval.minuteEnd).show(getSupportFragmentManager(), "timePicker");
    }

    @Override
    public void onSet(int hour, int minute) {
        if (mTimeItem == null) {
            return;
        }
        RecyclerView.ViewHolder holder = mRecyclerView.findViewHolderForItemId(mTimeItem.getItemId());
        if (holder instanceof RayAttributeEditAdapter.HoursViewHolder) {
            ((RayAttributeEditAdapter.HoursViewHolder) holder).update(mTimeDay, mTimeInterval, mTimeIsBreak, mTimeIsBegin, hour, minute);
        }
    }
}
