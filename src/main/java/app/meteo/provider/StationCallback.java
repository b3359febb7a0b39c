package app.meteo.provider;

import app.places.Conditions;
import app.weather.model.LocationId;
import app.weather.model.ReadingRef;
import e.M;
import e.O;
import java.io.IOException;

/**
 * Reports the outcome of one current-conditions request to the provider's listener, tagged with
 * the id given at construction. A null listener means no callback is made.
 */
public class StationCallback implements e.j {
    public final int requestId;
    public final WeatherProvider provider;
    public StationCallback(WeatherProvider provider, int id) {
        this.provider = provider;
        this.requestId = id;
    }
    @Override
    public void a(e.i call, IOException e) {
        if (provider.listener != null) {
            provider.listener.onResult(new LocationId(requestId));
        }
        e.printStackTrace();
    }
    @Override
    public void a(e.i call, M response) throws IOException {
        if (!response.b()) {
            if (provider.listener != null) {
                provider.listener.onResult(new LocationId(requestId));
            }
            // The listener is told before the throw, because the throw ends the method.
            throw new IOException("Unexpected code " + response);
        }
        O body = response.g;
        String data = body != null ? body.d() : null;
        // A null parse result is reported as a LocationId rather than a ReadingRef.
        Conditions conditions = provider.parse(data);
        if (provider.listener != null) {
            if (conditions != null) {
                provider.listener.onResult(new ReadingRef(conditions, requestId));
            }
            else {
                provider.listener.onResult(new LocationId(requestId));
            }
        }
    }
}
