package app.meteo.provider;

import app.places.PlaceItem;
import app.weather.model.ForecastKey;
import app.weather.model.HourlyList;
import e.M;
import e.O;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reports one locality lookup to the provider's LocalityListener, tagged with the request id. A
 * null listener means no callback is made.
 */
public class LocalitiesCallback implements e.j {
    public final int requestId;
    public final LocalityProvider provider;
    public LocalitiesCallback(LocalityProvider provider, int id) {
        this.provider = provider;
        this.requestId = id;
    }
    @Override
    public void a(e.i call, IOException e) {
        if (provider.listener != null) {
            provider.listener.onError(new ForecastKey(requestId));
        }
        e.printStackTrace();
    }
    @Override
    public void a(e.i call, M response) throws IOException {
        if (!response.b()) {
            if (provider.listener != null) {
                provider.listener.onError(new ForecastKey(requestId));
            }
            // The listener is notified first because the throw ends the method.
            throw new IOException("Unexpected code " + response);
        }
        O body = response.g;
        String data = body != null ? body.d() : null;
        ArrayList<PlaceItem> localities = provider.parse(data);
        if (provider.listener != null) {
            // A null or empty list is a failure. Only a non-empty list reaches onResult, wrapped
            // in an HourlyList.
            if ((localities != null) && (localities.size() > 0)) {
                provider.listener.onResult(new HourlyList(localities, requestId));
            }
            else {
                provider.listener.onError(new ForecastKey(requestId));
            }
        }
    }
}
