/*
 * Dialog-sized screen that sets up a Ray, passed in under the "RAY" extra, and sends it to be
 * created. The ray fills the lifespan and privacy choice lists and supplies their starting
 * selections. The privacy spinner's add action opens a friend picker, and the picker's result is
 * written back into the ray for the privacy level that was clicked. Pressing create copies the
 * description, lifespan, privacy, chat flag and, when known, the last location into the ray, then
 * calls create. On success it returns the updated ray to the caller under "RAY" and closes.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class RayCreateActivity extends AppCompatActivity {
    /**
     * Request code that matches the friend picker's result in onActivityResult.
     */
    private static final int REQ_ADD_PRIVACY = 9001;

    private Ray mRay;
    /**
     * Privacy level whose add action was clicked last. It is kept because the picker's result does
     * not say which level it was for.
     */
    private int mAddPrivacy;

    private View mProgress;
    private CustomEditText mEditDescription;
    private Spinner mLifespan;
    private Spinner mPrivacy;
    private SwitchCompat mRayChatEnabled;
    private ImageButton mBtnRayOptions;
    private Button mBtnCreate;

    private ArrayAdapter<KeyValuePair> mLifespanAdapter;
    private ArrayList<KeyValuePair> mLifespanList = new ArrayList<>();
    private PrivacyAdapter mPrivacyAdapter;
    private ArrayList<Integer> mPrivacyList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.activity_ray_create);

        mProgress = findViewById(R.id.progress);
        mEditDescription = findViewById(R.id.edit_description);
        final ImageButton btnClear = findViewById(R.id.clear_button);
        mLifespan = findViewById(R.id.lifespan);
        mPrivacy = findViewById(R.id.privacy);
        mRayChatEnabled = findViewById(R.id.ray_chat_enabled);
        mBtnRayOptions = findViewById(R.id.ray_options);
        mBtnCreate = findViewById(R.id.create);

        Intent intent = getIntent();
        // The caller must supply a Ray under "RAY", and it is read before any list is filled from
        // it.
        mRay = (Ray) intent.getSerializableExtra("RAY");

        mRay.fillLifespanList(mLifespanList);
        mRay.fillPrivacyList(mPrivacyList);

        mLifespanAdapter = new ArrayAdapter<KeyValuePair>(this, android.R.layout.simple_spinner_item, mLifespanList);
        mLifespanAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mLifespan.setAdapter(mLifespanAdapter);
        Utils.setKeyValueSpinner(mLifespan, mRay.lifespan);

        mPrivacyAdapter = new PrivacyAdapter(this, PrivacyAdapter.ViewType.LONG, mPrivacyList, PrivacyAdapter.ListType.PRIVACY, mRay, new PrivacyAdapter.OnItemClickListener() {
            @Override
            public void OnAddClick(int privacy) {
                mAddPrivacy = privacy;
                Intent intent = new Intent(getBaseContext(), UserListActivity.class);
                intent.putExtra("LIST_TYPE", "SELECT_FRIENDS_MULTIPLE");
                // The level's current users go out under "ITEMS", the same key the result is read
                // back from.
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
                // Privacy spinner items are Integers. The chat switch is offered only when the
                // chosen value is 3, and INVISIBLE keeps its space in the layout so the dialog
                // does not shift.
                mRayChatEnabled.setVisibility((int) adapterView.getSelectedItem() == 3 ? View.VISIBLE : View.INVISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        Utils.setIntegerSpinner(mPrivacy, mRay.privacy);

        mEditDescription.setTypes(0);
        mEditDescription.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                // The clear button is shown only while there is text. Clearing the text fires this
                // watcher again and hides the button.
                btnClear.setVisibility(s.toString().isEmpty() ? View.GONE : View.VISIBLE);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditDescription.setText("");
            }
        });

        mBtnRayOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The options dialog gets the currently selected privacy value, since mRay.privacy
                // is only updated when create is pressed.
                final RayOptionsDialog dialog = new RayOptionsDialog(RayCreateActivity.this, mRay, (Integer) mPrivacy.getSelectedItem());
                dialog.show();
            }
        });

        mBtnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                mRay.description = mEditDescription.getFullText().toString().trim();
                // Lifespan items are KeyValuePair objects whose key holds the lifespan value as an
                // Integer.
                mRay.lifespan = (Integer) ((KeyValuePair) mLifespan.getSelectedItem()).getKey();
                mRay.privacy = (int) mPrivacy.getSelectedItem();
                mRay.chat_enabled = mRayChatEnabled.isChecked();

                // Progress is shown before the request and is hidden in the result callback,
                // whatever the outcome.
                Utils.showProgress(true, mProgress, null, view);

                // The origin is set only when a last location exists; otherwise the ray keeps the
                // coordinates it arrived with.
                final LatLng location = UserState.getLastLocation();
                if (location != null) {
                    mRay.from_lat = location.latitude;
                    mRay.from_lng = location.longitude;
                }
                mRay.create(RayCreateActivity.this, new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject result) {
                        switch (result.getResult()) {
                            case SUCCESS:
                                Intent intent = new Intent();
                                // The ray, now holding the entered values, goes back to the caller
                                // under the same "RAY" key.
                                intent.putExtra("RAY", mRay);
                                setResult(RESULT_OK,intent);
                                finish();
                                break;

                            case ERROR:
                                Utils.showSnackbar(mProgress, result.getError());
                                break;
                        }
                        Utils.showProgress(false, mProgress, null, view);
                    }
                });
            }
        });

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Sizes the window from the shorter screen side, so it fits in either orientation. On a
        // 1080x2340 screen, w is 1080, width is (int)(1080*0.95) = 1026 and height is
        // (int)(1026*0.7) = 718.
        int w = dm.widthPixels > dm.heightPixels ? dm.heightPixels : dm.widthPixels;

        int width = (int)(w * 0.95);
        int height = (int)(width * 0.7);
        getWindow().setLayout(width, height);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed picker result is applied; a cancelled one leaves the ray's privacy
        // users unchanged.
        if (requestCode == REQ_ADD_PRIVACY && resultCode == RESULT_OK) {
            mRay.setPrivacyUsers(mAddPrivacy, 0, (ArrayList) data.getSerializableExtra("ITEMS"));
            // Refreshes the privacy rows so they show the changed users.
            mPrivacyAdapter.notifyDataSetChanged();
        }
    }
}
