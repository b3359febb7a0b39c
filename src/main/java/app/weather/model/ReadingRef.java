package app.weather.model;

import app.places.MetricUnitPreference;

/**
 * Pairs a reading with its request id; both fields are fixed after construction.
 */
public final class ReadingRef {
    public final int requestId;
    public final MetricUnitPreference reading;

    public ReadingRef(MetricUnitPreference reading, int requestId) {
        this.reading = reading;
        this.requestId = requestId;
    }
}
