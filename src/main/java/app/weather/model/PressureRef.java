/*
 * Keeps the given Precipitation in a final field and drops the int tag.
 */
package app.weather.model;

import app.places.Precipitation;

public final class PressureRef {
    public final Precipitation timezone;

    public PressureRef(Precipitation timezone, int tag) {
        this.timezone = timezone;
    }
}
