/*
 * Turns a reading into a drawable resource id by naming the icon from ConditionIconNames and
 * picking a night variant through the inherited isNightTime check.
 */
package app.weather.icons;

import android.content.Context;
import android.content.res.Resources;

import app.places.DayInfo;
import app.places.ImperialUnitPreference;

/**
 * Custom icon resolution methods
 */
public final class IconResolver extends WeatherFormatter {

    public IconResolver(Context context) { super(context); }

    public int iconResId(ImperialUnitPreference reading, DayInfo today) {
        Resources res = context.getResources();
        String nightTime = isNightTime(reading, today) ? "_n" : "";
        String weatherCondition = new ConditionIconNames(this)
                .get(reading.month, "null");
        // getIdentifier returns 0 when no such drawable exists, so key 23 at night tries
        // wic_rain_n and then falls back to wic_rain; the method returns 0 if neither is found.
        int mapId = res.getIdentifier("wic_" + weatherCondition + nightTime, "drawable", context.getPackageName());
        if (mapId == 0) {
            mapId = res.getIdentifier("wic_" + weatherCondition, "drawable", context.getPackageName());
        }
        return mapId;
    }
}
