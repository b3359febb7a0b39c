/*
 * Delivers the result of one current-weather request through the provider's overloaded onResult. A
 * transport failure, a non-success status or a null parse gives a LocationId carrying the request
 * id. Otherwise the listener gets a ReadingRef wrapping the parsed conditions.
 */
package app.meteo.provider;

import app.places.Conditions;
import app.places.MetricUnitPreference;
import app.weather.model.LocationId;
import app.weather.model.ReadingRef;
import okhttp3.Response;
import okhttp3.ResponseBody;
import java.io.IOException;

public class StationCallback implements okhttp3.Callback {
    public final int requestId;
    public final WeatherProvider provider;
    public StationCallback(WeatherProvider provider, int id) {
        this.provider = provider;
        this.requestId = id;
    }
    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        if (provider.listener != null) {
            provider.listener.onResult(new LocationId(requestId));
        }
        e.printStackTrace();
    }
    @Override
    public void onResponse(okhttp3.Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            if (provider.listener != null) {
                provider.listener.onResult(new LocationId(requestId));
            }
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        ResponseBody body = response.body();
        // string() reads the whole body and closes it; with no body, parse receives null.
        String data = body != null ? body.string() : null;
        Conditions conditions = provider.parse(data);
        if (provider.listener != null) {
            if (conditions != null) {
                // The cast requires parse to return a MetricUnitPreference, as
                // MeteoWeatherProvider does; any other Conditions type throws ClassCastException.
                provider.listener.onResult(new ReadingRef((MetricUnitPreference) conditions, requestId));
            }
            else {
                provider.listener.onResult(new LocationId(requestId));
            }
        }
    }
}
