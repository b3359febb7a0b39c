package app.places;

/**
 * Precipitation
 */
public final class Precipitation {

    // Time zone name
    public String timeZone;

    // UTC offset in hours
    public float utcOffset;
}
