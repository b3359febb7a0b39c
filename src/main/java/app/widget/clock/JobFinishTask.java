/*
 * Runnable that calls NtpTimeSync.syncTimeFromNtp with the stored context and then reports the
 * stored job parameters as finished to the SntpWorker.
 */
package app.widget.clock;

import android.app.job.JobParameters;
import android.content.Context;

import app.widget.util.NtpTimeSync;

import ru.zaltetor.appwidget.services.SntpWorker;

public class JobFinishTask implements Runnable {
    public final SntpWorker worker;
    public final Context context;
    public final JobParameters parameters;

    public JobFinishTask(SntpWorker worker, Context context, JobParameters parameters) {
        this.worker = worker;
        this.context = context;
        this.parameters = parameters;
    }

    @Override
    public void run() {
        // The job is reported finished only after this call returns, so the job stays running for
        // the whole call.
        NtpTimeSync.syncTimeFromNtp(context);

        // then finish the job
        worker.jobFinished(parameters, false);
    }
}
