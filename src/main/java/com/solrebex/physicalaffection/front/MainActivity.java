/*
 * Hosts the fragment container and navigation drawer, and offers static helpers the fragments call
 * to swap screens, clear the back stack, rebuild the drawer header and menu, check location
 * permission and start or stop the background coupling work. Storage is the shared state: its
 * authenticated flag decides which screen and menu appear at startup, and its services flag is set
 * before background work is started or cancelled. needsPermissions requests location access when
 * it is missing. The grant arrives in onRequestPermissionsResult, which finishes starting the
 * services and shows the couple screen. Fragments are tagged with names built from their title
 * resource so existing instances can be found and reused.
 */
package com.solrebex.physicalaffection.front;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.back.Logger;
import com.solrebex.physicalaffection.back.Storage;
import com.solrebex.physicalaffection.back.locationcheck.LocationCheckSchedulerJobService;
import com.solrebex.physicalaffection.back.locationcheck.LocationCheckSchedulerService;
import com.solrebex.physicalaffection.back.locationsend.LocationSendJobService;
import com.solrebex.physicalaffection.back.statuscheck.StatusCheckJobService;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Adds the transaction to the back stack by default.
     */
    public static void beginFragment(FragmentActivity activity, NamedFragment namedFragment) {
        beginFragment(activity, namedFragment, true);
    }

    public static void beginFragment(FragmentActivity activity, NamedFragment namedFragment, boolean addToBackstack) {
        // The tag and the back stack name both come from the title resource, and findFragmentByTag
        // in populateMenu and onNavigationItemSelected searches for that tag. Passing an instance
        // found that way reuses it instead of creating a second one.
        FragmentTransaction ft = activity.getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragmentFrame, namedFragment, NamedFragment.getName(namedFragment.getTitleResource()));
        if (addToBackstack) {
            ft.addToBackStack(NamedFragment.getName(namedFragment.getTitleResource()));
        }
        // commit schedules the transaction to run later rather than running it at once.
        ft.commit();
    }

    public static void clearBackstack(FragmentActivity activity) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack; the pop is
        // also asynchronous.
        activity.getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static void startCouplingServices(Context context) {
        Storage storage = new Storage(context.getApplicationContext());
        // The flag is set before any scheduling, so CoupleFragment's button label reads the new
        // state right away.
        storage.enableServices();

        // From Lollipop on, the location-check job is scheduled only when it is not already
        // scheduled, so repeated calls add no duplicate. Older versions start the scheduler
        // service directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Logger.d(context, "PA//Main", "Starting jobs");
            Context appContext = context.getApplicationContext();
            if (!LocationCheckSchedulerJobService.isScheduled(appContext)) {
                LocationCheckSchedulerJobService.scheduleJob(appContext, 0);
            }
        } else {
            LocationCheckSchedulerService.startService(context.getApplicationContext());
            Logger.d(context, "PA//Main", "Starting intent services");
        }

    }

    public static void stopCouplingServices(Context context) {
        Storage storage = new Storage(context.getApplicationContext());
        // The disabled flag is stored first either way. From Lollipop on, each of the three jobs
        // is cancelled only if it is scheduled; older versions stop the scheduler service.
        storage.disableServices();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Context appContext = context.getApplicationContext();
            if (LocationCheckSchedulerJobService.isScheduled(appContext)) {
                LocationCheckSchedulerJobService.cancelJob(appContext);
            }
            if (LocationSendJobService.isScheduled(appContext)) {
                LocationSendJobService.cancelJob(appContext);
            }
            if (StatusCheckJobService.isScheduled(appContext)) {
                StatusCheckJobService.cancelJob(appContext);
            }
        } else {
            LocationCheckSchedulerService.stopService(context.getApplicationContext());
        }
    }

    /**
     * Can be called repeatedly. Each call recomputes the couple item's visibility, the header
     * name, the pairing status and the header click target from Storage, and replaces the previous
     * listener.
     */
    public static void populateMenu(final FragmentActivity activity) {
        NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        Storage storage = new Storage(activity);

        Menu menu = navigationView.getMenu();
        if (storage.isAuthenticated()) {
            menu.findItem(R.id.nav_couple).setVisible(true);
        } else {
            menu.findItem(R.id.nav_couple).setVisible(false);
        }

        // Worked out once here and captured by the click listener, so it reflects the sign-in
        // state at the time of the call; callers rerun populateMenu after login to switch the
        // target.
        final NamedFragment onUsernameClick;
        View header = navigationView.getHeaderView(0);
        TextView tvNavUsername = (TextView) header.findViewById(R.id.tvNavUsername);
        TextView tvNavStatus = (TextView) header.findViewById(R.id.tvNavStatus);
        if (storage.isAuthenticated()) {
            tvNavUsername.setText(storage.getUsername());
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(NamedFragment.getName(R.string.title_couple));
            if (f == null) {
                onUsernameClick = new RealCoupleFragment();
            } else {
                onUsernameClick = (NamedFragment) f;
            }
        } else {
            tvNavUsername.setText(R.string.navbar_no_username);
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(NamedFragment.getName(LoginFragment.TITLE));
            if (f == null) {
                onUsernameClick = new LoginFragment();
            } else {
                onUsernameClick = (NamedFragment) f;
            }
        }

        if (storage.isAuthenticated()) {
            tvNavStatus.setText(activity.getString(R.string.navbar_paired, storage.getPartnerUsername()));
        } else {
            tvNavStatus.setText(R.string.navbar_not_paired);
        }

        tvNavUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
                drawer.closeDrawer(GravityCompat.START);
                beginFragment(activity, onUsernameClick);
            }
        });
    }

    /**
     * When fine location is not granted, this immediately requests it with code 1208. A true
     * result therefore means a prompt is showing, and the caller should leave the follow-up to
     * onRequestPermissionsResult.
     */
    public static boolean needsPermissions(FragmentActivity activity) {
        boolean needed = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED;
        if (needed) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    1208);
        }
        return needed;
    }

    public static int FILE_WRITE_REQUEST_CODE = 4243;
    /**
     * Runtime permission checks exist only from Marshmallow on, so older versions skip the
     * request.
     */
    private void setUpLogging() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, FILE_WRITE_REQUEST_CODE);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        populateMenu(this);

        final Storage storage = new Storage(this);

        // A signed-in user who has the permission gets the services started; without it the prompt
        // is shown and the grant path starts them. For a signed-out user, any leftover jobs or the
        // service are stopped.
        if (storage.isAuthenticated()) {
            if (!MainActivity.needsPermissions(this)) {
                MainActivity.startCouplingServices(this);
                Logger.d(this, "PA//Main", "Starting location service on startup");
            }
        } else {
            MainActivity.stopCouplingServices(this);
            Logger.d(this, "PA//Main", "Stopping location service on startup");
        }

        // When the activity is recreated, the fragment manager restores the previous fragments, so
        // the first screen is added only on a fresh start.
        if (savedInstanceState == null) {
            if (storage.isAuthenticated()) {
                beginFragment(this, new RealCoupleFragment());
            } else {
                // The login screen is not added to the back stack, so pressing Back on it leaves
                // the activity instead of emptying the container.
                beginFragment(this, new LoginFragment(), false);
            }
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer =
                (DrawerLayout) findViewById(R.id.drawer_layout);
        // An open drawer is closed first, before Back can pop fragments or finish the activity.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        NamedFragment nf = null;
        boolean addToBackstack = true;

        Fragment f;
        // For each menu item, an existing fragment with the matching tag is reused; otherwise a
        // new one is created.
        switch (item.getItemId()) {
            case R.id.nav_couple:
                f = getSupportFragmentManager().findFragmentByTag(NamedFragment.getName(R.string.title_couple));
                if (f == null) {
                    nf = new RealCoupleFragment();
                } else {
                    nf = (NamedFragment) f;
                }
                break;
            case R.id.nav_settings:
                f = getSupportFragmentManager().findFragmentByTag(NamedFragment.getName(SettingsFragment.TITLE));
                if (f == null) {
                    nf = new SettingsFragment();
                } else {
                    nf = (NamedFragment) f;
                }
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        beginFragment(this, nf, addToBackstack);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[], @NonNull int[] grantResults) {
        // 1208 matches the request made by needsPermissions. Only the first result is checked,
        // because only one permission was requested.
        if (requestCode == 1208) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                final FragmentActivity activity = this;
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        startCouplingServices(activity);
                        clearBackstack(activity);
                        populateMenu(activity);
                        beginFragment(activity, new RealCoupleFragment());
                    }
                };

                // Posting delays the service start and fragment transactions until this callback
                // has returned. The runnable repeats the post-login steps: start the services,
                // clear the back stack, rebuild the menu and show RealCoupleFragment.
                new Handler().post(r);
            } else {
                // A denial only shows a toast; nothing is started.
                Toast.makeText(this, R.string.permission_not_granted, Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == FILE_WRITE_REQUEST_CODE) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        // success
                    }
                };

                new Handler().post(r);
            }
        } else {
            // Other request codes go to the superclass for its default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }
}
