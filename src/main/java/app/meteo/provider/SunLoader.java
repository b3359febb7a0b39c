package app.meteo.provider;

import android.content.Context;
import android.util.Log;

import app.places.DayInfo;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns the sun times response into a DayInfo.
 */
public final class SunLoader extends StationProvider {

    public static final String TAG = "q";

    public SunLoader(Context context) {
        super(context);

        File cacheDir = new File(context.getCacheDir(), "sun");
        // 102400L is 100 * 1024.
        e.f_2 cache = new e.f_2(cacheDir, 102400L);
        // internal disk cache
        client.j = cache;
        client.k_2 = null;
    }

    public static class SunQuery implements ProviderOptions {
        public String key = null;
        public String date = null;
    }

    @Override
    public DayInfo parse(String response) {
        // Stays null when the response is not a JSON object.
        DayInfo forecast = null;

        try {
            JSONObject jObject = new JSONObject(response);
            forecast = new DayInfo();

            // the parsed date is not used
            g.a.a.f_2.a(jObject.optString("date"), g.a.a.b.b_2.a("yyyy-MM-dd"));

            // optString gives "" for a missing key, and parseTime returns null when the read
            // fails, so sunrise and sunset may be null.
            forecast.sunrise = parseTime(jObject.optString("sunrise"));
            forecast.sunset = parseTime(jObject.optString("sunset"));
            // The values from these calls are not stored in forecast.
            parseTime(jObject.optString("solar_noon"));
            // optInt gives 0 when "day_length" is missing or not a number.
            forecast.utcOffset = jObject.optInt("day_length");
            parseTime(jObject.optString("civil_twilight_begin"));
            parseTime(jObject.optString("civil_twilight_end"));
            parseTime(jObject.optString("nautical_twilight_begin"));
            parseTime(jObject.optString("nautical_twilight_end"));
            parseTime(jObject.optString("astronomical_twilight_begin"));
            parseTime(jObject.optString("astronomical_twilight_end"));

            // dumps the parsed result as JSON
            c.d.c.r gsonBuilder = new c.d.c.r();
            gsonBuilder.h = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
            Log.d(TAG, gsonBuilder.a().a(forecast));

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return forecast;
    }

    /**
     * Returns null instead of throwing when g.a.a.l.a throws g.a.a.b.i; any other exception passes
     * through.
     */
    public final g.a.a.l parseTime(final String value) {
        try {
            return g.a.a.l.a(value);
        } catch (g.a.a.b.i e) {
            return null;
        }
    }

}
