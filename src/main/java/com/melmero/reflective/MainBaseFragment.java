package com.melmero.reflective;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;

import androidx.annotation.CallSuper;
import androidx.fragment.app.Fragment;

public class MainBaseFragment extends Fragment {
    @CallSuper
    public boolean menuCreate(Menu menu, MenuInflater inflater) {
        return false;
    }

    @CallSuper
    public boolean menuAction(int itemId) {
        return false;
    }

    public void invalidateOptionsMenu() {
        Activity activity = getActivity();
        if (activity != null)
            activity.invalidateOptionsMenu();
    }

    @CallSuper
    public boolean onBackPressed() {
        return false;
    }

    public void setTitle(CharSequence title) {
        MainActivity activity = (MainActivity)getActivity();
        if (activity != null)
            activity.getToolbar().setTitle(title);
    }
}
