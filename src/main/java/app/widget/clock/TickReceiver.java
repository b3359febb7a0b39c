/*
 * Handles the time-tick broadcast for a running ClockService: while the device is interactive,
 * each tick asks ClockService to send a clock update. Broadcasts other than ACTION_TIME_TICK are
 * ignored.
 */
package app.widget.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.widget.util.WidgetUtils;

import java.util.Date;

import ru.zaltetor.appwidget.services.ClockService;

public class TickReceiver extends BroadcastReceiver {

    public final ClockService service;

    public TickReceiver(ClockService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // ACTION_TIME_TICK arrives once a minute, so updates follow the minute boundary.
        if (Intent.ACTION_TIME_TICK.equals(intent.getAction())) {
            // When the device is not interactive, the service stops itself instead of refreshing.
            if (WidgetUtils.isInteractive(context)) {
                Log.i(ClockService.getTag(service), "Tick update called at " + new Date());
                ClockService.sendClockUpdate(service);
            } else {
                Log.i(ClockService.getTag(service), "Tick aborted, because device is not in interactive state, so shut down service");
                service.stopSelf();
            }
        }
    }
}
