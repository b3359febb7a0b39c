package app.weather.model;

import app.places.Precipitation;

/**
 * Keeps the given Precipitation object and discards the tag argument.
 */
public final class PressureRef {
    public final Precipitation amount;

    public PressureRef(Precipitation amount, int tag) {
        this.amount = amount;
    }
}
