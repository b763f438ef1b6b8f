/*
 * Runs the repeating location cycle through JobScheduler and also serves as the shared helper the
 * send and status-check jobs use to schedule, find and cancel their own jobs. Each run calls
 * runCycle and schedules itself again only while that returns true, so the chain ends on the first
 * run that finds the cycle stopped. All three job classes use this one scheduler with the ids 1, 2
 * and 3. Scheduling an id that is already pending replaces that job.
 */
package com.solrebex.physicalaffection.back.locationcheck;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.solrebex.physicalaffection.back.ServiceType;
import com.solrebex.physicalaffection.back.Storage;

/**
 * The cycle as a job (API 21 and up): each run schedules the next one, never before the next
 * cycle's start that the server gave.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class LocationCheckSchedulerJobService extends JobService {
    /**
     * Must differ from the ids 2 and 3 of the send and status-check jobs, since all three share
     * one scheduler.
     */
    private static final int JOB_ID = 1;

    public static void scheduleJob(Context context, long delay) {
        // Milliseconds until the stored next-cycle start, negative once that start has passed.
        // Math.max then takes the later of the two: delay 300000 with wait -5000 gives a latency
        // of 300000, while wait 3600000 gives 3600000.
        long wait = new Storage(context).getUpdateTime() - System.currentTimeMillis();
        JobInfo job = new JobInfo.Builder(JOB_ID, new ComponentName(context, LocationCheckSchedulerJobService.class))
                .setMinimumLatency(Math.max(delay, wait))
                .build();
        getScheduler(context).schedule(job);
    }

    public static boolean isScheduled(Context context) {
        return isScheduled(context, JOB_ID);
    }

    public static void cancelJob(Context context) {
        getScheduler(context).cancel(JOB_ID);
    }

    public static boolean isScheduled(Context context, int jobId) {
        // Linear scan over this app's pending jobs, matched by id alone and not by service class.
        for (JobInfo job : getScheduler(context).getAllPendingJobs()) {
            if (job.getId() == jobId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Schedules the job of the given service to run as soon as there is a network.
     */
    public static void scheduleNetworkJob(Context context, int jobId, Class<? extends JobService> service) {
        // No latency or deadline is set, so any network connection is the only condition for the
        // run.
        getScheduler(context).schedule(new JobInfo.Builder(jobId, new ComponentName(context, service))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build());
    }

    public static JobScheduler getScheduler(Context context) {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // In JOB mode, runCycle only stores the location and schedules the other two jobs, so all
        // of this run's work is done once it returns.
        if (LocationCheckSchedulerService.runCycle(this, ServiceType.JOB)) {
            scheduleJob(this, LocationCheckSchedulerService.INTERVAL);
        }
        // false tells the system the job is already finished, since nothing here waits for a
        // callback.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // A stopped run is not retried. The next run exists only if scheduleJob above already ran.
        return false;
    }
}
