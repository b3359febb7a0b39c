/*
 * Pairs a DayInfo with its request id; neither reference can be reassigned after construction.
 */
package app.weather.model;

import app.places.DayInfo;

public final class SunTimesRef {
    public final DayInfo times;
    public final int requestId;

    public SunTimesRef(DayInfo times, int requestId) {
        this.times = times;
        this.requestId = requestId;
    }
}
