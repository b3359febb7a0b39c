/*
 * Unit tests for the parsing and formatting rules of the weather, locality, forecast, sun and
 * timezone loaders, run under Robolectric with the application context. Each test feeds hand-built
 * JSON or values straight to a parser, picker or formatter. It then checks the mapped fields,
 * which inputs yield null, how station readings are chosen and merged, how units convert and how
 * numbers round. No network is used: the forecast callback is given a built Response directly.
 */
package app.meteo.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.places.Conditions;
import app.places.DayInfo;
import app.places.DirectionLength;
import app.places.Forecast;
import app.places.ImperialUnitPreference;
import app.places.PlaceItem;
import app.places.PressureUnit;
import app.places.SpeedUnit;
import app.places.TemperatureUnit;
import app.weather.icons.WeatherFormatter;
import app.weather.model.ForecastRef;
import app.weather.model.TimeKey;
import app.weather.model.UnitKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.threeten.bp.OffsetDateTime;

@RunWith(RobolectricTestRunner.class)
public class WeatherRulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Every reading's local time falls on the same day at +03:00, so only the hour decides which
     * reading is fresher.
     */
    private static JSONObject reading(String type, double lat, double lon, String hour) throws Exception {
        return new JSONObject().put("local_datetime", "2024-06-01T" + hour + ":00+03:00")
                .put("station", new JSONObject().put("type", type).put("lat", lat).put("lon", lon));
    }

    @Test
    public void pickNearestChoosesTheNearestOrAFresherCloseStation() throws Exception {
        WeatherProvider provider = new MeteoWeatherProvider(app);
        PlaceItem place = new PlaceItem();
        JSONObject near = reading("ms", 0.1, 0.1, "12:00");
        JSONObject freshClose = reading("ms", 0.13, 0.1, "12:30");
        JSONObject freshFar = reading("ms", 0.16, 0.1, "12:30");
        JSONObject freshFarAway = reading("ms", 1, 1, "13:00");
        // The far reading is an hour newer, yet the near one wins, because being about a degree
        // farther away outweighs the freshness.
        assertSame(near, provider.pickNearest(Arrays.asList(freshFarAway, near), place));
        // A reading 30 minutes newer and only 0.03 degrees farther beats the older nearest one.
        assertSame(freshClose, provider.pickNearest(Arrays.asList(near, freshClose), place));
        // At 0.06 degrees farther, the same 30-minute gain is not enough.
        assertSame(near, provider.pickNearest(Arrays.asList(freshFar, near), place));
        // Null entries in the list are skipped, not fatal.
        assertSame(near, provider.pickNearest(Arrays.asList(null, freshFarAway, null, near), place));

        JSONObject metar = reading("metar", 0.1, 0, "12:00");
        JSONObject ams = reading("ams", 0, 0.1, "12:00");
        // At equal distance and time the ams reading is chosen, even though metar comes first in
        // the list.
        assertSame(ams, provider.pickNearest(Arrays.asList(metar, ams), place));

        // A list holding only nulls, a null list, an empty list and a null place all give null
        // instead of throwing.
        assertNull(provider.pickNearest(Collections.singletonList((JSONObject) null), place));
        assertNull(provider.pickNearest((List<JSONObject>) null, place));
        assertNull(provider.pickNearest(new ArrayList<>(), place));
        assertNull(provider.pickNearest(Arrays.asList(near), null));
    }

    @Test
    public void currentWeatherTakesCodeFromMannedStationAndValuesFromMainStation() throws Exception {
        // The ams reading sits closest and carries the measured values; ms and metar add weather
        // codes, and ms also has a higher temperature, so the assertions can show which source
        // each field comes from.
        JSONObject ams = reading("ams", 0.01, 0, "12:00").put("temperature", 21.5)
                .put("felt_temperature", 19.5).put("pressure_agl", 1000).put("pressure_asl", 1013)
                .put("humidity", 60).put("wind_speed", 4).put("wind_direction", 90)
                .put("utc_datetime", "2024-06-01T09:00:00Z");
        JSONObject ms = reading("ms", 0.5, 0.5, "11:00").put("weather", 3).put("cloudiness", 6)
                .put("temperature", 30).put("utc_datetime", "2024-06-01T08:00:00Z");
        JSONObject metar = reading("metar", 1, 1, "10:00").put("weather", 7).put("cloudiness", 1)
                .put("utc_datetime", "2024-06-01T07:00:00Z");
        JSONObject root = new JSONObject().put("point", new JSONObject().put("lat", 0).put("lon", 0)
                .put("utc_diff", 3)).put("ams", new org.json.JSONArray().put(ams))
                .put("ms", new org.json.JSONArray().put(ms)).put("metar", new org.json.JSONArray().put(metar));
        MeteoWeatherProvider provider = new MeteoWeatherProvider(app);

        Conditions c = provider.parse(root.toString());
        // Weather code and cloudiness come from the ms reading, even though the metar reading also
        // has them.
        assertEquals(3, c.weatherCode);
        assertEquals(6, c.cloudiness);
        // The temperature 21.5 is taken from ams, not the 30 in ms.
        assertEquals(21.5f, c.temperature, 0f);
        assertEquals(19.5f, c.comfortTemperature, 0f);
        // Pressure uses pressure_agl (1000), not pressure_asl (1013).
        assertEquals(1000f, c.pressure, 0f);
        assertEquals(60f, c.humidity, 0f);
        assertEquals(4f, c.windSpeed, 0f);
        assertEquals(90f, c.windDirection, 0f);
        // location follows the ams reading's utc_datetime, and observer follows its
        // local_datetime.
        assertEquals(OffsetDateTime.parse("2024-06-01T09:00:00Z"), c.location);
        assertEquals(OffsetDateTime.parse("2024-06-01T12:00:00+03:00"), c.observer);

        root.put("ams", new org.json.JSONArray()).put("ms", new org.json.JSONArray())
                .put("metar", new org.json.JSONArray());
        // Empty station arrays, truncated JSON and an ms entry without station data each give
        // null.
        assertNull(provider.parse(root.toString()));
        assertNull(provider.parse("{\"point\":"));
        root.put("ms", new org.json.JSONArray().put(new JSONObject().put("weather", 3)));
        assertNull(provider.parse(root.toString()));
    }

    @Test
    public void localityCacheOptionHoldsForItsOwnRequestOnly() {
        LocalityLoader loader = new LocalityLoader(app);
        LocalityLoader.LocalityQuery query = new LocalityLoader.LocalityQuery();
        query.forceRefresh = true;
        // Building twice with forceRefresh set leaves one interceptor, so repeated builds do not
        // stack them; clearing the flag removes it on the next build.
        loader.buildUrl(query);
        loader.buildUrl(query);
        assertEquals(1, loader.client.interceptors().size());
        query.forceRefresh = false;
        loader.buildUrl(query);
        assertTrue(loader.client.interceptors().isEmpty());

        MeteoLocalityProvider meteo = new MeteoLocalityProvider(app);
        MeteoLocalityProvider.LocalityOptions options = new MeteoLocalityProvider.LocalityOptions();
        options.useCache = true;
        // MeteoLocalityProvider keeps the same rule with useCache, and a fresh options object
        // counts as unset.
        meteo.buildUrl(options);
        meteo.buildUrl(options);
        assertEquals(1, meteo.client.interceptors().size());
        meteo.buildUrl(new MeteoLocalityProvider.LocalityOptions());
        assertTrue(meteo.client.interceptors().isEmpty());
    }

    @Test
    public void forecastBodyThatDoesNotParseIsReportedAsError() throws Exception {
        ForecastLoader loader = new ForecastLoader(app);
        List<Object> reported = new ArrayList<>();
        loader.listener = new ForecastProvider.ForecastListener() {
            public void onStart(UnitKey key) {
            }
            public void onError(TimeKey key) {
                reported.add(key.value);
            }
            public void onResult(ForecastRef value) {
                reported.add(value);
            }
        };
        // The call argument is null and the 200 body is HTML; the parse failure must reach onError
        // with a key whose value is 4, and onResult must never be called.
        new ForecastCallback(loader, 4).onResponse(null, new Response.Builder().code(200).message("OK")
                .request(new Request.Builder().url("https://api.weather.example/").build()).protocol(Protocol.HTTP_1_1)
                .body(ResponseBody.create(null, "<html>")).build());
        assertEquals(List.of(4), reported);
    }

    @Test
    public void forecastParseMapsFieldsAndKeepsEntriesBeforeABrokenOne() {
        String entry = "{\"utc_datetime\":\"2024-06-01T09:00:00Z\",\"local_datetime\":\"2024-06-01T12:00:00+03:00\","
                + "\"temperature\":20,\"felt_temperature\":18,\"humidity\":55,\"wind_speed\":3,\"weather\":2,"
                + "\"pressure_agl\":995,\"pressure_asl\":1012}";
        // utc_diff 5.5 checks that a fractional offset survives into summary.utcOffset.
        String point = "{\"point\":{\"name\":\"Sochi\",\"lat\":43.5,\"lon\":39.7,\"utc_diff\":5.5},\"forecast\":[";
        ForecastLoader loader = new ForecastLoader(app);

        // The second entry is the first one with its weather field removed.
        Forecast f = loader.parse(point + entry + "," + entry.replace("\"weather\":2,", "") + "]}");
        assertEquals(5.5f, f.summary.utcOffset, 0f);
        assertEquals("Sochi", f.summary.name);
        assertEquals(2, f.entries.size());
        ImperialUnitPreference e = f.entries.get(0);
        assertEquals(55f, e.humidity, 0f);
        assertEquals(18f, e.comfortTemperature, 0f);
        assertEquals(20f, e.temperature, 0f);
        // As in current weather, pressure is read from pressure_agl.
        assertEquals(995f, e.pressure, 0f);
        assertEquals(2, e.month);
        assertEquals(OffsetDateTime.parse("2024-06-01T12:00:00+03:00"), e.observer);
        // The entry without weather gets 9999 in month.
        assertEquals(9999, f.entries.get(1).month);

        // A bare number in the array stops parsing; the entry before it is kept and the one after
        // it is lost.
        assertEquals(1, loader.parse(point + entry + ",5," + entry + "]}").entries.size());
        // A top-level array instead of an object gives null.
        assertNull(loader.parse("[]"));
    }

    @Test
    public void sunTimezoneAndLocalityParsers() {
        DayInfo day = new SunLoader(app).parse("{\"date\":\"2024-06-01\",\"sunrise\":\"2024-06-01T05:30:00+03:00\","
                + "\"sunset\":\"dusk\",\"day_length\":54000}");
        // Sunset text that is not a date-time becomes null while sunrise still parses, and
        // day_length is read into utcOffset.
        assertEquals(OffsetDateTime.parse("2024-06-01T05:30:00+03:00"), day.sunrise);
        assertNull(day.sunset);
        assertEquals(54000, day.utcOffset);

        TimezoneLoader timezones = new TimezoneLoader(app);
        // Both fields are read from under point; without point the result is null.
        assertEquals(5.5f, timezones.parse("{\"point\":{\"utc_diff\":5.5,\"time_zone\":\"Asia/Kolkata\"}}").utcOffset, 0f);
        assertEquals("Asia/Kolkata", timezones.parse("{\"point\":{\"utc_diff\":5.5,\"time_zone\":\"Asia/Kolkata\"}}").timeZone);
        assertNull(timezones.parse("{\"utc_diff\":3}"));

        String sochi = "{\"id\":101,\"lat\":43.5855,\"lon\":39.7231,\"name\":\"Sochi\",\"country\":\"RU\","
                + "\"region\":\"Krasnodar\",\"link\":\"/sochi\"}";
        List<PlaceItem> places = new LocalityLoader(app).parse("[" + sochi + "," + sochi.replace("\"country\":\"RU\",", "")
                + "," + sochi + "]");
        // Three entries, the middle one lacking country, reduce to a single place with id 101,
        // whose link and region map to sitePath and address.
        assertEquals(1, places.size());
        assertEquals(101, places.get(0).serviceId);
        assertEquals("/sochi", places.get(0).sitePath);
        assertEquals("Krasnodar", places.get(0).address);

        List<PlaceItem> meteo = new MeteoLocalityProvider(app).parse("[{\"id\":5,\"LAT\":1.5,\"extra\":{\"a\":[1,2]},"
                + "\"lon\":2.5,\"name\":\"Bern\",\"region\":\"BE\",\"translit_name\":\"bern\"},{}]");
        // An upper-case LAT key is still read, a nested extra object is ignored, and an empty
        // object still yields a place, so two items come back.
        assertEquals(2, meteo.size());
        assertEquals(1.5f, meteo.get(0).latitude, 0f);
        assertEquals(2.5f, meteo.get(0).longitude, 0f);
        assertEquals("Bern", meteo.get(0).name);
        assertEquals("BE", meteo.get(0).address);
        assertEquals("bern", meteo.get(0).overviewPath);
    }

    @Test
    public void unitConversionsAndFormats() {
        Conditions c = new Conditions();
        c.pressure = 1013.25f;
        c.windSpeed = 10f;
        // A windSpeed of 10 gives 36 kph, so speeds are stored in metres per second; 1013.25 hPa
        // gives 760 mmHg and 29.92 inHg.
        assertEquals(760f, c.convertPressure(PressureUnit.MMHG), 0.1f);
        assertEquals(29.92f, c.convertPressure(PressureUnit.INHG), 0.01f);
        assertEquals(1013.25f, c.convertPressure(PressureUnit.HPA), 0f);
        assertEquals(36f, c.convertSpeed(SpeedUnit.KPH), 0.001f);
        assertEquals(22.37f, c.convertSpeed(SpeedUnit.MPH), 0.01f);
        assertEquals(19.44f, c.convertSpeed(SpeedUnit.KNT), 0.01f);
        assertEquals(32.81f, c.convertSpeed(SpeedUnit.FPS), 0.01f);
        // 20 degrees gives 68 F and 293.15 K, so the stored unit is Celsius.
        assertEquals(68f, Conditions.convertTemperature(20f, TemperatureUnit.F), 0.001f);
        assertEquals(293.15f, Conditions.convertTemperature(20f, TemperatureUnit.K), 0.001f);

        WeatherFormatter format = new WeatherFormatter(app);
        // -0.3 rounds to 0 without a minus sign; halves round away from zero, 0.5 to +1 and -2.5
        // to -3, and positive values get a plus sign.
        assertEquals("0°C", format.formatTemperature(TemperatureUnit.C, -0.3f, 0));
        assertEquals("+1°C", format.formatTemperature(TemperatureUnit.C, 0.5f, 0));
        assertEquals("-3°C", format.formatTemperature(TemperatureUnit.C, -2.5f, 0));
        // formatNumber rounds 12.5 to 13 and appends a percent sign.
        assertEquals("13%", format.formatNumber(12.5f, 0));
        assertEquals("3%", format.formatNumber(2.5f, -1));
        // 350 degrees is north and 100 is east, and LONG gives the full word.
        assertEquals("N", format.formatWindDirection(DirectionLength.SHORT, 350f));
        assertEquals("E", format.formatWindDirection(DirectionLength.SHORT, 100f));
        assertEquals("East", format.formatWindDirection(DirectionLength.LONG, 100f));
    }

    @Test
    public void nightTimeFollowsSunTimesOrTheObserverHour() {
        WeatherFormatter format = new WeatherFormatter(app);
        DayInfo day = new DayInfo();
        day.sunrise = OffsetDateTime.parse("2024-06-01T05:00:00+03:00");
        day.sunset = OffsetDateTime.parse("2024-06-01T21:00:00+03:00");
        day.utcOffset = 57600;
        // With sunrise at 05:00 and sunset at 21:00, 04:00 and 22:00 are night and noon is day.
        assertTrue(format.isNightTime(at("04:00"), day));
        assertFalse(format.isNightTime(at("12:00"), day));
        assertTrue(format.isNightTime(at("22:00"), day));
        // A utcOffset of 0 seconds makes noon night, and 86400 makes 00:30 day: the no-daylight
        // and all-daylight extremes.
        day.utcOffset = 0;
        assertTrue(format.isNightTime(at("12:00"), day));
        day.utcOffset = 86400;
        assertFalse(format.isNightTime(at("00:30"), day));
        // Without a DayInfo the observer hour decides: night runs from 21:00 up to, but not
        // including, 05:00.
        assertTrue(format.isNightTime(at("04:59"), null));
        assertFalse(format.isNightTime(at("05:00"), null));
        assertFalse(format.isNightTime(at("20:59"), null));
        assertTrue(format.isNightTime(at("21:00"), null));
    }

    private static Conditions at(String hour) {
        Conditions c = new Conditions();
        // Both times are set alike, so the result cannot depend on which one isNightTime reads.
        c.location = OffsetDateTime.parse("2024-06-01T" + hour + ":00+03:00");
        c.observer = c.location;
        return c;
    }
}
