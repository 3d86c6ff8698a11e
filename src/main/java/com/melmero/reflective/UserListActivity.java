/*
 * Hosts a UserListFragment built from intent extras: a list-type string, search text, a serialized
 * ITEMS list, and the allow-empty and add-current flags. The type also picks the title, and for
 * the contacts type it shows a header. Menu creation and item clicks go to the fragment first. The
 * activity itself handles done, submit, which returns the fragment's selection under ITEMS, and
 * the home arrow.
 */
package com.melmero.reflective;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class UserListActivity extends AppCompatActivity {

    public static final String ARG_LIST_TYPE = "LIST_TYPE";
    public static final String ARG_SEARCH = "SEARCH";
    public static final String ARG_ALLOW_EMPTY = "ALLOW_EMPTY";
    public static final String ARG_ADD_CURRENT = "ADD_CURRENT";

    private String mType;
    private TextView mMainHeader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_list);

        Utils.setupToolbar(this);

        mMainHeader = findViewById(R.id.main_header);

        // A switch on a null String throws NullPointerException, so every caller must supply
        // ARG_LIST_TYPE.
        mType = getIntent().getStringExtra(ARG_LIST_TYPE);

        // Added only on first creation, because after recreation the fragment manager restores the
        // existing fragment and a second add would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.fragment_container, UserListFragment.newInstance(mType, getIntent().getStringExtra(ARG_SEARCH), (ArrayList) getIntent().getSerializableExtra("ITEMS"), getIntent().getBooleanExtra(ARG_ALLOW_EMPTY, false), getIntent().getBooleanExtra(ARG_ADD_CURRENT, false)))
                .commit();
        }

        // Types not listed here keep the activity's default title.
        switch (mType) {
            case "FRIENDS":
                setTitle(getString(R.string.title_activity_friends));
                break;

            case "CLOSE_FRIENDS":
                setTitle(getString(R.string.title_activity_close_friends));
                break;

            case "FOLLOWERS":
                setTitle(getString(R.string.title_activity_followers));
                break;

            case "FAMILY":
                setTitle(getString(R.string.title_activity_family));
                break;

            case "SENT_REQUESTS":
                setTitle(getString(R.string.title_activity_sent_requests));
                break;

            case "RECEIVED_REQUESTS":
                setTitle(getString(R.string.title_activity_received_requests));
                break;

            case "ADD_FRIENDS":
                setTitle(getString(R.string.title_activity_add_friends));
                break;

            // The only type that shows the header, with its text formatted using the app name.
            case "ADD_FRIENDS_CONTACTS":
                setTitle(getString(R.string.title_activity_add_friends));
                mMainHeader.setText(getString(R.string.text_invite_add_friends, getString(R.string.app_name)));
                mMainHeader.setVisibility(View.VISIBLE);
                break;

            case "FLASHES":
                setTitle(getString(R.string.title_activity_flashes));
                break;

            case "SHARES":
                setTitle(getString(R.string.title_activity_shared_by));
                break;

            case "SELECT_FRIENDS_MULTIPLE":
                setTitle(getString(R.string.title_activity_select_friends_multiple));
                break;

            case "SELECT_FRIEND":
                setTitle(getString(R.string.title_activity_select_friend));
                break;

            case "SELECT_CLOSE_FRIENDS":
                setTitle(getString(R.string.title_activity_select_close_friends));
                break;

            case "SELECT_FAMILY":
                setTitle(getString(R.string.title_activity_select_family));
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        UserListFragment fragment = (UserListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        // With no fragment the menu is still shown; otherwise the fragment's menuCreate decides.
        return fragment == null || fragment.menuCreate(menu, getMenuInflater());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        UserListFragment fragment = (UserListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        // The fragment gets first chance at every item; the cases below run only when menuAction
        // returns false.
        if (fragment != null && fragment.menuAction(id)) {
            return true;
        }

        switch (id) {
            case R.id.action_done: {
                setResult(RESULT_OK);
                finish();
                return true;
            }
            case R.id.action_submit: {
                Intent i = new Intent();
                // The selection goes back under the same ITEMS key that onCreate reads the
                // starting items from.
                i.putExtra("ITEMS", fragment.getSelected());
                setResult(RESULT_OK, i);
                finish();
                return true;
            }
            case android.R.id.home: {
                // The toolbar home arrow behaves like the back button.
                onBackPressed();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

}
