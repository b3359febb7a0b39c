/*
 * Fills a SparseArray with icon base names for codes 1 to 35. IconResolver.iconResId looks one up
 * with a reading's month field as the key and builds a drawable name from the result. Many codes
 * share a name, so the mapping is many-to-one.
 */
package app.weather.icons;

import android.util.SparseArray;

/** Simple weather icon names keyed by simple weather code. */
public class ConditionIconNames extends SparseArray<String> {

    @SuppressWarnings("boxing")
    public ConditionIconNames(IconResolver resolver) {
        super();
        // No entry exists for 0 or for anything above 35, so those keys yield the caller's
        // fallback, which iconResId sets to "null".
        put(1,  "clear");
        put(2,  "clouds_high");
        put(3,  "clouds_high");
        put(4,  "clouds_light");
        put(5,  "clouds_mix");
        put(6,  "clouds_mix");
        put(7,  "clouds_light");
        put(8,  "clouds_high");
        put(9,  "clouds_high");
        put(10, "clouds");
        put(11, "clouds_mix");
        put(12, "clouds_mix");
        put(13, "haze");
        put(14, "clouds_high");
        put(15, "clouds_high");
        put(16, "mist");
        put(17, "mist");
        put(18, "clouds_high");
        put(19, "clouds");
        put(20, "clouds_mix");
        put(21, "clouds_mix");
        put(22, "overcast");
        put(23, "rain");
        put(24, "snow");
        put(25, "rain_heavy");
        put(26, "snow_heavy");
        put(27, "thunder_rain_heavy");
        put(28, "thunder_rain");
        put(29, "blizzard");
        put(30, "thunder_rain_heavy");
        put(31, "clouds_rain");
        put(32, "clouds_snow");
        put(33, "rain_light");
        put(34, "snow_light");
        put(35, "precip");
    }
}
