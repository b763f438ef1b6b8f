/*
 * Robolectric tests of the settings screen and the screens reached from it: the profile, a debug
 * view of the stored location-check cycle, and logout. openSettings reuses MainActivityTest's
 * helpers to log in with location permission, open the activity and pick the settings drawer item.
 * The debug test seeds Storage before opening, so the couple debug view renders those values. It
 * then toggles the services, simulates a location fix, refreshes, and taps the partner location to
 * inspect the outgoing map intent.
 */
package com.solrebex.physicalaffection.front;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.Storage;
import com.solrebex.physicalaffection.back.locationcheck.LocationCheckSchedulerJobService;
import com.solrebex.physicalaffection.back.locationcheck.LocationCheckSchedulerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.solrebex.physicalaffection.StudyStub.location;
import static com.solrebex.physicalaffection.StudyStub.storage;
import static com.solrebex.physicalaffection.front.MainActivityTest.header;
import static com.solrebex.physicalaffection.front.MainActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    /**
     * Asserting the screen and title here makes every test fail early if settings cannot be
     * reached.
     */
    private static MainActivity openSettings() {
        MainActivityTest.loggedIn(true);
        MainActivity activity = MainActivityTest.open();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertTrue(shown(activity) instanceof SettingsFragment);
        assertEquals(activity.getString(R.string.title_settings), activity.getTitle().toString());
        return activity;
    }

    /**
     * The cast fails if the id names a view that is not a TextView.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void theProfileShowsTheUsername() {
        MainActivity activity = openSettings();
        activity.findViewById(R.id.btnSettingsProfile).performClick();
        assertTrue(shown(activity) instanceof ProfileFragment);
        assertEquals("alice", text(activity, R.id.tvProfileName));
    }

    @Test
    public void theDebugViewShowsTheStoredCycleAndRunsIt() {
        Storage storage = storage();
        // The two points differ by 0.0001 degrees of latitude, about 11.1 m, which matches the
        // distance stored next.
        storage.setOwnLocation(location(52.0, 5.0));
        storage.setPartnerLocation(location(52.0001, 5.0));
        storage.setPartnerDistance(11.1f);
        storage.setStatusLastChecked("2026-01-02 03:04:05.000");
        MainActivity activity = openSettings();
        activity.findViewById(R.id.btnSettingsCoupleDebug).performClick();
        // The fragment is kept so that onRefresh can be called on it directly later.
        CoupleFragment couple = (CoupleFragment) shown(activity);

        assertEquals("bob", text(activity, R.id.tvPartnerName));
        assertTrue(text(activity, R.id.tvOwnLocation).contains("52.0"));
        assertTrue(text(activity, R.id.tvPartnerLocation).contains("52.0001"));
        // The distance is shown as "Distance: " followed by the float as stored.
        assertEquals("Distance: 11.1", text(activity, R.id.tvPartnerDistance));
        // Exactly one past location is listed before the refresh and two after it, so each refresh
        // adds one entry.
        assertEquals(1, ((ListView) activity.findViewById(R.id.lvCouplePastLocations)).getAdapter().getCount());
        assertEquals(activity.getString(R.string.status_last_checked, "2026-01-02 03:04:05.000"), text(activity, R.id.tvCoupleLastStatusCheck));
        // The last-update text is compared with whatever Storage reports, since the test never
        // sets that value itself.
        assertEquals(activity.getString(R.string.location_last_updated, storage.getLocationLastUpdated()), text(activity, R.id.tvCoupleLastLocationUpdate));

        Button services = activity.findViewById(R.id.btnStartServices);
        // The services are running after a login with permission, so the button offers to stop
        // them. Each click flips both the label and whether the job is scheduled.
        assertEquals(activity.getString(R.string.stop_services), services.getText().toString());
        services.performClick();
        assertEquals(activity.getString(R.string.start_services), services.getText().toString());
        assertFalse(LocationCheckSchedulerJobService.isScheduled(activity));
        services.performClick();
        assertEquals(activity.getString(R.string.stop_services), services.getText().toString());
        assertTrue(LocationCheckSchedulerJobService.isScheduled(activity));

        // A fix at 53.0, 6.0 is fed to the shadow LocationManager. The refresh must store it as
        // the own location, add a second row and start LocationCheckSchedulerService.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(53.0, 6.0));
        couple.onRefresh();
        assertEquals(53.0, storage.getOwnLocation().getLatitude(), 0);
        assertEquals(2, ((ListView) activity.findViewById(R.id.lvCouplePastLocations)).getAdapter().getCount());
        assertEquals(LocationCheckSchedulerService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        // Tapping the partner location must start an ACTION_VIEW intent whose data ends with the
        // stored partner position as "lat,lng".
        activity.findViewById(R.id.tvPartnerLocation).performClick();
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString().endsWith("52.0001,5.0"));
    }

    @Test
    public void logOutForgetsTheUserStopsTheServicesAndShowsTheLoginScreen() {
        MainActivity activity = openSettings();
        assertTrue(LocationCheckSchedulerJobService.isScheduled(activity));
        activity.findViewById(R.id.btnSettingsLogout).performClick();
        assertTrue(shown(activity) instanceof LoginFragment);
        assertNull(storage().getToken());
        assertFalse(MainActivityTest.coupleInDrawer(activity));
        assertEquals(activity.getString(R.string.navbar_no_username), header(activity, R.id.tvNavUsername));
        assertEquals(activity.getString(R.string.navbar_not_paired), header(activity, R.id.tvNavStatus));
        // This check is stronger than isScheduled: the JobScheduler must hold no pending job at
        // all.
        assertTrue(LocationCheckSchedulerJobService.getScheduler(activity).getAllPendingJobs().isEmpty());
    }
}
