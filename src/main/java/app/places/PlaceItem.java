/*
 * Holds one place's identity, display text, coordinates and related paths. It is converted to and
 * from JSON with Gson, with both directions built with the same date format setting.
 */
package app.places;

import com.google.gson.GsonBuilder;

public class PlaceItem {
    public String placeId;
    public String name;
    public String address;
    public float utcOffset;
    public String sitePath;
    public float latitude;
    public float longitude;
    public int serviceId;
    public String overviewPath;

    /**
     * Builds a new Gson on each call; a missing field in the JSON leaves its default, such as 0
     * for the coordinates.
     */
    public static PlaceItem fromJson(String json) {
        final GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        return builder.create().fromJson(json, PlaceItem.class);
    }

    public String toJson() {
        final GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        return builder.create().toJson(this);
    }
}
