/*
 * Reports one TimezoneProvider request to its listener, tagged with the request id. A transport
 * failure, a non-success status or a null parse gives a SlotKey error. Otherwise the listener gets
 * a PressureRef wrapping the parsed Precipitation.
 */
package app.meteo.provider;

import app.places.Precipitation;
import app.weather.model.PressureRef;
import app.weather.model.SlotKey;
import okhttp3.Response;
import okhttp3.ResponseBody;
import java.io.IOException;

public class TimezoneCallback implements okhttp3.Callback {
    public final int requestId;
    public final TimezoneProvider provider;
    public TimezoneCallback(TimezoneProvider provider, int id) {
        this.provider = provider;
        this.requestId = id;
    }
    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        if (provider.listener != null) {
            provider.listener.onError(new SlotKey(requestId));
        }
        e.printStackTrace();
    }
    @Override
    public void onResponse(okhttp3.Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            if (provider.listener != null) {
                provider.listener.onError(new SlotKey(requestId));
            }
            // The response is closed before throwing, because its body is not read on this path.
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        ResponseBody body = response.body();
        // string() reads the whole body and closes it; with no body, parse receives null.
        String data = body != null ? body.string() : null;
        Precipitation precipitation = provider.parse(data);
        if (provider.listener != null) {
            if (precipitation != null) {
                provider.listener.onResult(new PressureRef(precipitation, requestId));
            }
            else {
                provider.listener.onError(new SlotKey(requestId));
            }
        }
    }
}
