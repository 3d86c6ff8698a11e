package com.melmero.reflective;

import android.content.ContextWrapper;

/**
 * Context wrapper built on the application context at construction time.
 */
public class FragmentContext extends ContextWrapper {
    public FragmentContext() {
        super(App.getAppContext());
    }
}
