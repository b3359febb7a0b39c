/*
 * Abstract base for providers whose parse turns a response body into DayInfo. It holds the
 * context, an OkHttp client builder, the options and the listener, which StationsCallback notifies
 * with SunTimesRef results or DayKey errors.
 */
package app.meteo.provider;

import android.content.Context;
import app.places.DayInfo;
import app.weather.model.DayKey;
import app.weather.model.SunTimesRef;
import app.weather.model.WeekKey;
import okhttp3.OkHttpClient;
import java.util.EventListener;

public abstract class StationProvider {
    public Context context;
    public OkHttpClient.Builder client;
    public StationListener listener = null;
    public ProviderOptions options = null;
    public StationProvider(Context context) {
        this.context = context;
        OkHttpClient client = new OkHttpClient();
        this.client = client.newBuilder();
    }
    public abstract DayInfo parse(String string);
    public interface StationListener extends EventListener {
        void onStart(WeekKey request);
        void onError(DayKey request);
        void onResult(SunTimesRef result);
    }
}
