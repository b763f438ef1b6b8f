/*
 * End-to-end tests of the location cycle against the study stub under Robolectric. A user logs in
 * with a simulated phone location, the partner's phone posts its own location, and the cycle job
 * and the two network jobs it schedules are run by hand. The tests then check the stored own and
 * partner locations, the distance, the couple screen's text and the questionnaire notification.
 * Further tests cover the intent-service path, stopping the services, the wait for the server's
 * next-cycle time and isBetterLocation's ordering.
 */
package com.solrebex.physicalaffection.back.locationcheck;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.solrebex.physicalaffection.R;
import com.solrebex.physicalaffection.StudyStub;
import com.solrebex.physicalaffection.back.API;
import com.solrebex.physicalaffection.back.Storage;
import com.solrebex.physicalaffection.back.choice.Choices;
import com.solrebex.physicalaffection.back.locationsend.LocationSendJobService;
import com.solrebex.physicalaffection.back.statuscheck.StatusCheckJobService;
import com.solrebex.physicalaffection.back.statuscheck.StatusChecker;
import com.solrebex.physicalaffection.front.MainActivity;
import com.solrebex.physicalaffection.front.RealCoupleFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static com.solrebex.physicalaffection.StudyStub.await;
import static com.solrebex.physicalaffection.StudyStub.location;
import static com.solrebex.physicalaffection.StudyStub.storage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CouplingCycleTest {
    /**
     * The same application object Storage and the services use, so shadow settings made through it
     * are seen by the code under test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final StudyStub stub = new StudyStub();

    /** Logs in and waits for the couple screen, with the phone at the given place. */
    private MainActivity loginAt(String username, Location here) throws Exception {
        // Sets the fix the shadow LocationManager hands out before login, so getLastKnownLocation
        // in the first cycle returns here.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        final MainActivity activity = StudyStub.login(username, "secret");
        // The status view exists only once the couple screen is showing, so this waits for login
        // to finish.
        await(() -> coupleStatus(activity) != null);
        return activity;
    }

    private static String coupleStatus(MainActivity activity) {
        TextView status = activity.findViewById(R.id.tvCoupleIsNear);
        return status == null ? null : status.getText().toString();
    }

    /** Runs the scheduled cycle job, then the status check and the location send it scheduled. */
    private void runCycle() throws Exception {
        // Requires that login scheduled the cycle job. The params are null because runCycle never
        // reads them.
        assertTrue(LocationCheckSchedulerJobService.isScheduled(context));
        Robolectric.setupService(LocationCheckSchedulerJobService.class).onStartJob(null);
        // In JOB mode, a cycle only schedules these two; they then run below, the status check
        // first.
        assertTrue(StatusCheckJobService.isScheduled(context));
        assertTrue(LocationSendJobService.isScheduled(context));
        // The status check runs first, so its check time is already stored when the location
        // send's broadcast reaches the screen.
        runJob(Robolectric.setupService(StatusCheckJobService.class));
        runJob(Robolectric.setupService(LocationSendJobService.class));
    }

    private static void runJob(final JobService job) throws Exception {
        job.onStartJob(null);
        // Both jobs return true and finish in a callback, so the looper is pumped until
        // jobFinished has been called.
        await(() -> shadowOf(job).getIsJobFinished());
    }

    @Test
    public void aCycleNearThePartnerShowsNearThenNotifiesTheQuestionnaire() throws Exception {
        Location here = location(52.0, 5.0);
        MainActivity activity = loginAt("alice", here);
        // Bob stands 0.0001 degrees of latitude north of Alice, about 11.1 m away.
        StudyStub.phoneAt("bob", 52.0001, 5.0);

        runCycle();
        Storage storage = storage();
        assertEquals(here.getLatitude(), storage.getOwnLocation().getLatitude(), 0);
        // 0.0001 degrees of latitude is about 11.12 m, within the 0.1 m tolerance.
        assertEquals(11.1, storage.getPartnerDistance(), 0.1);
        assertEquals(52.0001, storage.getPartnerLocation().getLatitude(), 1e-9);
        assertEquals(activity.getString(R.string.couple_partner_is_near), coupleStatus(activity));

        // The notification is read after a second cycle, by the id StatusChecker posts it under.
        runCycle();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(StatusChecker.NOTIFICATION_ID);
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertTrue(intent.getBooleanExtra("START_INTERACTION_NOTIFICATION", false));
        // Expects interaction id 1 from the stub; the fallback 0 would fail the check.
        assertEquals(1, intent.getIntExtra(API.JsonConstants.INTERACTION_ID, 0));
        assertTrue(API.JsonConstants.getDate(intent.getStringExtra(API.JsonConstants.NOTIFIED_AT)) != null);
        // Only the two action intents carry ACCEPTED.
        assertFalse(intent.hasExtra(API.JsonConstants.ACCEPTED));
        Choices sliders = intent.getParcelableExtra(API.JsonConstants.SLIDERS);
        assertEquals("security", sliders.get(0).getKey());
        for (String list : new String[]{API.JsonConstants.YESNO_QUESTIONS, API.JsonConstants.MANIPULATION_SLIDERS, API.JsonConstants.DECLINE_CHOICES}) {
            assertTrue(intent.getParcelableExtra(list) instanceof Choices);
        }
        // Action 0 is accept and action 1 decline. Each default is the opposite of the expected
        // value, so a missing extra fails the check.
        assertTrue(shadowOf(notification.actions[0].actionIntent).getSavedIntent().getBooleanExtra(API.JsonConstants.ACCEPTED, false));
        assertFalse(shadowOf(notification.actions[1].actionIntent).getSavedIntent().getBooleanExtra(API.JsonConstants.ACCEPTED, true));
    }

    @Test
    public void aCycleFarFromThePartnerShowsNotNearAndAnOldCheckShowsUnknown() throws Exception {
        MainActivity activity = loginAt("carol", location(52.0, 5.0));
        // 0.1 degrees of latitude is about 11119 m, so the control couple is far apart.
        StudyStub.phoneAt("dave", 52.1, 5.0);

        runCycle();
        assertEquals(11119, storage().getPartnerDistance(), 10);
        assertEquals(activity.getString(R.string.couple_partner_is_not_near), coupleStatus(activity));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // No questionnaire is posted for this couple.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());

        // The check time is moved 16 minutes back and only the send runs afterwards, so the check
        // time stays old and the screen shows unknown.
        storage().setStatusLastChecked(API.JsonConstants.getDateString(new Date(System.currentTimeMillis() - 16 * 60 * 1000)));
        runJob(Robolectric.setupService(LocationSendJobService.class));
        assertEquals(activity.getString(R.string.couple_partner_unknown), coupleStatus(activity));
    }

    @Test
    public void theIntentServiceRunsOneWholeCycleAtOnce() throws Exception {
        loginAt("carol", location(52.0, 5.0));
        StudyStub.phoneAt("dave", 52.0001, 5.0);
        // onHandleIntent is called directly. On this path runCycle sends the location and checks
        // the status itself instead of scheduling jobs.
        Robolectric.buildIntentService(LocationCheckSchedulerService.class).create().get().onHandleIntent(null);
        // Waits for both results: a positive distance from the send and a stored check time from
        // the status check.
        await(() -> storage().getPartnerDistance() > 0 && storage().getStatusLastChecked() != null);
        assertEquals(11.1, storage().getPartnerDistance(), 0.1);
    }

    @Test
    public void stoppingTheServicesCancelsAllThreeJobsAndEndsTheCycle() throws Exception {
        loginAt("alice", location(52.0, 5.0));
        // One cycle run so that all three jobs are pending before the services are stopped.
        Robolectric.setupService(LocationCheckSchedulerJobService.class).onStartJob(null);
        MainActivity.stopCouplingServices(context);
        assertTrue(LocationCheckSchedulerJobService.getScheduler(context).getAllPendingJobs().isEmpty());

        // A run after stopping schedules nothing again, so runCycle must find the services off or
        // the user logged out.
        Robolectric.setupService(LocationCheckSchedulerJobService.class).onStartJob(null);
        assertTrue(LocationCheckSchedulerJobService.getScheduler(context).getAllPendingJobs().isEmpty());
    }

    @Test
    public void noCycleRunsBeforeTheNextCycleStartTheServerGave() {
        Storage storage = storage();
        storage.setToken("token");
        storage.enableServices();
        long hour = 60 * 60 * 1000;
        // The token and the enabled services leave the next-cycle start, one hour ahead, to hold
        // the cycle back.
        storage.setUpdateTime(System.currentTimeMillis() + hour);

        // Delay 0, but the stored start is about 3600000 ms away, so Math.max picks that. The
        // minute of slack covers the time that passes between the calls.
        LocationCheckSchedulerJobService.scheduleJob(context, 0);
        JobInfo job = LocationCheckSchedulerJobService.getScheduler(context).getAllPendingJobs().get(0);
        assertTrue(job.getMinLatencyMillis() > hour - 60 * 1000);

        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location(52.0, 5.0));
        // runCycle still returns true but skips the work: no own location is stored, no send job
        // is made, and the cycle job is scheduled again.
        Robolectric.setupService(LocationCheckSchedulerJobService.class).onStartJob(null);
        assertNull(storage.getOwnLocation());
        assertFalse(LocationSendJobService.isScheduled(context));
        assertTrue(LocationCheckSchedulerJobService.isScheduled(context));
    }

    @Test
    public void isBetterLocationWeighsAgeAccuracyAndProvider() {
        // best is a gps fix with accuracy 5. The other fixes differ from it by time, accuracy or
        // provider.
        Location best = location(52.0, 5.0);
        long now = best.getTime();
        assertFalse(LocationHandler.isBetterLocation(null, best));
        assertTrue(LocationHandler.isBetterLocation(best, null));
        // A fix 3 minutes newer passes the 2-minute limit, so it wins even with accuracy 100. One
        // 3 minutes older always loses, even with accuracy 1.
        assertTrue(LocationHandler.isBetterLocation(at(now + 3 * 60 * 1000, 100, "gps"), best));
        assertFalse(LocationHandler.isBetterLocation(at(now - 3 * 60 * 1000, 1, "gps"), best));
        // Within two minutes, a lower accuracy number wins, even for an older fix: 1 minus 5 is
        // -4.
        assertTrue(LocationHandler.isBetterLocation(at(now - 1000, 1, "gps"), best));
        // Equal accuracy wins only when the fix is newer, whatever its provider.
        assertTrue(LocationHandler.isBetterLocation(at(now + 1000, 5, "network"), best));
        assertFalse(LocationHandler.isBetterLocation(at(now - 1000, 5, "gps"), best));
        // Newer and worse by 45, within the 200 limit, wins only from the same provider: gps yes,
        // network no.
        assertTrue(LocationHandler.isBetterLocation(at(now + 1000, 50, "gps"), best));
        assertFalse(LocationHandler.isBetterLocation(at(now + 1000, 50, "network"), best));
        // Worse by 295 exceeds the 200 limit, so even a newer gps fix loses.
        assertFalse(LocationHandler.isBetterLocation(at(now + 1000, 300, "gps"), best));
    }

    /**
     * A fix without coordinates, since isBetterLocation reads only time, accuracy and provider.
     */
    private static Location at(long time, float accuracy, String provider) {
        Location location = new Location(provider);
        location.setTime(time);
        location.setAccuracy(accuracy);
        return location;
    }
}
