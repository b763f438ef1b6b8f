package com.solrebex.physicalaffection.back.locationcheck;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;

/**
 * Reads the phone's location and compares locations.
 */
public class LocationHandler {
    private static final long TWO_MINUTES = 2 * 60 * 1000;
    private static final float SIGNIFICANTLY_LESS_ACCURATE = 200;

    private LocationManager locationManager;

    public LocationHandler(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The best of the last known locations of the enabled providers, or null when none has one.
     * Callers ask for the location permission first.
     */
    @SuppressLint("MissingPermission")
    public Location getLastKnownLocation() {
        Location best = null;
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (isBetterLocation(location, best)) {
                best = location;
            }
        }
        return best;
    }

    /**
     * Whether location is better than currentBestLocation: any location beats none, a much newer
     * one beats an old one, otherwise accuracy decides, then recency and the provider.
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (location == null) {
            return false;
        }
        if (currentBestLocation == null) {
            return true;
        }

        long timeDelta = location.getTime() - currentBestLocation.getTime();
        if (timeDelta > TWO_MINUTES) {
            return true;
        } else if (timeDelta < -TWO_MINUTES) {
            return false;
        }
        boolean isNewer = timeDelta > 0;

        float accuracyDelta = location.getAccuracy() - currentBestLocation.getAccuracy();
        if (accuracyDelta < 0) {
            return true;
        } else if (isNewer && accuracyDelta == 0) {
            return true;
        }
        return isNewer && accuracyDelta <= SIGNIFICANTLY_LESS_ACCURATE
                && TextUtils.equals(location.getProvider(), currentBestLocation.getProvider());
    }
}
