/*
 * Meteoservice locality search. buildUrl turns LocalityOptions into a query URL on the localities
 * endpoint and manages a CacheInterceptor on the shared client builder, and parse streams the JSON
 * reply into PlaceItem records. The client uses a 2 MiB OkHttp disk cache kept in a localities
 * subfolder of the app cache directory.
 */
package app.meteo.provider;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import app.places.PlaceItem;
import com.google.gson.stream.JsonReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public final class MeteoLocalityProvider extends LocalityProvider {
    public static final String TAG = "o";
    public MeteoLocalityProvider(Context context) {
        super(context);
        File cacheDir = new File(context.getCacheDir(), "localities");
        // 2 MiB HTTP cache for locality lookups
        okhttp3.Cache cache = new okhttp3.Cache(cacheDir, 2097152L);
        client.cache(cache);
    }

    @Override
    public ArrayList<PlaceItem> parse(String string) {
        List<PlaceItem> localities = null;
        // The reader is closed on both paths; JSON syntax errors surface as IOException and make
        // the result null, which LocalitiesCallback reports as an error.
        try (JsonReader reader = new JsonReader(new StringReader(string))) {
            localities = readLocalities(reader);
        } catch (IOException e) {
            e.printStackTrace();
            localities = null;
        }
        // readLocalities builds an ArrayList, so this cast holds.
        return (ArrayList<PlaceItem>) localities;
    }

    @Override
    public String buildUrl(ProviderOptions options) {
        Uri.Builder uri = Uri.parse("https://api.meteoservice.ru/v1/geo/localities").buildUpon();
        // The cast comes before the null check; casting null succeeds, but any other options type
        // throws ClassCastException.
        LocalityOptions dataOptions = (LocalityOptions) options;
        // Clears every CacheInterceptor left by an earlier call, so at most one is present on the
        // builder afterwards.
        client.interceptors().removeIf(interceptor -> interceptor instanceof CacheInterceptor);
        if (options != null) {
            if (dataOptions.input != null) {
                // Blank or whitespace-only input is left out of the query, while non-blank input
                // is sent untrimmed, so " ab " goes out with its spaces.
                if (dataOptions.input.trim().length() > 0) {
                    uri.appendQueryParameter("input", dataOptions.input);
                }
            }
            if (dataOptions.apiKey != null) {
                uri.appendQueryParameter("key", dataOptions.apiKey);
            }
            if (dataOptions.useCache) {
                // client gets this before fetch builds its call from client, so the interceptor
                // covers this request; the next buildUrl removes it again.
                CacheInterceptor cacheInterceptor = new CacheInterceptor(okhttp3.CacheControl.FORCE_NETWORK);
                client.addInterceptor(cacheInterceptor);
            }
        }
        Uri finalList = uri.build();
        // The API key is masked before logging
        Log.d(TAG, finalList.toString().replaceAll("([?&]key=)[^&]*", "$1***"));
        return finalList.toString();
    }

    /**
     * Expects a top-level array of objects. Keys match case-insensitively, country is read and
     * dropped, unknown keys are skipped, and fields absent from an object keep PlaceItem's
     * defaults. An empty array gives an empty list.
     */
    public final List<PlaceItem> readLocalities(JsonReader reader) throws IOException {
        List<PlaceItem> localities = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            PlaceItem locality = new PlaceItem();
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                if (key.equalsIgnoreCase("lat")) {
                    locality.latitude = (float) reader.nextDouble();
                } else if (key.equalsIgnoreCase("lon")) {
                    locality.longitude = (float) reader.nextDouble();
                } else if (key.equalsIgnoreCase("name")) {
                    locality.name = reader.nextString();
                } else if (key.equalsIgnoreCase("country")) {
                    reader.nextString();
                } else if (key.equalsIgnoreCase("region")) {
                    locality.address = reader.nextString();
                } else if (key.equalsIgnoreCase("translit_name")) {
                    locality.overviewPath = reader.nextString();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            localities.add(locality);
        }
        reader.endArray();
        return localities;
    }
    public static class LocalityOptions implements ProviderOptions {
        public String apiKey = null;
        public String input = null;
        public boolean useCache = false;
    }
}
