/*
 * JobService for job id 1 that hands a JobFinishTask to a new single-thread executor and keeps the
 * job open by returning true from onStartJob. onStopJob shuts that executor down and declines a
 * reschedule. scheduleSync cancels any pending sync job and schedules one whose zero override
 * deadline lets it run as soon as the scheduler allows.
 */
package ru.zaltetor.appwidget.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import app.widget.clock.JobFinishTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SntpWorker extends JobService {
    public static final String TAG = SntpWorker.class.getSimpleName();

    public ExecutorService executor;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.i(TAG, "job started");

        // The worker fills both of the first two constructor arguments, alongside the job's
        // parameters.
        final Runnable finishTask = new JobFinishTask(
                this,
                this,
                jobParameters
        );

        // A new executor is made on every start and overwrites the field, so onStopJob shuts down
        // only the latest one.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(finishTask);

        // false means the job is already finished
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(TAG, "job stopped by system");

        // shutdown lets a task already running finish but accepts no new ones; returning false
        // means the stopped job is not rescheduled.
        if (executor != null) {
            executor.shutdown();
        }

        return false;
    }

    public static void scheduleSync(Context context) {
        ComponentName componentName = new ComponentName(
                context,
                SntpWorker.class
        );

        // Id 1 keeps this job apart from the clock job's id 0, and cancelling it first leaves at
        // most one sync job queued.
        JobInfo jobInfo = new JobInfo.Builder(
                1,
                componentName
                )
                .setOverrideDeadline(0)
                .setBackoffCriteria(5000, JobInfo.BACKOFF_POLICY_LINEAR)
                .build();

        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

        if (jobScheduler != null) {
            jobScheduler.cancel(1);

            final int resultCode = jobScheduler.schedule(jobInfo);

            if (resultCode == JobScheduler.RESULT_SUCCESS) {
                Log.i(TAG, "job has been successfully scheduled");
            } else if (resultCode == JobScheduler.RESULT_FAILURE) {
                Log.i(TAG, "job scheduling was unsuccessful");
            }
        }
    }
}
