/*
 * Turns a forecast service's JSON answer into a Forecast: the "point" object fills a PlaceItem
 * kept as the summary, and each element of the "forecast" array becomes one ImperialUnitPreference
 * entry, in array order. The constructor gives the inherited HTTP client a disk cache of its own.
 * ForecastQuery carries the request options, which default to metric units. A JSON or decoding
 * error is printed and parse returns whatever it had built so far, which is null when the
 * top-level keys could not be read.
 */
package app.meteo.provider;

import android.content.Context;

import app.places.Forecast;
import app.places.ImperialUnitPreference;
import app.places.PlaceItem;
import app.places.PressureUnit;
import app.places.SpeedUnit;
import app.places.TemperatureUnit;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.OffsetDateTime;

public final class ForecastLoader extends ForecastProvider {

    public static final String TAG = "t";

    /**
     * Each loader caches under its own subdirectory of the app cache, so their responses stay
     * apart; the limit here is 1048576 bytes, that is 1 MiB.
     */
    public ForecastLoader(Context context) {
        super(context);

        File cacheDir = new File(context.getCacheDir(), "forecast");
        okhttp3.Cache cache = new okhttp3.Cache(cacheDir, 1048576L);
        // internal disk cache
        client.cache(cache);
    }

    public static class ForecastQuery implements ProviderOptions {
        public String apiKey = null;
        public String locale = null;
        public TemperatureUnit temperatureUnit = TemperatureUnit.C;
        public SpeedUnit speedUnit = SpeedUnit.MPS;
        public PressureUnit pressureUnit = PressureUnit.HPA;
        public CloudinessUnit cloudinessUnit = CloudinessUnit.OKTA;
        /**
         * Altitude starts at negative infinity rather than 0, so an unset altitude is never
         * mistaken for sea level.
         */
        public float altitude = Float.NEGATIVE_INFINITY;
    }

    @Override
    public Forecast parse(String response) {
        Forecast forecast = null;

        try {
            // Both top-level keys are read with getJSONObject and getJSONArray, so a missing
            // "point" or "forecast" throws before any Forecast exists and parse returns null.
            JSONObject jObject = new JSONObject(response);
            JSONObject pointJson = jObject.getJSONObject("point");
            JSONArray forecastArray = jObject.getJSONArray("forecast");

            PlaceItem place = new PlaceItem();
            forecast = new Forecast();

            if (pointJson != null) {
                // The name is URL-decoded as UTF-8, so "New+York" or "New%20York" becomes "New
                // York"; a missing name becomes an empty string.
                place.name = URLDecoder.decode(pointJson.optString("name"), "UTF-8");
                place.latitude = (float) pointJson.getDouble("lat");
                place.longitude = (float) pointJson.getDouble("lon");
                // "lat", "lon" and "utc_diff" are required; "utc_diff" is stored in utcOffset.
                place.utcOffset = (float) pointJson.getDouble("utc_diff");
                pointJson.optString("time_zone");

                forecast.summary = place;
            }

            if (forecastArray != null) {
                // An exception partway through the array leaves the entries already added in the
                // returned forecast.
                forecast.entries = new ArrayList<>();
                for (int i = 0; i < forecastArray.length(); i++) {
                    ImperialUnitPreference conditions = new ImperialUnitPreference();
                    JSONObject forecastObject = forecastArray.getJSONObject(i);

                    // Missing datetimes are passed on as ""; DateTimeParseException from these calls is
                    // not caught here and leaves parse.
                    conditions.location = OffsetDateTime.parse(forecastObject.optString("utc_datetime"));
                    conditions.observer = OffsetDateTime.parse(forecastObject.optString("local_datetime"));

                    // Missing or non-numeric readings become 0 instead of failing the whole entry.
                    conditions.temperature = (float) forecastObject.optDouble("temperature", 0.0);
                    conditions.comfortTemperature = (float) forecastObject.optDouble("felt_temperature", 0.0);
                    conditions.humidity = (float) forecastObject.optDouble("humidity", 0.0);
                    conditions.windSpeed = (float)  forecastObject.optDouble("wind_speed", 0.0);
                    // The weather value is read as an int, falls back to 9999 when absent, and is
                    // stored in month.
                    conditions.month = forecastObject.optInt("weather", 9999);
                    forecastObject.optDouble("pressure_asl", 0.0);
                    // Only pressure_agl is stored in pressure.
                    conditions.pressure = (float) forecastObject.optDouble("pressure_agl", 0.0);

                    forecast.entries.add(conditions);
                }
            }

        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return forecast;
    }
}
