/*
 * Shows the user's history by placing a RayListFragment for "MY_HISTORY" in a child container. It
 * reloads that list each time this fragment becomes visible again.
 */
package com.melmero.reflective;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

public class HistoryFragment extends MainBaseFragment {
    static HistoryFragment newInstance() {
        return new HistoryFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_history, container, false);
        // Adds the child only on first creation. After a recreation the child manager restores the
        // existing list, and adding again would stack a second one in the container.
        if (savedInstanceState == null) {
            FragmentManager childFragManager = getChildFragmentManager();
            Fragment fragment;
            FragmentTransaction transaction = childFragManager.beginTransaction();
            fragment = RayListFragment.newInstance("MY_HISTORY", false, null, 0, null);
            transaction.add(R.id.ray_list_fragment_container, fragment).commit();
        }
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // Looks the list up by its container id; the lookup returns null if the child has not
            // been added yet, which is why it is checked before refresh.
            RayListFragment rayListFragment = (RayListFragment) getChildFragmentManager().findFragmentById(R.id.ray_list_fragment_container);
            if (rayListFragment != null) {
                rayListFragment.refresh();
            }
        }
    }
}
