package app.weather.model;

import app.places.Forecast;

/**
 * Only the references are final; the Forecast fields stay mutable.
 */
public final class ForecastRef {
    public final Forecast forecast;
    public final int offset;

    public ForecastRef(Forecast forecast, int offset) {
        this.forecast = forecast;
        this.offset = offset;
    }
}
