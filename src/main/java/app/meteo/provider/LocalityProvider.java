/*
 * Base for locality search providers. fetch announces the request and builds a GET for the URL the
 * subclass derives from options. It then builds a client from the shared builder and enqueues the
 * call with a LocalitiesCallback, which parses the reply.
 */
package app.meteo.provider;

import android.content.Context;
import app.places.PlaceItem;
import app.weather.model.ForecastKey;
import app.weather.model.HourKey;
import app.weather.model.HourlyList;
import okhttp3.OkHttpClient;
import okhttp3.Call;
import okhttp3.Request;
import java.util.ArrayList;
import java.util.EventListener;

public abstract class LocalityProvider {
    public Context context;
    public OkHttpClient.Builder client;
    public LocalityListener listener = null;
    public ProviderOptions options = null;
    public LocalityProvider(Context context) {
        this.context = context;
        OkHttpClient client = new OkHttpClient();
        this.client = client.newBuilder();
    }
    public void fetch(int requestId) {
        if (listener != null) {
            listener.onStart(new HourKey(requestId));
        }
        // buildUrl runs before client.build(), so any interceptor it adds to the builder applies
        // to this call.
        Request.Builder request = new Request.Builder();
        request.url(buildUrl(options));
        Request build = request.build();
        client.addNetworkInterceptor(new UserAgentInterceptor(context));
        OkHttpClient enqueuedClient = client.build();
        Call call = enqueuedClient.newCall(build);
        LocalitiesCallback callback = new LocalitiesCallback(this, requestId);
        // enqueue returns at once; the callback, and with it the listener, runs on an OkHttp
        // background thread.
        call.enqueue(callback);
    }
    public abstract ArrayList<PlaceItem> parse(String string);
    public abstract String buildUrl(ProviderOptions options);
    public interface LocalityListener extends EventListener {
        void onStart(HourKey request);
        void onError(ForecastKey request);
        void onResult(HourlyList result);
    }
}
