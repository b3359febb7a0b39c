/*
 * Drives WeatherAppWidget42Provider under Robolectric. Each test stores a place in preferences,
 * binds a widget id through Host, and sends the provider the broadcasts a launcher would send. It
 * then reads back the views the widget manager holds for that id. Weather requests go to a
 * WeatherApiServer stub started once for the class, and paths put in its failing set are answered
 * with failures. Some tests call provider methods directly on an instance whose context and
 * manager fields provider() fills in by hand.
 */
package ru.zaltetor.appwidget;

import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID;
import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS;
import static android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_OPTIONS;
import static java.util.stream.Collectors.toList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import app.places.Conditions;
import app.places.Forecast;
import app.places.MetricUnitPreference;
import app.places.PlaceItem;
import app.places.PressureUnit;
import app.places.R;
import app.places.TemperatureUnit;
import app.weather.icons.WeatherFormatter;
import app.weather.model.LocationId;
import app.weather.model.ReadingRef;

import app.widget.util.WidgetUtils;

import com.google.gson.GsonBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.format.DateTimeFormatter;

import ru.zaltetor.appwidget.providers.WeatherAppWidget42Provider;
import stubs.WeatherApiServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetProviderTest {
    /**
     * Formats forecast slot labels and the clock as 24-hour hour and minute.
     */
    private static final DateTimeFormatter HM = DateTimeFormatter.ofPattern("HH:mm");
    private static WeatherApiServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WeatherApiServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void clearFailing() {
        // The server lives for the whole class, so a failure injected by one test would otherwise
        // carry into the next.
        server.failing.clear();
    }

    @Test
    public void updateDrawsPlaceCurrentWeatherForecastAndClock() {
        sochi(1);
        // The time is read before and after the update because the minute can turn while waiting.
        // The offset 3 matches the one sochi() stores.
        OffsetDateTime before = WidgetUtils.now(Host.app(), 3f);
        View v = update(1);
        OffsetDateTime after = WidgetUtils.now(Host.app(), 3f);
        WeatherAppWidget42Provider w = provider();
        assertEquals("Сочи", text(v, R.id.place_name));
        // The answer comes from the server, so only the form is checked, for example "+9°C" or
        // "-3°C".
        assertTrue(text(v, R.id.temperature).matches("[+-]?\\d+°C"));
        assertArrayEquals(values(w.getCurrentWeather(1)), shown(v));
        // The six slot labels are found by name, forecast_time_label_0 to forecast_time_label_5,
        // through getIdentifier.
        List<String> slots = IntStream.range(0, 6).mapToObj(i -> text(v, Host.app().getResources()
                .getIdentifier("forecast_time_label_" + i, "id", Host.app().getPackageName()))).collect(toList());
        Forecast f = w.getHourlyForecast(1);
        // The slots pass if they match the forecast as seen at either bound time, which covers a
        // minute change during the update.
        assertTrue(slots.toString(), slots.equals(slots(f, before)) || slots.equals(slots(f, after)));
        assertEquals(Host.app().getString(R.string.last_update_time_now), text(v, R.id.update_time));
        assertEquals(View.VISIBLE, v.findViewById(R.id.current_time).getVisibility());
        assertTrue(Arrays.asList(before.format(HM), after.format(HM)).contains(text(v, R.id.current_time)));
    }

    @Test
    public void failedCurrentWeatherTakesValuesFromForecastHourBeforeNow() {
        // The first widget expects current weather to fail with nothing marked failing, so the
        // server stub must give this place none. The second widget forces the failure by marking
        // the current-weather path.
        place(1, "Мумбаи", 19.076f, 72.8777f, 5.5f, 105);
        assertFromForecast(1);
        sochi(2);
        server.failing.add("/v1/weather/current");
        assertFromForecast(2);
    }

    @Test
    public void deletingWidgetLogsLifespanAndRemovesItsKeys() {
        sochi(7);
        sochi(8);
        // Install time is three days back, which the deleted-widget event must log as
        // widget_lifespan=3.
        Host.prefs().edit().putString("widgetClass7", "WeatherAppWidget42Provider").putInt("widgetBackgroundColor7", 0x80000000)
                .putLong("widgetInstallTimestamp7", WidgetUtils.currentTimeMillis(Host.app()) - TimeUnit.DAYS.toMillis(3)).apply();
        update(7);
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, 7);
        // Every key ending in 7 must be gone after the delete, while widget 8's keys stay.
        assertEquals(List.of(), Host.prefs().getAll().keySet().stream()
                .filter(k -> k.endsWith("7")).collect(toList()));
        assertTrue(Host.prefs().contains("place8"));
        // Id 9 was never bound and has no place, yet its keys must still be removed on delete.
        Host.prefs().edit().putLong("widgetInstallTimestamp9", WidgetUtils.currentTimeMillis(Host.app())).putString("widgetClass9", "x").apply();
        send(AppWidgetManager.ACTION_APPWIDGET_DELETED, 9);
        assertFalse(Host.prefs().contains("widgetClass9"));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l ->
                l.msg.startsWith("logEvent: weather_widget_deleted") && l.msg.contains("widget_lifespan=3")));
    }

    @Test
    public void resizeRepaintsFromStoredDataKeepingUpdateTime() {
        sochi(1);
        // The date pattern ends in a zone offset such as +03:00. Current status 1 and forecast
        // status 0 make a partly loaded pair, and the last update is set 300,000 ms (5 minutes)
        // back.
        Host.prefs().edit().putString("currentWeather1", new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ")
                        .create().toJson(reading())).putInt("currentWeatherLoadStatus1", 1)
                .putInt("weatherHourlyForecastLoadStatus1", 0).putLong("widgetLastUpdate1", WidgetUtils.currentTimeMillis(Host.app()) - 300_000L).apply();
        send(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED, 1);
        View v = shadowOf(Host.widgets()).getViewFor(1);
        assertEquals("Сочи", text(v, R.id.place_name));
        assertEquals("+9°C", text(v, R.id.temperature));
        // "5 minutes" shows that the options change repainted without stamping a new update time.
        // The stored 9.2 shows as "+9°C".
        assertEquals(minutes(5), text(v, R.id.update_time));
    }

    @Test
    public void loadStatusRulesOverEveryPair() {
        WeatherAppWidget42Provider w = provider();
        // Statuses run from -1 to 2, giving all 16 pairs. By the checks, a 2 in either marks
        // loading, 0 in both marks failed, and a 1 with a 0 marks partly loaded. A -1 in both
        // means no status, and a pair such as (1,-1) is none of the four.
        for (int c = -1; c <= 2; c++) {
            for (int f = -1; f <= 2; f++) {
                w.setCurrentWeatherLoadStatus(1, c);
                w.setHourlyForecastLoadStatus(1, f);
                String at = c + "," + f;
                assertEquals(at, c == 2 || f == 2, w.isLoading(1));
                assertEquals(at, c == 0 && f == 0, w.isLoadFailed(1));
                assertEquals(at, c == 1 && f == 0 || c == 0 && f == 1, w.isPartlyLoaded(1));
                assertEquals(at, c == -1 && f == -1, w.hasNoLoadStatus(1));
            }
        }
    }

    @Test
    public void callbackRepaintSwapsSpinnerAndAdvancesUpdateTimeOnlyWhenSettled() {
        sochi(1);
        WeatherAppWidget42Provider w = provider();
        w.setHourlyForecastLoadStatus(1, 1);
        w.onResult(new ReadingRef(reading(), 1));
        // {callback brings a reading, forecast status, spinner gone, update time advanced}
        int[][] cases = {{1, 1, 1, 1}, {1, 0, 1, 1}, {0, 1, 1, 1}, {0, 0, 1, 0}, {1, 2, 0, 0}};
        for (int[] k : cases) {
            // Each case starts from an update time ten minutes old and a drawn spinner, so the
            // checks see only what the callback changed.
            Host.prefs().edit().putLong("widgetLastUpdate1", WidgetUtils.currentTimeMillis(Host.app()) - 600_000L).apply();
            Host.widgets().updateAppWidget(1, w.applyRefreshButton(true, w.createRemoteViews(1)));
            w.setHourlyForecastLoadStatus(1, k[1]);
            if (k[0] == 1) {
                w.onResult(new ReadingRef(reading(), 1));
            } else {
                // A LocationId result carries no reading. Case {0,0,1,0} shows it hides the
                // spinner but leaves the update time alone when the forecast status is also 0.
                w.onResult(new LocationId(1));
            }
            View v = shadowOf(Host.widgets()).getViewFor(1);
            String at = Arrays.toString(k);
            assertEquals(at, k[2] == 1 ? View.GONE : View.VISIBLE, v.findViewById(R.id.refresh_spinner).getVisibility());
            assertEquals(at, k[2] == 1 ? View.VISIBLE : View.INVISIBLE, v.findViewById(R.id.refresh_button).getVisibility());
            // "Advanced" means stamped within the last minute, compared with the ten minutes set
            // before the callback.
            assertEquals(at, k[3] == 1, WidgetUtils.currentTimeMillis(Host.app()) - Host.prefs().getLong("widgetLastUpdate1", 0) < 60_000L);
        }
        w.setCurrentWeatherLoadStatus(1, 1);
        w.setHourlyForecastLoadStatus(1, 1);
        new WeatherAppWidget42Provider().onReceive(Host.app(), new Intent("ru.zaltetor.appwidget.action.CLOCK_UPDATE"));
        // The last case {1,2,0,0} left the update time ten minutes back, so a clock tick with both
        // statuses at 1 must show "10 minutes".
        assertEquals(minutes(10), text(shadowOf(Host.widgets()).getViewFor(1), R.id.update_time));
    }

    @Test
    public void lastUpdateTextByElapsedTime() {
        WeatherAppWidget42Provider w = provider();
        Resources r = Host.app().getResources();
        String now = r.getString(R.string.last_update_time_now);
        // Nothing is stored for id 1 yet, which must give the "now" text.
        assertEquals(now, lastUpdateText(w));
        // 50 s gives now and 60 s gives 1 minute. 3,590 s gives 59 minutes, 3,600 s gives 1 hour
        // and 86,390 s gives 23 hours. A full day gives long ago, and a time 2 minutes in the
        // future falls back to now.
        long[] ago = {50_000L, 60_000L, 3_590_000L, 3_600_000L, 86_390_000L, 86_400_000L, -120_000L};
        String[] expected = {now, minutes(1), minutes(59), r.getQuantityString(R.plurals.last_update_time_hours_ago, 1, 1),
            r.getQuantityString(R.plurals.last_update_time_hours_ago, 23, 23), r.getString(R.string.last_update_time_long_ago), now};
        for (int i = 0; i < ago.length; i++) {
            Host.prefs().edit().putLong("widgetLastUpdate1", WidgetUtils.currentTimeMillis(Host.app()) - ago[i]).apply();
            assertEquals(String.valueOf(ago[i]), expected[i], lastUpdateText(w));
        }
    }

    @Test
    public void loggedRequestUrlsKeepEveryParameterButKey() {
        sochi(1);
        update(1);
        List<String> units = List.of("lat", "lon", "temperature_unit", "speed_unit", "pressure_unit", "cloudiness_unit");
        // Tags q, m and t must each log exactly one https URL. Its parameter names must equal the
        // list in that order, so any other parameter fails the check.
        for (Map.Entry<String, List<String>> e : Map.of("q", List.of("lat", "lon", "date"), "m", units, "t", units).entrySet()) {
            List<Uri> logged = ShadowLog.getLogsForTag(e.getKey()).stream().filter(l -> l.msg.startsWith("https://"))
                    .map(l -> Uri.parse(l.msg)).collect(toList());
            assertEquals(e.getKey(), 1, logged.size());
            assertEquals(e.getValue(), List.copyOf(logged.get(0).getQueryParameterNames()));
            // The longitude must keep the exact digits sochi() gives it.
            assertEquals("39.7231", logged.get(0).getQueryParameter("lon"));
        }
    }

    private static void assertFromForecast(int id) {
        View v = update(id);
        WeatherAppWidget42Provider w = provider();
        Forecast f = w.getHourlyForecast(id);
        OffsetDateTime now = WidgetUtils.now(Host.app(), f.summary.utcOffset);
        assertEquals(0, w.getCurrentWeatherLoadStatus(id));
        // The shown temperature, humidity and pressure must equal those of some forecast entry
        // strictly before now, taken in the place's own offset.
        assertTrue(f.entries.stream().filter(e -> e.observer.isBefore(now)).anyMatch(e -> Arrays.equals(values(e), shown(v))));
    }

    private static void sochi(int id) {
        place(id, "Сочи", 43.5855f, 39.7231f, 3f, 101);
    }

    private static void place(int id, String name, float lat, float lon, float utcOffset, int serviceId) {
        PlaceItem place = new PlaceItem();
        place.name = name;
        place.latitude = lat;
        place.longitude = lon;
        place.utcOffset = utcOffset;
        place.serviceId = serviceId;
        // The clock flag is on so that the current_time view is shown.
        Host.prefs().edit().putString("place" + id, place.toJson()).putBoolean("widgetUseClock" + id, true).apply();
        Host.placeWidget(WeatherAppWidget42Provider.class, id);
    }

    private static void send(String action, int id) {
        // The intent carries the id array, the single id and an empty options bundle, so update,
        // delete and options-changed each find the extra they read.
        new WeatherAppWidget42Provider().onReceive(Host.app(), new Intent(action, null, Host.app(), WeatherAppWidget42Provider.class)
                .putExtra(EXTRA_APPWIDGET_IDS, new int[] {id}).putExtra(EXTRA_APPWIDGET_ID, id).putExtra(EXTRA_APPWIDGET_OPTIONS, new Bundle()));
    }

    private static View update(int id) {
        // The wait checks that the sun info and the update stamp are stored, and that the last
        // slot and the update time are drawn.
        send(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id);
        // the one full repaint comes after both answers: it stamps the update, then draws the slots
        Host.waitFor(() -> Host.prefs().contains("sunInfo" + id) && Host.prefs().contains("widgetLastUpdate" + id)
                && shadowOf(Host.widgets()).getViewFor(id) != null
                && !text(shadowOf(Host.widgets()).getViewFor(id), R.id.forecast_time_label_5).isEmpty()
                && !text(shadowOf(Host.widgets()).getViewFor(id), R.id.update_time).isEmpty());
        return shadowOf(Host.widgets()).getViewFor(id);
    }

    private static WeatherAppWidget42Provider provider() {
        WeatherAppWidget42Provider w = new WeatherAppWidget42Provider();
        // These fields are set by hand so that methods can be called without a broadcast.
        w.context = Host.app();
        w.appWidgetManager = Host.widgets();
        return w;
    }

    private static MetricUnitPreference reading() {
        MetricUnitPreference reading = new MetricUnitPreference();
        // The temperature 9.2 rounds to the "+9°C" the resize test expects.
        reading.temperature = 9.2f;
        reading.humidity = 71f;
        reading.pressure = 1013f;
        reading.weatherCode = 2;
        // The time is taken at offset 3, Sochi's, and used for both time fields.
        reading.observer = WidgetUtils.now(Host.app(), 3f);
        reading.location = reading.observer;
        return reading;
    }

    private static List<String> slots(Forecast f, OffsetDateTime now) {
        // Keeps the first six entries strictly after now, formatted as they appear on the labels.
        return f.entries.stream().filter(e -> e.observer.isAfter(now)).limit(6).map(e -> e.observer.format(HM)).collect(toList());
    }

    private static String[] values(Conditions c) {
        WeatherFormatter f = new WeatherFormatter(Host.app());
        // These are degrees C, humidity with no decimals and pressure in mmHg, matching what the
        // tests expect on screen for this place.
        return new String[] {f.formatTemperature(TemperatureUnit.C, c.temperatureIn(TemperatureUnit.C), 0),
            f.formatNumber(c.humidity, 0), f.formatPressure(PressureUnit.MMHG, c.convertPressure(PressureUnit.MMHG), 0)};
    }

    private static String[] shown(View v) {
        return new String[] {text(v, R.id.temperature), text(v, R.id.humidity), text(v, R.id.pressure)};
    }

    private static String text(View v, int id) {
        TextView view = v.findViewById(id);
        // A missing view reads as empty, so waitFor can poll before the widget is drawn.
        return view == null ? "" : view.getText().toString();
    }

    private static String minutes(int n) {
        return Host.app().getResources().getQuantityString(R.plurals.last_update_time_minutes_ago, n, n);
    }

    private static String lastUpdateText(WeatherAppWidget42Provider w) {
        // The update time is drawn onto a fresh widget_4_2 layout for id 1 and inflated to read
        // the text.
        RemoteViews views = w.setLastUpdateTime(new RemoteViews(Host.app().getPackageName(), R.layout.widget_4_2), 1);
        return text(views.apply(Host.app(), null), R.id.update_time);
    }
}
