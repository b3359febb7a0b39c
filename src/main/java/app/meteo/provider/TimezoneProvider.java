package app.meteo.provider;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import app.places.PlaceItem;
import app.places.Precipitation;
import app.weather.model.CodeKey;
import app.weather.model.PressureRef;
import app.weather.model.SlotKey;
import e.G;
import e.I;
import e.J;
import java.util.EventListener;

public abstract class TimezoneProvider {
    public Context context;
    public G.a_2 client;
    public TimezoneListener listener = null;
    public ProviderOptions options = null;
    public TimezoneProvider(Context context) {
        this.context = context;
        G client = new G();
        this.client = new G.a_2(client);
    }
    /**
     * item must be non-null, because its coordinates are read unconditionally. onStart fires
     * before the request is built.
     */
    public void fetch(PlaceItem item, int requestId) {
        if (listener != null) {
            listener.onStart(new CodeKey(requestId));
        }
        J.a_2 request = new J.a_2();
        // Casting a null options succeeds. Any other ProviderOptions type throws
        // ClassCastException here.
        MeteoTimezoneProvider.TimezoneOptions timezoneOptions = (MeteoTimezoneProvider.TimezoneOptions) options;
        Uri.Builder builder = Uri.parse("https://api.meteoservice.ru/v1/geo/timezone").buildUpon()
                .appendQueryParameter("lat", Float.toString(item.latitude))
                .appendQueryParameter("lon", Float.toString(item.longitude));
        if (options != null) {
            long timestamp = timezoneOptions.timestamp;
            // Long.MIN_VALUE means no timestamp. Every other value, including 0, is sent.
            if (timestamp > Long.MIN_VALUE) {
                builder.appendQueryParameter("timestamp", Long.toString(timestamp));
            }
            String apiKey = timezoneOptions.apiKey;
            if (apiKey != null) {
                builder.appendQueryParameter("key", apiKey);
            }
        }
        Uri uri = builder.build();
        // The API key is masked before logging
        Log.d(MeteoTimezoneProvider.TAG, uri.toString().replaceAll("([?&]key=)[^&]*", "$1***"));
        // The request uses the unmasked URI, and only the log line is masked. For example,
        // "?lat=1&key=abc" is logged as "?lat=1&key=***".
        request.a(uri.toString());
        J build = request.a();
        client.b(new UserAgentInterceptor(context));
        G enqueuedClient = new G(client);
        e.i call = enqueuedClient.a(build);
        TimezoneCallback callback = new TimezoneCallback(this, requestId);
        ((I) call).a(callback);
    }
    public abstract Precipitation parse(String string);
    public interface TimezoneListener extends EventListener {
        void onError(SlotKey request);
        void onStart(CodeKey request);
        void onResult(PressureRef result);
    }
}
