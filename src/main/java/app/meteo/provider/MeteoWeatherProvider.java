/*
 * Parses a Meteoservice current-weather reply into Conditions, using the point's coordinates as
 * the reference location. pickNearest chooses one station entry from each of the ams, ms and metar
 * arrays. A second pass then picks the overall main station among those three and a manned one
 * among ms and metar. Cloudiness and weather code come from the manned station and the measured
 * values from the main one, and the result is null when no group yields a station.
 */
package app.meteo.provider;

import android.content.Context;
import android.util.Log;
import app.places.Conditions;
import app.places.MetricUnitPreference;
import app.places.PlaceItem;
import app.places.PressureUnit;
import app.places.SpeedUnit;
import app.places.TemperatureUnit;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public final class MeteoWeatherProvider extends WeatherProvider {
    public static final String TAG = "m";
    public MeteoWeatherProvider(Context context) {
        super(context);
    }

    @Override
    public Conditions parse(String string) {
        Conditions conditions = null;
        try {
            PlaceItem location = new PlaceItem();
            // Created before parsing, so fields that no station fills keep MetricUnitPreference's
            // defaults.
            conditions = new MetricUnitPreference();
            // Malformed JSON throws JSONException, and a station entry without its "station"
            // object a NullPointerException; both are caught below and parse returns null.
            JSONObject root = new JSONObject(string);
            // getJSONObject throws when point is absent, so a reply without it ends in the catch
            // and parse returns null.
            JSONObject point = root.getJSONObject("point");
            if (point != null) {
                location.latitude = (float) point.getDouble("lat");
                location.longitude = (float) point.getDouble("lon");
                location.utcOffset = (float) point.getDouble("utc_diff");
                point.optString("time_zone");
            }
            // optJSONArray gives null for a missing group, and pickNearest then returns null.
            JSONObject ams_main_station = pickNearest(root.optJSONArray("ams"), location);
            Log.d(TAG, "-ams-main-station-");
            Log.d(TAG, ams_main_station  == null ? "null" : ams_main_station.getJSONObject("station").optString("name"));

            JSONObject ms_main_station = pickNearest(root.optJSONArray("ms"), location);
            Log.d(TAG, "-ms-main-station-");
            Log.d(TAG, ms_main_station  == null ? "null" : ms_main_station.getJSONObject("station").optString("code") + ", " + ms_main_station.getJSONObject("station").optString("name"));

            JSONObject metar_main_station = pickNearest(root.optJSONArray("metar"), location);
            Log.d(TAG, "-metar-main-station-");
            Log.d(TAG, metar_main_station  == null ? "null" : metar_main_station.getJSONObject("station").optString("code") + ", " + metar_main_station.getJSONObject("station").optString("name"));

            List<JSONObject> all_stations = new ArrayList<>();
            // Nulls sort last under both comparators, so this leading null wins only when all
            // three picks are null, and then main_station is null too.
            all_stations.add(null);
            all_stations.add(ams_main_station);
            all_stations.add(ms_main_station);
            all_stations.add(metar_main_station);

            JSONObject main_station = pickNearest(all_stations, location);
            Log.d(TAG, "-finally-main-station-");
            Log.d(TAG, main_station  == null ? "null" : main_station.getJSONObject("station").optString("code") + ", " + main_station.getJSONObject("station").optString("name"));

            // Only ms and metar feed this pick, so ams entries never supply cloudiness or weather
            // code.
            List<JSONObject> manned_stations = new ArrayList<>();
            manned_stations.add(ms_main_station);
            manned_stations.add(metar_main_station);

            JSONObject manned_station = pickNearest(manned_stations, location);
            Log.d(TAG, "-main-manned-station-");
            Log.d(TAG, manned_station  == null ? "null" : manned_station.getJSONObject("station").optString("code") + ", " + manned_station.getJSONObject("station").optString("name"));

            if (manned_station != null) {
                // -1 is stored when the key is absent or not a number.
                conditions.cloudiness =  manned_station.optInt("cloudiness", -1);
                conditions.weatherCode = manned_station.optInt("weather",-1);
            }

            if (main_station != null) {
                // fillWeather overwrites temperature, pressure, humidity, wind and both timestamps
                // from the main station entry itself, not from its station sub-object.
                fillWeather(conditions, main_station);
            }

            // Discards the half-filled object when no station group produced a pick.
            if ((ms_main_station == null) && (ams_main_station == null) && (metar_main_station == null)) {
               conditions = null;
            }

        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
            conditions = null;
        }
        return conditions;
    }
    public static class WeatherOptions implements ProviderOptions {
        public String locale = null;
        public String apiKey = null;
        public TemperatureUnit temperatureUnit = TemperatureUnit.C;
        public SpeedUnit speedUnit = SpeedUnit.MPS;
        public PressureUnit pressureUnit = PressureUnit.HPA;
        public CloudinessUnit cloudinessUnit = CloudinessUnit.OKTA;
        public float radius = Float.NEGATIVE_INFINITY;
    }
}
