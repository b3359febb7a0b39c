/*
 * Reports one StationProvider request to its listener, tagged with the request id. A transport
 * failure, a non-success status or a null parse gives a DayKey error. Otherwise the listener gets
 * a SunTimesRef wrapping the parsed DayInfo.
 */
package app.meteo.provider;

import app.places.DayInfo;
import app.weather.model.DayKey;
import app.weather.model.SunTimesRef;
import okhttp3.Response;
import okhttp3.ResponseBody;
import java.io.IOException;

public class StationsCallback implements okhttp3.Callback {
    public final int requestId;
    public final StationProvider provider;
    public StationsCallback(StationProvider provider, int id) {
        this.provider = provider;
        this.requestId = id;
    }
    @Override
    public void onFailure(okhttp3.Call call, IOException e) {
        if (provider.listener != null) {
            provider.listener.onError(new DayKey(requestId));
        }
        e.printStackTrace();
    }
    @Override
    public void onResponse(okhttp3.Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            if (provider.listener != null) {
                provider.listener.onError(new DayKey(requestId));
            }
            // The response is closed before throwing, because its body is not read on this path.
            response.close();
            throw new IOException("Unexpected code " + response);
        }
        ResponseBody body = response.body();
        // string() reads the whole body and closes it; with no body, parse receives null.
        String data = body != null ? body.string() : null;
        DayInfo dayInfo = provider.parse(data);
        if (provider.listener != null) {
            if (dayInfo != null) {
                provider.listener.onResult(new SunTimesRef(dayInfo, requestId));
            }
            else {
                provider.listener.onError(new DayKey(requestId));
            }
        }
    }
}
