/*
 * JobService form of the clock updater: while a job runs it holds a minute-tick receiver and a
 * screen on/off receiver, both built with that job's parameters, and pushes CLOCK_UPDATE
 * broadcasts to the three widget providers. A job starts only while the device is interactive,
 * catches up at once when the stored last tick is not recent, and stays open by returning true. It
 * ends through finishJob, which unregisters the receivers and reports completion without
 * rescheduling, or through onStopJob, which unregisters them and asks for a reschedule only while
 * interactive. scheduleClockJob replaces any pending job with id 0.
 */
package ru.zaltetor.appwidget.services;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;

import app.widget.clock.TickJobReceiver;
import app.widget.clock.ScreenJobReceiver;
import app.widget.util.WidgetUtils;

import java.util.Date;

import ru.zaltetor.appwidget.providers.WeatherAppWidget21Provider;
import ru.zaltetor.appwidget.providers.WeatherAppWidget41Provider;
import ru.zaltetor.appwidget.providers.WeatherAppWidget42Provider;

public final class ClockWorker extends JobService {

    public static final String TAG = ClockWorker.class.getSimpleName();

    public BroadcastReceiver timeTickReceiver = null;
    public BroadcastReceiver screenStateReceiver = null;

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        // Returning false tells the scheduler no work is pending, so nothing is registered while
        // the device is non-interactive.
        if (!WidgetUtils.isInteractive(this)) {
            Log.i(TAG, "job start aborted, because device is not in interactive state");
            return false;
        }

        Log.i(TAG, "job started");

        // Both stop paths reset these fields to null, so a later start registers a fresh receiver
        // bound to its own JobParameters.
        if (timeTickReceiver == null) {
            timeTickReceiver = new TickJobReceiver(this, jobParameters);

            registerReceiver(
                    timeTickReceiver,
                    new IntentFilter(Intent.ACTION_TIME_TICK)
            );

            Log.d(TAG, "timeTickReceiver registered");
        }

        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // This widgetClockLastTick key is shared with ClockService; both read it and both write it
        // in updateClock, defaulting to 0 when unset.
        long cachedTickMillis = prefs.getLong("widgetClockLastTick", 0);

        if (!WidgetUtils.isRecentTick(cachedTickMillis, WidgetUtils.currentTimeMillis(this))) {
            Log.i(TAG, "Last clock update was more than 1 minute ago, " +
                    "so tick update called at " + new Date()
            );
            updateClock();
        }

        final IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // Same once-only guard as the tick receiver above.
        if (screenStateReceiver == null) {
            screenStateReceiver = new ScreenJobReceiver(this, jobParameters);

            registerReceiver(screenStateReceiver, screenStateFilter);

            Log.d(TAG, "screenStateReceiver registered");
        }

        // true keeps the job running so the receivers keep firing until finishJob or onStopJob
        // ends it.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        Log.i(TAG, "job stopped by system");

        // Nulling after unregistering keeps a later unregisterReceivers call from unregistering
        // the same receiver twice, which throws IllegalArgumentException.
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        }

        if (screenStateReceiver != null) {
            unregisterReceiver(screenStateReceiver);
            screenStateReceiver = null;
        }

        // reschedule only while the device is interactive
        return WidgetUtils.isInteractive(this);
    }

    /**
     * Writes the shared timestamp first so the recency check sees it, then retargets one intent
     * with setClass to send one explicit broadcast per provider class.
     */
    public void updateClock() {
        SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), MODE_PRIVATE).edit();
        editor.putLong("widgetClockLastTick", WidgetUtils.currentTimeMillis(this));
        editor.apply();

        Intent intent = new Intent("ru.zaltetor.appwidget.action.CLOCK_UPDATE");

        intent.setClass(this, WeatherAppWidget42Provider.class);
        sendBroadcast(intent);
        intent.setClass(this, WeatherAppWidget41Provider.class);
        sendBroadcast(intent);
        intent.setClass(this, WeatherAppWidget21Provider.class);
        sendBroadcast(intent);
    }

    /**
     * Same release as onStopJob but with no reschedule decision; safe to call when nothing is
     * registered.
     */
    public void unregisterReceivers() {
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
            timeTickReceiver = null;
        }

        if (screenStateReceiver != null) {
            unregisterReceiver(screenStateReceiver);
            screenStateReceiver = null;
        }
    }

    /**
     * Unregisters before jobFinished so no receiver outlives the job; false tells the scheduler
     * not to reschedule it.
     */
    public static void finishJob(ClockWorker worker, JobParameters jobParameters) {
        worker.unregisterReceivers();
        worker.jobFinished(jobParameters, false);
        Log.i(TAG, "job finished normally");
    }

    public static void sendClockUpdate(ClockWorker worker) {
        worker.updateClock();
    }

    /**
     * Skips scheduling when the device is not interactive, matching the guard at the top of
     * onStartJob.
     */
    public static void scheduleClockJob(Context context) {
        if (!WidgetUtils.isInteractive(context)) {
            Log.i(TAG, "job schedule aborted, because device is not in interactive state");
            return;
        }

        ComponentName componentName = new ComponentName(
                context,
                ClockWorker.class
        );

        // Id 0 is the one cancelled below; the 2000 ms override deadline makes the job run within
        // about two seconds without other constraints, and a reschedule waits on a linear backoff
        // starting at 5000 ms.
        JobInfo jobInfo = new JobInfo.Builder(
                0,
                componentName
                )
                .setOverrideDeadline(2000)
                .setBackoffCriteria(5000, JobInfo.BACKOFF_POLICY_LINEAR)
                .build();

        // getSystemService can return null, in which case nothing is scheduled.
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);

        if (jobScheduler != null) {
            // Cancelling id 0 first leaves at most one clock job; a job already running gets
            // onStopJob.
            jobScheduler.cancel(0);

            final int resultCode = jobScheduler.schedule(jobInfo);

            if (resultCode == JobScheduler.RESULT_SUCCESS) {
                Log.i(TAG, "job has been successfully scheduled");
            } else if (resultCode == JobScheduler.RESULT_FAILURE) {
                Log.i(TAG, "job scheduling was unsuccessful");
            }
        }
    }
}
