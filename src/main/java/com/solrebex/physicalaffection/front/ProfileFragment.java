package com.solrebex.physicalaffection.front;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.Storage;

/**
 * Fragment corresponding to the user's profile
 */
public class ProfileFragment extends NamedFragment {

    public static int TITLE = R.string.title_profile;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_profile, container, false);

        Storage storage = new Storage(getContext());
        // Get and display the username data in the fragment view.
        String username = storage.getUsername();
        if (username != null) {
            TextView tvProfileName = (TextView) v.findViewById(R.id.tvProfileName);
            tvProfileName.setText(username);
        }

        return v;
    }

    @Override
    public int getTitleResource() {
        return TITLE;
    }

}
