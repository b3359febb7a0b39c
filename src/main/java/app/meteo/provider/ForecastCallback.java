/*
 * Turns the asynchronous HTTP outcome of one forecast request into at most one listener event, and
 * both kinds carry the request id. A transport failure, a non-success status or a null parse gives
 * a TimeKey error. Otherwise the listener gets a ForecastRef holding the Forecast that the owning
 * provider's parse produced.
 */
package app.meteo.provider;

import app.places.Forecast;
import app.weather.model.ForecastRef;
import app.weather.model.TimeKey;
import okhttp3.Response;
import okhttp3.ResponseBody;
import java.io.IOException;

public class ForecastCallback implements okhttp3.Callback {
    /**
     * Copied into each event so the listener can match results to requests.
     */
    public final int requestId;
    public final ForecastProvider provider;
    public ForecastCallback(ForecastProvider provider, int id) {
        this.provider = provider;
        this.requestId = id;
    }
    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        if (provider.listener != null) {
            provider.listener.onError(new TimeKey(requestId));
        }
        e.printStackTrace();
    }
    @Override
    public void onResponse(okhttp3.Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            if (provider.listener != null) {
                provider.listener.onError(new TimeKey(requestId));
            }
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        ResponseBody body = response.body();
        // string() reads the whole body and closes it; with no body, parse receives null.
        String data = body != null ? body.string() : null;
        Forecast forecast = provider.parse(data);
        // A null parse result is reported as a TimeKey error.
        if (forecast != null) {
            if (provider.listener != null) {
                provider.listener.onResult(new ForecastRef(forecast, requestId));
            }
        } else if (provider.listener != null) {
            provider.listener.onError(new TimeKey(requestId));
        }
    }
}
