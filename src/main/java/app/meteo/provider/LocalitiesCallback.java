/*
 * Delivers the outcome of one locality search to the provider's listener, tagged with the request
 * id. A transport failure, a non-success status, a null parse or an empty list gives a ForecastKey
 * error. Otherwise the listener gets an HourlyList wrapping the parsed places.
 */
package app.meteo.provider;

import app.places.PlaceItem;
import app.weather.model.ForecastKey;
import app.weather.model.HourlyList;
import okhttp3.Response;
import okhttp3.ResponseBody;
import java.io.IOException;
import java.util.ArrayList;

public class LocalitiesCallback implements okhttp3.Callback {
    public final int requestId;
    public final LocalityProvider provider;
    public LocalitiesCallback(LocalityProvider provider, int id) {
        this.provider = provider;
        this.requestId = id;
    }
    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        if (provider.listener != null) {
            provider.listener.onError(new ForecastKey(requestId));
        }
        e.printStackTrace();
    }
    @Override
    public void onResponse(okhttp3.Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            if (provider.listener != null) {
                provider.listener.onError(new ForecastKey(requestId));
            }
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        ResponseBody body = response.body();
        // string() reads the whole body and closes it; with no body, parse receives null.
        String data = body != null ? body.string() : null;
        ArrayList<PlaceItem> localities = provider.parse(data);
        if (provider.listener != null) {
            // An empty result counts as an error, so listeners only see an HourlyList holding at
            // least one place.
            if ((localities != null) && (localities.size() > 0)) {
                provider.listener.onResult(new HourlyList(localities, requestId));
            }
            else {
                provider.listener.onError(new ForecastKey(requestId));
            }
        }
    }
}
