/*
 * A screen for editing the three block flags for one user, named by the USER_ID and USERNAME
 * intent extras. It fetches the current UserBlock, shows it as checkboxes and keeps a copy of the
 * loaded values. On back, changed flags are sent to the server, and the screen closes only after
 * the update succeeds; unchanged flags just leave.
 */
package com.melmero.reflective;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

public class BlockUserActivity extends AppCompatActivity {

    /**
     * Falls back to 0 when the USER_ID extra is missing.
     */
    private int mId;
    private String mUsername;
    /**
     * Stays null until the fetch succeeds; onBackPressed relies on this to skip saving when
     * nothing was loaded.
     */
    private UserBlock mUserBlock = null;
    /**
     * Snapshot of the loaded flags, compared against the checkboxes on back.
     */
    private UserBlock mOldUserBlock = null;

    private CheckBox mBlockFollower;
    private CheckBox mBlockMyRays;
    private CheckBox mBlockUserRays;
    private View mProgress;
    private View mForm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_user);
        Utils.setupToolbar(this);
        mProgress = findViewById(R.id.progress);
        mForm = findViewById(R.id.form);
        mBlockFollower = findViewById(R.id.block_follower);
        mBlockMyRays = findViewById(R.id.block_my_rays);
        mBlockUserRays = findViewById(R.id.block_user_rays);
        mId = getIntent().getIntExtra("USER_ID", 0);
        mUsername = getIntent().getStringExtra("USERNAME");
        setTitle(getString(R.string.title_activity_block_user, mUsername));
        show();
    }

    private void show() {
        // The form is hidden while the fetch runs; the callback shows it again for both outcomes.
        Utils.showProgress(true, mProgress, mForm, null);
        App.getREST().userBlockGet(this, mId, new RESTClient.OnUserBlockListener() {
            @Override
            public void onFinish(RESTObject restObject, UserBlock userBlock) {
                switch (restObject.getResult()) {
                case SUCCESS:
                    mUserBlock = userBlock;
                    mBlockFollower.setChecked(mUserBlock.block_follower);
                    mBlockMyRays.setChecked(mUserBlock.block_my_rays);
                    mBlockUserRays.setChecked(mUserBlock.block_user_rays);
                    // The flags are copied into a new object, not shared, so writing the checkbox
                    // states into mUserBlock later does not change the snapshot.
                    mOldUserBlock = new UserBlock();
                    mOldUserBlock.block_follower = mUserBlock.block_follower;
                    mOldUserBlock.block_my_rays = mUserBlock.block_my_rays;
                    mOldUserBlock.block_user_rays = mUserBlock.block_user_rays;
                    break;
                case ERROR:
                    Utils.showSnackbarRetry(mProgress, restObject.getError(), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Retry repeats the whole fetch, including the progress display.
                            show();
                        }
                    });
                    break;

                }
                Utils.showProgress(false, mProgress, mForm, null);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            // Up in the toolbar takes the same path as back, so it also saves changes.
            onBackPressed();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // If the fetch never succeeded there is nothing to compare, so the screen closes without a
        // request.
        if (mUserBlock == null || mOldUserBlock == null) {
            super.onBackPressed();
            return;
        }

        // The checkbox states are written into mUserBlock before the comparison, so the update
        // sends what is on screen.
        mUserBlock.block_follower = mBlockFollower.isChecked();
        mUserBlock.block_my_rays = mBlockMyRays.isChecked();
        mUserBlock.block_user_rays = mBlockUserRays.isChecked();

        // For example, block_follower loaded as false and now checked differs, so the update is
        // sent; if every flag matches, the screen just closes.
        if (mUserBlock.block_follower != mOldUserBlock.block_follower ||
            mUserBlock.block_my_rays != mOldUserBlock.block_my_rays ||
            mUserBlock.block_user_rays != mOldUserBlock.block_user_rays)
        {
            Utils.showProgress(true, mProgress, mForm, null);
            App.getREST().userBlockSet(this, mUserBlock, new RESTClient.OnResultListener() {
                @Override
                public void onFinish(RESTObject restObject) {
                    switch (restObject.getResult()) {
                    case SUCCESS:
                        // The screen closes only on success. On error it stays with a snackbar,
                        // and because the snapshot is unchanged, pressing back again retries the
                        // update.
                        finish();
                        break;
                    case ERROR:
                        Utils.showSnackbar(mBlockUserRays, restObject.getError());
                        break;
                    }
                    Utils.showProgress(false, mProgress, mForm, null);
                }
            });
        } else {
            super.onBackPressed();
        }
    }
}
