package app.meteo.provider;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import app.places.PlaceItem;
import c.d.c.d.b_2;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Locality search whose HTTP cache lives in a "localities" folder under the app cache directory.
 */
public final class MeteoLocalityProvider extends LocalityProvider {
    public static final String TAG = "o";
    public MeteoLocalityProvider(Context context) {
        super(context);
        File cacheDir = new File(context.getCacheDir(), "localities");
        // 2 MiB HTTP cache for locality lookups
        e.f_2 cache = new e.f_2(cacheDir, 2097152L);
        client.j = cache;
        client.k_2 = null;
    }

    @Override
    public ArrayList<PlaceItem> parse(String string) {
        List<PlaceItem> localities = null;
        try (b_2 reader = new b_2(new StringReader(string))) {
            localities = readLocalities(reader);
        } catch (IOException e) {
            e.printStackTrace();
            localities = null;
        }
        return (ArrayList<PlaceItem>) localities;
    }

    @Override
    public String buildUrl(ProviderOptions options) {
        Uri.Builder uri = Uri.parse("https://api.meteoservice.ru/v1/geo/localities").buildUpon();
        LocalityOptions dataOptions = (LocalityOptions) options;
        if (options != null) {
            if (dataOptions.input != null) {
                if (dataOptions.input.trim().length() > 0) {
                    uri.appendQueryParameter("input", dataOptions.input);
                }
            }
            if (dataOptions.apiKey != null) {
                uri.appendQueryParameter("key", dataOptions.apiKey);
            }
            if (dataOptions.useCache) {
                // client.a gets this before fetch builds its call from client, so the interceptor
                // covers this request.
                CacheInterceptor cacheInterceptor = new CacheInterceptor(e.h_2.a);
                client.a(cacheInterceptor);
            }
        }
        Uri finalList = uri.build();
        // The API key is masked before logging
        Log.d(TAG, finalList.toString().replaceAll("([?&]key=)[^&]*", "$1***"));
        return finalList.toString();
    }

    /**
     * Expects a JSON array of objects and turns each object into one PlaceItem. Keys match
     * case-insensitively. Objects without lat or lon keep PlaceItem's default coordinates.
     */
    public final List<PlaceItem> readLocalities(b_2 reader) throws IOException {
        List<PlaceItem> localities = new ArrayList<>();
        reader.a();
        while (reader.q()) {
            PlaceItem locality = new PlaceItem();
            reader.b();
            while (reader.q()) {
                String key = reader.x();
                if (key.equalsIgnoreCase("lat")) {
                    locality.latitude = (float) reader.u();
                } else if (key.equalsIgnoreCase("lon")) {
                    locality.longitude = (float) reader.u();
                } else if (key.equalsIgnoreCase("name")) {
                    locality.name = reader.z();
                } else if (key.equalsIgnoreCase("country")) {
                    String country = reader.z();
                } else if (key.equalsIgnoreCase("region")) {
                    locality.address = reader.z();
                } else if (key.equalsIgnoreCase("translit_name")) {
                    locality.timeZoneId = reader.z();
                } else {
                    reader.E();
                }
            }
            reader.o();
            // Every object is added, even one with none of the known keys. An empty array yields
            // an empty list, which LocalitiesCallback reports as an error.
            localities.add(locality);
        }
        reader.e();
        return localities;
    }
    public static class LocalityOptions implements ProviderOptions {
        public String apiKey = null;
        public String input = null;
        public boolean useCache = false;
    }
}
