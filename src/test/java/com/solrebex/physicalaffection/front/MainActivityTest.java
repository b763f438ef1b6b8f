/*
 * Robolectric tests of the main activity's startup, navigation drawer and location permission
 * handling, plus static helpers that the other front-end tests reuse. loggedIn seeds Storage with
 * credentials, a token and a partner, and can grant fine location. It must run before open builds
 * the activity, because the activity picks its first screen from that state. shown, header and
 * coupleInDrawer read the current fragment, a drawer header text and the couple menu item's
 * visibility. shown drains the main looper first so that pending fragment transactions are
 * committed before it reads.
 */
package com.solrebex.physicalaffection.front;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.Storage;
import com.solrebex.physicalaffection.back.locationcheck.LocationCheckSchedulerJobService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static com.solrebex.physicalaffection.StudyStub.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * setupActivity takes the activity through create, start and resume. Idling the main looper
     * afterwards lets posted work, such as the first fragment transaction, finish before any
     * assertion.
     */
    static MainActivity open() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    static Fragment shown(MainActivity activity) {
        shadowOf(getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragmentFrame);
    }

    /**
     * Looks up the view with the given id in the drawer's first header view and returns its text.
     * The cast fails if that view is not a TextView.
     */
    static String header(MainActivity activity, int id) {
        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        return ((TextView) header.findViewById(id)).getText().toString();
    }

    static boolean coupleInDrawer(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_couple).isVisible();
    }

    /**
     * Without the permission grant, the opened activity asks for fine location instead of starting
     * the services, as the permission test relies on.
     */
    static void loggedIn(boolean permission) {
        Storage storage = storage();
        storage.setCredentials("alice", "secret");
        storage.setToken("token");
        storage.setPartnerUsername("bob");
        // The grant is made on the application's shadow, so it already holds when the activity is
        // opened afterwards.
        if (permission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
    }

    @Test
    public void opensLoggedOutOnTheLoginScreen() {
        MainActivity activity = open();
        assertTrue(shown(activity) instanceof LoginFragment);
        assertFalse(coupleInDrawer(activity));
        assertEquals(activity.getString(R.string.navbar_no_username), header(activity, R.id.tvNavUsername));
        assertEquals(activity.getString(R.string.navbar_not_paired), header(activity, R.id.tvNavStatus));
        assertEquals(activity.getString(R.string.title_login), activity.getTitle().toString());
    }

    @Test
    public void opensLoggedInOnTheCoupleScreenAndStartsTheServices() {
        loggedIn(true);
        MainActivity activity = open();
        assertTrue(shown(activity) instanceof RealCoupleFragment);
        assertTrue(coupleInDrawer(activity));
        assertEquals("alice", header(activity, R.id.tvNavUsername));
        assertEquals(activity.getString(R.string.navbar_paired, "bob"), header(activity, R.id.tvNavStatus));
        assertTrue(LocationCheckSchedulerJobService.isScheduled(activity));
    }

    @Test
    public void drawerAndHeaderOpenTheirScreensAndBackClosesTheDrawer() {
        loggedIn(true);
        MainActivity activity = open();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // performIdentifierAction with flags 0 triggers the item as a tap would, and the following
        // shown call commits the resulting transaction.
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        assertTrue(shown(activity) instanceof SettingsFragment);
        nav.getMenu().performIdentifierAction(R.id.nav_couple, 0);
        assertTrue(shown(activity) instanceof RealCoupleFragment);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        // Called only to idle the looper, so that the settings screen is in place before the
        // header is clicked.
        shown(activity);
        // A click on the username in the header must lead back to the couple screen.
        nav.getHeaderView(0).findViewById(R.id.tvNavUsername).performClick();
        assertTrue(shown(activity) instanceof RealCoupleFragment);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Opening without animation makes the drawer open at once. Back must then close the drawer
        // rather than leave the screen, which the final fragment check confirms.
        drawer.openDrawer(GravityCompat.START, false);
        shadowOf(getMainLooper()).idle();
        activity.onBackPressed();
        // 60 steps of 16 ms give about 960 ms of simulated time for the close to finish.
        for (int frame = 0; frame < 60; frame++) {
            // the drawer settles as it is drawn, which Robolectric does not do by itself
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(shown(activity) instanceof RealCoupleFragment);
    }

    @Test
    public void locationPermissionDeniedShowsAMessageAndGrantedStartsTheServices() {
        loggedIn(false);
        MainActivity activity = open();
        // Opening without the permission must first request fine location and leave the location
        // job unscheduled.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(LocationCheckSchedulerJobService.isScheduled(activity));

        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Both results reuse request code 1208. A denial must show the not-granted toast, and a
        // later grant must open the couple screen and schedule the job.
        activity.onRequestPermissionsResult(1208, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_not_granted), ShadowToast.getTextOfLatestToast());

        activity.onRequestPermissionsResult(1208, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shown(activity) instanceof RealCoupleFragment);
        assertTrue(LocationCheckSchedulerJobService.isScheduled(activity));
    }
}
