/*
 * Abstract base holding the Android context, an OkHttp client builder, the listener and the
 * options for forecast providers; subclasses supply parse, which ForecastCallback calls with the
 * raw response body, and a null result from it becomes an error event.
 */
package app.meteo.provider;

import android.content.Context;
import app.places.Forecast;
import app.weather.model.ForecastRef;
import app.weather.model.TimeKey;
import app.weather.model.UnitKey;
import okhttp3.OkHttpClient;
import java.util.EventListener;

public abstract class ForecastProvider {
    public Context context;
    public OkHttpClient.Builder client;
    public ForecastListener listener = null;
    public ProviderOptions options = null;
    public ForecastProvider(Context context) {
        this.context = context;
        OkHttpClient client = new OkHttpClient();
        this.client = client.newBuilder();
    }
    public abstract Forecast parse(String string);
    public interface ForecastListener extends EventListener {
        void onStart(UnitKey key);
        void onError(TimeKey key);
        void onResult(ForecastRef value);
    }
}
