/*
 * Robolectric tests of the clock services and the NTP sync worker. The clock tests place widget 7
 * with a fresh last tick in the preferences and count CLOCK_UPDATE broadcasts, a total that grows
 * over the whole test. TIME_TICK and SCREEN_OFF are sent by hand, and the main looper is idled
 * after each one so that registered receivers run. The sync test is answered by a local NtpServer
 * with a set offset, and then checks that a failed sync keeps the stored deviceDeltaTimestamp.
 */
package ru.zaltetor.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.TextView;

import app.places.R;

import app.widget.util.WidgetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.format.DateTimeFormatter;

import ru.zaltetor.appwidget.providers.WeatherAppWidget42Provider;
import ru.zaltetor.appwidget.services.ClockService;
import ru.zaltetor.appwidget.services.ClockWorker;
import ru.zaltetor.appwidget.services.SntpWorker;
import stubs.NtpServer;

@RunWith(RobolectricTestRunner.class)
public class ClockAndSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void clockWorkerRepaintsOnTickAndEndsWithTheScreen() {
        AppWidgetManager widgets = Host.widgets();
        Host.placeWidget(WeatherAppWidget42Provider.class, 7);
        // The stored place has utcOffset 3.0, the same offset that clock() formats with.
        WidgetUtils.getPreferences(app).edit().putString("place7", "{\"name\":\"Sochi\",\"utcOffset\":3.0}")
                .putBoolean("widgetUseClock7", true).putString("currentWeather7", "{}")
                .putInt("currentWeatherLoadStatus7", 0).putInt("weatherHourlyForecastLoadStatus7", 0)
                .putLong("widgetClockLastTick", WidgetUtils.currentTimeMillis(app)).commit();

        ClockWorker worker = Robolectric.buildService(ClockWorker.class).create().get();
        // Returning true leaves the job running after onStartJob, as JobService defines.
        assertTrue(worker.onStartJob(null));
        idle();
        // the last tick is fresh, so nothing is repainted before the next tick
        assertEquals(0, clockUpdates());
        assertEquals(null, shadowOf(widgets).getViewFor(7));

        String before = clock();
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        // One tick sends three CLOCK_UPDATE broadcasts and paints the widget's current_time.
        assertEquals(3, clockUpdates());
        TextView time = shadowOf(widgets).getViewFor(7).findViewById(R.id.current_time);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Either minute is accepted because a minute boundary may pass between the two readings.
        assertTrue(time.getText() + "", time.getText().toString().matches(before + "|" + clock()));

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        // SCREEN_OFF finishes the job, so a later tick sends nothing and the count stays at 3.
        assertTrue(shadowOf(worker).getIsJobFinished());
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertEquals(3, clockUpdates());

        // the next job runs on the same instance and registers its own receivers
        assertTrue(worker.onStartJob(null));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        // The count is cumulative, so 6 means this tick sent three more.
        assertEquals(6, clockUpdates());
    }

    @Test
    public void nonInteractiveDeviceOrScreenOffStopsTheClock() {
        // ClockService sends its three updates at start, with no tick needed.
        ClockService service = Robolectric.buildService(ClockService.class).create().startCommand(0, 1).get();
        idle();
        assertEquals(3, clockUpdates());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());

        ClockWorker running = Robolectric.buildService(ClockWorker.class).create().get();
        assertTrue(running.onStartJob(null));
        idle();
        int sent = clockUpdates();
        // A tick that arrives while the device is not interactive finishes the job without sending
        // anything.
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        idle();
        assertTrue(shadowOf(running).getIsJobFinished());
        assertEquals(sent, clockUpdates());

        WidgetUtils.getPreferences(app).edit().putLong("widgetClockLastTick", 0L).commit();
        // A last tick of 0 is not recent, so onStartJob returns false and sends nothing.
        assertFalse(Robolectric.buildService(ClockWorker.class).create().get().onStartJob(null));
        idle();
        assertEquals(sent, clockUpdates());
    }

    @Test
    public void sntpWorkerStoresTheNtpOffsetAndKeepsItOnFailure() throws Exception {
        SharedPreferences prefs = WidgetUtils.getPreferences(app);
        NtpServer ntp = NtpServer.start();
        try {
            // The server reports a time 90 s ahead, and the check below allows 10 s either way.
            ntp.offsetMillis = 90_000L;
            SntpWorker worker = Robolectric.buildService(SntpWorker.class).create().get();
            assertTrue(worker.onStartJob(null));
            Host.waitFor(() -> shadowOf(worker).getIsJobFinished());
            long delta = prefs.getLong("deviceDeltaTimestamp", 0L);
            assertTrue("delta " + delta, Math.abs(delta - 90_000L) <= 10_000L);
        } finally {
            ntp.stop();
        }

        // With the server stopped the sync fails, and the earlier value 1234 must survive.
        prefs.edit().putLong("deviceDeltaTimestamp", 1234L).commit();
        SntpWorker failing = Robolectric.buildService(SntpWorker.class).create().get();
        failing.onStartJob(null);
        Host.waitFor(() -> shadowOf(failing).getIsJobFinished());
        assertEquals(1234L, prefs.getLong("deviceDeltaTimestamp", 0L));
    }

    private String clock() {
        // Corrected now at +3 hours, formatted as HH:mm for comparison with current_time.
        return WidgetUtils.now(app, 3f).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private int clockUpdates() {
        return (int) shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> "ru.zaltetor.appwidget.action.CLOCK_UPDATE".equals(i.getAction())).count();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
