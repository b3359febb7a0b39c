/*
 * IntentService that runs NtpTimeSync.syncTimeFromNtp on its worker thread once for each start
 * request, one request at a time; launch queues one request.
 */
package ru.zaltetor.appwidget.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import app.widget.util.NtpTimeSync;

public final class SntpService extends IntentService {
    private static final String TAG = SntpService.class.getSimpleName();

    /**
     * IntentService uses the name passed here for its worker thread.
     */
    public SntpService() {
        super(TAG);
    }

    public static void launch(Context context) {
        final Intent intent = new Intent(context, SntpService.class);
        context.startService(intent);
    }

    @Override
    public void onHandleIntent(Intent intent) {
        NtpTimeSync.syncTimeFromNtp(this);
    }
}
