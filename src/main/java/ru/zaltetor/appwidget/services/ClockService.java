/*
 * Started service that keeps the clock on the three weather widget providers current. Each start
 * command registers a minute-tick receiver and a screen on/off receiver, each at most once, and
 * forces an update if the stored last-tick time is not recent. updateClock stores the current time
 * under widgetClockLastTick, which ClockWorker also reads and writes, then sends a CLOCK_UPDATE
 * broadcast to each provider. onDestroy unregisters the receivers, and the static helpers let
 * other classes read the tag, trigger an update or start the service.
 */
package ru.zaltetor.appwidget.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import app.widget.clock.TickReceiver;
import app.widget.clock.ScreenReceiver;
import app.widget.util.WidgetUtils;

import java.util.Date;

import ru.zaltetor.appwidget.providers.WeatherAppWidget21Provider;
import ru.zaltetor.appwidget.providers.WeatherAppWidget41Provider;
import ru.zaltetor.appwidget.providers.WeatherAppWidget42Provider;

public final class ClockService extends Service {
    public final String TAG = ClockService.class.getSimpleName();

    public BroadcastReceiver timeTickReceiver = null;
    public BroadcastReceiver screenStateReceiver = null;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand can run many times on one instance; the null check keeps the tick
        // receiver from being registered twice.
        if (timeTickReceiver == null) {
            timeTickReceiver = new TickReceiver(this);

            registerReceiver(
                    timeTickReceiver,
                    new IntentFilter(Intent.ACTION_TIME_TICK)
            );

            Log.d(TAG, "timeTickReceiver registered");
        }

        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Reads the time written by updateClock, defaulting to 0 when it was never written.
        long lastTickMillis = prefs.getLong("widgetClockLastTick", 0);

        // Catches up at once when ticks were missed instead of waiting up to a minute for the next
        // ACTION_TIME_TICK.
        if (!WidgetUtils.isRecentTick(lastTickMillis, WidgetUtils.currentTimeMillis(this))) {
            Log.i(TAG, "Last clock update was more than 1 minute ago, " +
                    "so tick update called at " + new Date()
            );
            updateClock();
        }

        final IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // Same once-only guard as the tick receiver, so repeated starts do not stack screen
        // receivers.
        if (screenStateReceiver == null) {
            screenStateReceiver = new ScreenReceiver(this);

            registerReceiver(screenStateReceiver, screenStateFilter);

            Log.d(TAG, "screenStateReceiver registered");
        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onStartCommand and its registration again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (timeTickReceiver != null) {
            unregisterReceiver(timeTickReceiver);
        }

        if (screenStateReceiver != null) {
            unregisterReceiver(screenStateReceiver);
        }

        Log.d(TAG, "service destroyed");
    }

    /**
     * Stores the tick time before broadcasting so the recency check sees it, then retargets one
     * intent with setClass so each explicit broadcast reaches exactly one provider class, 4x2,
     * then 4x1, then 2x1.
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

    public static String getTag(ClockService service) {
        return service.TAG;
    }

    public static void sendClockUpdate(ClockService service) {
        service.updateClock();
    }

    /**
     * Repeated calls reach the running instance's onStartCommand, where the null checks prevent
     * duplicate registration.
     */
    public static void launch(Context context) {
        final Intent intent = new Intent(context, ClockService.class);
        context.startService(intent);
    }
}
