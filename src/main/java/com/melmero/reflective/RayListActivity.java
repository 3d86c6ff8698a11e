package com.melmero.reflective;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLngBounds;

// Hosts a RayListFragment for one list type (LIST_TYPE), with SEARCH, LATLNG_BOUNDS or USER_ID and USERNAME
public class RayListActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ray_list);
        Utils.setupToolbar(this);

        Intent intent = getIntent();
        String type = intent.getStringExtra(RayListFragment.ARG_LIST_TYPE);

        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, RayListFragment.newInstance(type, false,
                            intent.getStringExtra(RayListFragment.ARG_SEARCH),
                            intent.getIntExtra("USER_ID", 0),
                            (LatLngBounds) intent.getParcelableExtra("LATLNG_BOUNDS")))
                    .commit();
        }

        switch (type) {
            case RayListFragment.RECENT_POSTS:
                setTitle(getString(R.string.ray_list_title_recent_posts,
                        Utils.getUsername(intent.getIntExtra("USER_ID", 0), intent.getStringExtra("USERNAME"))));
                break;
            case RayListFragment.SEARCH:
                setTitle(getString(R.string.ray_list_title_search));
                break;
            case RayListFragment.RAYS_TO_REFLECT:
                setTitle(getString(R.string.ray_list_title_rays_to_reflect));
                break;
            case RayListFragment.RECEIVED_RAYS:
                setTitle(getString(R.string.ray_list_title_received_rays));
                break;
            case RayListFragment.FAVORITES:
                setTitle(getString(R.string.ray_list_title_favorites));
                break;
            case RayListFragment.SHARES:
                setTitle(getString(R.string.ray_list_title_shares));
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
