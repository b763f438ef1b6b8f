/*
 * Holds a network-bound job open while sendLocation waits for the server, and ends it from that
 * call's callback. Scheduling, lookup and cancelling all go through the helpers in
 * LocationCheckSchedulerJobService with this class's own id.
 */
package com.solrebex.physicalaffection.back.locationsend;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import com.solrebex.physicalaffection.back.locationcheck.LocationCheckSchedulerJobService;
import com.solrebex.physicalaffection.back.locationcheck.LocationCheckSchedulerService;

/**
 * Sends the own location to the server; finishes when the server answered.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LocationSendJobService extends JobService {
    /**
     * Id 2 in the shared scheduler; 1 belongs to the cycle job and 3 to the status check.
     */
    private static final int JOB_ID = 2;

    public static void scheduleJob(Context context) {
        LocationCheckSchedulerJobService.scheduleNetworkJob(context, JOB_ID, LocationSendJobService.class);
    }

    public static boolean isScheduled(Context context) {
        return LocationCheckSchedulerJobService.isScheduled(context, JOB_ID);
    }

    public static void cancelJob(Context context) {
        LocationCheckSchedulerJobService.getScheduler(context).cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        LocationCheckSchedulerService.sendLocation(this, new Runnable() {
            @Override
            public void run() {
                // Runs on both the success and the error path of sendLocation. false means the
                // system does not reschedule this run.
                jobFinished(params, false);
            }
        });
        // true keeps the job alive after this method returns, until jobFinished is called in the
        // Runnable above.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A stopped send is dropped; only a later cycle schedules a new one.
        return false;
    }
}
