/*
 * Holds a network-bound job open while StatusChecker asks the server, and ends it from that call's
 * callback. Scheduling, lookup and cancelling go through LocationCheckSchedulerJobService's
 * helpers with this class's own id.
 */
package com.solrebex.physicalaffection.back.statuscheck;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;

import com.solrebex.physicalaffection.back.locationcheck.LocationCheckSchedulerJobService;

/**
 * Checks whether the server starts a questionnaire; finishes when the server answered.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class StatusCheckJobService extends JobService {
    /**
     * Id 3 in the shared scheduler; 1 and 2 belong to the cycle and send jobs.
     */
    private static final int JOB_ID = 3;

    public static void scheduleJob(Context context) {
        LocationCheckSchedulerJobService.scheduleNetworkJob(context, JOB_ID, StatusCheckJobService.class);
    }

    public static boolean isScheduled(Context context) {
        return LocationCheckSchedulerJobService.isScheduled(context, JOB_ID);
    }

    public static void cancelJob(Context context) {
        LocationCheckSchedulerJobService.getScheduler(context).cancel(JOB_ID);
    }

    @Override
    public boolean onStartJob(final JobParameters params) {
        StatusChecker.checkStatus(this, new Runnable() {
            @Override
            public void run() {
                // Runs after the server answered or the request failed. false asks for no
                // reschedule.
                jobFinished(params, false);
            }
        });
        // true keeps the job running until the Runnable calls jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A stopped check is not retried; the next cycle schedules a new one.
        return false;
    }
}
