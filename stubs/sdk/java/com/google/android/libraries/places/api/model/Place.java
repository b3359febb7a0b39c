// Stand-in for the Google Places SDK: a fetched place, holding the fields that were asked for.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    /**
     * Only four fields exist here, while the real enum has many more.
     */
    public enum Field {
        ID,
        NAME,
        LAT_LNG,
        PLUS_CODE
    }

    private final String name;
    private final LatLng latLng;

    public Place(String name, LatLng latLng) {
        this.name = name;
        this.latLng = latLng;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
