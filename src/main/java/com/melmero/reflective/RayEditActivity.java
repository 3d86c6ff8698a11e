package com.melmero.reflective;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import java.util.ArrayList;

public class RayEditActivity extends AppCompatActivity {
    private static final int REQ_ADD_PRIVACY = 9001;

    private Ray mRay;
    private int mAddPrivacy;

    private View mProgress;
    private View mForm;
    private CustomEditText mEditDescription;
    private CustomEditText mEditRemark;
    private Spinner mLifespan;
    private Spinner mPrivacy;
    private Spinner mAscending;
    private SwitchCompat mRayChatEnabled;
    private CustomCheckBox mPlaceOnMap;

    private ArrayList<KeyValuePair> mLifespanList = new ArrayList<>();
    private ArrayList<KeyValuePair> mAscendingList = new ArrayList<>();
    private PrivacyAdapter mPrivacyAdapter;
    private ArrayList<Integer> mPrivacyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ray_edit);
        Utils.setupToolbar(this);

        mProgress = findViewById(R.id.progress);
        mForm = findViewById(R.id.form);
        mEditDescription = findViewById(R.id.edit_description);
        mEditRemark = findViewById(R.id.edit_remark);
        mLifespan = findViewById(R.id.lifespan);
        mPrivacy = findViewById(R.id.privacy);
        mAscending = findViewById(R.id.ascending);
        mRayChatEnabled = findViewById(R.id.ray_chat_enabled);
        mPlaceOnMap = findViewById(R.id.place_on_map);

        mRay = (Ray) getIntent().getSerializableExtra("RAY");
        setTitle(getString(R.string.title_activity_ray_edit, Utils.getRayType(mRay.type)));

        mRay.fillLifespanList(mLifespanList);
        mRay.fillPrivacyList(mPrivacyList);

        ArrayAdapter<KeyValuePair> lifespanAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mLifespanList);
        lifespanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLifespan.setAdapter(lifespanAdapter);
        Utils.setKeyValueSpinner(mLifespan, mRay.lifespan);

        int count = mRay.reflections_list.length;
        mAscendingList.add(new KeyValuePair<>(0, getString(R.string.text_ascending_value_0, count)));
        mAscendingList.add(new KeyValuePair<>(1, getString(R.string.text_ascending_value_1, count)));
        ArrayAdapter<KeyValuePair> ascendingAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, mAscendingList);
        ascendingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAscending.setAdapter(ascendingAdapter);
        Utils.setKeyValueSpinner(mAscending, mRay.ascending ? 1 : 0);

        mPrivacyAdapter = new PrivacyAdapter(this, PrivacyAdapter.ViewType.LONG, mPrivacyList, PrivacyAdapter.ListType.PRIVACY, mRay, new PrivacyAdapter.OnItemClickListener() {
            @Override
            public void OnAddClick(int privacy) {
                mAddPrivacy = privacy;
                Intent intent = new Intent(getBaseContext(), UserListActivity.class);
                intent.putExtra("LIST_TYPE", "SELECT_FRIENDS_MULTIPLE");
                intent.putExtra("ITEMS", mRay.getPrivacyUsers(privacy, 0));
                intent.putExtra("ALLOW_EMPTY", true);
                startActivityForResult(intent, REQ_ADD_PRIVACY);
            }
        });
        mPrivacy.setAdapter(mPrivacyAdapter);
        mPrivacy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mPrivacyAdapter.setSelectedPosition(i);
                mRayChatEnabled.setVisibility((int) adapterView.getSelectedItem() == Ray.PRIVACY_PUBLIC ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        Utils.setIntegerSpinner(mPrivacy, mRay.privacy);

        setupEdit(mEditDescription, (ImageButton) findViewById(R.id.clear_description_button));
        setupEdit(mEditRemark, (ImageButton) findViewById(R.id.clear_remark_button));
        mEditDescription.setText(mRay.description);
        mEditRemark.setText(mRay.remark);
        mRayChatEnabled.setChecked(mRay.chat_enabled);
        mPlaceOnMap.setChecked(mRay.place_on_map);

        findViewById(R.id.ray_options).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new RayOptionsDialog(RayEditActivity.this, mRay, (Integer) mPrivacy.getSelectedItem()).show();
            }
        });
    }

    private void setupEdit(final CustomEditText edit, final ImageButton btnClear) {
        edit.setTypes(0);
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                btnClear.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                edit.setText("");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.submit, menu);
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
            if (mProgress.getVisibility() == View.VISIBLE) {
                return true;
            }

            mRay.description = mEditDescription.getFullText().toString().trim();
            mRay.remark = mEditRemark.getFullText().toString().trim();
            mRay.lifespan = (Integer) ((KeyValuePair) mLifespan.getSelectedItem()).getKey();
            mRay.privacy = (int) mPrivacy.getSelectedItem();
            mRay.ascending = (Integer) ((KeyValuePair) mAscending.getSelectedItem()).getKey() == 1;
            mRay.chat_enabled = mRayChatEnabled.isChecked();
            mRay.place_on_map = mPlaceOnMap.isChecked();

            Utils.showProgress(true, mProgress, mForm, null);
            App.getREST().rayEdit(this, mRay, new RESTClient.OnResultListener() {
                @Override
                public void onFinish(RESTObject result) {
                    Utils.showProgress(false, mProgress, mForm, null);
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
            });
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQ_ADD_PRIVACY && resultCode == RESULT_OK) {
            mRay.setPrivacyUsers(mAddPrivacy, 0, (ArrayList) data.getSerializableExtra("ITEMS"));
            mPrivacyAdapter.notifyDataSetChanged();
        }
    }
}
