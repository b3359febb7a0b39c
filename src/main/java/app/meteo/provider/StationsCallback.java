package app.meteo.provider;

import app.places.DayInfo;
import app.weather.model.DayKey;
import app.weather.model.SunTimesRef;
import e.M;
import e.O;
import java.io.IOException;

/**
 * Reports one DayInfo request to the provider's StationListener, tagged with the request id. A
 * null listener means no callback is made.
 */
public class StationsCallback implements e.j {
    public final int requestId;
    public final StationProvider provider;
    public StationsCallback(StationProvider provider, int id) {
        this.provider = provider;
        this.requestId = id;
    }
    @Override
    public void a(e.i call, IOException e) {
        if (provider.listener != null) {
            provider.listener.onError(new DayKey(requestId));
        }
        e.printStackTrace();
    }
    @Override
    public void a(e.i call, M response) throws IOException {
        if (!response.b()) {
            if (provider.listener != null) {
                provider.listener.onError(new DayKey(requestId));
            }
            // The listener is notified first because the throw ends the method.
            throw new IOException("Unexpected code " + response);
        }
        O body = response.g;
        String data = body != null ? body.d() : null;
        DayInfo dayInfo = provider.parse(data);
        if (provider.listener != null) {
            // A null parse result is reported as a DayKey error.
            if (dayInfo != null) {
                provider.listener.onResult(new SunTimesRef(dayInfo, requestId));
            }
            else {
                provider.listener.onError(new DayKey(requestId));
            }
        }
    }
}
