// Stand-in for the Google Places SDK: the client that answers autocomplete and place-details
// requests. Places come from places.json beside this class on the class path (read once) instead
// of the Places service; answers are already-completed Tasks.
package com.google.android.libraries.places.api.net;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PlacesClient {
    private static JSONArray places;

    /**
     * The file is read once and cached. A read failure throws from the call, while the real client
     * reports errors through a failed Task.
     */
    private static synchronized JSONArray places() {
        if (places == null) {
            try (InputStream in = PlacesClient.class.getResourceAsStream("places.json")) {
                if (in == null) {
                    throw new IllegalStateException("places.json is not on the class path");
                }
                places = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("places.json could not be read", e);
            }
        }
        return places;
    }

    /** Cities whose name starts with the query, ignoring case, in file order. */
    public Task<FindAutocompletePredictionsResponse> findAutocompletePredictions(
            FindAutocompletePredictionsRequest request) {
        final String query = request.getQuery() == null
                ? "" : request.getQuery().trim().toLowerCase(Locale.ROOT);
        final List<AutocompletePrediction> predictions = new ArrayList<>();

        // Every entry in places.json is a city: no filter or CITIES matches them all.
        final boolean citiesWanted = request.getTypeFilter() == null
                || request.getTypeFilter() == TypeFilter.CITIES;

        if (citiesWanted && !query.isEmpty()) {
            final JSONArray places = places();
            for (int i = 0; i < places.length(); i++) {
                final JSONObject place = places.optJSONObject(i);
                final String name = place.optString("name");
                // Only a case-blind name prefix is matched, against local entries. The real
                // service sends the query to Places and ranks its results.
                if (name.toLowerCase(Locale.ROOT).startsWith(query)) {
                    predictions.add(new AutocompletePrediction(place.optString("id"), name,
                            place.optString("secondary")));
                }
            }
        }
        return Tasks.forResult(new FindAutocompletePredictionsResponse(predictions));
    }

    /** The place with the request's id, holding the requested name and coordinates. */
    public Task<FetchPlaceResponse> fetchPlace(FetchPlaceRequest request) {
        final List<Place.Field> fields = request.getPlaceFields();
        final JSONArray places = places();

        for (int i = 0; i < places.length(); i++) {
            final JSONObject place = places.optJSONObject(i);
            if (place.optString("id").equals(request.getPlaceId())) {
                // Only NAME and LAT_LNG are filled, so asking for ID or PLUS_CODE has no effect.
                // The real client returns every requested field.
                return Tasks.forResult(new FetchPlaceResponse(new Place(
                        fields.contains(Place.Field.NAME) ? place.optString("name") : null,
                        fields.contains(Place.Field.LAT_LNG)
                                ? new LatLng(place.optDouble("lat"), place.optDouble("lng"))
                                : null)));
            }
        }
        // An unknown id fails with the generic ERROR status, which may differ from the status code
        // the real service gives.
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.ERROR,
                "Place not found: " + request.getPlaceId())));
    }
}
