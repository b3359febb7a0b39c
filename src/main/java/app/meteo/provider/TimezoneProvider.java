/*
 * Base for timezone lookups. fetch announces the request and builds a GET on the timezone endpoint
 * from the place's coordinates and optional query settings. It enqueues the call with a
 * TimezoneCallback, which hands the body to the subclass's parse and notifies the listener.
 */
package app.meteo.provider;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import app.places.PlaceItem;
import app.places.Precipitation;
import app.weather.model.CodeKey;
import app.weather.model.PressureRef;
import app.weather.model.SlotKey;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import java.util.EventListener;

public abstract class TimezoneProvider {
    public Context context;
    public OkHttpClient.Builder client;
    public TimezoneListener listener = null;
    public ProviderOptions options = null;
    public TimezoneProvider(Context context) {
        this.context = context;
        OkHttpClient client = new OkHttpClient();
        this.client = client.newBuilder();
    }
    /**
     * item must be non-null, since its latitude and longitude are read unconditionally for the
     * query.
     */
    public void fetch(PlaceItem item, int requestId) {
        if (listener != null) {
            listener.onStart(new CodeKey(requestId));
        }
        Request.Builder request = new Request.Builder();
        // The cast runs before the null check; null passes, but any other options type throws
        // ClassCastException.
        TimezoneLoader.TimezoneQuery timezoneOptions = (TimezoneLoader.TimezoneQuery) options;
        Uri.Builder builder = Uri.parse("https://api.meteoservice.ru/v1/geo/timezone").buildUpon()
                .appendQueryParameter("lat", Float.toString(item.latitude))
                .appendQueryParameter("lon", Float.toString(item.longitude));
        if (options != null) {
            long timestamp = timezoneOptions.timestamp;
            // Long.MIN_VALUE is treated as no timestamp set, and then the parameter is omitted.
            if (timestamp > Long.MIN_VALUE) {
                builder.appendQueryParameter("timestamp", Long.toString(timestamp));
            }
            String apiKey = timezoneOptions.key;
            if (apiKey != null) {
                builder.appendQueryParameter("key", apiKey);
            }
        }
        Uri uri = builder.build();
        // The API key is masked before logging
        Log.d(TimezoneLoader.TAG, uri.toString().replaceAll("([?&]key=)[^&]*", "$1***"));
        request.url(uri.toString());
        Request build = request.build();
        client.addNetworkInterceptor(new UserAgentInterceptor(context));
        OkHttpClient enqueuedClient = client.build();
        Call call = enqueuedClient.newCall(build);
        TimezoneCallback callback = new TimezoneCallback(this, requestId);
        // enqueue returns at once; the callback, and with it the listener, runs on an OkHttp
        // background thread.
        call.enqueue(callback);
    }
    public abstract Precipitation parse(String string);
    public interface TimezoneListener extends EventListener {
        void onError(SlotKey request);
        void onStart(CodeKey request);
        void onResult(PressureRef result);
    }
}
