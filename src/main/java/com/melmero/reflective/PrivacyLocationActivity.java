/*
 * Lets the user choose who may see their location and which friends belong to each location
 * privacy level. show loads the current settings into mSettingsUser, the same object the list
 * adapter reads, and every later change updates that object and then calls notifyDataSetChanged.
 * Tapping a row sends the new level to the server; tapping a row's add button opens
 * UserListActivity for multiple friend selection, and onActivityResult sends the chosen users for
 * that level. Local state changes only after the server reports SUCCESS, and errors are shown in a
 * snackbar.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class PrivacyLocationActivity extends AppCompatActivity {
    /**
     * Request code that matches the friend-picker result in onActivityResult.
     */
    private static final int REQ_ADD_PRIVACY = 9001;

    /**
     * Shared with mAdapter, so it must be updated in place rather than replaced for the list to
     * see changes.
     */
    private SettingsUser mSettingsUser = new SettingsUser();
    private ListView mListView;
    private View mProgress;
    private ArrayList<Integer> mList;
    private PrivacyLocationAdapter mAdapter;
    private int mAddPrivacy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_location);
        Utils.setupToolbar(this);

        mProgress = findViewById(R.id.progress);
        mListView = findViewById(R.id.list);

        // Display order of the rows; each value is a level that indexes the adapter's icon and
        // title arrays, so all must be 0..4.
        mList = new ArrayList<>();
        mList.add(0);
        mList.add(1);
        mList.add(4);
        mList.add(2);
        mList.add(3);

        mAdapter = new PrivacyLocationAdapter(this, R.layout.privacy_location_item, mList, mSettingsUser, new PrivacyLocationAdapter.OnItemClickListener() {
            @Override
            public void onAddClick(int itemPosition) {
                // Kept so onActivityResult knows which level the returned users belong to.
                mAddPrivacy = itemPosition;
                Intent i = new Intent(getBaseContext(), UserListActivity.class);
                i.putExtra("LIST_TYPE", "SELECT_FRIENDS_MULTIPLE");
                // The current members of the level are passed so the picker starts with them
                // selected; ALLOW_EMPTY lets the user clear the level.
                i.putExtra("ITEMS", mSettingsUser.getPrivacyUsers(itemPosition));
                i.putExtra("ALLOW_EMPTY", true);
                startActivityForResult(i, REQ_ADD_PRIVACY);
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The progress indicator is hidden again in onFinish whatever the result.
                Utils.showProgress(true, mProgress, null, mListView);

                final Integer itemValue = mList.get(position);
                final int privacy = itemValue.intValue();
                App.getREST().privacyLocationSet(PrivacyLocationActivity.this, privacy, new RESTClient.OnResultListener() {
                    @Override
                    public void onFinish(RESTObject restResponse) {
                        switch (restResponse.getResult()) {
                            case SUCCESS:
                                // The check mark moves only once the server has accepted the new
                                // level.
                                mSettingsUser.privacy_location = privacy;
                                mAdapter.notifyDataSetChanged();
                                break;
                            case ERROR:
                                Utils.showSnackbar(mProgress, restResponse.getError());
                                break;
                            default:
                                break;
                        }

                        Utils.showProgress(false, mProgress, null, mListView);
                    }
                });
            }
        });

        show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_ADD_PRIVACY && resultCode == RESULT_OK) {
            // The picker returns the full selected list, which replaces the level's members rather
            // than adding to them.
            final ArrayList<UserInfoLite> list = (ArrayList<UserInfoLite>) data.getSerializableExtra("ITEMS");
            final int privacy = mAddPrivacy;

            mProgress.setVisibility(View.VISIBLE);

            App.getREST().privacyLocationEdit(PrivacyLocationActivity.this, privacy, Utils.listToIds(list), new RESTClient.OnResultListener() {
                @Override
                public void onFinish(RESTObject restResponse) {
                    mProgress.setVisibility(View.GONE);

                    switch (restResponse.getResult()) {
                        case SUCCESS:
                            // The level captured when the request was sent is used, so a later
                            // picker opening cannot change which level is updated.
                            mSettingsUser.setPrivacyUsers(privacy, list);
                            mAdapter.notifyDataSetChanged();
                            break;
                        case ERROR:
                            Utils.showSnackbar(mProgress, restResponse.getError());
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // The toolbar's home button behaves like the back button.
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads the current location privacy settings and can be called again from the retry action
     * after an error.
     */
    private void show() {
        Utils.showProgress(true, mProgress, mListView, null);

        App.getREST().privacyLocationGet(this, new RESTClient.OnSettingsUserListener() {
            @Override
            public void onFinish(RESTObject restResponse, SettingsUser settingsUser) {
                switch (restResponse.getResult()) {
                    case SUCCESS:
                        // Fields are copied into the existing object because mAdapter holds a
                        // reference to it.
                        mSettingsUser.privacy_location = settingsUser.privacy_location;
                        mSettingsUser.privacy_list = settingsUser.privacy_list;
                        mAdapter.notifyDataSetChanged();

                        Utils.showProgress(false, null, mListView, null);
                        break;
                    case ERROR:
                        // Retry calls show again, which restarts the whole load.
                        Utils.showSnackbarRetry(mProgress, restResponse.getError(), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                show();
                            }
                        });
                        break;
                    default:
                        break;
                }

                // Runs for every result so the progress view never stays visible after the request
                // finishes.
                Utils.showProgress(false, mProgress, null, null);
            }
        });
    }
}
