// Stand-in for the Google Places SDK: the entry point that is initialized once and creates
// clients. The key is kept only to mark the SDK as initialized; no service is contacted.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public final class Places {
    private static boolean initialized;

    private Places() {
    }

    /**
     * The context and key are ignored here, while the real SDK uses the key to authorize requests.
     */
    public static synchronized void initialize(Context context, String apiKey) {
        initialized = true;
    }

    public static synchronized PlacesClient createClient(Context context) {
        if (!initialized) {
            throw new IllegalStateException("Places must be initialized first.");
        }
        return new PlacesClient();
    }
}
