package com.solrebex.physicalaffection.front;

import android.support.v4.app.Fragment;

/**
 * A screen of MainActivity, known by its title: the title is its tag and is shown while it is.
 */
public abstract class NamedFragment extends Fragment {

    public abstract int getTitleResource();

    public static String getName(int titleResource) {
        return "NamedFragment" + titleResource;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(getTitleResource());
    }
}
