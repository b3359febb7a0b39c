/*
 * Builds locality requests and parses their answers: buildUrl adds the API key and, when asked, a
 * cache-bypassing interceptor to the shared client, and parse turns the JSON array answer into
 * PlaceItem objects. Answers go to a 1 MiB disk cache of their own. buildUrl changes the client's
 * interceptor list as a side effect, not just the returned URL.
 */
package app.meteo.provider;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import app.places.PlaceItem;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LocalityLoader extends LocalityProvider {

    public static final String TAG = "p";

    public LocalityLoader(Context context) {
        super(context);

        File cacheDir = new File(context.getCacheDir(), "coastweather_localities");
        okhttp3.Cache cache = new okhttp3.Cache(cacheDir, 1048576L);
        // internal disk cache
        client.cache(cache);
    }

    public static class LocalityQuery implements ProviderOptions {
        public String key = null;
        /**
         * When true, buildUrl asks the client to go to the network instead of the cache.
         */
        public boolean forceRefresh = false;
    }

    @Override
    public String buildUrl(ProviderOptions options) {

        Uri.Builder builder = Uri.parse("https://api.weather.example/v1/geo/coastweather_localities").buildUpon();
        // a forced refresh holds for one request only
        client.interceptors().removeIf(interceptor -> interceptor instanceof CacheInterceptor);

        // With null options no key is added, and the interceptor removed above is not put back.
        if (options != null) {
            // Any other ProviderOptions type throws ClassCastException here.
            LocalityQuery query = (LocalityQuery) options;
            if (query.key != null) {
                builder.appendQueryParameter("key", query.key);
            }

            if (query.forceRefresh) {
                // The interceptor is given FORCE_NETWORK and stays on the client until the next
                // buildUrl call removes it.
                client.addInterceptor(new CacheInterceptor(okhttp3.CacheControl.FORCE_NETWORK));
            }
        }

        Uri uri = builder.build();
        // the API key is left out of the log
        Log.d(TAG, uri.buildUpon().clearQuery().build().toString());
        return uri.toString();
    }

    @Override
    public ArrayList<PlaceItem> parse(String response) {
        ArrayList<PlaceItem> items = null;

        // answer is an array; a broken entry keeps the places read before it
        try {
            // A non-array answer throws at once and parse returns null; an empty array gives an
            // empty list.
            JSONArray jArray = new JSONArray(response);
            items = new ArrayList<>();

            for (int i = 0; i < jArray.length(); i++) {
                JSONObject object = jArray.getJSONObject(i);
                PlaceItem place = new PlaceItem();
                // Every field is required: a missing id, lat, lon, name, region or link throws.
                // The region is kept as the address and the link as sitePath.
                place.serviceId = object.getInt("id");
                place.latitude = (float) object.getDouble("lat");
                place.longitude = (float) object.getDouble("lon");
                place.name = object.getString("name");
                object.getString("country");
                place.address = object.getString("region");
                place.sitePath = object.getString("link");
                items.add(place);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return items;
    }
}
