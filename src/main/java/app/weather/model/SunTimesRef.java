package app.weather.model;

import app.places.DayInfo;

/**
 * Only the references are final; the DayInfo fields stay mutable.
 */
public final class SunTimesRef {
    public final DayInfo times;
    public final int offset;

    public SunTimesRef(DayInfo times, int offset) {
        this.times = times;
        this.offset = offset;
    }
}
