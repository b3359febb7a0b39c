package app.places;

/**
 * Precipitation
 */
public final class Precipitation {

    // Type of Precipitation
    public String type;

    // Amount of precipitation
    public float amount;
}
