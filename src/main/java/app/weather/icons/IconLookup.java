/*
 * Resolves a cloud cover code to an icon base name by reading a freshly built CloudIconNames
 * table.
 */
package app.weather.icons;

import android.content.Context;

public final class IconLookup extends WeatherFormatter {

    public static String describeCodeOf(IconLookup resolver, int variant) {
        return resolver.describeCode(variant);
    }

    public final String describeCode(int index) {
        // Codes outside 0 to 9 return the four-letter string "null", not a null reference.
        return new CloudIconNames(this).get(index, "null");
    }

    public IconLookup(Context context) {
        super(context);
    }
}
