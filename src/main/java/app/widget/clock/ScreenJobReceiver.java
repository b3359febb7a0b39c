/*
 * Broadcast receiver tied to one ClockWorker job: a screen-on broadcast is only logged, while
 * screen-off ends the job through ClockWorker.finishJob with the parameters saved at construction.
 * Other actions are ignored.
 */
package app.widget.clock;

import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.zaltetor.appwidget.services.ClockWorker;

public class ScreenJobReceiver extends BroadcastReceiver {

    public final ClockWorker worker;
    public final JobParameters parameters;

    public ScreenJobReceiver(ClockWorker worker, JobParameters parameters) {
        this.worker = worker;
        this.parameters = parameters;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        // Calling equals on the constant avoids a NullPointerException when the intent has no
        // action.
        if (Intent.ACTION_SCREEN_ON.equals(intentAction)) {
            Log.d(ClockWorker.TAG, "SCREEN ON");
        } else if (Intent.ACTION_SCREEN_OFF.equals(intentAction)) {
            Log.d(ClockWorker.TAG, "SCREEN OFF");
            Log.i(ClockWorker.TAG, "User turned off the screen, so stop job");
            ClockWorker.finishJob(worker, parameters);
        }
    }
}
