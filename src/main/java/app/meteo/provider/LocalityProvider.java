package app.meteo.provider;

import android.content.Context;
import app.places.PlaceItem;
import app.weather.model.ForecastKey;
import app.weather.model.HourKey;
import app.weather.model.HourlyList;
import e.G;
import e.I;
import e.J;
import java.util.ArrayList;
import java.util.EventListener;

/**
 * Base for locality search. Subclasses build the URL and parse the body, and results arrive
 * through LocalitiesCallback.
 */
public abstract class LocalityProvider {
    public Context context;
    public G.a_2 client;
    public LocalityListener listener = null;
    public ProviderOptions options = null;
    public LocalityProvider(Context context) {
        this.context = context;
        G client = new G();
        this.client = new G.a_2(client);
    }
    /**
     * onStart fires synchronously before the request is built. The result or error arrives later
     * through the callback.
     */
    public void fetch(int requestId) {
        if (listener != null) {
            listener.onStart(new HourKey(requestId));
        }
        J.a_2 request = new J.a_2();
        request.a(buildUrl(options));
        J build = request.a();
        client.b(new UserAgentInterceptor(context));
        // buildUrl has already run by this point, so any change it made to client applies to this
        // call.
        G enqueuedClient = new G(client);
        e.i call = enqueuedClient.a(build);
        LocalitiesCallback callback = new LocalitiesCallback(this, requestId);
        ((I) call).a(callback);
    }
    public abstract ArrayList<PlaceItem> parse(String string);
    public abstract String buildUrl(ProviderOptions options);
    public interface LocalityListener extends EventListener {
        void onStart(HourKey request);
        void onError(ForecastKey request);
        void onResult(HourlyList result);
    }
}
