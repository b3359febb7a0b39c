/*
 * Reads a sun-times JSON object into a DayInfo holding sunrise and sunset as OffsetDateTime values
 * and the integer day_length, then logs the result as JSON. Every time string goes through
 * parseTime, so a missing or malformed time becomes null instead of stopping the parse. Answers
 * are cached on disk in a "sun" directory of 102400 bytes, that is 100 KiB.
 */
package app.meteo.provider;

import android.content.Context;
import android.util.Log;

import app.places.DayInfo;

import com.google.gson.GsonBuilder;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;
import org.threeten.bp.LocalDate;
import org.threeten.bp.OffsetDateTime;
import org.threeten.bp.format.DateTimeFormatter;
import org.threeten.bp.format.DateTimeParseException;

public final class SunLoader extends StationProvider {

    public static final String TAG = "q";

    public SunLoader(Context context) {
        super(context);

        File cacheDir = new File(context.getCacheDir(), "sun");
        okhttp3.Cache cache = new okhttp3.Cache(cacheDir, 102400L);
        // internal disk cache
        client.cache(cache);
    }

    public static class SunQuery implements ProviderOptions {
        public String apiKey = null;
        /**
         * The date is kept as a string and is null until set.
         */
        public String date = null;
    }

    @Override
    public DayInfo parse(String response) {
        DayInfo forecast = null;

        try {
            // A response that is not a JSON object throws here, and parse returns null.
            JSONObject jObject = new JSONObject(response);
            forecast = new DayInfo();

            // the parsed date is not used
            LocalDate.parse(jObject.optString("date"), DateTimeFormatter.ofPattern("yyyy-MM-dd"));

            forecast.sunrise = parseTime(jObject.optString("sunrise"));
            forecast.sunset = parseTime(jObject.optString("sunset"));
            parseTime(jObject.optString("solar_noon"));
            // optInt gives 0 when day_length is absent; the value is stored in utcOffset.
            forecast.utcOffset = jObject.optInt("day_length");
            parseTime(jObject.optString("civil_twilight_begin"));
            parseTime(jObject.optString("civil_twilight_end"));
            parseTime(jObject.optString("nautical_twilight_begin"));
            parseTime(jObject.optString("nautical_twilight_end"));
            parseTime(jObject.optString("astronomical_twilight_begin"));
            parseTime(jObject.optString("astronomical_twilight_end"));

            // dumps the parsed result as JSON
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            // The JSON string is built before Log.d is called, so serialization runs on every
            // parse even when debug logs are not shown.
            Log.d(TAG, gsonBuilder.create().toJson(forecast));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return forecast;
    }

    /**
     * Returns null instead of throwing when OffsetDateTime.parse throws DateTimeParseException;
     * any other exception passes through.
     */
    public final OffsetDateTime parseTime(final String value) {
        try {
            // An empty string from optString also fails to parse and gives null.
            return OffsetDateTime.parse(value);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

}
