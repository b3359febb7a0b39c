/*
 * Fills a SparseArray with icon base names for cloud cover codes 0 to 9; IconLookup.describeCode
 * reads it with the string "null" as fallback.
 */
package app.weather.icons;

import android.util.SparseArray;

/** Cloud cover icon names keyed by cloud cover code. */
public class CloudIconNames extends SparseArray<String> {

    @SuppressWarnings("boxing")
    public CloudIconNames(IconLookup resolver) {
        super();
        put(0, "clear");
        // Codes pair up on shared names: 1 and 2, 3 and 4, 5 and 6, 7 and 8.
        put(1, "clouds_light");
        put(2, "clouds_light");
        put(3, "clouds_scattered");
        put(4, "clouds_scattered");
        put(5, "clouds");
        put(6, "clouds");
        put(7, "overcast");
        put(8, "overcast");
        put(9, "fog");
    }
}
