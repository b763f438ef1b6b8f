/*
 * Shows the signed-in user's and the partner's stored locations, their distance, the user's past
 * locations and the last check and update times, all read from Storage by resetData. resetData
 * runs when the view is built, on each resume, after a pull-to-refresh finds a better fix, and
 * when a local broadcast announces a new own or partner location. The receiver is registered only
 * between onResume and onPause. Tapping a known location opens it as a map place URL, and the
 * button turns the background coupling services on or off through MainActivity's static helpers.
 */
package com.solrebex.physicalaffection.front;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.Storage;
import com.solrebex.physicalaffection.back.locationcheck.LocationCheckSchedulerService;
import com.solrebex.physicalaffection.back.locationcheck.LocationHandler;

public class CoupleFragment extends NamedFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Returned by getTitleResource; MainActivity.beginFragment builds this fragment's transaction
     * tag and back stack name from it.
     */
    public static final int TITLE = R.string.title_couple_debug;

    private Storage storage;

    /**
     * Copies of the last values resetData read from Storage, used by the tap handlers; null means
     * the location is unknown, so a tap does nothing.
     */
    private Location ownLocation;
    private Location partnerLocation;

    private TextView tvOwnLocation;
    private TextView tvPartnerLocation;
    private TextView tvPartnerDistance;

    private ListView lvCouplePastLocations;

    private TextView tvCoupleLastStatusCheck;
    private TextView tvCoupleLastLocationUpdate;

    private Button btnStartServices;

    protected SwipeRefreshLayout swipeRefreshLayout;

    private BroadcastReceiver broadcastReceiver;

    public CoupleFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View v = inflater.inflate(R.layout.fragment_couple, container, false);

        storage = new Storage(getContext());

        swipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.srlCouple);
        swipeRefreshLayout.setOnRefreshListener(this);

        TextView tvPartnerName = (TextView) v.findViewById(R.id.tvPartnerName);
        tvPartnerName.setText(storage.getPartnerUsername());

        tvOwnLocation = (TextView) v.findViewById(R.id.tvOwnLocation);
        tvOwnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: latitude 52.1 and longitude 4.3 give a place path ending in "52.1,4.3",
                // which ACTION_VIEW hands to whatever app can open it.
                if (ownLocation != null) {
                    String url = "http://www.google.com/maps/place/" + ownLocation.getLatitude() + "," + ownLocation.getLongitude();
                    Intent startMaps = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
                    startActivity(startMaps);
                }
            }
        });
        tvPartnerLocation = (TextView) v.findViewById(R.id.tvPartnerLocation);
        tvPartnerLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (partnerLocation != null) {
                    String url = "http://www.google.com/maps/place/" + partnerLocation.getLatitude() + "," + partnerLocation.getLongitude();
                    Intent startMaps = new Intent(Intent.ACTION_VIEW,  Uri.parse(url));
                    startActivity(startMaps);
                }
            }
        });

        tvPartnerDistance = (TextView) v.findViewById(R.id.tvPartnerDistance);
        btnStartServices = (Button) v.findViewById(R.id.btnStartServices);

        tvCoupleLastStatusCheck = (TextView) v.findViewById(R.id.tvCoupleLastStatusCheck);
        tvCoupleLastLocationUpdate = (TextView) v.findViewById(R.id.tvCoupleLastLocationUpdate);

        lvCouplePastLocations = (ListView) v.findViewById(R.id.lvCouplePastLocations);

        // The label follows the persisted flag rather than any running job, so it shows the right
        // state whenever the view is rebuilt.
        if (storage.areServicesEnabled()) {
            btnStartServices.setText(R.string.stop_services);
        } else {
            btnStartServices.setText(R.string.start_services);
        }
        btnStartServices.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permission is missing, needsPermissions has already shown the prompt and
                // the label stays as it is. If the user grants it,
                // MainActivity.onRequestPermissionsResult starts the services and replaces this
                // screen with RealCoupleFragment.
                if (!storage.areServicesEnabled()) {
                    if (!MainActivity.needsPermissions(getActivity())) {
                        MainActivity.startCouplingServices(getActivity());
                        btnStartServices.setText(R.string.stop_services);
                    }
                } else {
                    MainActivity.stopCouplingServices(getActivity());
                    btnStartServices.setText(R.string.start_services);
                }
            }
        });

        resetData();


        // Both actions refresh the screen the same way and stop the refresh spinner, which is how
        // a pull-to-refresh started in onRefresh is dismissed once new data lands.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction().equals("PARTNER_LOCATION_UPDATED")) {
                    resetData();
                    swipeRefreshLayout.setRefreshing(false);
                } else if (intent.getAction().equals("LOCATION_UPDATED")) {
                    resetData();
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        };

        return v;
    }

    /**
     * Rereads every shown value from Storage and rebinds all views, so it can run any number of
     * times. A null own or partner location shows the "unknown" text instead of coordinates.
     */
    private void resetData() {
        ownLocation = storage.getOwnLocation();
        tvOwnLocation.setText(ownLocation == null ? "Your location is unknown" : "Your location: " + ownLocation.toString());

        partnerLocation = storage.getPartnerLocation();
        tvPartnerLocation.setText(partnerLocation == null ? "Your partner's location is unknown" : "Partner's location: " + partnerLocation.toString());

        float distance = storage.getPartnerDistance();
        // Float.toString gives, for example, "Distance: 12.5" for 12.5f.
        tvPartnerDistance.setText("Distance: " + Float.toString(distance));

        // A new adapter is built on every call so the list mirrors the current stored history;
        // each entry is shown by its toString.
        lvCouplePastLocations.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, storage.getOwnLocations()));
        tvCoupleLastStatusCheck.setText(getString(R.string.status_last_checked, storage.getStatusLastChecked()));
        tvCoupleLastLocationUpdate.setText(getString(R.string.location_last_updated, storage.getLocationLastUpdated()));
    }

    @Override
    public void onResume() {
        super.onResume();

        // Picks up any changes whose broadcasts arrived while the receiver was unregistered during
        // pause.
        resetData();

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getActivity());
        broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("PARTNER_LOCATION_UPDATED"));
        broadcastManager.registerReceiver(broadcastReceiver, new IntentFilter("LOCATION_UPDATED"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(broadcastReceiver);
    }

    @Override
    public void onRefresh() {
        // When this returns true, needsPermissions has shown the prompt and no location work
        // follows, so the spinner is stopped here.
        if (!MainActivity.needsPermissions(getActivity())) {
            LocationHandler handler = new LocationHandler(getContext());
            Location location = handler.getLastKnownLocation();
            // The last known fix replaces the stored one only when LocationHandler judges it
            // better, so a worse reading does not overwrite the saved location.
            if (LocationHandler.isBetterLocation(location, storage.getOwnLocation())) {
                storage.setOwnLocation(location);
                resetData();
            }

            // The spinner stays on until a LOCATION_UPDATED or PARTNER_LOCATION_UPDATED broadcast
            // reaches the receiver.
            LocationCheckSchedulerService.startService(getContext().getApplicationContext());
        } else {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public int getTitleResource() {
        return TITLE;
    }
}
