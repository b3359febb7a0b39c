/*
 * Receiver bound to a running ClockService: screen-on is only logged, screen-off stops the service
 * with stopSelf, and any other action does nothing.
 */
package app.widget.clock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ru.zaltetor.appwidget.services.ClockService;

public class ScreenReceiver extends BroadcastReceiver {

    public final ClockService service;

    public ScreenReceiver(ClockService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(intentAction)) {
            Log.d(ClockService.getTag(service), "SCREEN ON");
        } else if (Intent.ACTION_SCREEN_OFF.equals(intentAction)) {
            Log.d(ClockService.getTag(service), "SCREEN OFF");
            Log.i(ClockService.getTag(service), "User turned off the screen, so shut down service");
            // stopSelf is called on the stored service, not on the context passed to onReceive.
            service.stopSelf();
        }
    }
}
