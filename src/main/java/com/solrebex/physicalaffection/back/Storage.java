/*
 * Keeps the app's local state in one private SharedPreferences file and answers simple questions
 * about it. Credentials, token, partner details and service settings are single keys. A location
 * is split over several keys that share a prefix. The own-location history is a numbered run of
 * such groups plus a length key. Setters commit synchronously and return whether the write
 * succeeded. Timestamps are strings in the UTC format of API.JsonConstants, and isDistanceRecent
 * reads them back with the same parser.
 */
package com.solrebex.physicalaffection.back;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Base64;

import com.solrebex.physicalaffection.back.locationcheck.LocationHandler;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Storage {

    // Credentials
    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";
    public static final String TOKEN = "TOKEN";

    // Partner
    public static final String PARTNER_USERNAME = "PARTNER_USERNAME";
    public static final String IS_MANIPULATION = "IS_MANIPULATION";
    public static final String COUPLE_ACTIVE = "COUPLE_ACTIVE";

    // Services
    public static final String SERVICES_ENABLED = "SERVICES_ENABLED";
    public static final String UPDATE_TIME = "UPDATE_TIME";
    public static final String STATUS_LAST_CHECKED = "STATUS_LAST_CHECKED";
    public static final String LOCATION_LAST_UPDATED = "LOCATION_LAST_UPDATED";

    // Own locations
    public static final String OWN_LOCATION = "OWN_LOCATION";
    public static final String OWN_LOCATION_LIST = "OWN_LOCATION_LIST";
    /**
     * Cap on the own-location history; setOwnLocation drops the oldest entry as soon as an
     * eleventh is added.
     */
    public static final int MAX_LOCATIONS = 10;

    // Partner location/distance
    public static final String PARTNER_LOCATION = "PARTNER_LOCATION";
    public static final String PARTNER_DISTANCE = "PARTNER_DISTANCE";

    // Distance recency
    public static final int TIME_FOR_RECENT = 15;

    // Distance nearness
    public static final float DISTANCE_FOR_NEAR = 50;

    // Storage utility strings
    public static final String SUFFIX_LENGTH = "_LEN";
    /**
     * A location stored under key K uses K plus these suffixes, so the partner latitude lives in
     * PARTNER_LOCATION_LAT. List entry i of K is the group K_i, for example
     * OWN_LOCATION_LIST_0_TIME, and the list length is stored under K_LEN.
     */
    public static final String SUFFIX_LATITUDE = "_LAT";
    public static final String SUFFIX_LONGITUDE = "_LON";
    public static final String SUFFIX_PROVIDER = "_PROVIDER";
    public static final String SUFFIX_TIME = "_TIME";
    public static final String SUFFIX_ACCURACY = "_ACCURACY";

    private SharedPreferences sharedPreferences;

    public Storage(Context context) {
        // Any number of Storage objects may exist. All of them open the same named file, so a
        // write through one is visible through the others.
        sharedPreferences = context.getSharedPreferences("DEF", Context.MODE_PRIVATE);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // credentials

    public boolean setCredentials(String username, String password) {
        // The username is kept as given and the password only as its digest. Both go into one
        // edit, so they are committed together.
        return sharedPreferences.edit()
            .putString(USERNAME, username)
            .putString(PASSWORD, digest(password))
            .commit();
    }

    /**
     * Only a SHA-256 digest of the password is kept: the app never sends it again, it only needs
     * to know that credentials were stored.
     */
    private static String digest(String password) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUsername() {
        return sharedPreferences.getString(USERNAME, null);
    }

    public String getPassword() {
        // Returns the stored Base64 digest, not the typed password, so it is only useful to test
        // for presence or to compare with another digest.
        return sharedPreferences.getString(PASSWORD, null);
    }

    public boolean setToken(String token) {
        return sharedPreferences.edit().putString(TOKEN, token).commit();
    }

    public String getToken() {
        return sharedPreferences.getString(TOKEN, null);
    }

    public boolean isAuthenticated() {
        // True with a token alone, or without a token when both the username and the digest are
        // stored; a username by itself is not enough.
        return getToken() != null || (getUsername() != null && getPassword() != null);
    }

    /////////////////////////////////////////////////////////////////////////////////////////

    public boolean setPartnerUsername(String username) {
        return sharedPreferences.edit().putString(PARTNER_USERNAME, username).commit();
    }

    public String getPartnerUsername() {
        return sharedPreferences.getString(PARTNER_USERNAME, null);
    }

    public boolean setIfManipulation(boolean isManipulation) {
        return sharedPreferences.edit().putBoolean(IS_MANIPULATION, isManipulation).commit();
    }

    public boolean isManipulation() {
        return sharedPreferences.getBoolean(IS_MANIPULATION, false);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // services

    public boolean enableServices() {
        return sharedPreferences.edit().putBoolean(SERVICES_ENABLED, true).commit();
    }

    public boolean disableServices() {
        return sharedPreferences.edit().putBoolean(SERVICES_ENABLED, false).commit();
    }

    public boolean areServicesEnabled() {
        // Services count as off until enableServices has committed at least once.
        return sharedPreferences.getBoolean(SERVICES_ENABLED, false);
    }

    public boolean setUpdateTime(long updateTime) {
        return sharedPreferences.edit().putLong(UPDATE_TIME, updateTime).commit();
    }

    public long getUpdateTime() {
        // 0 means no update time has been stored.
        return sharedPreferences.getLong(UPDATE_TIME, 0);
    }

    public boolean setStatusLastChecked(String statusLastChecked) {
        return sharedPreferences.edit().putString(STATUS_LAST_CHECKED, statusLastChecked).commit();
    }

    public String getStatusLastChecked() {
        // Null until first set; isDistanceRecent treats null as not recent.
        return sharedPreferences.getString(STATUS_LAST_CHECKED, null);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // own locations

    public boolean setLocationLastUpdated(String locationLastUpdated) {
        return sharedPreferences.edit().putString(LOCATION_LAST_UPDATED, locationLastUpdated).commit();
    }

    public String getLocationLastUpdated() {
        return sharedPreferences.getString(LOCATION_LAST_UPDATED, null);
    }

    public boolean setOwnLocation(Location location) {
        boolean res = false;
        // A null location writes nothing, leaves the last-updated stamp as it was and returns
        // false.
        if(location != null) {
            List<Location> locations = getLocationList(OWN_LOCATION_LIST);
            // Newest first, so index 0 is the latest location. With 10 stored, adding one gives 11
            // and index 10, the oldest, is removed. Since only one entry is added per call, one
            // removal always keeps the list at MAX_LOCATIONS.
            locations.add(0, location);
            if(locations.size() > MAX_LOCATIONS) {
                locations.remove(MAX_LOCATIONS);
            }
            // The stamp is committed in its own edit before the list, and its result is not kept.
            // The return value reflects only the list write.
            setLocationLastUpdated(API.JsonConstants.getCurrentDateString());
            res = setLocationList(OWN_LOCATION_LIST, locations);
        }
        return res;
    }

    public Location getOwnLocation() {
        List<Location> locations = getLocationList(OWN_LOCATION_LIST);

        // Walks the history and keeps whichever entry LocationHandler.isBetterLocation prefers
        // over the best so far, starting from null. An empty history returns null. An entry whose
        // group has no provider key arrives here as null and is passed to isBetterLocation as it
        // is.
        Location best = null;
        if(!locations.isEmpty()) {
            for(Location location : locations) {
                if(LocationHandler.isBetterLocation(location, best)) {
                    best = location;
                }
            }
        }

        return best;
    }

    public List<Location> getOwnLocations() {
        // Newest first, at most MAX_LOCATIONS entries. Each call builds a new list, so changing it
        // changes nothing stored.
        return getLocationList(OWN_LOCATION_LIST);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // partner location

    public boolean setPartnerLocation(Location location) {
        // A null location removes the stored partner location, and getPartnerLocation then returns
        // null.
        return setLocation(PARTNER_LOCATION, location);
    }

    public Location getPartnerLocation() {
        return getLocation(PARTNER_LOCATION);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // locations util

    private boolean setLocationList(String key, List<Location> locations) {
        boolean res;
        // The length is written first in its own commit, then each entry in its own commit. res &=
        // uses the non-short-circuit &, so one failed commit makes the result false while the
        // remaining entries are still written. Groups at indexes at or past the length are never
        // read, so they need no removal.
        res = sharedPreferences.edit().putInt(key + SUFFIX_LENGTH, locations.size()).commit();
        for(int i=0; i<locations.size(); i++) {
            res &= setLocation(key + "_" + i, locations.get(i));
        }
        return res;
    }

    private List<Location> getLocationList(String key) {
        // Reads exactly the stored length, which is 0 if it was never written. An index whose
        // group lacks a provider key becomes a null element rather than being skipped.
        int cnt = sharedPreferences.getInt(key + SUFFIX_LENGTH, 0);
        List<Location> locations = new ArrayList<>();
        for (int i=0; i<cnt; i++) {
            locations.add(getLocation(key + "_" + i));
        }
        return locations;
    }

    private boolean setLocation(String key, Location location) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (location == null) {
            // Every suffixed key is removed, so no partial group survives. Without the provider
            // key, getLocation reports no location.
            editor.remove(key + SUFFIX_LATITUDE)
                .remove(key + SUFFIX_LONGITUDE)
                .remove(key + SUFFIX_PROVIDER)
                .remove(key + SUFFIX_ACCURACY)
                .remove(key + SUFFIX_TIME);
        } else {
            // SharedPreferences has no double type, and putFloat would lose precision. Latitude
            // and longitude are therefore kept as the double's raw 64-bit pattern and restored bit
            // for bit by longBitsToDouble.
            editor.putLong(key + SUFFIX_LATITUDE, Double.doubleToRawLongBits(location.getLatitude()))
                .putLong(key + SUFFIX_LONGITUDE, Double.doubleToRawLongBits(location.getLongitude()))
                .putString(key + SUFFIX_PROVIDER, location.getProvider())
                .putFloat(key + SUFFIX_ACCURACY, location.hasAccuracy() ? location.getAccuracy() : -1)
                .putLong(key + SUFFIX_TIME, location.getTime());
        }
        return editor.commit();
    }

    private Location getLocation(String key) {
        double lat = Double.longBitsToDouble(sharedPreferences.getLong(key + SUFFIX_LATITUDE, 0));
        double lon = Double.longBitsToDouble(sharedPreferences.getLong(key + SUFFIX_LONGITUDE, 0));
        String provider = sharedPreferences.getString(key + SUFFIX_PROVIDER, null);
        float accuracy = sharedPreferences.getFloat(key + SUFFIX_ACCURACY, -1);
        long time = sharedPreferences.getLong(key + SUFFIX_TIME, -1);

        Location location;
        // The provider key marks presence: without it, the other values are ignored and null is
        // returned. With it, a missing time reads as -1 and missing coordinates as 0.0, since long
        // bits 0 decode to 0.0.
        if (provider != null) {
            location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setTime(time);
            if(accuracy == -1) {
                location.removeAccuracy();
            } else {
                location.setAccuracy(accuracy);
            }
        } else {
            location = null;
        }

        return location;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // partner distance

    public boolean setPartnerDistance(float distance) {
        return sharedPreferences.edit().putFloat(PARTNER_DISTANCE, distance).commit();
    }

    public float getPartnerDistance() {
        // -1 means no distance has been stored.
        return sharedPreferences.getFloat(PARTNER_DISTANCE, -1);
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // checking

    public boolean isPartnerNear() {
        float distance = getPartnerDistance();
        // The upper bound is inclusive, so 50 counts as near and 50.1 does not. The -1 default
        // fails the strict greater-than test.
        return distance > -1 && distance <= DISTANCE_FOR_NEAR;
    }

    public boolean isDistanceRecent() {
        boolean recent = false;
        Date now = Calendar.getInstance().getTime();
        if (getStatusLastChecked() != null) {
            Date stored = API.JsonConstants.getDate(getStatusLastChecked());
            // TIME_FOR_RECENT is in minutes: 15 * 60 * 1000 = 900000 ms, so a check stamped 14
            // minutes ago is recent and one 15 minutes ago is not. A stamp later than now gives a
            // negative gap and also counts as recent. The stamp used is the status check, not
            // LOCATION_LAST_UPDATED.
            if (now.getTime() - stored.getTime() < TIME_FOR_RECENT * 60 * 1000) {
                recent = true;
            }
        }
        return recent;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // general

    public boolean clear() {
        // Removes every key in the file, including token, credentials, services flag and location
        // history, so isAuthenticated returns false afterwards.
        return sharedPreferences.edit().clear().commit();
    }

    /////////////////////////////////////////////////////////////////////////////////////////
}
