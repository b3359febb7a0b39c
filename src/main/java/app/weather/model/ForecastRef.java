/*
 * Pairs a Forecast with the request id it was built for; neither field can change after
 * construction.
 */
package app.weather.model;

import app.places.Forecast;

public final class ForecastRef {
    public final Forecast forecast;
    public final int requestId;

    public ForecastRef(Forecast forecast, int requestId) {
        this.forecast = forecast;
        this.requestId = requestId;
    }
}
