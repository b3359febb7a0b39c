/*
 * Handles the time-tick broadcast for one ClockWorker job: while the device is interactive, each
 * tick asks ClockWorker to send a clock update; otherwise the job is finished with the parameters
 * kept from construction. Broadcasts other than ACTION_TIME_TICK are ignored.
 */
package app.widget.clock;

import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.widget.util.WidgetUtils;

import java.util.Date;

import ru.zaltetor.appwidget.services.ClockWorker;

public class TickJobReceiver extends BroadcastReceiver {

    public final ClockWorker worker;
    public final JobParameters parameters;

    public TickJobReceiver(ClockWorker worker, JobParameters parameters) {
        this.worker = worker;
        this.parameters = parameters;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // ACTION_TIME_TICK arrives once a minute, so this receiver asks for at most one update per
        // minute.
        if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            // When the device is not interactive, the job is finished with the saved parameters instead of
            // refreshing.
            if (WidgetUtils.isInteractive(context)) {
                Log.i(ClockWorker.TAG, "Tick update called at " + new Date());
                ClockWorker.sendClockUpdate(worker);
            } else {
                Log.i(ClockWorker.TAG, "Tick aborted, because device is not in interactive state, so stop job");
                ClockWorker.finishJob(worker, parameters);
            }
        }
    }

}
