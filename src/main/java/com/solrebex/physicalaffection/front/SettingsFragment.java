/*
 * A settings screen shown inside MainActivity with three buttons: two push further screens through
 * MainActivity.beginFragment, and the third logs the user out.
 */
package com.solrebex.physicalaffection.front;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.Storage;

/**
 * Leads to the profile and the couple's debug view, and logs out.
 */
public class SettingsFragment extends NamedFragment {
    /**
     * Public so it can be passed to NamedFragment.getName, which turns this screen's title into
     * its fragment tag.
     */
    public static final int TITLE = R.string.title_settings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_settings, container, false);

        v.findViewById(R.id.btnSettingsProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.beginFragment(getActivity(), new ProfileFragment());
            }
        });

        v.findViewById(R.id.btnSettingsCoupleDebug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.beginFragment(getActivity(), new CoupleFragment());
            }
        });

        v.findViewById(R.id.btnSettingsLogout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing storage comes first, so a cycle that starts while the rest of logout
                // runs already reads the cleared storage.
                new Storage(getContext()).clear();
                MainActivity.stopCouplingServices(getActivity());
                // Rebuilt after the clear so the menu is built from the logged-out storage.
                MainActivity.populateMenu(getActivity());
                // Screens still on the back stack are removed before the login screen is shown, so
                // none of them is left behind it.
                MainActivity.clearBackstack(getActivity());
                MainActivity.beginFragment(getActivity(), new LoginFragment(), false);
            }
        });

        return v;
    }

    @Override
    public int getTitleResource() {
        return TITLE;
    }
}
