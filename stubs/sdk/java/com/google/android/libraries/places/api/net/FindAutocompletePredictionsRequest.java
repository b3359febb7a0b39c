// Stand-in for the Google Places SDK: an autocomplete request, built with builder().
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.TypeFilter;

public class FindAutocompletePredictionsRequest {
    private String query;
    private TypeFilter typeFilter;

    private FindAutocompletePredictionsRequest() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return query;
    }

    public TypeFilter getTypeFilter() {
        return typeFilter;
    }

    /**
     * Only the query and type can be set here, while the real builder also takes location bias and
     * countries.
     */
    public static class Builder {
        private final FindAutocompletePredictionsRequest request =
                new FindAutocompletePredictionsRequest();

        public Builder setQuery(String query) {
            request.query = query;
            return this;
        }

        public Builder setTypeFilter(TypeFilter typeFilter) {
            request.typeFilter = typeFilter;
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return request;
        }
    }
}
