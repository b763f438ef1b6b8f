package com.solrebex.physicalaffection.front;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.Storage;

public class RealCoupleFragment extends NamedFragment {

    public static final int TITLE = R.string.title_couple;

    private Storage storage;
    private TextView tvCoupleIsNear;
    private BroadcastReceiver broadcastReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_couple_real, container, false);

        storage = new Storage(getContext());
        tvCoupleIsNear = (TextView) v.findViewById(R.id.tvCoupleIsNear);

        resetData();

        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("PARTNER_LOCATION_UPDATED")) {
                    resetData();
                }
            }
        };

        return v;
    }

    /**
     * Sets data from storage giving activity information to the user, determining if the partner is nearby
     */
    private void resetData() {
        if (storage.isDistanceRecent()) {
            if (storage.isPartnerNear())
                tvCoupleIsNear.setText(R.string.couple_partner_is_near);
            else
                tvCoupleIsNear.setText(R.string.couple_partner_is_not_near);
        } else {
            tvCoupleIsNear.setText(R.string.couple_partner_unknown);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resetData();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(
                getActivity());
        broadcastManager.registerReceiver(broadcastReceiver,
                new IntentFilter("PARTNER_LOCATION_UPDATED"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public int getTitleResource() {
        return R.string.title_couple;
    }
}
