// Stand-in for the Google Places SDK: a request for one place's details by id, limited to the
// given fields.
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.Place;

import java.util.List;

public class FetchPlaceRequest {
    private final String placeId;
    private final List<Place.Field> placeFields;

    private FetchPlaceRequest(String placeId, List<Place.Field> placeFields) {
        this.placeId = placeId;
        this.placeFields = placeFields;
    }

    public static Builder builder(String placeId, List<Place.Field> placeFields) {
        return new Builder(new FetchPlaceRequest(placeId, placeFields));
    }

    public String getPlaceId() {
        return placeId;
    }

    public List<Place.Field> getPlaceFields() {
        return placeFields;
    }

    /**
     * This builder only returns the request, while the real one also takes a session token.
     */
    public static class Builder {
        private final FetchPlaceRequest request;

        private Builder(FetchPlaceRequest request) {
            this.request = request;
        }

        public FetchPlaceRequest build() {
            return request;
        }
    }
}
