/*
 * Holds one day's sunrise and sunset plus an integer field that WeatherFormatter.isNightTime tests
 * against the length of a day.
 */
package app.places;

import com.google.gson.GsonBuilder;

import org.threeten.bp.OffsetDateTime;

/**
 * Day summary
 */
public final class DayInfo {

    // Daylight length (seconds)
    public int utcOffset;

    // Sunrise time
    public OffsetDateTime sunrise;

    // Sunset time
    public OffsetDateTime sunset;


    /**
     * Builds a new Gson on each call and serialises all three fields.
     */
    public String toJson() {
        GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        return builder.create().toJson(this);
    }
}
