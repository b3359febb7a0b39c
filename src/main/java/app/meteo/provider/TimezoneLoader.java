/*
 * Reads the "point" object of a JSON answer into a Precipitation holding the UTC offset and the
 * time zone name, and logs both. Answers are cached on disk in a "timezone" directory of 100 KiB.
 * Any JSON error gives null, so callers get both values or nothing.
 */
package app.meteo.provider;

import android.content.Context;
import android.util.Log;

import app.places.Precipitation;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public final class TimezoneLoader extends TimezoneProvider {

    public static final String TAG = "r";

    public TimezoneLoader(Context context) {
        super(context);

        File cacheDir = new File(context.getCacheDir(), "timezone");
        okhttp3.Cache cache = new okhttp3.Cache(cacheDir, 102400L);
        // internal disk cache
        client.cache(cache);
    }

    public static class TimezoneQuery implements ProviderOptions {
        public String key = null;
        /**
         * The timestamp starts at Long.MIN_VALUE rather than 0, so an unset value cannot pass for
         * the epoch.
         */
        public long timestamp = Long.MIN_VALUE;
    }

    @Override
    public Precipitation parse(String response) {
        Precipitation precipitation = null;

        try {
            JSONObject jObject = new JSONObject(response);
            JSONObject pointJson = jObject.getJSONObject("point");

            if (pointJson != null) {
                precipitation = new Precipitation();
                // Both "utc_diff" and "time_zone" are required; either one missing returns null.
                precipitation.utcOffset = (float)pointJson.getDouble("utc_diff");
                precipitation.timeZone = pointJson.getString("time_zone");
                Log.d(TAG, precipitation.utcOffset + ", " + precipitation.timeZone);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            precipitation = null;
        }

        return precipitation;
    }
}
