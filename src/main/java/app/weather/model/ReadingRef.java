package app.weather.model;

import app.places.MetricUnitPreference;

/**
 * Pairs a reading with an int slot; both fields are fixed after construction.
 */
public final class ReadingRef {
    public final int slot;
    public final MetricUnitPreference reading;

    public ReadingRef(MetricUnitPreference reading, int slot) {
        this.reading = reading;
        this.slot = slot;
    }
}
